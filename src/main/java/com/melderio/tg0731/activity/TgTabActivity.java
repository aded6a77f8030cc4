/*
 * Hosts the app's bottom tab bar, with one tab per screen, and opens on the index from the
 * launching intent's "tab" extra. onCreate copies category extras into fields, loads uid, wutu and
 * push from "userInfo" into static fields, builds the tabs, then selects one. Each tab's starting
 * category data goes into the "tabData" preferences under keys prefixed by its label. The static
 * tabHost lets other classes switch tabs once setTabs has run.
 */
package com.melderio.tg0731.activity;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

public class TgTabActivity extends TabActivity{
	public static RelativeLayout rel_pop;

	/**
	 * uid, wutu and push are static, so every instance shares them; they are reloaded on create
	 * and whenever the first or second tab is chosen.
	 */
	protected static String uid;

	protected static String wutu;

	protected static String push;

	/**
	 * Null until setTabs assigns it, so setTabToFirst and setTabTo need onCreate to have run
	 * first.
	 */
	static TabHost tabHost;
	
	private int tab;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab);
		
		Intent intent = getIntent();
		cateId = intent.getStringExtra("cateId");
		pid = intent.getStringExtra("pid");
		cateName = intent.getStringExtra("cateName");
		siteId = intent.getStringExtra("siteId");
		reserve = intent.getStringExtra("reserve");
		// With no "tab" extra this is 0, which selects the first tab.
		tab = intent.getIntExtra("tab", 0);

		rel_pop = (RelativeLayout) findViewById(R.id.rel_pop);
		SharedPreferences sharedPreferences = getSharedPreferences(
				"userInfo", Context.MODE_PRIVATE);
		uid = sharedPreferences.getString("uid", "");
		wutu = sharedPreferences.getString("wutu", "0");
		push = sharedPreferences.getString("push", "0");
		setTabs();

		// Must follow setTabs, since that call assigns tabHost.
		setTabTo(tab);

	}

	public static void setTabToFirst() {
		tabHost.setCurrentTab(0);
	}
	
	public static void setTabTo(int i) {
		tabHost.setCurrentTab(i);
	}
	
	private String cateId;
	private String pid;
	private String cateName;
	private String siteId;
	private String reserve;

	/**
	 * 设置导航栏
	 */
	private void setTabs() {

		tabHost = getTabHost();

		addTab(getResources().getString(R.string.tab_jrtg), R.drawable.tab_jrtg,
				MainActivity.class);

		addTab(getResources().getString(R.string.tab_zbtg), R.drawable.tab_zbtg,
				GPSActivity.class);

		addTab(getResources().getString(R.string.tab_hyzx), R.drawable.tab_member,
				MemberActivity.class);
		addTab(getResources().getString(R.string.tab_more), R.drawable.tab_more,
				SetActivity.class);

		tabHost.setOnTabChangedListener(tabChangeListener);
	}

	private void addTab(String label, int drawableId, Class<?> c) {
		// Stores this tab's own "tabData" entries, keyed by its label, with init "0" and the
		// category extras from the launching intent.
		setTabData(this, label, "0", cateId, pid, cateName, siteId, reserve);
		// The tag is "tab" plus the label. tabChangeListener rebuilds tags in this same form, so
		// change both together.
		TabHost.TabSpec spec = tabHost.newTabSpec("tab" + label);

		View tabIndicator = LayoutInflater.from(this).inflate(
				R.layout.tab_indicator, getTabWidget(), false);

		TextView title = (TextView) tabIndicator.findViewById(R.id.title);
		title.setText(label);

		ImageView icon = (ImageView) tabIndicator.findViewById(R.id.icon);
		icon.setImageResource(drawableId);

		spec.setIndicator(tabIndicator).setContent(new Intent(this, c));

		tabHost.addTab(spec);
	}

	private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {

		@Override
		public void onTabChanged(String tabId) {
			// Runs on every switch, whichever tab is chosen, and resets the first tab's entries to
			// init "1" with a fixed category name and null ids.
			setTabData(TgTabActivity.this, getResources().getString(R.string.tab_jrtg), "1", null,
					null, "全部类别", null, null);
			// Only the first two tabs reload the user settings; the member and more tabs leave the
			// static copies as they are.
			if (("tab" + getResources().getString(R.string.tab_jrtg)).equals(tabId)
					|| ("tab" + getResources().getString(R.string.tab_zbtg))
							.equals(tabId)) {

				SharedPreferences sharedPreferences = getSharedPreferences(
						"userInfo", Context.MODE_PRIVATE);
				uid = sharedPreferences.getString("uid", "");
				wutu = sharedPreferences.getString("wutu", "0");
				push = sharedPreferences.getString("push", "0");
			}
		}
	};

	public static void setTabData(Context context, String name, String init,
			String cateId, String pid, String cateName, String siteId,
			String reserve) {
		// Keys are name plus field, so name "A" gives "Ainit", "AcateId" and so on. A null value
		// removes that key, and commit writes at once, with its result ignored.
		SharedPreferences sp = context.getSharedPreferences("tabData",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(name + "init", init);
		editor.putString(name + "cateId", cateId);
		editor.putString(name + "pid", pid);
		editor.putString(name + "cateName", cateName);
		editor.putString(name + "siteId", siteId);
		editor.putString(name + "reserve", reserve);

		editor.commit();

	}

}
