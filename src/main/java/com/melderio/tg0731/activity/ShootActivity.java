/*
 * Shows a paged list of goods fetched as JSON over HTTP, with a footer row that loads the next
 * page when the list is scrolled to its end. loadData and onMore each run their request on a new
 * thread, parse rows into string maps appended to the shared list, and report through mUIHandler.
 * mUIHandler runs on the main thread, where it switches views, renews the adapter and resets the
 * footer. The fields page, hasMore and loadAgain are shared by the worker threads, the handler and
 * the scroll listener. page is the next page to ask for, hasMore turns false on a short or empty
 * page, and loadAgain keeps a second onMore from starting while one is running.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melderio.tg0731.R;
import com.melderio.tg0731.util.HttpUtil;
import com.melderio.tg0731.util.StatisticsCache;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShootActivity extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Child 0 shows while loading, child 1 holds the list, and child 2 holds the message text with
	 * the reload button, as switched by loadData and mUIHandler.
	 */
	private ViewFlipper vf_load;
	private TextView tv_title;
	private ImageButton btn_back;
	private String uid;
	private Button btn_reload;
	private TextView tv_wss;
	private String cateId;// 分类ID
	private ListView mListView;
	private ListAdapter listAdapter;
	/**
	 * Rows parsed by the worker threads. loadData clears it and both loaders append to it, while
	 * the adapter only ever sees copies made in mUIHandler.
	 */
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Read from preferences: "0" loads row images and "1" hides them.
	 */
	private String wutu;// 无图模式参数
	private ImageButton btn_search;
	public static RelativeLayout rel_pop;// 弹出层
	private View mFooterView;
	/**
	 * Set once by createfooter, so a reload does not add a second footer or scroll listener.
	 */
	private boolean hasFooter = false;
	private TextView mFooterTextView;
	private View mFooterLoadingView;
	private boolean mIsFetchMoreing;
	/**
	 * False once a page returns fewer than 10 rows or nothing; mUIHandler then hides the footer.
	 */
	private boolean hasMore = true;
	/**
	 * The page number the next request asks for. It starts at 1 in loadData, and mUIHandler adds
	 * one only after a successful page, so a failed page is asked for again.
	 */
	private int page;

	/**
	 * What codes sent from the loader threads to mUIHandler; each selects one case of its switch.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_LOAD_WSS = 1;
	private static final int WHAT_DID_MORE = 2;
	private static final int WHAT_DID_WSS = 3;
	private static final int WHAT_DID_LOAD_WSS_NOMORE = 6;

	private String gId = "0";// 统计接口需要
	private String reserve;
	private String holidays;
	private boolean loadAgain = false;// 是否可以继续加载更多

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Footer visibility follows hasMore before any case runs, so every result, an error
			// included, updates it.
			if (!hasMore && hasFooter) {
				mFooterView.setVisibility(View.GONE);
			} else if (hasMore && hasFooter) {
				mFooterView.setVisibility(View.VISIBLE);
			}
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:

				// loadData fetched page 1, so page becomes 2 for the first onMore.
				page++;
				// Each full load builds a new adapter over a fresh copy, replacing any adapter
				// left from an earlier load.
				listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
				mListView.setAdapter(listAdapter);
				vf_load.setDisplayedChild(1);
				break;
			// A failed first load shows the message view with the reload button, which calls
			// loadData again.
			case WHAT_DID_LOAD_WSS:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.VISIBLE);
				break;
			// An empty first page shows its message without a reload button, since reloading would
			// fetch the same empty page.
			case WHAT_DID_LOAD_WSS_NOMORE:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.GONE);
				break;
			case WHAT_DID_MORE:
				page++;
				// This re-arms infinite scroll while there are more pages. The scroll listener
				// clears loadAgain before calling onMore, so only one fetch runs at a time.
				loadAgain = hasMore;
				// The adapter holds a copy of the list the worker appended to, renewed here on the
				// UI thread so the loader never changes rows under the ListView.
				listAdapter.list = new ArrayList<HashMap<String, String>>(list);
				listAdapter.notifyDataSetChanged();
				footer_reback();
				break;
			case WHAT_DID_WSS:
				Toast.makeText(ShootActivity.this, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				// A failed page may be asked for again; an empty one ended paging.
				loadAgain = hasMore;
				footer_reback();
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shoot);
		rel_pop = (RelativeLayout) findViewById(R.id.rel_pop);
		// 获取用户是否开启无图模式
		SharedPreferences sp = getSharedPreferences("userInfo",
				Activity.MODE_PRIVATE);
		// With nothing stored, wutu defaults to "0", so images load, and uid is empty.
		wutu = sp.getString("wutu", "0");
		uid = sp.getString("uid", "");
		list = new ArrayList<HashMap<String, String>>();// 商品列表
		vf_load = (ViewFlipper) findViewById(R.id.vf_load);
		tv_title = (TextView) findViewById(R.id.tv_title);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		tv_wss = (TextView) findViewById(R.id.tv_wss);
		btn_search = (ImageButton) findViewById(R.id.btn_search);
		mListView = (ListView) findViewById(R.id.pull_down_view);
		mListView.setOnItemClickListener(this);
		btn_search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				Intent intent = new Intent(ShootActivity.this,
						SearchActivity.class);
				startActivity(intent);
			}
		});
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 重新加载
				loadData();
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// First fetch; createfooter runs inside it before the worker thread starts.
		loadData();
	}

	private boolean first = true;

	// 初始加载数据
	private void loadData() {
		// Shows the loading child while the worker thread runs.
		vf_load.setDisplayedChild(0);
		// The footer must be on the list before mUIHandler calls setAdapter, as ListView on older
		// Android versions requires. hasFooter makes repeat calls do nothing.
		createfooter();// 创建尾部
		new Thread(new Runnable() {
			String wss;
			Message msg;

			@Override
			public void run() {
				try {
					// A reload resets the paging state here on the worker thread: the shared list
					// is emptied and page goes back to 1.
					hasMore = true;
					loadAgain = true;
					list.clear();
					page = 1;
					String url_shangpin = getResources().getString(R.string.url)
							+ getResources().getString(R.string.url_shoot)
							+ "?page=" + page + "&pagesize=10";
					first = false;// 首次reset
					String jsonString = HttpUtil.doGet(url_shangpin);
					System.out.println("[url_shoot]-----------------"
							+ url_shangpin);
					System.out.println("[json_shoot]-----------------"
							+ jsonString);
					// A null body or the exact text "[]\n" counts as no goods; any other body must
					// parse as a JSON array.
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							// getString throws JSONException when a key is missing, so one row
							// without marketPrice, name, shopPrice, smallImg or url fails the
							// whole page with the data error message. siteName and sname fall back
							// to empty strings, which getView checks.
							map.put("marketPrice", obj.getString("marketPrice"));
							map.put("name", obj.getString("name"));
							map.put("shopPrice", obj.getString("shopPrice"));
							if (obj.has("siteName")) {
								map.put("siteName", obj.getString("siteName"));
							} else {
								map.put("siteName", "");
							}
							map.put("smallImg", obj.getString("smallImg"));
							if (obj.has("sname")) {
								map.put("sname", obj.getString("sname"));
							} else {
								map.put("sname", "");
							}
							map.put("url", obj.getString("url"));
							list.add(map);
						}
						// A full page of 10 rows leaves hasMore true. A page of 7 rows, for
						// example, is taken as the last one, so paging is turned off.
						if (arr.length() < 10) {
							hasMore = false;// 屏蔽加载更多
							loadAgain = false;
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					} else {
						wss = "没有商品信息！";
						msg = mUIHandler
								.obtainMessage(WHAT_DID_LOAD_WSS_NOMORE);
					}
				} catch (HttpHostConnectException e) {
					// The Apache HttpClient exceptions caught here are subclasses of IOException,
					// so their catches must come before the IOException one.
					wss = "网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
				} catch (JSONException e) {
					wss = "数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				} catch (IOException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}
				// wss stays null on success, and WHAT_DID_LOAD_DATA never reads msg.obj.
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}

	// 加载更多
	public void onMore() {
		// Fetches the page numbered by page and appends its rows to list. mUIHandler advances page
		// only on WHAT_DID_MORE, so after an error the same page is requested next time.
		new Thread(new Runnable() {
			String wss;
			Message msg;

			@Override
			public void run() {
				try {
					String url_shangpin = getResources().getString(R.string.url)
							+ getResources().getString(R.string.url_shoot)
							+ "?page=" + page + "&pagesize=10";
					// Unlike loadData, this request adds version=new to the query.
					String jsonString = HttpUtil.doGet(url_shangpin
							+ "&version=new");
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							map.put("marketPrice", obj.getString("marketPrice"));
							map.put("name", obj.getString("name"));
							map.put("shopPrice", obj.getString("shopPrice"));
							if (obj.has("siteName")) {
								map.put("siteName", obj.getString("siteName"));
							} else {
								map.put("siteName", "");
							}
							map.put("smallImg", obj.getString("smallImg"));
							if (obj.has("sname")) {
								map.put("sname", obj.getString("sname"));
							} else {
								map.put("sname", "");
							}
							map.put("url", obj.getString("url"));
							list.add(map);
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
						// This is the same short-page rule as in loadData: fewer than 10 rows ends
						// paging, and WHAT_DID_MORE then leaves loadAgain false.
						if (arr.length() < 10) {
							hasMore = false;
							loadAgain = false;
						}
					} else {
						// An empty page ends paging. WHAT_DID_WSS shows the message as a toast and
						// leaves loadAgain false.
						hasMore = false;
						loadAgain = false;
						wss = "没有更多了！";
						msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					}
				} catch (HttpHostConnectException e) {
					wss = "网络忙！";
					// Network and parse errors leave hasMore as it was, so WHAT_DID_WSS re-arms
					// loadAgain, and scrolling to the end again retries the same page.
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
				} catch (JSONException e) {
					wss = "数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				} catch (IOException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				}
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}

	// 列表适配器
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * A snapshot of the activity's list, replaced by mUIHandler on each successful page before
		 * notifyDataSetChanged.
		 */
		private ArrayList<HashMap<String, String>> list;

		public ListAdapter(ArrayList<HashMap<String, String>> list) {
			inflater = LayoutInflater.from(ShootActivity.this);
			this.list = list;
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		public long getItemId(int arg0) {
			// Row ids are positions; rows carry no stable id of their own.
			return arg0;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A row view is inflated only when none is offered for reuse. Its child views are
			// looked up once and kept in a ViewHolder stored as the view's tag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.shoot_item, null);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView
						.findViewById(R.id.iv_img);
				holder.tv_sname = (TextView) convertView
						.findViewById(R.id.tv_sname);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_shopPrice = (TextView) convertView
						.findViewById(R.id.tv_shopPrice);
				holder.tv_marketPrice = (TextView) convertView
						.findViewById(R.id.tv_marketPrice);
				holder.tv_zhekou = (TextView) convertView
						.findViewById(R.id.tv_zhekou);
				holder.btn_qianggou = (ImageButton) convertView
						.findViewById(R.id.btn_qianggou);
				holder.fl_img = (FrameLayout) convertView
						.findViewById(R.id.fl_img);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.layout_item);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> map = list.get(position);
			String sname = map.get("sname");
			// Rows with an empty sname hide that label rather than show a blank.
			if (!sname.equals("")) {
				holder.tv_sname.setText(sname);
				holder.tv_sname.setVisibility(View.VISIBLE);
			} else {
				holder.tv_sname.setVisibility(View.GONE);
			}
			String siteName = map.get("siteName");
			if (!siteName.equals("")) {
				String str = siteName + " | " + map.get("name");
				SpannableStringBuilder style = new SpannableStringBuilder(str);
				// Only " | " and the name turn black. For siteName "AB" and name "X", str is "AB |
				// X" and the span covers indexes 2 to 6, leaving "AB" in the view's own color.
				style.setSpan(new ForegroundColorSpan(Color.BLACK),
						siteName.length(), str.length(),
						Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				holder.tv_name.setText(style);
			} else {
				holder.tv_name.setText(map.get("name"));
			}
			holder.tv_shopPrice.setText("￥" + map.get("shopPrice"));
			// The strikethrough covers the market price's full length, currency sign included.
			SpannableString ss = new SpannableString("￥" + map.get("marketPrice"));
			ss.setSpan(new StrikethroughSpan(), 0, ss.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_marketPrice.setText(ss);
			// The shop price as a fraction of the market price, in 折 to one decimal.
			// For example, 45 / 60 = 0.75, and 0.75 * 100 rounds to 75, giving 7.5折.
			double d = (double) Math.round(Double.parseDouble(map
					.get("shopPrice"))
					/ Double.parseDouble(map.get("marketPrice")) * 100) / 10;
			holder.tv_zhekou.setText(d + "折");
			// The buy button looks up the url by this index at click time. Rebinding updates it,
			// so a reused view opens the row it is now showing.
			holder.index = position;
			holder.btn_qianggou.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ShootActivity.this,
							ShangpinActivity.class);
					intent.putExtra("shangpin_num", "1");
					intent.putExtra("url", list.get(holder.index).get("url"));
					startActivity(intent);
				}
			});
			holder.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});
			// A wutu value other than "0" or "1" neither loads an image nor hides the frame.
			if ("0".equals(wutu)) {
				Location.aq.id(holder.iv_img).image(map.get("smallImg"));
			} else if ("1".equals(wutu)) {
				holder.fl_img.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			int index;
			ImageView iv_img;
			ImageView iv_img_myy;
			TextView tv_sname;
			TextView tv_name;
			TextView tv_shopPrice;
			TextView tv_marketPrice;
			TextView tv_zhekou;
			ImageButton btn_qianggou;
			FrameLayout fl_img;
			LinearLayout layout;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Inflates the footer, attaches the scroll listener that starts onMore, and adds the footer to
	 * the list. loadData calls it on every load, but hasFooter stops repeats.
	 */
	private void createfooter() {
		if (hasFooter == false) {
			mFooterView = LayoutInflater.from(this).inflate(
					R.layout.pulldown_footer, null);
			mFooterTextView = (TextView) mFooterView
					.findViewById(R.id.pulldown_footer_text);
			mFooterLoadingView = mFooterView
					.findViewById(R.id.pulldown_footer_loading);
			mFooterView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});

			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				private int lastItemIndex;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Loading starts only when scrolling stops with the last data row visible.
					// With 10 rows, a first visible item of 5 and 6 visible items, lastItemIndex
					// is 5 + 6 - 2 = 9, which equals getCount() - 1.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
							&& lastItemIndex == (listAdapter.getCount() - 1)) {
						mFooterTextView
								.setText(getResources().getString(
										R.string.loading));
						mFooterLoadingView.setVisibility(View.VISIBLE);
						// Clearing loadAgain before onMore stops a second stop at the end from
						// starting another fetch until mUIHandler sets it again.
						if (loadAgain) {
							loadAgain = false;
							onMore();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// index of the last list item, excluding the footer
					lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
				}
			});
			mListView.addFooterView(mFooterView);
			hasFooter = true;
		}
	}

	// 尾部恢复原状
	private void footer_reback() {
		// Called after each onMore result, success or failure, so the footer shows the load-more
		// text again without the spinner.
		mIsFetchMoreing = false;
		mFooterTextView.setText(getResources().getString(R.string.load_more));
		mFooterLoadingView.setVisibility(View.GONE);// 隐藏进度条
	}

	/**
	 * Fills StatisticsCache with keys and values matched by position, such as "view" with
	 * "sitelist" and "page" with the current page. It then posts the cached name and data to the
	 * statistics URL on a new thread, and failures are only printed.
	 */
	public void postStatistics() {
		StatisticsCache.statistics(
				this,
				new String[] { "view", "code", "cate", "area", "mall", "store",
						"gId", "page", "hotkey", "reserve", "holiday", "num",
						"words", "lng", "lst" },
				new String[] { "sitelist", StatisticsCache.code, cateId, "0",
						"0", "0", gId, String.valueOf(page), "0", reserve, holidays,
						"indexRenshu", "0", "0", "0" });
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
		super.onResume();
		// Each onResume here is paired with the onPause below, so the analytics agent can time the
		// visit to this screen.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
