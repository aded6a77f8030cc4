/*
 * Resets a forgotten password with an SMS code. The code button checks the phone number and runs
 * YanzhengmaTask to request a code; on success that button is disabled. The submit button checks
 * its fields in order, then ZhaohuiTask posts phone, both passwords and the code, and closes the
 * screen on success. Each task shows a cancelable progress dialog, maps the server's "status"
 * field or a network failure to a message, and shows it as a toast. On every resume a statistics
 * record is posted on a separate thread and the Umeng analytics agent is told of resume and pause.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import java.util.regex.Pattern;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONException;
import org.json.JSONObject;

public class ZhaohuiActivity extends Activity{

	private ImageButton btn_back, btn_yanzhengma,
	btn_sub;

	private EditText et_phone, et_yanzhengma, et_pwd, et_pwd_re;

	/**
	 * Shared by both click handlers; each click reads the phone field into it again.
	 */
	private String username;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zhaohui);

		this.btn_back = (ImageButton) findViewById(R.id.btn_back);
		this.btn_yanzhengma = (ImageButton) findViewById(R.id.btn_yanzhengma);
		this.btn_sub = (ImageButton) findViewById(R.id.btn_sub);

		this.et_phone = (EditText) findViewById(R.id.et_phone);
		this.et_yanzhengma = (EditText) findViewById(R.id.et_yanzhengma);
		this.et_pwd = (EditText) findViewById(R.id.et_pwd);
		this.et_pwd_re = (EditText) findViewById(R.id.et_pwd_re);

		this.btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.btn_yanzhengma.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				username = et_phone.getText().toString().trim();
				// matches() needs the whole string to fit: "1" and exactly ten more digits, so
				// "12345678901" passes, while "+12345678901" or a ten-digit entry shows a toast
				// and sends nothing.
				if (Pattern.compile("1\\d{10}").matcher(username).matches()) {
					YanzhengmaTask ztask = new YanzhengmaTask(
							new String[] { "username" },
							new String[] { username });
					ztask.execute(getResources().getString(R.string.url)
							+ getResources().getString(
									R.string.url_yanzhengma_zhaohui));

				} else {
					Toast.makeText(ZhaohuiActivity.this, "请输入正确的手机号",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		this.btn_sub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				username = et_phone.getText().toString().trim();
				String pwd1 = et_pwd.getText().toString().trim();
				String pwd2 = et_pwd_re.getText().toString().trim();
				String yanzhengma_re = et_yanzhengma.getText().toString().trim();
				// Checks run in this order and only the first failure is shown; the code is only
				// checked for being non-empty here, and the server judges it.
				if (username.equals("")) {
					Toast.makeText(ZhaohuiActivity.this, "请输入手机号",
							Toast.LENGTH_LONG).show();
				} else if (yanzhengma_re.equals("")) {
					Toast.makeText(ZhaohuiActivity.this, "请先验证手机号",
							Toast.LENGTH_LONG).show();
				} else if (pwd1.equals("") || pwd2.equals("")) {
					Toast.makeText(ZhaohuiActivity.this, "请输入密码",
							Toast.LENGTH_LONG).show();
				} else {

					// Both passwords must match before any request; pwd2 is still sent so the
					// server can check it too.
					if (pwd1.equals(pwd2)) {

						ZhaohuiTask ztask = new ZhaohuiTask(new String[] { "mobile",
								"pwd", "pwd2", "code" }, new String[] { username,
								pwd1, pwd2, yanzhengma_re });
						ztask.execute(getResources().getString(R.string.url)
								+ getResources().getString(R.string.url_zhaohui));
					} else {
						Toast.makeText(ZhaohuiActivity.this, "两次密码输入不相同", Toast.LENGTH_LONG)
								.show();
					}
				}

			}
		});
		
    }
    
    private class YanzhengmaTask extends
	AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {

private ProgressDialog pDialog;
/**
 * Set in doInBackground on a worker thread and read in onPostExecute on the UI thread; AsyncTask
 * runs these in order, so the message is ready when the toast shows it.
 */
private String wss;

/**
 * Parallel arrays of form field names and values; name.length is passed as the count, so both must
 * have the same length.
 */
private String[] name, data;

public YanzhengmaTask(String[] name, String[] data) {
super();
this.name = name;
this.data = data;
}

@Override
protected void onPreExecute() {
pDialog = new ProgressDialog(ZhaohuiActivity.this);
pDialog.setMessage("正在发送请求...");
pDialog.setIndeterminate(true);
pDialog.setCancelable(true);
// Canceling the dialog calls onCancel, which cancels the task; a canceled AsyncTask calls
// onCancelled instead of onPostExecute, so no toast appears and the button stays enabled.
pDialog.setOnCancelListener(this);
pDialog.show();
super.onPreExecute();
}

@Override
protected Integer doInBackground(String... str_url) {
String jsonString;

// Catch order matters. HttpHostConnectException, ConnectTimeoutException, SocketTimeoutException
// and ClientProtocolException are IOException subclasses and must come before the IOException catch.
try {
jsonString = HttpUtil.doPost(str_url[0], name.length, name, data);
// A reply of an empty JSON array with a trailing newline counts as failure, like no reply.
if (jsonString == null || jsonString.equals("[]\n")) {
wss = "获取失败！请再次尝试！";
return 0;
}
JSONObject obj = new JSONObject(jsonString);
if (obj == null || obj.equals("")) {
wss = "获取失败！请再次尝试！";
return 0;
}

// A reply with no "status" key throws JSONException and ends in the data error message.
String status = obj.getString("status");

// Only status "1" returns 1; each known error code, and any other value, returns 0 with its own
// message.
if (status.equals("1")) {
	wss = "获取成功！请接收短信并输入。";
	return 1;
} else if (status.equals("1401")) {
wss = "请输入正确的手机号！";
return 0;
} else if (status.equals("1402")) {
wss = "该手机号已注册过！\n请换个手机号，如果不记得密码，请尝试找回密码！";
return 0;
} else if (status.equals("1403")) {
wss = "发送太频繁，稍候发送！";
return 0;
} else if (status.equals("1404")) {
wss = "发送端繁忙！请稍后再试！";
return 0;
} else if (status.equals("1700")) {
wss = "该手机未被绑定,请先绑定手机！";
return 0;
} else {
wss = "获取失败！请再次尝试！";
return 0;
}

} catch (HttpHostConnectException e) {
wss = "网络忙！请再次尝试！";
} catch (JSONException e) {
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
// Reached only after one of the catches has set wss.
return 0;
}

@Override
protected void onPostExecute(Integer result) {
// Dismisses only while the dialog still has a window.
if (pDialog.getWindow() != null)
pDialog.dismiss();

if (result == 0) {
	Toast.makeText(ZhaohuiActivity.this, wss, Toast.LENGTH_LONG).show();

} else if (result == 1) {
	Toast.makeText(ZhaohuiActivity.this, wss, Toast.LENGTH_LONG).show();
    // After a code is sent, the button stays disabled for the rest of this screen's life.
    btn_yanzhengma.setEnabled(false);
}
super.onPostExecute(result);
}

@Override
public void onCancel(DialogInterface dialog) {
cancel(true);
}

}
    
    private class ZhaohuiTask extends
	AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {

private ProgressDialog pDialog;
private String wss;

private String[] name, data;

public ZhaohuiTask(String[] name, String[] data) {
super();
this.name = name;
this.data = data;
}

@Override
protected void onPreExecute() {
pDialog = new ProgressDialog(ZhaohuiActivity.this);
pDialog.setMessage("请稍后...");
pDialog.setIndeterminate(true);
pDialog.setCancelable(true);
pDialog.setOnCancelListener(this);
pDialog.show();
super.onPreExecute();
}

@Override
protected Integer doInBackground(String... str_url) {
String jsonString;

try {
// Field names sent are mobile, pwd, pwd2 and code, in that order.
jsonString = HttpUtil.doPost(str_url[0], name.length, name, data);
if (jsonString == null || jsonString.equals("[]\n")) {
wss = "找回密码失败！";
return 0;
}
JSONObject obj = new JSONObject(jsonString);
if (obj == null || obj.equals("")) {
wss = "找回密码失败！";
return 0;
}

String status = obj.getString("status");

if (status.equals("1")) {
	wss = "密码已重置，请重新登录！";
	return 1;
} else if (status.equals("1100")) {
wss = "手机号已被注册！\n" + "找回密码失败";
return 0;
} else if (status.equals("1101")) {
wss = "两次密码输入不相同！\n" + "找回密码失败";
return 0;
} else if (status.equals("1102")) {
wss = "您的手机号不允许注册！\n" + "找回密码失败";
return 0;
} else if (status.equals("1104")) {
wss = "注册信息错误！\n" + "找回密码失败";
return 0;
} else if (status.equals("1105")) {
wss = "短信验证码错误！请重新获取\n" + "找回密码失败";
return 0;
} else {
wss = "找回密码失败！";
return 0;
}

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
return 0;
}

@Override
protected void onPostExecute(Integer result) {
if (pDialog.getWindow() != null)
pDialog.dismiss();

if (result == 0) {
	Toast.makeText(ZhaohuiActivity.this, wss, Toast.LENGTH_LONG).show();

} else if (result == 1) {
	Toast.makeText(ZhaohuiActivity.this, wss, Toast.LENGTH_LONG).show();
    // On success the screen closes so the user can log in with the new password.
    finish();
}
super.onPostExecute(result);
}

@Override
public void onCancel(DialogInterface dialog) {
cancel(true);
}

}
    
	public void postStatistics() {
		// Passes 15 field names and 15 values; the post below sends StatisticsCache.name and
		// StatisticsCache.data with count 15, so the counts must match.
		StatisticsCache.statistics(this,
				new String[] { "view", "code", "cate", "area", "mall",
						"store", "gId", "page", "hotkey", "reserve", "holiday",
						"num", "words", "lng", "lst" },
				new String[] { "other", StatisticsCache.code, "0", "0",
						"0", "0", "0", "0", "0", "0", "0", "0", "0", "0","0" });
		// The request runs on its own thread, not the UI thread; failures are only logged and the
		// screen is not told.
		new Thread() {
			public void run() {
				try {
					HttpUtil.doPost(
							getResources().getString(R.string.url)
									+ getResources()
											.getString(R.string.url_statistics),
							15, StatisticsCache.name, StatisticsCache.data);

				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();

	}
	
	public void onResume() {
		// Posts a statistics record on each resume, including the first one after onCreate.
		postStatistics();
		super.onResume();
		// umeng
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		// umeng
		MobclickAgent.onPause(this);
	}


}
