/*
 * Collects feedback text and a contact entry and submits them with the user id. A TextWatcher caps
 * the feedback length at the content_limit resource. The send button checks both fields and starts
 * FeedbackTask, which shows a cancelable progress dialog, posts the fields and reads a status from
 * the JSON reply. Failure shows a toast; success shows a dialog whose button opens SetActivity.
 * Each resume posts a statistics report on its own thread, and MobclickAgent is notified on resume
 * and pause.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class FeedbackActivity extends Activity {
	
	private EditText et_ques,et_qq;
	private ImageButton send_feedback,btn_back;
	/**
	 * Holds the text from the latest onTextChanged so afterTextChanged can check its length.
	 */
	private CharSequence temp;//输入的文本 
    private int selectionStart;//光标开始位置 
    private int selectionEnd;//光标结束位置  
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		et_ques = (EditText) findViewById(R.id.et_ques);
		et_qq = (EditText) findViewById(R.id.et_qq);
		send_feedback = (ImageButton) findViewById(R.id.send_feedback);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		
		btn_back.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// 限制反馈内容长度
		et_ques.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				temp = s;
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
		
			}
			@Override
			public void afterTextChanged(Editable s) {
				selectionStart = et_ques.getSelectionStart();
                selectionEnd = et_ques.getSelectionEnd();
             	// The limit is parsed from a string resource on every change; past it, the one
             	// character before the caret is removed, e.g. with limit 200 and the 201st
             	// character typed at the end, selectionStart is 201 and delete(200, 201) drops it.
             	if (temp.length() > Integer.valueOf(getResources().getString(R.string.content_limit))) {
             		Toast.makeText(FeedbackActivity.this,R.string.edit_content_limit,Toast.LENGTH_SHORT).show();
             		s.delete(selectionStart-1, selectionEnd);
             		int tempSelection = selectionStart;
            		// setText fires this watcher again, but the text is then back within the
            		// limit, so this branch does not repeat.
            		et_ques.setText(s);
            		//新光标位置
            		et_ques.setSelection(tempSelection);
             	}
			}
		});
		send_feedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//反馈意见
				String ques = et_ques.getText().toString().trim();
				//QQ
				String qq = et_qq.getText().toString().trim();
				// 用户ID
				String uid = TgTabActivity.uid;
				
				// Both trimmed fields must be non-empty; whitespace-only input counts as empty and
				// only shows the toast.
				if(!ques.equals("") && !qq.equals("")){
					// Keys and values pair by index: uid, info=ques, contact=qq.
					FeedbackTask  feedbackTask = new FeedbackTask(FeedbackActivity.this, new String[]{"uid","info","contact"}, new String[]{uid,ques,qq});
					String url = getResources().getString(R.string.url);
					String url_feedback = url+getResources().getString(R.string.url_feedback);
					feedbackTask.execute(url_feedback);
				}else{
					Toast.makeText(FeedbackActivity.this, "请填写建议、联系方式！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
    /**
     * Returns 1 on success and 0 on any failure; wss carries the text onPostExecute shows for a
     * failure.
     */
    private class FeedbackTask extends AsyncTask<String, Void, Integer> implements DialogInterface.OnCancelListener {
		private ProgressDialog pDialog;
		private String[] name;
		private String[] data;
		private Context context;
		private String wss;
		
		public FeedbackTask( Context context, String[] keys, String[] values){
			this.context=context;
			this.name=keys;
			this.data = values;
		}
		@Override
		protected void onPreExecute(){
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("正在提交...");
			pDialog.setIndeterminate(true);
			// Cancelling the dialog calls cancel(true); AsyncTask then skips onPostExecute for
			// this task.
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}
		@Override
		protected Integer doInBackground(String... urls) {
			try {
				String jsonString = HttpUtil.doPost(urls[0],3,name,data);
				// A reply of "[]\n" skips parsing and falls through to "提交失败".
				if(jsonString!=null && !jsonString.equals("[]\n")){
					JSONObject obj = new JSONObject(jsonString);
					if(obj!=null && !obj.equals("")){
						// Status "1" means success and "2301" shows the server's msg; any other
						// status ends as "提交失败", and a missing status key throws JSONException,
						// shown as "数据错误".
						String status = obj.getString("status");
						if(status.equals("1")){
							wss = "提交成功！";
							return 1;
						}else if (status.equals("2301")) {
							wss = obj.getString("msg");
							return 0;
						}
					}
				}
				wss = "提交失败！";
			}catch (HttpHostConnectException e) {
				wss = "网络忙！";
			}catch (JSONException e) {
				wss = "数据错误！";
				e.printStackTrace();
			}catch (ConnectTimeoutException e) {
				wss = ">_< 网络不给力,请稍后再试";
				e.printStackTrace();
			}catch (SocketTimeoutException e) {
				wss = ">_< 网络不给力,请稍后再试";
				e.printStackTrace();
			}catch (ClientProtocolException e) {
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
			// Dismisses only while the dialog still has a window.
			if(pDialog.getWindow()!=null){
				pDialog.dismiss();
			}
			if(result==0){
				// 0->失败
				Toast.makeText(context, wss, Toast.LENGTH_LONG).show();
			}else if(result==1){
				// 1->成功
				new AlertDialog.Builder(FeedbackActivity.this)
				.setTitle("提交成功")
				.setMessage("恭喜您提交成功！")
				.setPositiveButton("确定",new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The success button starts SetActivity without finishing this screen.
						Intent intent = new Intent();
						intent.setClass(FeedbackActivity.this, SetActivity.class);
						startActivity(intent);
					}
				})
				.show();
			}
			super.onPostExecute(result);
		}
		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}
	}
    
//	====================上报=================== Start
	public void postStatistics() {
		//上报参数
		StatisticsCache.statistics(this, new String[]{
				"view",
				"code",
				"cate",
				"area",
				"mall",
				"store",
				"gId",
				"page",
				"hotkey",
				"reserve",
				"holiday",
				"num",
				"words",
				"lng",
				"lst"
			}, new String[]{
				"other",
				StatisticsCache.code,
				"0",
				"0",
				"0",
				"0",
				"0",
				"0",
				"0",
				"0",
				"0",
				"0",
				"0",
				"0",
				"0"
			});
		//上报
		new Thread(){
			@Override
			public void run() {
				try {
					String url = getResources().getString(R.string.url);
					String url_statistics = url+getResources().getString(R.string.url_statistics);
					HttpUtil.doPost(url_statistics, 15, StatisticsCache.name, StatisticsCache.data);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}
//	====================上报=================== End
	
	@Override
	public void onResume() {
		// Reports before super.onResume, so every return to this screen sends one report.
		postStatistics();
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
