/*
 * Login screen that takes a username and password and runs LoginTask to post them to the login
 * URL. When the server answers with status "1", the task uses the returned uid to fetch user info
 * and stores its fields in the "userInfo" SharedPreferences. It then opens TgTabActivity and
 * finishes this screen. The other buttons close the screen or open the registration or recovery
 * screens. Each onResume records a statistics entry and posts it on a separate thread, and
 * MobclickAgent calls are paired across onResume and onPause.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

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

public class LoginActivity extends Activity{
	private ImageButton btn_back;
	private ImageButton btn_login;
	private ImageButton btn_zhuce;
	private ImageButton btn_zhaohui;
	private EditText et_username;
	private EditText et_pwd;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_login = (ImageButton) findViewById(R.id.btn_login);
		btn_zhuce = (ImageButton) findViewById(R.id.btn_zhuce);
		btn_zhaohui = (ImageButton) findViewById(R.id.btn_zhaohui);
		et_username = (EditText) findViewById(R.id.et_username);
		et_pwd = (EditText) findViewById(R.id.et_pwd);
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_zhuce.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,ZhuceActivity.class);
				startActivity(intent);
			}
		});
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = et_username.getText().toString().trim();
				String pw = et_pwd.getText().toString().trim();
				// Both values are trimmed first, so input made only of spaces counts as empty and
				// no request is sent.
				if(name.equals("") || pw.equals("")){
					Toast.makeText(LoginActivity.this, "用户名、密码不能为空！", Toast.LENGTH_SHORT).show();
				}else{
					// The key and value arrays are parallel: index 0 pairs "username" with the
					// name and index 1 pairs "pwd" with the password.
					LoginTask mLoginTask = new LoginTask(LoginActivity.this,
						new String[]{"username","pwd"}, new String[]{name,pw});
					// The endpoint is the base url string resource with the login path appended.
					mLoginTask.execute(getResources().getString(R.string.url) + getResources().getString(R.string.url_login));
				}
			}
		});
		btn_zhaohui.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(LoginActivity.this,ZhaohuiActivity.class);
				startActivity(intent);
			}
		});
	}
	
	/**
	 * doInBackground returns 1 for success and 0 for every failure, and wss carries the message
	 * that onPostExecute shows.
	 */
	private class LoginTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {

		private Context context;
		private String[] name;
		private String[] data;
		private ProgressDialog pDialog;
		private String wss;

		public LoginTask(Context ctx, String[] key, String[] value) {
			context = ctx;
			name = key;
			data = value;
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("正在登陆...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			// Cancelling the dialog with back triggers onCancel, which cancels this task, so
			// onPostExecute is then not called.
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {
			try {
				String json = HttpUtil.doPost(params[0], 2, name, data);
				// A body of exactly "[]\n" is treated as no data and falls through to the generic
				// failure message.
				if (json != null && !json.equals("[]\n")) {
					JSONObject obj = new JSONObject(json);
					if (obj != null && !obj.equals("")) {
						String status = obj.getString("status");
						if(status.equals("1")){
							// The uid from the login response is the only parameter of the second
							// request, which fetches the user info.
							String uid = obj.getString("uid");
							json = HttpUtil.doPost(
									getResources().getString(R.string.url)
											+ getResources().getString(
													R.string.url_userInfo),
									1, new String[] { "uid" },
									new String[] { uid });
							/*
							 * User info fields: status, ucid, username, uid, email,
							 * mobile{mobile, flag}, last_time, sign{days, flag},
							 * credit{jifen, jinbi, tuanbi, weiwang}
							 */
							System.out.println("json---login----"+json);
							// If the user-info request returns null or "[]\n", nothing is stored
							// and the generic failure path runs, even though login status was "1".
							if (json != null && !json.equals("[]\n")) {
								JSONObject obj1 = new JSONObject(json);
								if (obj1 != null && !obj1.equals("")) {
									SharedPreferences s = getSharedPreferences(
											"userInfo", MODE_PRIVATE);
									SharedPreferences.Editor e = s.edit();
									e.putString("uid", uid);
									e.putString("username",obj1.getString("username"));
									e.putString("email", obj1.getString("email"));
									e.putString("last_time",obj1.getString("last_time"));
									e.putString("ucid", obj1.getString("ucid"));
									// sign, credit and mobile are nested objects, read as strings
									// and parsed again. A missing key throws JSONException and
									// skips the commit, so none of the edits are saved.
									JSONObject obj_qiandao = new JSONObject(obj1.getString("sign"));
									e.putString("days",obj_qiandao.getString("days"));
									e.putString("flag_sign",obj_qiandao.getString("flag"));
									JSONObject obj_credit = new JSONObject(obj1.getString("credit"));
									e.putString("jifen",obj_credit.getString("jifen"));
									e.putString("jinbi",obj_credit.getString("jinbi"));
									e.putString("tuanbi",obj_credit.getString("tuanbi"));
									e.putString("weiwang",obj_credit.getString("weiwang"));
									JSONObject obj_mobile = new JSONObject(obj1.getString("mobile"));
									e.putString("mobile",obj_mobile.getString("mobile"));
									e.putString("flag_mobile",obj_mobile.getString("flag"));
									// commit writes synchronously, so the values are stored before
									// success is returned.
									e.commit();
									wss = "登陆成功！";
									return 1;
								}
							}
						}else if(status.equals("1300")){
							wss = "登录错误\n请检查用户名或密码是否正确！";
							return 0;
						}else if(status.equals("1301")){
							wss = "该手机号未绑定,请用用户名登录！";
							return 0;
						}
					}
				}
				wss = "登陆失败！";
				return 0;
			} catch (HttpHostConnectException e) {
				wss = "网络忙！";
			} catch (JSONException e) {
				wss = "数据错误！";
				e.printStackTrace();
			} catch (ConnectTimeoutException e) {
				wss = ">_< 网络不给力,请稍后再试";
				e.printStackTrace();
			} catch (SocketTimeoutException e) {
				wss = ">_< 网络不给力,请稍后再试";
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				wss = "网络不给力啊！";
				e.printStackTrace();
			} catch (IOException e) {
				wss = "网络不给力啊！";
				e.printStackTrace();
			}
			// This is reached only from a catch block, and wss has already been set to the
			// matching network or data message.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// The dialog is dismissed only while it still has a window.
			if (pDialog.getWindow() != null)
				pDialog.dismiss();
			if (result == 0) {
				Toast.makeText(context, wss, Toast.LENGTH_LONG).show();
			} else if (result == 1) {
				Toast.makeText(context, wss, Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(context,
						TgTabActivity.class);
				intent.putExtra("tab",2);
				context.startActivity(intent);
				// Finishing this activity removes the login screen from the back stack once the
				// tab screen is open.
				LoginActivity.this.finish();
			}
			super.onPostExecute(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) also interrupts the background thread if it is running.
			this.cancel(true);
		}

	}

	/**
	 * StatisticsCache.statistics gets 15 parallel keys and values: view "other", the current code,
	 * and "0" for the rest. The thread then posts StatisticsCache.name and data to the statistics
	 * URL.
	 */
	public void postStatistics() {
		StatisticsCache.statistics(this,
				new String[]{"view","code","cate","area","mall","store","gId","page","hotkey",
				"reserve","holiday","num",
				"words","lng","lst"}, 
				new String[]{"other",
				StatisticsCache.code,"0","0","0","0","0","0","0","0","0","0","0","0","0"});
		// The post runs off the main thread, and failures are only printed, so a failed post never
		// affects the screen.
		Thread s = new Thread() {
			public void run() {
				try {
					HttpUtil.doPost(
							getResources().getString(R.string.url)
									+ getResources().getString(
											R.string.url_statistics), 15,
							StatisticsCache.name, StatisticsCache.data);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				super.run();
			}
		};
		s.start();
	}
	
	@Override
	public void onResume() {
		// This runs on every resume, including when the user returns from the registration or
		// recovery screens.
		postStatistics();
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// This pairs with MobclickAgent.onResume in onResume.
		MobclickAgent.onPause(this);
	}
}
