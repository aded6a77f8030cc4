/*
 * Shows the first-run guide screen. Leaving it by the start button or by the back key goes through
 * goHome, which stores isFirstIn=false in the "first_pref" preferences, opens DaohangActivity and
 * finishes this screen. onResume and onPause pass each visit on to MobclickAgent.
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.umeng.analytics.MobclickAgent;

/**
 * 首次运行的引导页。离开时（开始使用按钮或返回键）记下 isFirstIn=false，
 * 以后 LoadingActivity 直接进首页。
 */
public class GuideActivity extends Activity {
	// 与 LoadingActivity 使用同一个 SharedPreferences
	private static final String SHAREDPREFERENCES_NAME = "first_pref";
	private Button btn_start;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide);
		btn_start = (Button) findViewById(R.id.btn_start);
		btn_start.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goHome();
			}
		});
	}

	@Override
	public void onBackPressed() {
		goHome();
	}

	private void goHome() {
		SharedPreferences preferences = getSharedPreferences(
				SHAREDPREFERENCES_NAME, MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("isFirstIn", false);
		// commit() writes synchronously, so the flag is stored before DaohangActivity starts.
		editor.commit();
		Intent intent = new Intent(GuideActivity.this, DaohangActivity.class);
		startActivity(intent);
		// Finishing takes the guide off the back stack, so back from the home screen does not
		// return here.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
