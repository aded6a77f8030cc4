/*
 * Builds the settings screen. It shows the installed version name and sets two switch images to
 * match the string flags "wutu" and "push" in the "userInfo" preferences. Each tap flips the
 * stored flag, and a change to the push flag also stops or resumes JPush. The other rows clear the
 * AQuery cache, open ShangpinActivity with the about page, open FeedbackActivity, or confirm
 * before running an UpdateManager check. Each onResume posts a statistics record on a background
 * thread and reports to MobclickAgent.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.util.AQUtility;
import com.melderio.tg0731.update.UpdateManager;
import com.melderio.tg0731.util.HttpUtil;
import com.melderio.tg0731.util.StatisticsCache;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;

/**
 * 设置
 * */
public class SetActivity extends Activity {
	// 本地存储的SharedPreferences名称
	private static final String SHAREDPREFERENCES_NAME = "first_pref"; 
	private RelativeLayout rel_cache, rel_update, rel_about, rel_feedback;
	private ImageButton btn_back, btn_wutu, btn_push;
	private TextView tv_banben;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.set);
		rel_cache = (RelativeLayout) this.findViewById(R.id.rel_cache);
		rel_update = (RelativeLayout) this.findViewById(R.id.rel_update);
		rel_about = (RelativeLayout) this.findViewById(R.id.rel_about);
		rel_feedback = (RelativeLayout) this.findViewById(R.id.rel_feedback);
		btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_wutu = (ImageButton) this.findViewById(R.id.btn_wutu);
		btn_push = (ImageButton) this.findViewById(R.id.btn_push);
		tv_banben = (TextView) this.findViewById(R.id.tv_banben);

		try {
			// Shows "V" plus versionName, so a versionName of 2.1 reads V2.1. If the lookup
			// throws, setText is never called and the label keeps its layout text.
			tv_banben.setText("V"+getPackageManager().getPackageInfo(
					getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		// 设置读取SharedPreferences，初始化界面
		SharedPreferences s = getSharedPreferences("userInfo", MODE_PRIVATE);
		// Both flags default to "0" when never written. A stored value other than "0" or "1"
		// leaves the layout's default image.
		String wutu = s.getString("wutu", "0");
		String push = s.getString("push", "0");
		
		if ("0".equals(wutu)) {
			btn_wutu.setImageResource(R.drawable.btn_kaiguan_g);
		} else if ("1".equals(wutu)) {
			btn_wutu.setImageResource(R.drawable.btn_kaiguan_k);
		}
		
		// The push switch maps the same values the other way round: "0" shows btn_kaiguan_k here,
		// while wutu "0" shows btn_kaiguan_g.
		if ("0".equals(push)) {
			btn_push.setImageResource(R.drawable.btn_kaiguan_k);
		} else if ("1".equals(push)) {
			btn_push.setImageResource(R.drawable.btn_kaiguan_g);
		}

		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SetActivity.this.finish();
			}
		});
		
		/*
		 * 设置点击发送指令，以及控制打开和关闭
		 * */
		btn_wutu.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The flag is read again on every click, so the image follows the stored value
				// rather than a copy taken in onCreate.
				SharedPreferences s = getSharedPreferences("userInfo", MODE_PRIVATE);
				String wutu = s.getString("wutu", "0");
				
				// 处理存储数据
				SharedPreferences.Editor e = s.edit();
				// Flips "0" to "1" and back, setting the same image onCreate uses for the new
				// value. Any other value matches neither branch, so commit writes nothing and the
				// image stays.
				if ("0".equals(wutu)) {
					e.putString("wutu", "1");
					btn_wutu.setImageResource(R.drawable.btn_kaiguan_k);
				} else if ("1".equals(wutu)) {
					e.putString("wutu", "0");
					btn_wutu.setImageResource(R.drawable.btn_kaiguan_g);
				}
				e.commit();
			}
		});
		
		btn_push.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				SharedPreferences s = getSharedPreferences("userInfo", MODE_PRIVATE);
				String push = s.getString("push", "0");
				// Stored "0" means push is running. A tap on "0" writes "1" and calls stopPush,
				// while "1" writes "0" and calls resumePush. The image changes before the JPush
				// call, and the commit comes after both.
				SharedPreferences.Editor e = s.edit();
				// 处理存储数据
				if ("0".equals(push)) {
					// 以前是开启，改为关闭
					e.putString("push", "1");
					btn_push.setImageResource(R.drawable.btn_kaiguan_g);
					// 停止推送服务
					JPushInterface.stopPush(getApplicationContext());
				} else if ("1".equals(push)) {
					// 以前是关闭，改为开启
					e.putString("push", "0");
					btn_push.setImageResource(R.drawable.btn_kaiguan_k);
					JPushInterface.resumePush(getApplicationContext());
				}
				e.commit();
			}
		});

		/*
		 * 清空缓存
		 * */
		rel_cache.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes Location.instance with both size arguments at 0. The toast appears as
				// soon as the call returns, without waiting for any result.
				AQUtility.cleanCacheAsync(Location.instance, 0L, 0L);
				Toast.makeText(SetActivity.this, "缓存清除成功！", Toast.LENGTH_SHORT)
						.show();
			}
		});
		/*
		 * 关于0731
		 * */
		rel_about.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// ShangpinActivity reads the "title" and "url" extras. No "shangpin_num" is sent,
				// so its back button just finishes.
				Intent intent = new Intent(SetActivity.this,
						ShangpinActivity.class);
				intent.putExtra("title", "关于0731");
				intent.putExtra("url", getResources().getString(
						R.string.url_about));
				startActivity(intent);
			}
		});
		/*
		 * 意见反馈
		 * */
		rel_feedback.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SetActivity.this,
						FeedbackActivity.class);
				startActivity(intent);
			}
		});
		
		// 检查版本更新
		rel_update.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Only the positive button starts a check, calling checkUpdate with 1. The
				// negative listener is empty, and the dialog dismisses itself on either button.
				new AlertDialog.Builder(SetActivity.this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(R.string.update_txt)
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
								new UpdateManager(SetActivity.this)
										.checkUpdate(1);
							}

						})
				.setNegativeButton(R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create().show();
				
			}
		});
	}
	/**
	 * 统计
	 */
	public void postStatistics() {
		// name holds the field names and data the values, matched by index, so both arrays must
		// keep the same 15 entries in the same order.
		String[] name = new String[] { "view", "code", "cate", "area", "mall",
				"store", "gId", "page", "hotkey", "reserve", "holiday", "num",
				"words", "lng", "lst" };
		// view tags this screen as "other", code comes from the shared StatisticsCache.code, and
		// every other field is "0".
		String[] data = new String[] { "other", StatisticsCache.code, "0", "0",
				"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
		// The thread below posts the shared StatisticsCache.name and StatisticsCache.data fields,
		// not these local arrays. It starts only after this record has been handed to statistics.
		// The 15 equals the field count.
		StatisticsCache.statistics(SetActivity.this, name, data);
		// The POST runs off the UI thread because Android rejects network calls on the main
		// thread. Failures are only printed, and nothing is retried.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpUtil.doPost(getResources().getString(R.string.url)
							+ getResources()
									.getString(R.string.url_statistics), 15,
							StatisticsCache.name, StatisticsCache.data);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				super.run();
			}
		}.start();
	}

	@Override
	public void onResume() {
		// Called before super.onResume, so a record is sent on every return to this screen,
		// including back from the about and feedback screens.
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
