/*
 * Runs the registration screen. A register tap checks the phone field, both password fields and
 * the agreement checkbox, then starts ZhuceTask. When the server reports success, ZhuceTask
 * fetches the new user's profile by uid, stores it in the "userInfo" preferences, and opens
 * MemberActivity. Each resume records a page view in StatisticsCache and posts it on a background
 * thread. Resume and pause are also reported to MobclickAgent.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.tg0731.R;
import com.melderio.tg0731.util.HttpUtil;
import com.melderio.tg0731.util.StatisticsCache;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhuceActivity extends Activity {
	private ImageButton btn_back, btn_zhuce;
	private EditText et_phone, et_pwd, et_pwd_re;
	private CheckBox cb_xieyi;
	private TextView tv_xieyi;
	/**
	 * Set from the trimmed phone field on each register tap and sent as the "username" parameter.
	 */
	private String username;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhuce);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_zhuce = (ImageButton) findViewById(R.id.btn_zhuce);
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		et_pwd_re = (EditText) findViewById(R.id.et_pwd_re);
		cb_xieyi = (CheckBox) findViewById(R.id.cb_xieyi);
		tv_xieyi = (TextView) findViewById(R.id.tv_xieyi);

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_zhuce.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming means input made only of spaces counts as empty.
				username = et_phone.getText().toString().trim();
				String pwd1 = et_pwd.getText().toString().trim();
				String pwd2 = et_pwd_re.getText().toString().trim();

				// Checks run in this order, and only the first failing one shows a toast; nothing
				// is sent until all pass.
				if (username.equals("")) {
					Toast.makeText(ZhuceActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
				} else if (pwd1.equals("") || pwd2.equals("")) {
					Toast.makeText(ZhuceActivity.this, "请输入密码", Toast.LENGTH_LONG).show();
				} else if (!pwd1.equals(pwd2)) {
					Toast.makeText(ZhuceActivity.this, "两次密码输入不相同", Toast.LENGTH_LONG).show();
				} else if (!cb_xieyi.isChecked()) {
					Toast.makeText(ZhuceActivity.this, "请勾选用户协议", Toast.LENGTH_LONG).show();
				} else {
					// name and data are parallel arrays: name[i] is the parameter key for data[i].
					// doPost receives name.length (3) as the count.
					String[] name = { "username", "pwd", "pwd_confirm" };
					String[] data = { username, pwd1, pwd2 };
					ZhuceTask zTask = new ZhuceTask(name, data);
					// The request URL is the base R.string.url with the register path appended.
					zTask.execute(getResources().getString(R.string.url) + getResources().getString(R.string.url_zhuce));
				}
			}
		});
		tv_xieyi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the agreement page in ShangpinActivity. The url extra is
				// R.string.url_xieyi on its own, without the R.string.url prefix used by the
				// register and statistics calls.
				Intent intent = new Intent(ZhuceActivity.this, ShangpinActivity.class);
				intent.putExtra("title", "注册协议");
				intent.putExtra("url", getResources().getString(R.string.url_xieyi));
				startActivity(intent);
			}
		});
	}

	// /////////////////////////////////////////////////统计开始
	public void postStatistics() {
		// Fifteen keys and fifteen values: view "other", the shared StatisticsCache.code, and "0"
		// for the rest. The doPost below passes the same count, 15.
		StatisticsCache.statistics(ZhuceActivity.this, new String[] { "view", "code", "cate", "area", "mall",
				"store", "gId", "page", "hotkey", "reserve", "holiday", "num", "words", "lng", "lst" }, new String[] {
				"other", StatisticsCache.code, "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" });

		// The post runs off the main thread. Failures are only printed, so a lost statistics post
		// shows nothing to the user. The thread reads StatisticsCache.name and data when it runs,
		// so it sends whatever statistics() stored last.
		new Thread() {
			public void run() {
				try {
					HttpUtil.doPost(
							getResources().getString(R.string.url) + getResources().getString(R.string.url_statistics),
							15, StatisticsCache.name, StatisticsCache.data);
				} catch (ClientProtocolException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				super.run();
			}
		}.start();
	}

	// /////////////////////////////////////////////////////统计结束

	// ////////////////////////////////////////////////////////友盟统计开始
	public void onResume() {
		// Called before super.onResume, so every return to this screen counts as another view.
		postStatistics();// 統計
		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		// Pairs with MobclickAgent.onResume above so the analytics session is closed.
		MobclickAgent.onPause(this);
	}

	// ////////////////////////////////////////////////////////友盟统计结束

	// /////////////////////////////////////////////////////注册任务开始

	private class ZhuceTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {
		private ProgressDialog pDialog;
		/**
		 * Message chosen in doInBackground and shown as a toast in onPostExecute on the UI thread.
		 */
		private String wss;
		private String[] name;
		private String[] data;

		/**
		 * The arrays are kept by reference and read later in doInBackground.
		 */
		public ZhuceTask(String[] name, String[] data) {
			super();
			this.name = name;
			this.data = data;
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(ZhuceActivity.this);
			pDialog.setMessage("正在注册...");
			pDialog.setIndeterminate(true);
			// Cancelling the dialog calls cancel(true). After that, onPostExecute is skipped, so
			// no toast is shown, unless the registration went through (onCancelled).
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... urls) {
			try {
				// First request: the three registration fields.
				String jsonString = HttpUtil.doPost(urls[0], name.length, name, data);
				// A null reply, or the literal "[]\n", skips parsing and falls through to the
				// generic failure at the end.
				if (jsonString != null && !jsonString.equals("[]\n")) {
					JSONObject obj = new JSONObject(jsonString);
					if (obj != null && !obj.equals("")) {
						String status = obj.getString("status");
						// Status "1" means the server took the registration. A second request then
						// fetches the profile for the returned uid.
						if (status.equals("1")) {
							String uid = obj.getString("uid");
							// Second request with one parameter, uid, so the count is 1.
							jsonString = HttpUtil.doPost(getResources().getString(R.string.url)
									+ getResources().getString(R.string.url_userInfo), 1, new String[] { "uid" },
									new String[] { uid });
							if (jsonString != null && !jsonString.equals("[]\n")) {
								JSONObject obj1 = new JSONObject(jsonString);
								if (obj1 != null && !obj1.equals("")) {
									// "sign", "credit" and "mobile" hold JSON text that is parsed
									// again. Any missing key throws JSONException and returns 0
									// with "数据错误！", even though the account already exists. commit
									// is reached only after every read succeeds, so nothing is
									// half-written.
									SharedPreferences s = getSharedPreferences("userInfo", MODE_PRIVATE);
									SharedPreferences.Editor e = s.edit();
									e.putString("uid", uid);
									e.putString("username", obj1.getString("username"));
									e.putString("email", obj1.getString("email"));
									e.putString("last_time", obj1.getString("last_time"));
									e.putString("ucid", obj1.getString("ucid"));
									JSONObject obj_qiandao = new JSONObject(obj1.getString("sign"));
									e.putString("days", obj_qiandao.getString("days"));
									e.putString("flag_sign", obj_qiandao.getString("flag"));
									JSONObject obj_credit = new JSONObject(obj1.getString("credit"));
									e.putString("jifen", obj_credit.getString("jifen"));
									e.putString("jinbi", obj_credit.getString("jinbi"));
									e.putString("tuanbi", obj_credit.getString("tuanbi"));
									e.putString("weiwang", obj_credit.getString("weiwang"));
									JSONObject obj_mobile = new JSONObject(obj1.getString("mobile"));
									e.putString("mobile", obj_mobile.getString("mobile"));
									e.putString("flag_mobile", obj_mobile.getString("flag"));
									// commit writes synchronously, so MemberActivity can read the
									// profile as soon as it starts.
									e.commit();
									wss = "注册成功！";
									return 1;
								}
							}
						} else {
							// Known failure codes map to specific messages, e.g. "1100" means the
							// phone number is already registered. Any other code gets the generic
							// "注册失败！".
							if (status.equals("1100")) {
								wss = "手机号已被注册！\n注册失败";
							} else if (status.equals("1101")) {
								wss = "两次密码输入不相同！\n注册失败";
							} else if (status.equals("1102")) {
								wss = "您的手机号不允许注册！\n注册失败";
							} else if (status.equals("1104")) {
								wss = "注册信息错误！\n注册失败";
							} else if (status.equals("1105")) {
								wss = "短信验证码错误！请重新获取\n注册失败";
							} else {
								wss = "注册失败！";
							}
							return 0;
						}
					}
				}
				// Also reached when status is "1" but the profile reply is null or "[]\n".
				wss = "注册失败！";
				return 0;
			} catch (HttpHostConnectException e) {
				wss = "网络忙！请再次尝试！";
			} catch (JSONException e) {
				wss = "数据错误！";
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				wss = "服务器忙！请再次尝试！";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				wss = "服务器忙！请再次尝试！";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				wss = "网络不给力啊！请再次尝试！";
				e.printStackTrace();
			} catch (IOException e) {
				wss = "网络不给力啊！请再次尝试！";
				e.printStackTrace();
			}
			// Every caught exception ends here with wss already set.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismisses only while the dialog is still attached to a window.
			if (pDialog.getWindow() != null) {
				pDialog.dismiss();
			}
			// 0 only shows the message. 1 also opens MemberActivity and finishes this screen, so
			// Back does not return to the form.
			if (result == 0) {
				Toast.makeText(ZhuceActivity.this, wss, Toast.LENGTH_LONG).show();
			} else if (result == 1) {
				Toast.makeText(ZhuceActivity.this, wss, Toast.LENGTH_LONG).show();
				Intent intent = new Intent(ZhuceActivity.this, MemberActivity.class);
				startActivity(intent);
				finish();
			}
			super.onPostExecute(result);
		}

		// Cancelling the dialog does not undo a registration the server already took, so the
		// stored profile still opens the member centre.
		@Override
		protected void onCancelled(Integer result) {
			// result can be null when the task was cancelled before doInBackground returned.
			// Calling onPostExecute reuses its dismiss and navigation.
			if (result != null && result == 1)
				onPostExecute(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) may interrupt the worker thread, but a request already sent can still
			// reach the server.
			cancel(true);
		}
	}

	// //////////////////////////////////////////////////////注册任务结束
}
