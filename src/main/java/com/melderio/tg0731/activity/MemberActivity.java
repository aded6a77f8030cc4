/*
 * Shows the member screen: with no stored uid it shows a login prompt, otherwise it shows the
 * account's name, credits, sign-in state and mobile binding. Every value on screen is read from
 * the private "userInfo" preferences by setInfo. FreshTask refreshes those preferences from the
 * user-info endpoint, and QiandaoTask posts a daily sign-in and writes its outcome there; each
 * then redraws the views. Logging out clears the preferences and reruns onCreate, which then takes
 * the login branch. Each resume also posts a statistics record on a background thread.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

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

public class MemberActivity extends Activity {
	private ImageButton btn_back;
	private ImageButton btn_login,btn_login2;
	private ImageButton btn_qiandao;
	private ViewFlipper vf_qiandao;
	private TextView tv_qiandao;
	private TextView tv_mobile,tv_mobile_flag;
	private TextView tv_username;
	private TextView tv_tuanbi;
	private TextView tv_jinbi;
	private TextView tv_jinfen;
	private RelativeLayout rel_shoucang;
	private TextView btn_zhuxiao;
	/**
	 * Empty when no one is logged in; it chooses the layout in onCreate and is posted by both
	 * tasks.
	 */
	private String uid;
	/**
	 * Set by the sign-in button and cleared by setInfo, so the sign-in message dialog appears at
	 * most once per tap.
	 */
	private Boolean first=false;
	/**
	 * Kept so that logout and a returning binding screen can rebuild this screen by calling
	 * onCreate again with the original state.
	 */
	Bundle sis;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		sis = savedInstanceState;
		SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);   
	    uid = sharedPreferences.getString("uid", "");
        // A missing uid key also yields the empty default, so a fresh install shows the login
        // layout.
        if(uid.equals("")){
			setContentView(R.layout.member_no);
			btn_login = (ImageButton)findViewById(R.id.btn_login);
			btn_login2 = (ImageButton)findViewById(R.id.btn_login2);
			btn_login.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MemberActivity.this,LoginActivity.class);
					MemberActivity.this.startActivity(intent);
					// The prompt screen is finished rather than left on the back stack behind the
					// login screen.
					MemberActivity.this.finish();
				}
			});
			btn_login2.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(MemberActivity.this,LoginActivity.class);
					MemberActivity.this.startActivity(intent);
					MemberActivity.this.finish();
				}
			});
		}else{
			setContentView(R.layout.member_yes);
			vf_qiandao = (ViewFlipper)findViewById(R.id.vf_qiandao);
			btn_qiandao = (ImageButton)findViewById(R.id.btn_qiandao);
			tv_username = (TextView)findViewById(R.id.tv_username);
			tv_mobile = (TextView)findViewById(R.id.tv_mobile);
			tv_mobile_flag = (TextView)findViewById(R.id.tv_mobile_flag);
			tv_tuanbi=(TextView)findViewById(R.id.tv_tuanbi);
			tv_jinbi=(TextView)findViewById(R.id.tv_jinbi);
			tv_jinfen=(TextView)findViewById(R.id.tv_jinfen);
			tv_qiandao=(TextView)findViewById(R.id.tv_qiandao);
			rel_shoucang=(RelativeLayout)findViewById(R.id.rel_shoucang);
			
			// Shows the cached values at once; the FreshTask started below replaces them when the
			// server answers.
			setInfo();
			

			rel_shoucang.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(MemberActivity.this,ShoucangActivity.class);
					MemberActivity.this.startActivity(intent);
					
				}
			});
			
			
			btn_zhuxiao=(TextView)findViewById(R.id.btn_zhuxiao);
			btn_zhuxiao.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					new AlertDialog.Builder(MemberActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(R.string.loginout_dialog)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							SharedPreferences sharedPreferences = getSharedPreferences("userInfo", Activity.MODE_PRIVATE);   
							SharedPreferences.Editor editor = sharedPreferences.edit();
							// clear() removes uid too, so the onCreate call below falls into the
							// login-prompt branch; commit writes synchronously before that read.
							editor.clear().commit();
		
							MemberActivity.this.onCreate(sis);

						}
					})
					.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					})
					.create().show();
					
				}
			});
			
			
			btn_qiandao.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The message of an earlier sign-in is dropped first, so the dialog waits for
					// this sign-in's message.
					getSharedPreferences("userInfo", Activity.MODE_PRIVATE).edit().remove("msg").commit();
					// Parallel arrays: each name is posted with the value at the same index.
					QiandaoTask qTask = new QiandaoTask(new String[]{"uid","text"}, new String[]{uid,"今天签到了！"});
					qTask.execute(new String[] { getResources().getString(R.string.url)+getResources().getString(R.string.url_qiandao) });
					first=true;
					// The sign-in result reaches the views through QiandaoTask and through the
					// setInfo calls. FreshTask runs after QiandaoTask (AsyncTask runs one task at
					// a time), so its setInfo shows this sign-in's message.
					FreshTask ftask = new FreshTask();
					ftask.execute();
					// Redraws at once from the current preferences; the msg key was just removed,
					// so this call shows no dialog and leaves first set.
					setInfo();
					
				}
			});
			FreshTask ftask = new FreshTask();
			ftask.execute();
		}
        // Looked up after both branches, so both layouts must contain a btn_back view.
        btn_back = (ImageButton)findViewById(R.id.btn_back);
        btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MemberActivity.this.finish();
			}
		});
        
	}
	public void setInfo(){
		SharedPreferences sps = getSharedPreferences("userInfo", Activity.MODE_PRIVATE); 
		tv_username.setText(sps.getString("username","无"));
		tv_tuanbi.setText(sps.getString("tuanbi","0"));
		tv_jinbi.setText(sps.getString("jinbi","0"));
		tv_jinfen.setText(sps.getString("jifen","0"));
		// The dialog needs both a stored message and a pending tap. After a tap and a success
		// message from the server, the first setInfo call to see that message shows it and clears
		// first.
		if(!"0".equals(sps.getString("msg", "0")) && first ){
			first=false;
			new AlertDialog.Builder(MemberActivity.this)
			.setTitle("签到成功")
			.setMessage(sps.getString("msg", "0"))
			.setNegativeButton("确定", null)
			.create().show();
		}
		// Any value other than "0" counts as signed in; the day count falls back to "1" when
		// absent.
		if(sps.getString("flag_sign", "0").equals("0")){//未签到
			vf_qiandao.setDisplayedChild(0); 
		}else{//已签到
			System.out.println("tv_qiandao------"+sps.getString("msg", "0"));
			vf_qiandao.setDisplayedChild(1); 
			tv_qiandao.setText("累计签到"+sps.getString("days", "1")+"天");
		}
		//手机绑定
		if(sps.getString("flag_mobile", "").equals("0")){
			tv_mobile.setText("手机绑定");
			tv_mobile_flag.setText("未绑定");
			tv_mobile_flag.setEnabled(true);
			tv_mobile_flag.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent i = new Intent(MemberActivity.this,BandingActivity.class);
					// Request code 1; onActivityResult reacts to result code 1 rather than to this
					// request code.
					MemberActivity.this.startActivityForResult(i, 1);
				}
			});
		}else{
			String mobile = sps.getString("mobile", "");
			tv_mobile.setText(mobile);
			tv_mobile_flag.setText("已绑定");
			tv_mobile_flag.setEnabled(false);
		}
		
	}
	
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 1 from any started activity rebuilds the whole screen, reloading the
		// preferences through onCreate.
		switch (resultCode) {
		case 1:
			onCreate(sis);
			break;

		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Fills the shared StatisticsCache with fifteen name/value pairs: the view set to "other", the
	 * shared code, and "0" for every other field. It then posts them.
	 */
	public  void postStatistics(){
		StatisticsCache.statistics(this,
				new String[]{"view","code","cate","area","mall","store","gId","page","hotkey","reserve",
				"holiday","num","words","lng","lst"},
				new String[]{"other",StatisticsCache.code,"0","0","0","0","0","0","0","0","0","0","0","0",
				"0"});
		new Thread(){
			public void run() {
				try {
					// The count 15 matches the fifteen names set above; failures are only printed,
					// so a lost record is not retried.
					HttpUtil.doPost(getResources().getString(R.string.url)+getResources().getString(R.string.url_statistics),15,StatisticsCache.name,StatisticsCache.data);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				super.run();
			};
		}.start();
	}
	@Override
	public void onResume() {
		// Runs on every resume, including the first one after onCreate, so each visit records one
		// statistics post.
		postStatistics();
		super.onResume();
		MobclickAgent.onResume(this); 
	}
	@Override
	public void onPause() {
	    super.onPause();
	    MobclickAgent.onPause(this);
	}
	
	
	
	
	
	/**
	 * Posts a sign-in and records its outcome in the preferences off the main thread, then updates
	 * the day counter on success. Errors become a toast message held in wss.
	 */
	private class QiandaoTask extends AsyncTask<String , Void , Integer> implements DialogInterface.OnCancelListener{
		private ProgressDialog pDialog;
		private String wss;
		private String[] name;
		private String[] data;
		/**
		 * The day count shown on success, taken from the preferences in doInBackground.
		 */
		private String qiandao_days;
		
		public QiandaoTask(String[] n,String[] d){
			this.name=n;
			this.data=d;
		}
		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(MemberActivity.this);
			pDialog.setMessage("正在签到...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			// Canceling the dialog cancels the task through onCancel.
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}
		
		
		@Override
		protected Integer doInBackground(String... arg0) {
			String jsonString;
			try {
				jsonString = HttpUtil.doPost(arg0[0],name.length,name,data);
				// An empty array reply "[]\n" is treated as a failure, like a null reply.
				if(jsonString!=null && !jsonString.equals("[]\n")){
					JSONObject obj = new JSONObject(jsonString);
					if(obj!=null&&!obj.equals("")){
						String status=obj.getString("status");
						if(status.equals("1")){
							SharedPreferences s=getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
				            SharedPreferences.Editor e = s.edit();  
				            // New sign-in: the stored count grows by one, e.g. "4" becomes "5"; a
				            // missing count starts at "0", so the first sign-in gives "1".
				            qiandao_days=String.valueOf((Integer.parseInt(s.getString("days", "0"))+1));
				            e.putString("days", qiandao_days);
				            e.putString("flag_sign", "1");
				            e.putString("msg", obj.getString("msg"));
				            e.commit();
							return 1;
						}
						// Already signed today: the flag is set but the count is kept. It returns
						// 1, so the counter view is shown and the text in wss is never toasted.
						if(status.equals("2201")){
							SharedPreferences s=getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
				            SharedPreferences.Editor e = s.edit();  
				            qiandao_days=s.getString("days", "0");
				            e.putString("flag_sign", "1");
				            e.commit();
							wss ="您今天已签到！";
							return 1;
						}
						// These statuses only choose the toast text; the preferences are left
						// untouched.
						if(status.equals("2202")){
							wss ="手机签到暂时关闭！";
						}else if(status.equals("2203")){
							  wss = "签到内容错误！";
						  }else if(status.equals("2204")){
							  wss = "用户信息错误！";
						  }else {
							  wss = "签到失败！请再次尝试！";
						  }
						return 0;
					}
				}else{
					wss = "签到失败！请再次尝试！";
				}
			} catch (HttpHostConnectException e1) {
				wss = "网络忙！请再次尝试！";
			}catch (JSONException e) {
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
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			// Dismisses only while the dialog still has a window.
			if(pDialog.getWindow() != null)
				pDialog.dismiss();
			// Result 0 shows the message chosen in doInBackground; result 1 shows the counter
			// without calling setInfo.
			if(result==0){
				Toast.makeText(MemberActivity.this, wss, Toast.LENGTH_LONG).show();
			}else if(result==1){
				
				tv_qiandao.setText("累计签到"+qiandao_days+"天");
				vf_qiandao.setDisplayedChild(1); 
			}
			super.onPostExecute(result);
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			// Once the task is cancelled, AsyncTask calls onCancelled instead of onPostExecute, so
			// no toast or view update follows.
			cancel(true);
		}
		
		
	}
	
	
	
	
	
	
	/**
	 * Reloads the user's profile from the server into the "userInfo" preferences, then redraws
	 * through setInfo.
	 */
	private class FreshTask extends AsyncTask<Void, Void, Integer> implements DialogInterface.OnCancelListener{
		private ProgressDialog pDialog;
		private String wss;
		
		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(MemberActivity.this);
			pDialog.setMessage("正在更新...");
			pDialog.setIndeterminate(true);
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}


		@Override
		protected Integer doInBackground(Void... arg0) {
			  String jsonString = null;
			  try {
				// Posts only the uid, with a count of one pair.
				jsonString = HttpUtil.doPost(getResources().getString(R.string.url)+getResources().getString(R.string.url_userInfo), 1, new String[]{"uid"},new String[]{uid} );
				JSONObject obj = new JSONObject(jsonString);
				if(jsonString!=null && !jsonString.equals("[]\n")){
					JSONObject obj1 = new JSONObject(jsonString);
					if(obj1!=null&&!obj1.equals("")){
						/*
						 * 保存用户信息
						 */
						SharedPreferences s=getSharedPreferences("userInfo", Activity.MODE_PRIVATE);
			            SharedPreferences.Editor e = s.edit();  
			            e.putString("username", obj1.getString("username"));
			            e.putString("email", obj1.getString("email"));
			            e.putString("last_time", obj1.getString("last_time"));
			            e.putString("ucid", obj1.getString("ucid"));
			            
			            // sign, credit and mobile arrive as strings holding JSON, so each is
			            // parsed a second time.
			            JSONObject obj_qiandao=new JSONObject(obj1.getString("sign"));
			            e.putString("days", obj_qiandao.getString("days"));
			            e.putString("flag_sign", obj_qiandao.getString("flag"));
			            
			            JSONObject obj_credit=new JSONObject(obj1.getString("credit"));
			            e.putString("jifen", obj_credit.getString("jifen"));
			            e.putString("jinbi", obj_credit.getString("jinbi"));
			            e.putString("tuanbi", obj_credit.getString("tuanbi"));
			            e.putString("weiwang", obj_credit.getString("weiwang"));
			            
			            JSONObject obj_mobile=new JSONObject(obj1.getString("mobile"));
			            e.putString("mobile", obj_mobile.getString("mobile"));
			            e.putString("flag_mobile", obj_mobile.getString("flag"));
			            // The commit comes after every field is read, so a missing key throws
			            // JSONException before anything is saved and the old values stay.
			            e.commit();
			            
			            return 1;
					}
			 }
				wss ="更新失败！";
				return 0;
		  } catch (HttpHostConnectException e) {
				wss = "网络忙！";
		  }catch (JSONException e) {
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
			return 0;	
		}
		@Override
		protected void onPostExecute(Integer result) {
			if(pDialog.getWindow() != null)
				pDialog.dismiss();
			if(result==0){
				Toast.makeText(MemberActivity.this, wss, Toast.LENGTH_LONG).show();
			}else if(result==1){
				// Success redraws every field from the freshly saved preferences; this is also
				// where a pending sign-in dialog is shown.
				setInfo();
			}
			super.onPostExecute(result);
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}
		
		
	}
	
	
	
	

}
