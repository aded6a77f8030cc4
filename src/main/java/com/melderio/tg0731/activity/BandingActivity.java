/*
 * Binds a phone number to the user whose uid is saved in the "userInfo" preferences. The user
 * first asks for an SMS code. The number must match 1 followed by ten digits, and YanzhengmaTask
 * posts username and uid to the code URL. The submit button then posts uid, code and mobile
 * through BangdingTask. On status "1" that task fetches the user's profile, rewrites the saved
 * fields, and the activity finishes with result 1. Both tasks show a cancelable progress dialog,
 * post through HttpUtil in the background, store a message in wss, and toast it on the UI thread
 * according to the 0/1 result.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.melderio.tg0731.util.HttpUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class BandingActivity extends Activity {
	private EditText et_phone;
	private EditText et_yanzhengma;
	private ImageButton btn_back,btn_yanzhengma,btn_sub;
	/**
	 * phone is read again from the field on every click, so a code request and a later submit can
	 * carry different numbers; uid is loaded only once, in onCreate.
	 */
	private String phone,uid;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bangding);
		SharedPreferences sp = this.getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
		// When no uid was saved, the empty default is still sent as uid in both requests.
		uid = sp.getString("uid", "");
		//事件绑定
		btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_yanzhengma = (ImageButton) this.findViewById(R.id.btn_yanzhengma);
		btn_sub = (ImageButton) this.findViewById(R.id.btn_sub);
		et_phone = (EditText) this.findViewById(R.id.et_phone);
		et_yanzhengma = (EditText) this.findViewById(R.id.et_yanzhengma);
		
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				BandingActivity.this.finish();
			}
		});
		
	
		btn_yanzhengma.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				phone = et_phone.getText().toString().trim();
				// matches() needs the whole string to fit: "13812345678" passes, while
				// "1381234567" (ten digits) or "+8613812345678" fails and only the toast is shown.
				Pattern p = Pattern.compile("1\\d{10}");
				Matcher m = p.matcher(phone);
				if(!m.matches()){
					Toast.makeText(BandingActivity.this, "请输入正确的手机号", Toast.LENGTH_LONG).show();
					return;
				}else{
					//post提交
					YanzhengmaTask task = new YanzhengmaTask(new String[]{"username","uid"},
							  new String[]{phone,uid});
					// The key and value arrays are paired by index, and the single parameter is
					// the full URL built from two string resources.
					task.execute(new String[]{
							getResources().getString(R.string.url)+
							getResources().getString(R.string.url_yanzhengma)
							});
					
				}
				
			}
		});
			
		btn_sub.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				phone = et_phone.getText().toString().trim();
				String yanzhengma_re = et_yanzhengma.getText().toString().trim();
				// The submit path checks only for empty input, not the phone pattern used for the
				// code request.
				if(phone.equals("")){
					Toast.makeText(BandingActivity.this, "请输入手机号", Toast.LENGTH_LONG).show();
					return;
				}else if(yanzhengma_re.equals("")){
					Toast.makeText(BandingActivity.this, "请先验证手机号", Toast.LENGTH_LONG).show();
					return;
				}else{
					//post提交
					BangdingTask zTask = new BangdingTask(new String[]{"uid","code","mobile"},
							  new String[]{uid,yanzhengma_re,phone});
					zTask.execute(new String[]{
							getResources().getString(R.string.url)+
							getResources().getString(R.string.url_bangding)
							});
				
				}
			}
		});			
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    // The analytics session is opened here and closed in onPause, so the two calls stay
	    // paired.
	    MobclickAgent.onResume(this);
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}	
	/**
	 * Returns 1 only when the bind and the profile refresh both succeed; every failure returns 0
	 * with the message in wss.
	 */
	private class BangdingTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {
			private ProgressDialog pDialog;
			private String[] name;
			private String[] data;
			private String wss;
			public BangdingTask(String[] name,String[] data){
				super();
				this.name = name;
				this.data = data;
			}
			
			@Override
			protected void onPreExecute() { // 在执行后台任务前调用
				pDialog = new ProgressDialog(BandingActivity.this);
				pDialog.setMessage("请稍后...");
				pDialog.setIndeterminate(true);
				// Cancelling the dialog runs onCancel, which cancels this task; AsyncTask then
				// skips onPostExecute, so no toast appears and the activity stays open.
				pDialog.setCancelable(true);
				pDialog.setOnCancelListener(this);
				pDialog.show();
				super.onPreExecute();
			}

			@Override
			protected Integer doInBackground(String... params) {

				try {
					// name.length tells HttpUtil how many key/value pairs to send.
					String jsonString = HttpUtil.doPost(params[0],name.length,name,data);
					// A body of exactly "[]\n" is handled like no response at all.
					if(jsonString == null || jsonString.equals("[]\n")){
						//提示无法获取
						wss = "绑定失败！";
						return 0;
					}else{
						//json解析
						JSONObject obj = new JSONObject(jsonString);
						if(obj == null || obj.equals("")){
							//提示无法获取数据
							wss = "绑定失败！";
							return 0;
						}else{
							//status代码
							String status = obj.getString("status");
							if(status.equals("1")){
								//更新个人信息
								String uid = obj.getString("uid");
								// The second request runs on the same background thread, so the
								// profile is stored before the result reaches onPostExecute.
								jsonString = HttpUtil.doPost(getResources().getString(R.string.url)+getResources().getString(R.string.url_userInfo), 1, new String[]{"uid"},new String[]{uid});
								
								if(jsonString == null || jsonString.equals("[]\n")){
									wss = "绑定失败！";
									return 0;
								}else{
									//json解析
									JSONObject obj1 = new JSONObject(jsonString);
									if(obj1 == null || obj1.equals("")){
										//提示无法获取数据
										wss = "绑定失败！";
										return 0;
									}else{
										// Every getString below throws JSONException if its key is
										// missing. The catch then reports "数据错误！" and returns 0,
										// and nothing is saved because commit() comes last.
										SharedPreferences s = BandingActivity.this.getSharedPreferences("userInfo", MODE_PRIVATE);
										SharedPreferences.Editor e = s.edit();
										e.putString("uid", uid);
										e.putString("username", obj1.getString("username"));
										e.putString("email", obj1.getString("email"));
										e.putString("last_time", obj1.getString("last_time"));
										e.putString("ucid", obj1.getString("ucid"));
										// sign, credit and mobile come back as JSON text and are
										// parsed again into nested objects.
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
										e.commit();
										wss = "注册成功！";
										return 1;
									}
								}
							}else if(status.equals("1600")){
								// The codes 1600, 1601 and 1602 each have their own message; any
								// other status gets the general failure text.
								wss = "短信验证码错误！\n注册失败";
								return 0;
							}else if(status.equals("1601")){
								wss = "用户登录信息不完善或登录过期！\n注册失败";
								return 0;
							}else if(status.equals("1602")){
								wss = "您已经验证！\n注册失败";
								return 0;
							}else{
								wss = "绑定失败！";
								return 0;
							}
						}
					}
				} catch (HttpHostConnectException e) {
					//断网
					wss = "网络忙！请再次尝试！";
				} catch (JSONException e) {
					//解析失败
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
				// Only a caught exception reaches here, because every path through the try
				// returns, so wss always holds the catch's message.
				return 0;
			}
			// 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用
			@Override
			protected void onPostExecute(Integer result) { //wss获取返回值
				// The dialog is dismissed only while it still has a window.
				if (pDialog.getWindow() != null) {
					pDialog.dismiss();
				}
				
				if(result == 0){
					Toast.makeText(BandingActivity.this, wss,
							Toast.LENGTH_LONG).show();
				}else if(result == 1){	
					Toast.makeText(BandingActivity.this, wss,
							Toast.LENGTH_LONG).show();	
					// Result 1 tells a caller that started this activity for a result that the
					// binding succeeded.
					BandingActivity.this.setResult(1);
					BandingActivity.this.finish();
				}
				super.onPostExecute(result);
			}
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(true);
			}
		}
	
	/**
	 * Same flow as BangdingTask, but with one request and no stored data; status "1" alone yields
	 * 1.
	 */
	private class YanzhengmaTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {
		private ProgressDialog pDialog;
		private String[] name;
		private String[] data;
		private String wss;
		public YanzhengmaTask(String[] name,String[] data){
			super();
			this.name = name;
			this.data = data;
		}
		
		@Override
		protected void onPreExecute() { // 在执行后台任务前调用
			pDialog = new ProgressDialog(BandingActivity.this);
			pDialog.setMessage("正在发送请求...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... params) {

			try {
				String jsonString = HttpUtil.doPost(params[0],name.length,name,data);
				// A null body or exactly "[]\n" counts as a failed request.
				if(jsonString == null || jsonString.equals("[]\n")){
					//提示无法获取
					wss = "获取失败！请再次尝试！";
					return 0;
				}else{
					//json解析
					JSONObject obj = new JSONObject(jsonString);
					if(obj == null || obj.equals("")){
						//提示无法获取数据
						wss = "获取失败！请再次尝试！";
						return 0;
					}else{
						//status代码
						String status = obj.getString("status");
						// The codes 1401 to 1404 map to specific hints; any other status gets the
						// general retry message.
						if(status.equals("1")){
							wss = "获取成功！请接收短信并输入。";
							return 1;
						}else if(status.equals("1401")){
							wss = "请输入正确的手机号！";
							return 0;
						}else if(status.equals("1402")){
							wss = "该手机号已注册过！\n请换个手机号，如果不记得密码，请尝试找回密码！";
							return 0;
						}else if(status.equals("1403")){
							wss = "发送太频繁，稍候发送！";
							return 0;
						}else if(status.equals("1404")){
							wss = "发送端繁忙！请稍后再试！";
							return 0;
						}else{
							wss = "获取失败！请再次尝试！";
							return 0;
						}
					}
				}
			} catch (HttpHostConnectException e) {
				//断网
				wss = "网络忙！请再次尝试！";
			} catch (JSONException e) {
				//解析失败
				wss = "数据错误！请再次尝试！";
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
			// Reached only after an exception was caught and wss was set.
			return 0;
		}
		// 在doInBackground 执行完成后，onPostExecute 方法将被UI 线程调用
		@Override
		protected void onPostExecute(Integer result) { //wss获取返回值
			if (pDialog.getWindow() != null) {
				pDialog.dismiss();
			}
			
			if(result == 0){
				Toast.makeText(BandingActivity.this, wss,
						Toast.LENGTH_LONG).show();
			}else if(result == 1){
				Toast.makeText(BandingActivity.this, wss,
						Toast.LENGTH_LONG).show();
				// After one successful send the code button stays disabled while this activity
				// lives; a failure leaves it enabled so the user can retry.
				btn_yanzhengma.setEnabled(false);
			}
			super.onPostExecute(result);
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			// Cancelling here also stops onPostExecute from running, so the code button is not
			// disabled.
			cancel(true);
		}
	}
}
