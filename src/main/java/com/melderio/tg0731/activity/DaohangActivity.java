/*
 * Home navigation screen. On creation it starts a background fetch of banner ads, derives a device
 * code for statistics, asks UpdateManager to check for updates, and fills seven category shortcut
 * buttons from the "daohang" preferences. The shortcut buttons open other activities, and the
 * category ones pass cateId, pid and cateName extras. Background threads in InitImgList and
 * loadData fill list_ad, list_fenlei and list_fenlei_pcate, then post a message to mUIHandler,
 * which builds the ad gallery or the "more categories" popup on the main thread. Statistics are
 * posted on each resume and on each banner click, and the back key must be pressed twice within
 * two seconds to leave.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.androidquery.util.AQUtility;
import com.melderio.tg0731.update.UpdateManager;
import com.melderio.tg0731.util.DensityUtil;
import com.melderio.tg0731.util.HttpUtil;
import com.melderio.tg0731.util.StatisticsCache;
import com.melderio.tg0731.view.AdGallery;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DaohangActivity extends Activity {
	/**
	 * Set by the first back press in exit() and cleared by mHandler about two seconds later; a
	 * back press while it is true leaves the app.
	 */
	boolean isExit;

	private ImageButton btn_huiyuan;
	private ImageButton btn_search;
	private ImageButton btn_food;
	private ImageButton btn_fun;
	private ImageButton btn_meirong;
	private ImageButton btn_sheying;
	private ImageButton btn_zizhucan;
	private ImageButton btn_movie;
	private ImageButton btn_ktv;
	private ImageButton btn_more;

	private ImageButton btn_shoot;
	private ImageButton btn_jingxuan;
	private ImageButton btn_zhoubian;
	private ImageButton btn_wuxuyuyue;
	private ImageButton btn_tuangoudaquan;
	private ImageButton btn_shangyezhongxin;

	private GridView gridview_fenlei;
	private ArrayList<TextView> textViews;
	private LinearLayout ll_pcate;
	private TextView tv_wss;

	private PopupWindow pop_fenlei;
	private ViewFlipper vf_load;
	private Button btn_reload;

	/**
	 * Seven rows of {cateId, pid, cateName}, where row index is the preference slot minus one; the
	 * click listeners read these entries only when a button is tapped.
	 */
	private String[][] daohang_fenlei = new String[7][3];
	/**
	 * list_fenlei receives every category from the "more" request and list_fenlei_pcate only those
	 * whose pid is "0". cur_list holds the rows shown in the grid for the selected top-level tab.
	 */
	private ArrayList<HashMap<String, String>> list_fenlei;
	private ArrayList<HashMap<String, String>> list_fenlei_pcate;
	private ArrayList<HashMap<String, String>> cur_list;

	/**
	 * These codes, together with WHAT_DID_LOAD_AD_DATA and WHAT_DID_AD_WSS further down, are the
	 * what values mUIHandler switches on, so they must stay distinct.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;// 数据获取成功后
	private static final int WHAT_DID_LOAD_WSS = 1;// 数据获取失败后
	private static final int WHAT_DID_WSS = 3;// 显示提示信息
	private static final int WHAT_DID_LOAD_WSS_NOMORE = 6;// 没有数据时

	public static final String cachePic = "/ads/";

	private int screenWidth;
	private int screenHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daohang);
		// list_ad must exist before InitImgList starts, because its worker thread adds entries to
		// this list directly.
		list_ad = new ArrayList<HashMap<String, String>>();
		InitImgList();
		// Sets StatisticsCache.code, which postStatistics reads; onCreate runs before onResume, so
		// the code is in place before the first statistics post.
		getDeviceId_2();
		// 自动更新
		UpdateManager um = new UpdateManager(this);
		um.checkUpdate(0);

		WindowManager wm = getWindowManager();
		Display display = wm.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		System.out.println("screenWidth:" + screenWidth + ",screenHeight:"
				+ screenHeight);

		// Square button side. On a 480 px wide screen lw = (480 - 50) / 4 = 107, so four buttons
		// plus three 10 px right margins take 428 + 30 = 458 px.
		int lw = (screenWidth - 50) / 4;

		btn_huiyuan = (ImageButton) findViewById(R.id.btn_huiyuan);
		btn_search = (ImageButton) findViewById(R.id.btn_search);
		btn_food = (ImageButton) findViewById(R.id.btn_food);
		btn_fun = (ImageButton) findViewById(R.id.btn_fun);
		btn_meirong = (ImageButton) findViewById(R.id.btn_meirong);
		btn_sheying = (ImageButton) findViewById(R.id.btn_sheying);
		btn_zizhucan = (ImageButton) findViewById(R.id.btn_zizhucan);
		btn_movie = (ImageButton) findViewById(R.id.btn_movie);
		btn_ktv = (ImageButton) findViewById(R.id.btn_ktv);
		btn_more = (ImageButton) findViewById(R.id.btn_more);

		btn_shoot = (ImageButton) findViewById(R.id.btn_shoot);
		btn_jingxuan = (ImageButton) findViewById(R.id.btn_jingxuan);
		btn_zhoubian = (ImageButton) findViewById(R.id.btn_zhoubian);
		btn_wuxuyuyue = (ImageButton) findViewById(R.id.btn_wuxuyuyue);
		btn_tuangoudaquan = (ImageButton) findViewById(R.id.btn_tuangoudaquan);
		btn_shangyezhongxin = (ImageButton) findViewById(R.id.btn_shangyezhongxin);

		// 读取更新后的分类数据
		SharedPreferences sp = getSharedPreferences("daohang", MODE_PRIVATE);
		// Seven slots, each stored in prefs as "<slot>_cateId", "<slot>_pid" and "<slot>_cateName"
		// with slot 1..7. The literal defaults apply until saved values exist. Slot i is shown on
		// the button set right after it, which is often not the button its field name suggests;
		// for example, slot 2 (电影) is on btn_fun.
		daohang_fenlei[0][0] = sp.getString("1_cateId", "1");
		daohang_fenlei[0][1] = sp.getString("1_pid", "0");
		daohang_fenlei[0][2] = sp.getString("1_cateName", "美食");
		// The icon comes from the stored cateId. An id with no matching drawable makes
		// setDaohangImg hide the button, although its click listener below is still attached.
		setDaohangImg(btn_food, daohang_fenlei[0][0]);
		daohang_fenlei[1][0] = sp.getString("2_cateId", "87");
		daohang_fenlei[1][1] = sp.getString("2_pid", "0");
		daohang_fenlei[1][2] = sp.getString("2_cateName", "电影");
		setDaohangImg(btn_fun, daohang_fenlei[1][0]);
		daohang_fenlei[2][0] = sp.getString("3_cateId", "75");
		daohang_fenlei[2][1] = sp.getString("3_pid", "0");
		daohang_fenlei[2][2] = sp.getString("3_cateName", "酒店");
		setDaohangImg(btn_meirong, daohang_fenlei[2][0]);
		daohang_fenlei[3][0] = sp.getString("4_cateId", "3");
		daohang_fenlei[3][1] = sp.getString("4_pid", "0");
		daohang_fenlei[3][2] = sp.getString("4_cateName", "美容");
		setDaohangImg(btn_sheying, daohang_fenlei[3][0]);
		daohang_fenlei[4][0] = sp.getString("5_cateId", "32");
		daohang_fenlei[4][1] = sp.getString("5_pid", "1");
		daohang_fenlei[4][2] = sp.getString("5_cateName", "自助餐");
		setDaohangImg(btn_zizhucan, daohang_fenlei[4][0]);
		daohang_fenlei[5][0] = sp.getString("6_cateId", "33");
		daohang_fenlei[5][1] = sp.getString("6_pid", "2");
		daohang_fenlei[5][2] = sp.getString("6_cateName", "KTV");
		setDaohangImg(btn_movie, daohang_fenlei[5][0]);
		daohang_fenlei[6][0] = sp.getString("7_cateId", "40");
		daohang_fenlei[6][1] = sp.getString("7_pid", "2");
		daohang_fenlei[6][2] = sp.getString("7_cateName", "郊游");
		setDaohangImg(btn_ktv, daohang_fenlei[6][0]);

		// One params object is shared by six buttons. btn_sheying and btn_more each get their own
		// params without the 10 px right margin.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lw, lw);
		lp.rightMargin = 10;
		btn_food.setLayoutParams(lp);
		btn_fun.setLayoutParams(lp);
		btn_meirong.setLayoutParams(lp);
		btn_sheying.setLayoutParams(new LinearLayout.LayoutParams(lw, lw));
		btn_zizhucan.setLayoutParams(lp);
		btn_movie.setLayoutParams(lp);
		btn_ktv.setLayoutParams(lp);
		btn_more.setLayoutParams(new LinearLayout.LayoutParams(lw, lw));

		list_fenlei = new ArrayList<HashMap<String, String>>();
		list_fenlei_pcate = new ArrayList<HashMap<String, String>>();

		// 会员中心
		btn_huiyuan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				// Opens TgTabActivity with only the "tab" extra, set to 2, and no category extras.
				intent.putExtra("tab", 2);
				startActivity(intent);
			}
		});
		// 全站搜索
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DaohangActivity.this,
						SearchActivity.class);
				startActivity(intent);
			}
		});
		// 每日精选
		btn_jingxuan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(DaohangActivity.this,
						JingxuanActivity.class);
				startActivity(intent);
			}
		});
		// 美食
		btn_food.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				// The values are read from daohang_fenlei when the button is tapped, not copied
				// when the listener is created.
				intent.putExtra("cateId", daohang_fenlei[0][0]);
				intent.putExtra("pid", daohang_fenlei[0][1]);
				intent.putExtra("cateName", daohang_fenlei[0][2]);
				startActivity(intent);
			}
		});
		// 电影
		btn_fun.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				intent.putExtra("cateId", daohang_fenlei[1][0]);
				intent.putExtra("pid", daohang_fenlei[1][1]);
				intent.putExtra("cateName", daohang_fenlei[1][2]);
				startActivity(intent);
			}
		});
		// 酒店
		btn_meirong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				intent.putExtra("cateId", daohang_fenlei[2][0]);
				intent.putExtra("pid", daohang_fenlei[2][1]);
				intent.putExtra("cateName", daohang_fenlei[2][2]);
				startActivity(intent);
			}
		});
		// 美容
		btn_sheying.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				intent.putExtra("cateId", daohang_fenlei[3][0]);
				intent.putExtra("pid", daohang_fenlei[3][1]);
				intent.putExtra("cateName", daohang_fenlei[3][2]);
				startActivity(intent);
			}
		});
		// 自助餐
		btn_zizhucan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				intent.putExtra("cateId", daohang_fenlei[4][0]);
				intent.putExtra("pid", daohang_fenlei[4][1]);
				intent.putExtra("cateName", daohang_fenlei[4][2]);
				startActivity(intent);
			}
		});
		// KTV
		btn_movie.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				intent.putExtra("cateId", daohang_fenlei[5][0]);
				intent.putExtra("pid", daohang_fenlei[5][1]);
				intent.putExtra("cateName", daohang_fenlei[5][2]);
				startActivity(intent);
			}
		});
		// 郊游
		btn_ktv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				intent.putExtra("cateId", daohang_fenlei[6][0]);
				intent.putExtra("pid", daohang_fenlei[6][1]);
				intent.putExtra("cateName", daohang_fenlei[6][2]);
				startActivity(intent);
			}
		});
		// 更多分类
		btn_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The popup layout is inflated again on every tap. vf_load, btn_reload, tv_wss,
				// gridview_fenlei and ll_pcate are then pointed at the new views, and mUIHandler
				// and setSelector write into these.
				View popview = LayoutInflater.from(DaohangActivity.this)
						.inflate(R.layout.more_fenlei, null);
				vf_load = (ViewFlipper) popview.findViewById(R.id.vf_load);
				btn_reload = (Button) popview.findViewById(R.id.btn_reload);
				btn_reload.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						loadData();
					}
				});
				tv_wss = (TextView) popview.findViewById(R.id.tv_wss);
				gridview_fenlei = (GridView) popview
						.findViewById(R.id.gridview_fenlei);
				ll_pcate = (LinearLayout) popview.findViewById(R.id.ll_pcate);
				// Full screen width. The height is half of what remains of the screen height after
				// subtracting 47 dp converted to pixels.
				pop_fenlei = new PopupWindow(popview, screenWidth,
						(screenHeight - DensityUtil.dip2px(
								DaohangActivity.this, 47)) / 2);
				pop_fenlei.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.app_rb_normal));
				pop_fenlei.setContentView(popview);
				// Being focusable, the popup receives key input while it is shown.
				pop_fenlei.setFocusable(true);
				pop_fenlei.showAtLocation((View) findViewById(R.id.mian),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				if (gridview_fenlei.getChildCount() == 0) {
					// loadData shows the loading page. If both category lists are already filled,
					// it reuses them instead of sending a new request.
					loadData();
				} else {
					// In vf_load, child 0 is shown while loading, child 1 after a successful load
					// and child 2 for an error or empty-result text.
					vf_load.setDisplayedChild(1);
				}
			}
		});
		// 周边
		btn_zhoubian.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				intent.putExtra("tab", 1);
				startActivity(intent);
			}
		});
		// 今日拍摄
		btn_shoot.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						ShootActivity.class);
				startActivity(intent);
			}
		});
		// 团购大全
		btn_tuangoudaquan.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						DaquanActivity.class);
				startActivity(intent);
			}
		});
		// 商业中心
		btn_shangyezhongxin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						ShangyeActivity.class);
				startActivity(intent);
			}
		});
		// 无需预约
		btn_wuxuyuyue.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(DaohangActivity.this,
						TgTabActivity.class);
				// Opens TgTabActivity with only the "reserve" extra, set to "1".
				intent.putExtra("reserve", "1");
				startActivity(intent);
			}
		});
	}

	/**
	 * Multiplies by the display density and adds 0.5 so that a later cast to int rounds. For
	 * example, 10 dp at density 1.5 gives 15.5, which becomes 15 after truncation.
	 */
	public static float dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		return dpValue * scale + 0.5f;
	}

	/**
	 * Divides by density and adds 0.5. For example, 30 px at density 1.5 gives 20.5.
	 */
	public static float px2dip(Context context, float pxValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		Log.i("msg", "scale:" + scale);
		return pxValue / scale + 0.5f;
	}

	/**
	 * Set by a banner click just before postStatistics, which reports a banner record for this id
	 * and resets it to null. While it is null, postStatistics reports an index record.
	 */
	private String bid = null;

	@SuppressLint("HandlerLeak")
	Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// 点击一次后，重置退出标记
			isExit = false;
		};
	};
	private static final int WHAT_DID_LOAD_AD_DATA = 9;
	private static final int WHAT_DID_AD_WSS = 11;
	
	private ArrayList<HashMap<String, String>> list_ad = null;
	/**
	 * When there is more than one ad, the adapter reports Integer.MAX_VALUE items and maps each
	 * position modulo list_ad.size(), so the gallery can keep scrolling. With 3 ads, position 7
	 * shows ad 1.
	 */
	public class ImageAdapter extends BaseAdapter {
		private Context _context;

		public ImageAdapter(Context c) {
			_context = c;
		}

		public int getCount() {
			return list_ad.size() > 1 ? Integer.MAX_VALUE : list_ad.size();
		}

		public String getItem(int position) {
			HashMap<String, String> map = list_ad.get(position
					% list_ad.size());
			// domain followed by images forms the image URL. getView also uses this string's
			// hashCode as the cache file name.
			return map.get("domain") + map.get("images");
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			AdViewHolder holder;
			if (convertView == null) {
				holder = new AdViewHolder();
				ImageView i = new ImageView(_context);
				i.setAdjustViewBounds(true);
				i.setScaleType(ScaleType.FIT_XY);
				i.setLayoutParams(new Gallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				convertView = i;
				holder.imageView = (ImageView) convertView;
				convertView.setTag(holder);
			} else {
				holder = (AdViewHolder) convertView.getTag();
			}
			// 有缓存文件时直接读取，否则通过网络加载并缓存
			if (!new File(AQUtility.getTempDir(), getItem(position).hashCode()
					+ "").exists()
					|| new File(AQUtility.getTempDir(),
							getItem(position).hashCode() + "").length() == 0) {
				// A missing or zero-length cache file leads here. The URL is passed to
				// makeSharedFile under the same hashed name and then to image() for this view.
				Location.aq.id(holder.imageView).makeSharedFile(getItem(position),
						getItem(position).hashCode() + "");
				Location.aq.id(holder.imageView).image(getItem(position), true, true);
			} else {
				// A cached file is decoded at full size on the calling (UI) thread each time the
				// view is bound.
				Bitmap bitmap = BitmapFactory.decodeFile(new File(
						AQUtility.getTempDir(), getItem(position).hashCode()
								+ "").toString());
				holder.imageView.setImageBitmap(bitmap);
			}
			// Stores the wrapped position, which always lies between 0 and list_ad.size() - 1.
			holder.index = position % list_ad.size();
			return convertView;
		};
	}

	private static class AdViewHolder {
		ImageView imageView;
		int index;
	}

	/**
	 * Index of the indicator dot currently drawn white. The dots have view ids 0..n-1, set in
	 * InitFocusIndicatorContainer, and onItemSelected finds them by those ids.
	 */
	private int preSelImgIndex = 0;
	private LinearLayout ll_focus_indicator_container = null;
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:// 数据获取成功后
				// Builds one tab TextView per top-level category. Its view id i is the index into
				// both list_fenlei_pcate and textViews, and setSelector relies on that.
				textViews = new ArrayList<TextView>();
				for (int i = 0; i < list_fenlei_pcate.size(); i++) {
					TextView tv = new TextView(DaohangActivity.this);
					tv.setText(list_fenlei_pcate.get(i).get("name"));
					tv.setTextSize(18);
					tv.setTextColor(Color.BLACK);
					int paddingLeftAndRight = DensityUtil.dip2px(
							DaohangActivity.this, 13);
					int paddingBottom = DensityUtil.dip2px(
							DaohangActivity.this, 10);
					int paddingTop = DensityUtil.dip2px(DaohangActivity.this, 8);
					tv.setPadding(paddingLeftAndRight, paddingTop,
							paddingLeftAndRight, paddingBottom);
					tv.setGravity(Gravity.CENTER);
					tv.setId(i);
					tv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							setSelector(v.getId());
						}
					});
					textViews.add(tv);
					ll_pcate.addView(tv);
				}
				// Selects the first tab. If there are no top-level categories, textViews is empty
				// and setSelector does nothing.
				setSelector(0);
				vf_load.setDisplayedChild(1);
				break;
			case WHAT_DID_LOAD_WSS:// 数据获取失败后
				// msg.obj carries the text that loadData's worker thread stored in wss.
				String txt_wss = (String) msg.obj;
				tv_wss.setText(txt_wss);
				vf_load.setDisplayedChild(2);
				// The reload button is shown after request failures. For an empty result
				// (WHAT_DID_LOAD_WSS_NOMORE) it is hidden instead.
				btn_reload.setVisibility(View.VISIBLE);
				break;
			case WHAT_DID_WSS:
				String wss = (String) msg.obj;
				Toast.makeText(DaohangActivity.this, wss, Toast.LENGTH_LONG)
						.show();
				break;
			case WHAT_DID_LOAD_WSS_NOMORE:
				String wss_nomore = (String) msg.obj;
				tv_wss.setText(wss_nomore);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.GONE);
				break;
			case WHAT_DID_LOAD_AD_DATA:
				// Sent once, after InitImgList has filled list_ad with at least one ad. It shows
				// the banner frame, adds one dot per ad and attaches the looping adapter.
				fl = (FrameLayout) findViewById(R.id.fl);
				fl.setVisibility(View.VISIBLE);
				ll_focus_indicator_container = (LinearLayout) findViewById(R.id.ll_focus_indicator_container);
				InitFocusIndicatorContainer();
				adGallery = (AdGallery) findViewById(R.id.banner_gallery);
				adGallery.setAdapter(new ImageAdapter(DaohangActivity.this));
				adGallery.setFocusable(true);
				adGallery.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(DaohangActivity.this,
								ShangpinActivity.class);
						intent.putExtra("shangpin_num", "1");
						// bid is set before postStatistics so that this call records a banner
						// click for the tapped ad rather than an index view.
						bid = list_ad.get(position % list_ad.size())
								.get("id");
						postStatistics();
						intent.putExtra("url", list_ad.get(position % list_ad.size()).get("url"));
						startActivity(intent);
					}
				});
				adGallery
						.setOnItemSelectedListener(new OnItemSelectedListener() {
							public void onItemSelected(AdapterView<?> parent,
									View view, int selIndex, long id) {
								// Maps the gallery position back to a dot. With 3 ads, selIndex
								// 1000 gives dot 1, which turns white while the previous dot turns
								// dark.
								int _pos = selIndex % list_ad.size();
								ImageView preSelImg = (ImageView) ll_focus_indicator_container
										.findViewById(preSelImgIndex);
								preSelImg.setImageDrawable(getResources()
										.getDrawable(R.drawable.dark_dot));

								ImageView curSelImg = (ImageView) ll_focus_indicator_container
										.findViewById(_pos);
								curSelImg.setImageDrawable(getResources()
										.getDrawable(R.drawable.white_dot));
								preSelImgIndex = _pos;
							}

							public void onNothingSelected(AdapterView<?> parent) {
							}
						});
				break;
			case WHAT_DID_AD_WSS:
				fl = (FrameLayout) findViewById(R.id.fl);
				fl.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	private ArrayList<Drawable> imgList = new ArrayList<Drawable>();
	private AdGallery adGallery = null;
	private FrameLayout fl = null;

	/**
	 * 初始化焦点指示器容器
	 */
	private void InitFocusIndicatorContainer() {

		// One dot per ad, each with view id i, 24 x 24 px with 5 px padding, all starting dark.
		// onItemSelected later turns the selected one white.
		for (int i = 0; i < list_ad.size(); i++) {
			ImageView dot = new ImageView(this);
			dot.setId(i);

			dot.setScaleType(ScaleType.FIT_XY);

			dot.setLayoutParams(new LinearLayout.LayoutParams(24, 24));

			dot.setPadding(5, 5, 5, 5);
			dot.setImageResource(R.drawable.dark_dot);

			ll_focus_indicator_container.addView(dot);
		}
	}

	private void InitImgList() {
		new Thread(new Runnable() {
			Message msg;

			public void run() {
				try {
					// The request URL is the R.string.url base followed by R.string.url_ad.
					String url_ad = new StringBuilder(getResources()
							.getString(R.string.url)).append(
							getResources().getString(R.string.url_ad))
							.toString();
					String jsonString_ad = HttpUtil.doGet(url_ad);
					System.out.println("jsonString_ad----------"
							+ jsonString_ad);
					// A body exactly equal to "[]\n" is treated as empty. Any other text is parsed
					// as a JSON array, and each object needs id, name, domain, images and url or
					// getString throws; entries added before such a failure stay in list_ad.
					if (jsonString_ad != null
							&& !jsonString_ad.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString_ad);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							map.put("id", obj.getString("id"));
							map.put("name", obj.getString("name"));
							map.put("domain", obj.getString("domain"));
							map.put("images", obj.getString("images"));
							map.put("url", obj.getString("url"));
							list_ad.add(map);
						}
					}
					// With no ads the banner frame is hidden and the gallery is never built, so
					// ImageAdapter's modulo by list_ad.size() is never reached with a size of
					// zero.
					if (list_ad.size() == 0) {
						msg = mUIHandler
								.obtainMessage(DaohangActivity.WHAT_DID_AD_WSS);
					} else {
						msg = mUIHandler
								.obtainMessage(DaohangActivity.WHAT_DID_LOAD_AD_DATA);
					}
				} catch (Exception e) {
					e.printStackTrace();
					System.out.println("jsonString_ad----------faild");
					// Any failure, including a parse error after some entries were added, hides
					// the banner.
					msg = mUIHandler
							.obtainMessage(DaohangActivity.WHAT_DID_AD_WSS);
				}
				// Every path through the try or the catch above assigns msg before it is sent.
				msg.sendToTarget();
			}
		}).start();
	}

	private void getDeviceId_2() {
		TelephonyManager tm = (TelephonyManager) this.getBaseContext()
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		// The "" + prefix turns a null result into the text "null", so the hashCode calls below
		// work on a string in every case.
		tmDevice = "" + tm.getDeviceId();
		tmSerial = "" + tm.getSimSerialNumber();
		androidId = ""
				+ android.provider.Settings.Secure.getString(getContentResolver(),
						android.provider.Settings.Secure.ANDROID_ID);

		// The UUID is built from hash codes only: androidId's hash forms the high 64 bits, and
		// tmDevice's hash shifted left 32 is ORed with tmSerial's hash to form the low 64 bits.
		// The same three inputs always give the same code.
		UUID deviceUuid = new UUID((long) androidId.hashCode(),
				((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
		String uniqueId = deviceUuid.toString();
		StatisticsCache.code = uniqueId;
	}

	/**
	 * 根据从shared preferences获取的分类id来设置图标
	 * 
	 * @param btn
	 * @param cateId
	 */
	private void setDaohangImg(ImageButton btn, String cateId) {
		// Only the ids listed here get an icon. Any other id, including null (equals returns
		// false), makes the button GONE, and this method never sets it back to visible.
		if ("1".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid1);
		else if ("2".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid2);
		else if ("3".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid3);
		else if ("4".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid4);
		else if ("6".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid6);
		else if ("7".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid7);
		else if ("10".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid10);
		else if ("12".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid12);
		else if ("14".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid14);
		else if ("15".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid15);
		else if ("18".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid18);
		else if ("19".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid19);
		else if ("20".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid20);
		else if ("22".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid22);
		else if ("25".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid25);
		else if ("26".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid26);
		else if ("32".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid32);
		else if ("34".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid34);
		else if ("35".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid35);
		else if ("36".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid36);
		else if ("37".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid37);
		else if ("38".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid38);
		else if ("40".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid40);
		else if ("41".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid41);
		else if ("42".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid42);
		else if ("46".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid46);
		else if ("87".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid87);

		else if ("33".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid33);
		else if ("53".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid53);
		else if ("55".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid55);
		else if ("56".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid56);
		else if ("57".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid57);
		else if ("58".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid58);
		else if ("65".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid65);
		else if ("66".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid66);
		else if ("67".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid67);
		else if ("68".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid68);
		else if ("70".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid70);
		else if ("71".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid71);
		else if ("80".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid80);
		else if ("88".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid88);
		else if ("91".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid91);

		else if ("81".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid81);
		else if ("75".equals(cateId))
			btn.setImageResource(R.drawable.btn_cateid75);

		else
			btn.setVisibility(View.GONE);
	}

	/**
	 * 加载数据
	 */
	private void loadData() {
		// Shows the loading page on the UI thread before the worker thread starts.
		vf_load.setDisplayedChild(0);
		new Thread(new Runnable() {
			Message msg;
			String wss;

			public void run() {
				try {
					// Both lists are non-empty only after an earlier fetch filled them; in that
					// case no request is made and the UI is rebuilt from memory.
					if (list_fenlei.size() != 0
							&& list_fenlei_pcate.size() != 0) {
						wss = "已有数据！";
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					} else {
						// 获取分类列表
						list_fenlei = new ArrayList<HashMap<String, String>>();
						list_fenlei_pcate = new ArrayList<HashMap<String, String>>();
						String url_fenlei = new StringBuilder(getResources()
								.getString(R.string.url)).append(
								getResources()
										.getString(R.string.url_fenlei_more))
								.toString();
						String jsonString_fenlei = HttpUtil.doGet(url_fenlei);
						System.out.println("jsonString_fenlei---------"
								+ jsonString_fenlei);
						if (jsonString_fenlei != null
								&& !jsonString_fenlei.equals("[]\n")) {
							JSONArray arr = new JSONArray(jsonString_fenlei);
							for (int i = 0; i < arr.length(); i++) {
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject obj = arr.getJSONObject(i);
								map.put("id", obj.getString("id"));
								map.put("pid", obj.getString("pid"));
								// The non-empty shortName is preferred over name for the label.
								if (!"".equals(obj.getString("shortName")))
									map.put("name", obj.getString("shortName"));
								else
									map.put("name", obj.getString("name"));
								// pid "0" marks a top-level category. The same map object goes
								// into both lists, so the "fullname" added here ("全部" + name) is
								// visible through list_fenlei as well.
								if ("0".equals(obj.getString("pid"))) {
									list_fenlei_pcate.add(map);
									map.put("fullname",
											new StringBuilder().append("全部")
													.append(map.get("name"))
													.toString());
								}
								list_fenlei.add(map);
							}
							wss = "获取分类成功";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
						} else {
							wss = "没有类别信息！";
							msg = mUIHandler
									.obtainMessage(WHAT_DID_LOAD_WSS_NOMORE);
						}
					}
				} catch (org.apache.http.conn.HttpHostConnectException e) {
					// Every exception caught here except JSONException is a subclass of
					// IOException, so these catches must come before the IOException one for their
					// own messages to be used.
					wss = "网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
				} catch (JSONException e1) {
					wss = "数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e1.printStackTrace();
				} catch (ConnectTimeoutException e1) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e1.printStackTrace();
				} catch (SocketTimeoutException e1) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e1.printStackTrace();
				} catch (ClientProtocolException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				} catch (IOException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}
				// wss travels as msg.obj on every path. In the cached-data branch
				// WHAT_DID_LOAD_DATA ignores it.
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Grid adapter over cur_list. Rows carrying "fullname" (the top-level entry placed first by
	 * setSelector) show it, and all other rows show "name".
	 */
	private class FenleiAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater
				.from(DaohangActivity.this);
		private ArrayList<HashMap<String, String>> list;

		FenleiAdapter(ArrayList<HashMap<String, String>> list1) {
			list = list1;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.more_fenlei_item, null);
				holder = new ViewHolder();
				holder.tv_fenlei = (TextView) convertView
						.findViewById(R.id.tv_fenlei);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (list.get(position).containsKey("fullname"))
				holder.tv_fenlei.setText(list.get(position).get("fullname"));
			else
				holder.tv_fenlei.setText(list.get(position).get("name"));
			return convertView;
		}
	}

	private class ViewHolder {
		TextView tv_fenlei;
	}

	/**
	 * Highlights the top-level category tab with index id and fills the grid with that category
	 * followed by its subcategories.
	 * 
	 * @param id
	 */
	public void setSelector(int id) {

		// For the matching index, this highlights the tab and builds cur_list as the top-level
		// entry followed by every category whose pid equals its id. For example, tab 0 with id "1"
		// and two categories with pid "1" gives a three-cell grid. A new adapter and click
		// listener are installed each time.
		for (int i = 0; i < textViews.size(); i++) {
			if (id == i) {
				Bitmap bitmap = BitmapFactory
						.decodeResource(getResources(),
								R.drawable.grouplist_item_bg_normal);
				textViews.get(id).setBackgroundDrawable(
						new BitmapDrawable(bitmap));
				textViews.get(id).setTextColor(Color.WHITE);

				cur_list = new ArrayList<HashMap<String, String>>();
				cur_list.add(list_fenlei_pcate.get(id));
				String cur_cateid = list_fenlei_pcate.get(id).get("id");
				for (HashMap<String, String> map : list_fenlei) {
					// Every map in list_fenlei has a "pid" entry, so this comparison does not meet
					// a null.
					if (map.get("pid").equals(cur_cateid)) {
						cur_list.add(map);
					}
				}
				gridview_fenlei.setAdapter(new FenleiAdapter(cur_list));
				gridview_fenlei
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								Intent intent = new Intent(
										DaohangActivity.this,
										TgTabActivity.class);
								// The tapped row's id, plain name (not fullname) and pid are
								// passed on, and for the first cell that pid is "0". The popup is
								// then dismissed.
								intent.putExtra("cateId",
										cur_list.get(position).get("id"));
								intent.putExtra("cateName",
										cur_list.get(position).get("name"));
								intent.putExtra("pid",
										cur_list.get(position).get("pid"));
								startActivity(intent);
								pop_fenlei.dismiss();
							}
						});
			} else {
				// Clears the background and text color of every tab that is not the selected one.
				textViews.get(i).setBackgroundDrawable(new BitmapDrawable());
				textViews.get(i).setTextColor(Color.BLACK);
			}
		}
	}

	/**
	 * 监听退出键,在主界面监听用户按下返回键，实现连续按下两次才能退出程序
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// For the back key, super.onKeyDown is not called and false is returned, so only exit()
		// runs for that key.
		boolean bool = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 退出
			exit();// 调用退出方法
		} else {
			// 其他的操作
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}

	/**
	 * 退出程序
	 */
	public void exit() {
		// The first press sets isExit and has mHandler clear it after 2000 ms. A second press
		// inside that window sends the user to the home screen and ends the process with
		// System.exit(0).
		if (!isExit) {
			isExit = true;
			Toast.makeText(getApplicationContext(), "再按一次退出程序",
					Toast.LENGTH_SHORT).show();
			// 利用handler延迟发送更改状态信息
			mHandler.sendEmptyMessageDelayed(0, 2000);
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			startActivity(intent);
			System.exit(0);
		}
	}

	/**
	 * 处理统计信息
	 */
	public void postStatistics() {
		// Builds one record through StatisticsCache.statistics from 15 parallel keys and values,
		// then posts StatisticsCache.name and StatisticsCache.data on a new thread.
		if (bid != null) {
			StatisticsCache.statistics(DaohangActivity.this, new String[] {
					"view", "code", "id", "area", "mall", "store", "gId",
					"page", "hotkey", "reserve", "holiday", "num", "words",
					"lng", "lst" }, new String[] { "banner", StatisticsCache.code,
					bid, "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" });
			// bid is cleared right after the banner record is built. When ShangpinActivity
			// returns, onResume calls this again and reports an index view.
			bid = null;
			new Thread() {
				public void run() {
					try {
						// The banner record goes to R.string.url + R.string.url_statistics_ad.
						// Network errors are only printed.
						HttpUtil.doPost(new StringBuilder(getResources()
								.getString(R.string.url)).append(
								getResources().getString(
										R.string.url_statistics_ad)).toString(), 15,
								StatisticsCache.name, StatisticsCache.data);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}

					super.run();
				};
			}.start();
		} else {
			// The index record uses "cate" with value "0" where the banner record uses "id", and
			// goes to R.string.url + R.string.url_statistics.
			StatisticsCache.statistics(DaohangActivity.this, new String[] {
					"view", "code", "cate", "area", "mall", "store", "gId",
					"page", "hotkey", "reserve", "holiday", "num", "words",
					"lng", "lst" }, new String[] { "index", StatisticsCache.code, "0",
					"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" });
			new Thread() {
				public void run() {
					try {
						HttpUtil.doPost(new StringBuilder(getResources()
								.getString(R.string.url)).append(
								getResources().getString(
										R.string.url_statistics)).toString(),
								15, StatisticsCache.name, StatisticsCache.data);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					super.run();
				};
			}.start();
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adGallery stays null when no ads arrived or the ad request failed, because it is only
		// looked up in the WHAT_DID_LOAD_AD_DATA branch.
		if (adGallery != null) {
			adGallery.destroy();
		}
	}
	
	@Override
	public void onResume() {
		// Runs before super.onResume, so every resume posts an index record, or a banner record if
		// a banner click left bid set.
		postStatistics();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/**
	 * 供友盟统计使用
	 */
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
