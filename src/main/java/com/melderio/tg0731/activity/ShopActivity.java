/*
 * Shows one shop's goods as a paged list, under a header with the shop's name, address and phone
 * numbers. onCreate reads the shop id, the display mode and the query values from the Intent, then
 * calls loadData, which fetches page 1 on a worker thread. Scrolling to the bottom calls onMore
 * for each later page. Both loaders append parsed rows to the shared list and post a message to
 * mUIHandler, which copies the list into ListAdapter and updates the loading flipper, the footer
 * and the paging flags. postStatistics records each view in StatisticsCache and posts it to the
 * statistics URL.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melderio.tg0731.util.HttpUtil;
import com.melderio.tg0731.util.ShoucangTask;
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

/**
 * Also serves as the ListView's item-click listener, which opens a row's url in ShangpinActivity.
 */
public class ShopActivity extends Activity implements
		AdapterView.OnItemClickListener {

	private ViewFlipper vf_load;
	private ImageButton btn_back;
	private Button btn_reload;
	private TextView tv_wss;
	private ListView mListView;
	private TextView shop_name, shop_address;
	private Button shop_phone;
	/**
	 * Rows filled by the loader threads, one map per item. Every map carries the keys address,
	 * marketPrice, name, shopPrice, siteName, smallImg, sname, url, id and reserve.
	 */
	private ArrayList<HashMap<String, String>> list;
	private View mFooterView;
	private TextView mFooterTextView;
	private View mFooterLoadingView;
	private ListAdapter listAdapter;
	/**
	 * keyId starts as "" so that the "".equals check in onCreate can tell whether the extra was
	 * passed. shId, lng, lat, range and mallId stay null when their extras are absent.
	 */
	private String shId, shangpin_num, lng, lat, range, mallId, keyId = "";
	/**
	 * tel and tel1 start as "" so the header and the dialog hide phone buttons for missing
	 * numbers. A passed extra can still set them to null, which is why the checks also test for
	 * null.
	 */
	private String address, tel = "", tel1 = "", shopname;
	private boolean first = true;
	/**
	 * Mode flags that are set only by the presence of the extra, whatever its value. zhongxin is
	 * tested before jingxuan, so if both are present the zhongxin URL wins.
	 */
	private boolean zhongxin = false;
	private boolean jingxuan = false;
	private boolean hasFooter = false;
	/**
	 * False once a page returns fewer than 10 rows or comes back empty. The handler then hides the
	 * footer.
	 */
	private boolean hasMore = true;
	private boolean mIsFetchMoreing;
	/**
	 * Gate that keeps a second onMore from starting while one is running. The scroll listener
	 * consumes it, and the handler or the loaders set it again.
	 */
	private boolean loadAgain = false;
	/**
	 * Item id reported by postStatistics. It stays null until the first item click, and after each
	 * click it is reset to "0".
	 */
	private String gId;
	/**
	 * Message codes sent by the loader threads to mUIHandler. The _LOAD_ codes come from loadData
	 * and drive the flipper. WHAT_DID_MORE and WHAT_DID_WSS come from onMore and drive the footer.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_LOAD_WSS = 1;
	private static final int WHAT_DID_MORE = 2;
	private static final int WHAT_DID_WSS = 3;
	private static final int WHAT_DID_LOAD_WSS_NOMORE = 6;

	/**
	 * Next page to request. loadData sets it to 1, and the handler adds one only after a
	 * successful page, so a failed request is retried with the same number. Example: page 1 loads,
	 * page becomes 2, onMore requests page 2, and on success page becomes 3.
	 */
	private int page;

	/**
	 * Runs on the main looper because it is created on the UI thread with the field initialiser.
	 * This lets the loader threads hand their results back through messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 没有更多数据时隐藏底部栏
			if (hasMore == false && hasFooter == true)
				mFooterView.setVisibility(View.GONE);
			else if (hasMore == true && hasFooter == true) {
				mFooterView.setVisibility(View.VISIBLE);
			}
			// This runs before the switch, so every message, including errors, refreshes the list
			// from a copy of the list, taken here on the UI thread so the loader thread never
			// changes rows under the ListView.
			listAdapter.list = new ArrayList<HashMap<String, String>>(list);
			listAdapter.notifyDataSetChanged();
			switch (msg.what) {
			// Flipper child 0 is the loading view that loadData shows. Child 1 holds the list, and
			// child 2 holds the error text with the reload button.
			case WHAT_DID_LOAD_DATA:
				page++;
				vf_load.setDisplayedChild(1);
				break;
			// The footer goes back to its idle text, and loadAgain is set so the next idle scroll
			// at the bottom can fetch again.
			case WHAT_DID_MORE:
				page++;
				loadAgain = true;
				footer_reback();
				break;
			case WHAT_DID_WSS:
				Toast.makeText(ShopActivity.this, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				// A failed page is fetched again on the next scroll; an empty one ended paging.
				loadAgain = hasMore;
				footer_reback();
				break;
			// A network or parse failure in loadData shows the message and offers reload, which
			// restarts from page 1.
			case WHAT_DID_LOAD_WSS:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.VISIBLE);
				break;
			// The first page was empty, so reload is hidden, because retrying would return the
			// same empty result.
			case WHAT_DID_LOAD_WSS_NOMORE:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.GONE);
				break;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop);
		// Reading order does not matter, but every extra must be read before the header is filled
		// in and before loadData runs.
		Intent intent = getIntent();
		shangpin_num = intent.getStringExtra("shangpin_num");
		shId = intent.getStringExtra("shId");
		if (intent.hasExtra("lng")) {
			lng = intent.getStringExtra("lng");
		}
		if (intent.hasExtra("lat")) {
			lat = intent.getStringExtra("lat");
		}
		if (intent.hasExtra("range")) {
			range = intent.getStringExtra("range");
		}
		if (intent.hasExtra("zhongxin")) {
			zhongxin = true;
		}
		if (intent.hasExtra("jingxuan")) {
			jingxuan = true;
		}
		if (intent.hasExtra("mallId")) {
			mallId = intent.getStringExtra("mallId");
		}
		if (intent.hasExtra("keyId")) {
			keyId = intent.getStringExtra("keyId");
		}
		if (intent.hasExtra("address")) {
			address = intent.getStringExtra("address");
		}
		if (intent.hasExtra("tel")) {
			tel = intent.getStringExtra("tel");
		}
		if (intent.hasExtra("tel1")) {
			tel1 = intent.getStringExtra("tel1");
		}
		if (intent.hasExtra("shopname")) {
			shopname = intent.getStringExtra("shopname");
		}
		list = new ArrayList<HashMap<String, String>>();
		vf_load = (ViewFlipper) findViewById(R.id.vf_load);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		tv_wss = (TextView) findViewById(R.id.tv_wss);
		mListView = (ListView) findViewById(R.id.pull_down_view);
		shop_name = (TextView) findViewById(R.id.shop_name);
		shop_phone = (Button) findViewById(R.id.shop_phone);
		shop_address = (TextView) findViewById(R.id.shop_adress);
		// A passed keyId hides the whole shop header, leaving only the goods list.
		if (!"".equals(keyId)) {
			shop_address.setVisibility(View.GONE);
			shop_name.setVisibility(View.GONE);
			shop_phone.setVisibility(View.GONE);
		}
		shop_name.setText(shopname);
		shop_address.setText(address);
		// Two numbers show joined, for example tel "123" and tel1 "456" show as "123,456". If tel
		// is empty, the button is hidden even when tel1 is set.
		if (!"".equals(tel1) && tel1 != null) {
			shop_phone.setText(tel + "," + tel1);
		} else {
			shop_phone.setText(tel);
		}
		if ("".equals(tel) || tel == null) {
			shop_phone.setVisibility(View.GONE);
		}
		// The adapter starts with its own empty copy. Later copies come only from mUIHandler.
		listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
		// Must run before setAdapter, because the footer is added with addFooterView.
		createfooter();
		mListView.setAdapter(listAdapter);
		mListView.setOnItemClickListener(this);
		shop_phone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is shown before its window content is replaced. One button per
				// non-empty number starts an ACTION_CALL to that number.
				AlertDialog dlg = new AlertDialog.Builder(ShopActivity.this)
						.create();
				dlg.show();
				dlg.setCanceledOnTouchOutside(true);
				Window window = dlg.getWindow();
				window.setContentView(R.layout.phone_dialog);
				Button btn_phone = (Button) window.findViewById(R.id.phone);
				Button btn_phone1 = (Button) window.findViewById(R.id.phone1);
				btn_phone.setText(tel);
				btn_phone.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(Intent.ACTION_CALL, Uri
								.parse("tel:" + tel));
						ShopActivity.this.startActivity(intent);
					}
				});
				if ("".equals(tel1) || tel1 == null) {
					btn_phone1.setVisibility(View.GONE);
				} else {
					btn_phone1.setText(tel1);
					btn_phone1.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(Intent.ACTION_CALL, Uri
									.parse("tel:" + tel1));
							ShopActivity.this.startActivity(intent);
						}
					});
				}
			}
		});
		// Reload restarts from page 1 through loadData, which clears the rows and resets the
		// paging flags.
		btn_reload.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadData();
			}
		});
		btn_back.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ShopActivity.this.finish();
			}
		});
		loadData();
	}

	/**
	 * Shows the loading view, then fetches page 1 on a new thread. It ends with exactly one
	 * message to mUIHandler: WHAT_DID_LOAD_DATA, WHAT_DID_LOAD_WSS_NOMORE or WHAT_DID_LOAD_WSS.
	 */
	private void loadData() {
		vf_load.setDisplayedChild(0);
		new Thread(new Runnable() {
			Message msg;
			String wss;

			public void run() {
				try {
					// Resets paging so that both the first load and a reload start again from an
					// empty list at page 1.
					hasMore = true;
					loadAgain = true;
					list.clear();
					page = 1;
					String url_shangpin = null;
					// Each mode has its own endpoint. jingxuan also sends keyId, and only the
					// default URL carries dev=android. The 10 in pagesize must match the
					// arr.length() < 10 test below.
					if (zhongxin) {
						url_shangpin = getResources().getString(R.string.url)
								+ getResources().getString(
										R.string.url_zhongxinMore)
								+ "?shId="
								+ shId
								+ "&page="
								+ page
								+ "&pagesize=10";
					} else if (jingxuan) {
						url_shangpin = getResources().getString(R.string.url)
								+ getResources().getString(
										R.string.url_tgSelectedMore)
								+ "?shId="
								+ shId
								+ "&page="
								+ page
								+ "&pagesize=10" + "&keyId=" + keyId;
					} else {
						url_shangpin = getResources().getString(R.string.url)
								+ getResources().getString(R.string.url_shop)
								+ "?dev=android" + "&shId=" + shId + "&page="
								+ page + "&pagesize=10";
					}
					// Location parameters are added in every mode, but only when the matching
					// extra was passed.
					if (lng != null) {
						url_shangpin += "&lng=" + lng;
					}
					if (lat != null) {
						url_shangpin += "&lat=" + lat;
					}
					if (range != null) {
						url_shangpin += "&range=" + range;
					}
					url_shangpin += "&version=new";
					System.out.println(url_shangpin);
					String jsonString = HttpUtil.doGet(url_shangpin);
					// The view is reported right after the request returns and before parsing. A
					// request that throws skips it.
					postStatistics();
					first = false;
					// Only the exact text "[]\n" counts as empty. A bare "[]" parses to an empty
					// array and takes the success branch: 0 < 10 clears hasMore and shows an empty
					// list.
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							// Optional fields default to "", because the adapter calls equals on
							// sname and siteName and would fail on null. The required fields use
							// getString, which throws JSONException when a key is missing and so
							// sends the "数据错误！" message.
							if (obj.has("address")) {
								map.put("address", obj.getString("address"));
							} else {
								map.put("address", "");
							}
							map.put("marketPrice", obj
									.getString("marketPrice"));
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
							if (obj.has("url")) {
								map.put("url", obj.getString("url"));
							} else {
								map.put("url", "");
							}
							map.put("id", obj.getString("id"));

							if (obj.has("reserve")) {
								map.put("reserve", obj.getString("reserve"));
							} else {
								map.put("reserve", "");
							}

							list.add(map);
						}
						// A short page means the server has nothing more. For example, 7 rows
						// clear hasMore, so the footer is hidden and this first load does not arm
						// loadAgain.
						if (arr.length() < 10) {
							hasMore = false;
							loadAgain = false;
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					} else {
						wss = "没有商品信息！";
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS_NOMORE);
					}

				} catch (HttpHostConnectException e) {
					wss = "网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
				} catch (JSONException e) {
					wss = "数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					wss = ">_< 网络不给力,请稍后再试";
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					wss = ">_< 网络不给力,请稍后再试";
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					wss = "网络不给力啊！";
					e.printStackTrace();
				} catch (IOException e) {
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					wss = "网络不给力啊！";
					e.printStackTrace();
				}
				// On success wss is still null. The handler reads obj only for the failure codes.
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Fetches the page numbered by page on a new thread, appends its rows to list and posts
	 * WHAT_DID_MORE, or WHAT_DID_WSS on an empty page or an error. The scroll listener starts it
	 * only after clearing loadAgain.
	 */
	public void onMore() {
		new Thread(new Runnable() {
			Message msg;
			String wss;

			public void run() {
				try {
					String url_shangpin = null;
					// zhongxin and jingxuan send no location here. The default URL always appends
					// lng, lat and range, and a field that was never set is concatenated as the
					// text null.
					if (zhongxin) {
						url_shangpin = getResources().getString(R.string.url)
								+ getResources().getString(
										R.string.url_zhongxinMore)
								+ "?shId="
								+ shId
								+ "&page="
								+ page
								+ "&pagesize=10";
					} else if (jingxuan) {
						url_shangpin = getResources().getString(R.string.url)
								+ getResources().getString(
										R.string.url_tgSelectedMore)
								+ "?shId="
								+ shId
								+ "&page="
								+ page
								+ "&pagesize=10" + "&keyId=" + keyId;
					} else {
						url_shangpin = getResources().getString(R.string.url)
								+ getResources().getString(R.string.url_shop)
								+ "?dev=android" + "&shId=" + shId + "&page="
								+ page + "&pagesize=10&lng=" + lng + "&lat="
								+ lat + "&range=" + range;
					}
					url_shangpin += "&version=new";
					String jsonString = HttpUtil.doGet(url_shangpin);
					System.out.println("shop---------" + url_shangpin);
					// The same "[]\n" check as in loadData. Here an empty reply also ends paging,
					// as the comment below explains.
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							if (obj.has("address")) {
								map.put("address", obj.getString("address"));
							} else {
								map.put("address", "");
							}
							// The parsing mirrors loadData, so rows from every page carry the same
							// keys the adapter expects.
							map.put("marketPrice", obj
									.getString("marketPrice"));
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
							if (obj.has("url")) {
								map.put("url", obj.getString("url"));
							} else {
								map.put("url", "");
							}
							map.put("id", obj.getString("id"));

							if (obj.has("reserve")) {
								map.put("reserve", obj.getString("reserve"));
							} else {
								map.put("reserve", "");
							}
							list.add(map);
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
						if (arr.length() < 10) {
							hasMore = false;
							loadAgain = false;
						}
					} else {
						// An empty response ends paging here. A short non-empty page clears hasMore
						// above, but WHAT_DID_MORE re-arms loadAgain, so one more scroll ends here.
						hasMore = false;
						loadAgain = false;
						wss = "没有更多了！";
						msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					}
				} catch (HttpHostConnectException e) {
					wss = "网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
				} catch (JSONException e) {
					wss = "数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				} catch (ConnectTimeoutException e) {
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					wss = ">_< 网络不给力,请稍后再试";
					e.printStackTrace();
				} catch (SocketTimeoutException e) {
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					wss = ">_< 网络不给力,请稍后再试";
					e.printStackTrace();
				} catch (ClientProtocolException e) {
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					wss = "网络不给力啊！";
					e.printStackTrace();
				} catch (IOException e) {
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					wss = "网络不给力啊！";
					e.printStackTrace();
				}
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the activity's list, which matches the adapter copy as of the last
		// handled message. gId holds the clicked id only for this one postStatistics call.
		gId = list.get(position).get("id");
		postStatistics();
		gId = "0";
		Intent intent = new Intent(this, ShangpinActivity.class);
		intent.putExtra("url", list.get(position).get("url"));
		intent.putExtra("shangpin_num", shangpin_num);
		startActivity(intent);
	}

	/**
	 * Builds the footer and the scroll listener once, guarded by hasFooter. The empty click
	 * listener makes the footer clickable, so taps on it are taken by the footer view.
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
				public void onClick(View v) {
				}
			});
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
					case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
						// Fires only when the list settles with its last data row visible. For
						// example, 10 rows plus the footer, all on screen from item 0, give
						// lastItemIndex 0+11-2 = 9 = getCount()-1.
						if (lastItemIndex == listAdapter.getCount() - 1) {
							mFooterTextView.setText(getResources().getString(
									R.string.loading));
							mFooterLoadingView.setVisibility(View.VISIBLE);
							// loadAgain lets only one onMore run at a time. It is cleared here and
							// set again by WHAT_DID_MORE after every page, or by WHAT_DID_WSS after
							// a failed fetch. A short first page from loadData leaves it false, but
							// a short later page re-arms it, so one more scroll fetches an empty
							// page, shows 没有更多了！ and leaves it false until loadData resets it.
							if (loadAgain) {
								loadAgain = false;
								onMore();
							}
							// Every bottom-of-list stop is reported, even when loadAgain prevents
							// a fetch.
							postStatistics();
						}
						break;
					default:
						break;
					}

				}

				private int lastItemIndex;

				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// The ListView counts include the footer, so one extra is subtracted to get
					// the index of the last visible data row.
					this.lastItemIndex = firstVisibleItem + visibleItemCount
							- 1 - 1;
				}
			});
			mListView.addFooterView(mFooterView);

			hasFooter = true;
		}
	}

	/**
	 * Returns the footer to its idle "load more" text and hides the spinner once a page attempt
	 * has finished.
	 */
	private void footer_reback() {
		mIsFetchMoreing = false;
		mFooterTextView.setText(getResources().getString(R.string.load_more));
		mFooterLoadingView.setVisibility(View.GONE);
	}

	/**
	 * Fills StatisticsCache with fifteen parallel key and value strings. zhongxin reports view
	 * "malllist" with mallId, while other modes report "around" with lng and lat through
	 * String.valueOf. It then posts StatisticsCache.name and data from a new thread, so the caller
	 * does not wait for the request. Failures there are only printed.
	 */
	public void postStatistics() {
		if (zhongxin) {
			StatisticsCache.statistics(this, new String[] { "view", "code",
					"cate", "area", "mall", "store", "gId", "page", "hotkey",
					"reserve", "holiday", "num", "words", "lng", "lst" },
					new String[] { "malllist", StatisticsCache.code, "0", "0",
							mallId, shId, gId, String.valueOf(page), "0", "0",
							"0", "0", "0", "0", "0" });
		} else {
			StatisticsCache.statistics(this, new String[] { "view", "code",
					"cate", "area", "mall", "store", "gId", "page", "hotkey",
					"reserve", "holiday", "num", "words", "lng", "lst" },
					new String[] { "around", StatisticsCache.code, "0", "0",
							"0", shId, gId, String.valueOf(page), "0", "0",
							"0", "0", "0", String.valueOf(lng),
							String.valueOf(lat) });
		}

		new Thread() {
			@Override
			public void run() {
				try {
					HttpUtil.doPost(getResources().getString(R.string.url)
							+ getResources().getString(R.string.url_statistics),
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

	/**
	 * The Umeng session calls are paired with the activity's resume and pause.
	 */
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

	private class ListAdapter extends BaseAdapter {
		/**
		 * This holds a copy of the activity's list, renewed by the handler on the UI thread, so
		 * clears and adds made by loadData and onMore show up after notifyDataSetChanged.
		 */
		private LayoutInflater inflater = LayoutInflater.from(ShopActivity.this);
		/**
		 * This field shadows the activity's list, so every list use inside the adapter, including
		 * the favourite button, reads the copy.
		 */
		private ArrayList<HashMap<String, String>> list;

		public ListAdapter(ArrayList<HashMap<String, String>> list) {
			this.list = list;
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
			// Views are recycled through the ViewHolder tag, so every view that a row may hide is
			// set explicitly for each position.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pulldown_item_shop,
						null);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView
						.findViewById(R.id.iv_img);
				holder.iv_img_myy = (ImageView) convertView
						.findViewById(R.id.iv_img_myy);
				holder.tv_sname = (TextView) convertView
						.findViewById(R.id.tv_sname);
				holder.tv_name = (TextView) convertView
						.findViewById(R.id.tv_name);
				holder.tv_shopPrice = (TextView) convertView
						.findViewById(R.id.tv_shopPrice);
				holder.tv_marketPrice = (TextView) convertView
						.findViewById(R.id.tv_marketPrice);
				holder.btn_shoucang = (ImageButton) convertView
						.findViewById(R.id.btn_shoucang);
				holder.fl_img = (FrameLayout) convertView
						.findViewById(R.id.fl_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final ViewHolder holder1 = holder;
			HashMap<String, String> map = list.get(position);
			String sname = map.get("sname");
			// sname is never null here, because both loaders default missing values to "".
			if (!sname.equals("")) {
				holder1.tv_sname.setText(sname);
				holder1.tv_sname.setVisibility(View.VISIBLE);
			} else {
				holder.tv_sname.setVisibility(View.GONE);
			}
			String siteName = map.get("siteName");
			if (!siteName.equals("")) {
				// Example: siteName "A" and name "B" show as "A | B".
				holder1.tv_name.setText(siteName + " | " + map.get("name"));
			} else {
				holder1.tv_name.setText(map.get("name"));
			}
			holder1.tv_shopPrice.setText("￥" + map.get("shopPrice"));

			// The market price is struck through over its whole length, including the ￥ sign.
			SpannableString ss = new SpannableString("￥"
					+ map.get("marketPrice"));
			ss.setSpan(new StrikethroughSpan(), 0, ss.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder1.tv_marketPrice.setText(ss);
			// The index is stored in the holder rather than captured, so a recycled view's button
			// acts on the row it shows now.
			holder.index = position;
			holder.btn_shoucang.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Only a non-empty TgTabActivity.uid starts a ShoucangTask. It is built with
					// uid, the row's id as gid and act "add", and runs against the favourite URL.
					if (!"".equals(TgTabActivity.uid)) {
						ShoucangTask scTask = new ShoucangTask(
								ShopActivity.this,
								new String[] { "uid", "gid", "act" },
								new String[] { TgTabActivity.uid,
										list.get(holder1.index).get("id"),
										"add" }, "收藏成功！");
						scTask.execute(new String[] {
								getResources().getString(R.string.url)
										+ getResources().getString(
												R.string.url_shoucang) });
					} else {
						Toast.makeText(ShopActivity.this, "请先登录！",
								Toast.LENGTH_LONG).show();
					}
				}
			});

			// The userInfo preference "wutu" picks how images are handled: "0", the default, loads
			// smallImg into iv_img through Location.aq, and "1" hides the image frame. Other
			// values change nothing.
			String wutu = getSharedPreferences("userInfo", MODE_PRIVATE).getString(
					"wutu", "0");
			if ("0".equals(wutu)) {
				Location.aq.id(holder.iv_img).image(map.get("smallImg"));
			} else if ("1".equals(wutu)) {
				holder1.fl_img.setVisibility(View.GONE);
			}

			// 显示秒有约图片
			String reserve = map.get("reserve");
			// The marker appears only when reserve is exactly "1". It is hidden otherwise, so
			// recycled views do not keep it.
			if ("1".equals(reserve)) {
				holder1.iv_img_myy.setVisibility(View.VISIBLE);
			} else {
				holder1.iv_img_myy.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Caches one row's views. index is the position the row currently shows, which the
		 * favourite button reads.
		 */
		private class ViewHolder {
			ImageView iv_img, iv_img_myy;
			TextView tv_sname, tv_name, tv_shopPrice, tv_marketPrice;
			ImageButton btn_shoucang;
			FrameLayout fl_img;
			int index;
		}
	}
}
