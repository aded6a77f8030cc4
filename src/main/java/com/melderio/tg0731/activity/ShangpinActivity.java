/*
 * Shows the page named by the "url" extra in a WebView with JavaScript and zoom enabled, and keeps
 * each followed link inside that WebView. The back key steps back through the page history before
 * leaving. The on-screen back button finishes at once, first opening DaohangActivity when
 * "shangpin_num" is "push".
 */
package com.melderio.tg0731.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;

public class ShangpinActivity extends Activity{
	private WebView wv_shangpin;
	private String url;
	private Button shangpin_more;
	private TextView text,tv_title;
	private ImageButton btn_back;
	private String shangpin_num = "1";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangpin);

		Intent intent = getIntent();
		url = intent.getStringExtra("url");
		// getStringExtra gives null when the extra is absent, replacing the "1" default. Only
		// "push" is tested later, so null acts like any other value.
		shangpin_num = intent.getStringExtra("shangpin_num");
		if (intent.hasExtra("title")) {
			// The title view is looked up only when a title is sent; otherwise the layout's own
			// text stays.
			tv_title = (TextView) this.findViewById(R.id.tv_title);
			tv_title.setText(intent.getStringExtra("title"));
		}
		text = (TextView) this.findViewById(R.id.text);
		shangpin_more = (Button) this.findViewById(R.id.shangpin_more);
		btn_back = (ImageButton) this.findViewById(R.id.btn_back);

		wv_shangpin = (WebView) this.findViewById(R.id.wv_shangpin);
		wv_shangpin.getSettings().setJavaScriptEnabled(true);
		wv_shangpin.requestFocus();
		// 设置可以支持缩放
		wv_shangpin.getSettings().setSupportZoom(true);
		// 设置出现缩放工具
		wv_shangpin.getSettings().setBuiltInZoomControls(true);
		// 当前页面打开连接
		wv_shangpin.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {// 覆盖写法
				// Loading the link in this same view and returning true keeps navigation inside
				// the app rather than passing the URL to a browser.
				view.loadUrl(url);
				return true;
			}
		});

		wv_shangpin.loadUrl(url);

		shangpin_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ShangpinActivity.this.finish();
			}
		});

		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ("push".equals(shangpin_num)) {
					Intent intent = new Intent(ShangpinActivity.this,
							DaohangActivity.class);
					startActivity(intent);
				}
				ShangpinActivity.this.finish();
			}
		});
	}
	
	/**
	 * 监听返回键--网页可后退时先在网页内后退
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Without a url there is no page history to step through, so the key goes straight to the
		// default handling.
		if (url == null)
			return super.onKeyDown(keyCode, event);
		switch(keyCode){
		
		case KeyEvent.KEYCODE_BACK:   
			// Back with no history left falls to the default, which finishes the activity. For
			// example, after one followed link the first back returns to the first page and the
			// second closes the screen.
			if (!wv_shangpin.canGoBack()) {  
	            return super.onKeyDown(keyCode, event);  
	        } 			
	        wv_shangpin.goBack();
	        return true;
		}
		return super.onKeyDown(keyCode, event);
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
