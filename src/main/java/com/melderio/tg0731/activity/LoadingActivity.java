/*
 * Splash screen that sets push on or off from a preference and, after a 3-second delay, either
 * opens the guide or loads categories and goes to DaohangActivity. On the home path, asyncJson
 * schedules a timer task that sets hasTask and requests the category list, storing it in the
 * "daohang" preferences before setting toNext. It then starts LoadThread, which spins until both
 * flags are true and signals changeHandler on the UI thread. changeHandler seeds default
 * categories on a first run or update and then opens DaohangActivity. onDestroy cancels pending
 * splash messages and the timer.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.jpush.android.api.JPushInterface;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadingActivity extends Activity {

	/**
	 * Read from the "first_pref" preferences in init. The default true sends the user to the
	 * guide.
	 */
	boolean isFirstIn = false;
	private static final int GO_HOME = 1000;
	private static final int GO_GUIDE = 1001;
	// 延迟3秒
	private static final long SPLASH_DELAY_MILLIS = 3000;
	private static final String SHAREDPREFERENCES_NAME = "first_pref";

	/**
	 * Read from the "configuration" preferences in changeHandler. Either flag being true triggers
	 * the default category seeding there.
	 */
	private boolean isFirst;
	private boolean isUpdateTo3;
	
	/**
	 * One Timer, whose thread runs task 1 ms after asyncJson schedules it.
	 */
	Timer timer = new Timer();
	// volatile: LoadThread spins on them while the timer thread sets hasTask and the UI thread sets
	// toNext (in asyncJson or its ajax callback).
	volatile boolean toNext = false;
	volatile boolean hasTask = false;
	
	/**
	 * hasTask is set when this task runs, toNext once the categories have answered (or at once
	 * without a network). LoadThread waits for both.
	 */
	TimerTask task = new TimerTask() {

		@Override
		public void run() {
			hasTask = true;
		}
	};
	
	/**
	 * Ends only once both flags are true. The empty Message it sends carries no what, because
	 * changeHandler has a single action.
	 */
	class LoadThread extends Thread {

		@Override
		public void run() {

			// Busy-waits on the timer flag and on the ajax request in asyncJson, so
			// DaohangActivity starts with the categories it stored.
			while (true) {

				if (toNext && hasTask) {
					break;
				}
			}
			changeHandler.sendMessage(new Message());
		}

	}
	
	@SuppressLint("HandlerLeak")
	private Handler changeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// The user left the splash while the categories loaded.
			if (isFinishing())
				return;

			// 读取SharedPreferences中需要的数据
			SharedPreferences preferences = getSharedPreferences("configuration", MODE_PRIVATE);

			isFirst = preferences.getBoolean("isFirst", true);
			isUpdateTo3 = preferences.getBoolean("isUpdateTo3", true);
			System.out.println("isFirst == " + isFirst);
			System.out.println("isUpdateTo3 == " + isUpdateTo3);

			// 首次运行或需要更新时写入默认的导航数据
			if (isFirst || isUpdateTo3){
				System.out.println("isUpdateTo3 === yes");
				System.out.println("isFirst1 == " + isFirst);
				System.out.println("isUpdateTo31 == " + isUpdateTo3);
				SharedPreferences preferences_daohang = getSharedPreferences("daohang", MODE_PRIVATE);
				SharedPreferences.Editor ed = preferences_daohang.edit();
				ed.putString("1_cateId", "1");
				ed.putString("1_pid", "0");
				ed.putString("1_cateName", "美食");//美食
	
				ed.putString("2_cateId", "87");
				ed.putString("2_pid", "0");
				ed.putString("2_cateName", "电影");//电影
	
				ed.putString("3_cateId", "75");
				ed.putString("3_pid", "0");
				ed.putString("3_cateName", "酒店");//酒店
	
				ed.putString("4_cateId", "3");
				ed.putString("4_pid", "0");
				ed.putString("4_cateName", "美容");//美容
	
				ed.putString("5_cateId", "32");
				ed.putString("5_pid", "1");
				ed.putString("5_cateName", "自助餐");//自助餐
	
				ed.putString("6_cateId", "33");
				ed.putString("6_pid", "2");
				ed.putString("6_cateName", "KTV");
	
				ed.putString("7_cateId", "40");
				ed.putString("7_pid", "2");
				ed.putString("7_cateName", "郊游");
				
				// commit writes synchronously, so DaohangActivity started below reads these
				// values. Both flags are then cleared, so the seeding happens once.
				ed.commit();

				SharedPreferences.Editor editor = preferences.edit();
				editor.putBoolean("isFirst", false);
				editor.putBoolean("isUpdateTo3", false);
				editor.commit();
			}
			System.out.println("this is ok!");
			Intent intent = new Intent(LoadingActivity.this,
					DaohangActivity.class);
			startActivity(intent);
			finish();
			super.handleMessage(msg);
		}
	};
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);

		SharedPreferences sp = getSharedPreferences("userInfo",
				MODE_PRIVATE);
		System.out.println("TgTabActivity.push----------"
				+ sp.getString("push", "0"));
		System.out.println("TgTabActivity.wutu----------"
				+ sp.getString("wutu", "0"));
		// With "0" (also the default), push is resumed and initialised; any other value stops it.
		if ("0".equals(sp.getString("push", "0"))) {
			JPushInterface.resumePush(getApplicationContext());
			JPushInterface.setDebugMode(true);
			JPushInterface.init(LoadingActivity.this);
		} else {
			JPushInterface.stopPush(getApplicationContext());
		}
		init();
	}
	
	public void asyncJson(){

		// hasTask turns true only after the task has run, so this check skips scheduling once the
		// timer has fired.
		if (!hasTask)
			timer.schedule(task, 1);
		if(netState(this)){//判断是否有网络
			String url_fenlei = getResources().getString(R.string.url) + getResources().getString(R.string.url_daohang_fenlei) + "?version=new";
			Location.aq.ajax(url_fenlei, JSONArray.class, new AjaxCallback<JSONArray>() {

				@Override
				public void callback(String url, JSONArray arr, AjaxStatus status) {
					System.out.println("url_daohang_fenlei-----------" + arr);
					if (arr != null) {
						try {
							SharedPreferences preferences_daohang = getSharedPreferences("daohang", MODE_PRIVATE);
							SharedPreferences.Editor ed = preferences_daohang.edit();
							// Element i is stored under key i+1. A JSONException on any element
							// skips ed.commit, so nothing from that response is saved.
							for (int i = 0; i < arr.length(); i++) {
								JSONObject obj = arr.getJSONObject(i);
								ed.putString((i+1) + "_cateId", obj.getString("id"));//cateId
								ed.putString((i+1) + "_pid", obj.getString("pid"));//pid
								ed.putString((i+1) + "_cateName", obj.getString("shortName"));//shortName
							}

							ed.commit();
							System.out.println("save in eum !");
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// Set whether the response was null, stored or failed to parse, so the splash
					// always moves on.
					toNext = true;
					super.callback(url, arr, status);
				}
			});
		} else
			toNext = true;
	
			// This line follows the else, not inside it, so LoadThread starts with or without a
			// network.
			new LoadThread().start();
	}

	/**
	 * 网络是可用
	 */
	public static boolean netState(Context context)
	{
		// Returns true as soon as any reported network is CONNECTED. A null manager or a null info
		// array counts as no network.
		ConnectivityManager conn = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (null != conn)
		{
			NetworkInfo[] infos = conn.getAllNetworkInfo();
			if (null != infos)
			{
				for (NetworkInfo ni : infos)
				{
					if (ni.getState() == NetworkInfo.State.CONNECTED)
						return true;
				}
			}
		}
		return false;
	}

	/**
	 * Both branches wait SPLASH_DELAY_MILLIS before mHandler picks the guide or the home path.
	 */
	private void init() {
		// 读取SharedPreferences中需要的数据
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);

		// 取得相应的值，如果没有该值，说明还未写入，用true作为默认值
		isFirstIn = preferences.getBoolean("isFirstIn", true);

		// 判断程序与第几次运行，如果是第一次运行则跳转到引导界面，否则跳转到主界面
		if (!isFirstIn) {
			mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
		} else {
			mHandler.sendEmptyMessageDelayed(GO_GUIDE, SPLASH_DELAY_MILLIS);
		}

	}

	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			case GO_GUIDE:
				goGuide();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private void goHome() {
		asyncJson();
	}

	/**
	 * Goes straight to GuideActivity without loading categories, and finishes the splash so Back
	 * does not return to it.
	 */
	private void goGuide() {

		Intent intent = new Intent(LoadingActivity.this, GuideActivity.class);
        startActivity(intent);
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Back during the splash: the next screen is not opened, and the timer's thread ends.
		mHandler.removeCallbacksAndMessages(null);
		timer.cancel();
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	};
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	};
}
