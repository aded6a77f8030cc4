/*
 * Shows a paged list of item rows for the uid kept in the userInfo preferences, fetched ten at a
 * time from a server URL built from resources. loadData fetches page one and onMore fetches later
 * pages when the footer is tapped; both run on worker threads and report back through mUIHandler.
 * The handler switches the ViewFlipper between loading, list and error children, and shows the
 * footer only while hasMore holds. The adapter draws from its own copy of list, renewed after more
 * rows arrive or DelShoucangTask removes one. Tapping a row opens ShangpinActivity with that row's
 * url.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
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

public class ShoucangActivity extends Activity implements OnItemClickListener {

	/** 加载数据 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	/** 加载失败 */
	private static final int WHAT_DID_LOAD_WSS = 1;
	/** 加载更多 */
	private static final int WHAT_DID_MORE = 2;
	/** 加载更多失败 */
	private static final int WHAT_DID_WSS = 3;
	/** 没有收藏 */
	private static final int WHAT_DID_LOAD_WSS_NOMORE = 6;

	private ImageButton btn_back;
	private Button btn_reload;

	private ListView mListView;

	private View mFooterView;
	private TextView mFooterTextView;
	private View mFooterLoadingView;
	/**
	 * Set once the footer has been added, so createfooter, which runs on every loadData, attaches
	 * it only once; handleMessage changes the footer's visibility only when this is true.
	 */
	private boolean hasFooter = false;
	/**
	 * Cleared by a loader thread on an empty reply or a page of fewer than ten rows, and read
	 * first in handleMessage to hide the footer.
	 */
	private boolean hasMore = true;

	private ViewFlipper vf_load;
	private TextView tv_wss;

	private ListAdapter listAdapter;

	/**
	 * Master copy of the rows; each map holds string values for address, marketPrice, name,
	 * shopPrice, siteName, smallImg, sname, url, id and reserve, with the optional ones stored as
	 * empty strings. Row positions index into it directly.
	 */
	private ArrayList<HashMap<String, String>> list;

	/**
	 * Next page to request: loadData sets 1 and the handler adds one after each successful load,
	 * so after the first page it is 2 and the first onMore asks for page 2.
	 */
	private int page;

	// 标识变量,表明现在是否正处于"更多"加载过程中
	private boolean mIsFetchMoreing;

	// 用户ID
	private String uid;

	// 有图无图
	private String wutu;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shoucang);

		// 读取用户信息
		SharedPreferences sp = this.getSharedPreferences("userInfo",
				Context.MODE_PRIVATE);
		// Defaults to "0", which makes getView fetch row images; "1" hides the image frame
		// instead.
		wutu = sp.getString("wutu", "0");
		// Empty when no uid is stored; the delete button checks for exactly the empty string.
		uid = sp.getString("uid", "");

		list = new ArrayList<HashMap<String, String>>();

		vf_load = (ViewFlipper) findViewById(R.id.vf_load);

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		tv_wss = (TextView) findViewById(R.id.tv_wss);

		mListView = (ListView) findViewById(R.id.pull_down_view);
		mListView.setOnItemClickListener(this);

		btn_reload.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}

		});

		btn_back.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}

		});

		// The first page loads at once; btn_reload repeats the same call after a load error.
		loadData();
	}

	/**
	 * 加载第一页数据
	 */
	private void loadData() {
		// Child 0 shows while loading; the handler later switches to 1 for the list or 2 for the
		// message text.
		vf_load.setDisplayedChild(0);
		new Thread(new Runnable() {
			// Whichever branch ends the try sets msg, and sets wss on failure; on success wss
			// stays null and is sent as such.
			String wss;
			Message msg;

			@Override
			public void run() {
				try {
					hasMore = true;
					createfooter();
					// Clearing and resetting page here means a reload starts again from page one
					// instead of appending.
					list.clear();
					page = 1;
					String url_shangpin = getResources().getString(R.string.url)
							+ getResources()
									.getString(R.string.url_shangpin)
							+ "?page="
							+ page
							+ "&pagesize=10";
					if (uid != null) {
						url_shangpin += "&uid=" + uid;
					}
					String jsonString = HttpUtil.doGet(url_shangpin);
					// A null body or the exact text "[]\n" counts as empty and goes to the no-rows
					// message, whose case hides the reload button.
					if (jsonString == null || jsonString.equals("[]\n")) {
						wss = "没有收藏！";
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS_NOMORE);
					} else {
						JSONArray arr;
						arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							// address, siteName, sname and reserve are optional and become empty
							// strings, which getView relies on since it calls equals on sname and
							// siteName; a missing required key throws JSONException and ends in
							// the data error message.
							if (obj.has("address")) {
								map.put("address", obj.getString("address"));
							} else {
								map.put("address", "");
							}
							// Prices are kept as text with one decimal, so 12 becomes "12.0" and
							// 3.14 becomes "3.1".
							map.put("marketPrice",
									String.format("%.1f",
									obj.getDouble("marketPrice")));
							map.put("name", obj.getString("name"));
							map.put("shopPrice",
									String.format("%.1f",
									obj.getDouble("shopPrice")));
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
							map.put("id", obj.getString("id"));
							if (obj.has("reserve")) {
								map.put("reserve", obj.getString("reserve"));
							} else {
								map.put("reserve", "");
							}
							list.add(map);
						}
						// A page shorter than the pagesize of ten means nothing further, so the
						// footer hides; a full page of exactly ten keeps it shown, and the next
						// tap may get the empty reply.
						if (arr.length() < 10) {
							hasMore = false;
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					}
				} catch (HttpHostConnectException e) {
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
				// Each catch sets msg, so this one send covers success and every handled failure.
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * 加载更多的数据
	 */
	public void onMore() {
		new Thread(new Runnable() {
			String wss;
			Message msg;

			@Override
			public void run() {
				try {
					// Requests the current page without advancing it; only WHAT_DID_MORE advances
					// page, so a failed request asks for the same page on the next tap.
					String url_shangpin = getResources().getString(R.string.url)
							+ getResources()
									.getString(R.string.url_shangpin)
							+ "?page="
							+ page
							+ "&pagesize=10";
					if (uid != null) {
						url_shangpin += "&uid=" + uid;
					}
					String jsonString = HttpUtil.doGet(url_shangpin);
					// Unlike loadData, an empty reply here is reported through WHAT_DID_WSS as a
					// toast, and hasMore is cleared first so the handler hides the footer.
					if (jsonString == null || jsonString.equals("[]\n")) {
						hasMore = false;
						wss = "没有更多了！";
						msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					} else {
						JSONArray arr;
						// Rows gather in a local list rather than in list.
						final ArrayList<HashMap<String, String>> more = new ArrayList<HashMap<String, String>>();
						arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							if (obj.has("address")) {
								map.put("address", obj.getString("address"));
							} else {
								map.put("address", "");
							}
							map.put("marketPrice",
									String.format("%.1f",
									obj.getDouble("marketPrice")));
							map.put("name", obj.getString("name"));
							map.put("shopPrice",
									String.format("%.1f",
									obj.getDouble("shopPrice")));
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
							map.put("id", obj.getString("id"));
							if (obj.has("reserve")) {
								map.put("reserve", obj.getString("reserve"));
							} else {
								map.put("reserve", "");
							}
							more.add(map);
						}
						if (arr.length() < 10) {
							hasMore = false;
						}
						// The page joins list on the UI thread, where a delete may change list
						// meanwhile, before WHAT_DID_MORE shows it.
						mUIHandler.post(new Runnable() {
							public void run() {
								list.addAll(more);
							}
						});
						// The addAll runnable was posted to the same handler before this message
						// is sent, so it runs first and WHAT_DID_MORE copies a list already
						// holding the new rows.
						msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
					}
				} catch (HttpHostConnectException e) {
					wss = "网络忙！";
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

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The row's url is read from list at the clicked position.
		Intent intent = new Intent(this, ShangpinActivity.class);
		intent.putExtra("url", list.get(position).get("url"));
		startActivity(intent);
	}

	/**
	 * 初始化footerview
	 */
	private void createfooter() {
		if (!hasFooter) {
			mFooterView = LayoutInflater.from(this).inflate(
					R.layout.pulldown_footer, null);
			mFooterTextView = (TextView) mFooterView
					.findViewById(R.id.pulldown_footer_text);
			mFooterLoadingView = mFooterView
					.findViewById(R.id.pulldown_footer_loading);
			mFooterView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The flag blocks repeat taps until footer_reback clears it, so one onMore
					// thread runs at a time.
					if (!mIsFetchMoreing) {
						mIsFetchMoreing = true;
						// 更改文字提示及滚动条状态
						mFooterTextView.setText(getResources().getString(
								R.string.loading));
						mFooterLoadingView.setVisibility(View.VISIBLE);
						onMore();
					}
				}

			});
			mListView.addFooterView(mFooterView);
			hasFooter = true;
		}
	}

	/**
	 * 恢复footer状态
	 */
	private void footer_reback() {
		// Called after both success and failure of onMore, so the footer takes taps again.
		mIsFetchMoreing = false;
		mFooterTextView.setText(getResources().getString(R.string.load_more));
		mFooterLoadingView.setVisibility(View.GONE);
	}

	/**
	 * 统计
	 */
	public void postStatistics() {
		// The fifteen keys pair by index with fifteen values; only view and code carry data and
		// the rest are "0".
		StatisticsCache.statistics(
				this,
				new String[] { "view", "code", "cate", "area", "mall", "store",
						"gId", "page", "hotkey", "reserve", "holiday", "num",
						"words", "lng", "lst" },
				new String[] { "other", StatisticsCache.code, "0", "0", "0",
						"0", "0", "0", "0", "0", "0", "0", "0", "0", "0" });

		new Thread() {
			@Override
			public void run() {
				try {
					// The count 15 matches the number of keys filled above; StatisticsCache.name
					// and StatisticsCache.data are static fields read after the statistics call.
					HttpUtil.doPost(getResources().getString(R.string.url)
							+ getResources().getString(
									R.string.url_statistics),
							15,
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

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Footer visibility follows hasMore before any case runs, so every message, errors
			// included, refreshes it.
			if (!hasMore && hasFooter) {
				mFooterView.setVisibility(View.GONE);
			} else if (hasMore && hasFooter) {
				mFooterView.setVisibility(View.VISIBLE);
			}
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				page++;
				// The adapter holds a copy of the activity's list, renewed on the UI thread when
				// onMore appends rows or DelShoucangTask removes one, so the loader thread never
				// changes rows under the ListView.
				listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
				mListView.setAdapter(listAdapter);
				vf_load.setDisplayedChild(1);
				break;
			case WHAT_DID_LOAD_WSS_NOMORE:
				tv_wss.setText((String) msg.obj);
				// The empty case shows its message without the reload button; WHAT_DID_LOAD_WSS
				// shows the button so the load can be retried.
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.GONE);
				break;
			case WHAT_DID_LOAD_WSS:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.VISIBLE);
				break;
			case WHAT_DID_MORE:
				// Only success advances page; WHAT_DID_WSS leaves it as is.
				page++;
				listAdapter.list = new ArrayList<HashMap<String, String>>(list);
				listAdapter.notifyDataSetChanged();
				footer_reback();
				break;
			case WHAT_DID_WSS:
				// Failures in onMore, and an empty next page, only show a toast and leave the
				// shown rows untouched.
				Toast.makeText(ShoucangActivity.this, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				footer_reback();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Draws one row per map from its own list field, reusing inflated row views through ViewHolder
	 * tags.
	 */
	private class ListAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, String>> list;
		private LayoutInflater inflater;

		public ListAdapter(ArrayList<HashMap<String, String>> list) {
			this.list = list;
			inflater = LayoutInflater.from(ShoucangActivity.this);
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
			final ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.pulldown_item_shoucang, null);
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
				holder.btn_delshoucang = (ImageButton) convertView
						.findViewById(R.id.btn_delshoucang);
				holder.fl_img = (FrameLayout) convertView
						.findViewById(R.id.fl_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> map = list.get(position);
			String sname = map.get("sname");
			// sname and siteName must not be null here; loadData and onMore store an empty string
			// when either is absent.
			if (!sname.equals("")) {
				holder.tv_sname.setText(sname);
				holder.tv_sname.setVisibility(View.VISIBLE);
			} else {
				holder.tv_sname.setVisibility(View.GONE);
			}
			String siteName = map.get("siteName");
			if (!siteName.equals("")) {
				// With a siteName the title reads as siteName, " | ", then name; without it, just
				// name.
				holder.tv_name.setText(siteName + " | " + map.get("name"));
			} else {
				holder.tv_name.setText(map.get("name"));
			}
			holder.tv_shopPrice.setText("￥" + map.get("shopPrice"));
			// The strike-through spans the whole text, currency sign included.
			SpannableString ss = new SpannableString("￥"
					+ map.get("marketPrice"));
			ss.setSpan(new StrikethroughSpan(), 0, ss.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.tv_marketPrice.setText(ss);
			// index records the position this reused view now shows; the delete listener reads it
			// at click time, not the position of the call that set the listener.
			holder.index = position;
			holder.btn_delshoucang.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty uid sends nothing and shows a toast instead.
					if (!"".equals(uid)) {
						// Sends uid, gid from the row's id and act "del" as paired keys and
						// values; list here is the adapter's copy, while a success removes
						// holder.index from the activity's list.
						DelShoucangTask scTask = new DelShoucangTask(
								ShoucangActivity.this, new String[] { "uid",
										"gid", "act" }, new String[] { uid,
										list.get(holder.index).get("id"),
										"del" }, "已删除收藏！", holder.index);
						scTask.execute(
								getResources().getString(R.string.url)
										+ getResources().getString(
												R.string.url_shoucang)
								);
					} else {
						Toast.makeText(ShoucangActivity.this,
								"你没有登陆是怎么看到收藏的？", Toast.LENGTH_LONG).show();
					}
				}

			});

			// When wutu is "0" the smallImg URL is passed to Location.aq for iv_img; "1" hides the
			// image frame; other values change neither.
			if ("0".equals(wutu)) {
				Location.aq.id(holder.iv_img).image(map.get("smallImg"));
			} else if ("1".equals(wutu)) {
				holder.fl_img.setVisibility(View.GONE);
			}

			// The iv_img_myy marker shows only when reserve is exactly "1"; the empty default
			// hides it.
			if ("1".equals(map.get("reserve"))) {
				holder.iv_img_myy.setVisibility(View.VISIBLE);
			} else {
				holder.iv_img_myy.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder {
			FrameLayout fl_img;
			ImageView iv_img;
			ImageButton btn_delshoucang;
			ImageView iv_img_myy;
			TextView tv_sname;
			TextView tv_name;
			TextView tv_shopPrice;
			TextView tv_marketPrice;
			int index;
		}
	}

	/**
	 * Posts one request behind a progress dialog, turns the reply's status into a toast message,
	 * and on status "1" removes the row at point.
	 */
	public class DelShoucangTask extends AsyncTask<String, Void, Integer>
			implements OnCancelListener {

		private ProgressDialog pDialog;
		private String[] name;
		private String[] data;
		private String ok;
		/**
		 * Position in the activity's list of the row to remove on success.
		 */
		private int point;
		private String wss;
		private Context context;

		public DelShoucangTask(Context context, String[] name, String[] data,
				String ok, int point) {
			this.context = context;
			this.name = name;
			this.data = data;
			this.ok = ok;
			this.point = point;
		}

		@Override
		protected void onPreExecute() {
			pDialog = new ProgressDialog(context);
			pDialog.setMessage("请稍等...");
			pDialog.setIndeterminate(true);
			// A cancellable dialog sends a back-press cancel to onCancel, which cancels the task.
			pDialog.setCancelable(true);
			pDialog.setOnCancelListener(this);
			pDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(String... arg0) {
			try {
				// The pair count passed is name.length; the delete button builds name and data
				// with three entries each.
				String jsonString = HttpUtil.doPost(arg0[0], name.length,
						name, data);
				// Status "1" returns 1 with the ok text; each listed error code returns 0 with its
				// own message; an empty reply or an unlisted status reaches the generic failure; a
				// reply without status throws JSONException instead.
				if (jsonString != null && !jsonString.equals("[]\n")) {
					JSONObject obj = new JSONObject(jsonString);
					if (obj != null && !obj.equals("")) {
						String status = obj.getString("status");
						if (status.equals("1")) {
							wss = ok;
							return 1;
						} else if (status.equals("2001")) {
							wss = "商品信息错误！";
							return 0;
						} else if (status.equals("2002")) {
							wss = "用户信息错误！";
							return 0;
						} else if (status.equals("2003")) {
							wss = "提交参数错误！";
							return 0;
						} else if (status.equals("2004")) {
							wss = "已收藏过该团购！";
							return 0;
						} else if (status.equals("2005")) {
							wss = "不存在该团购！";
							return 0;
						}
					}
				}
				wss = "收藏失败！";
				return 0;
			} catch (HttpHostConnectException e) {
				wss = "网络忙！";
			} catch (JSONException e) {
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
			// Each catch leaves its own message in wss and the task returns 0.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Dismisses only while the dialog still has a window.
			if (pDialog.getWindow() != null) {
				pDialog.dismiss();
			}
			Toast.makeText(context, wss, Toast.LENGTH_LONG).show();
			// Only a result of 1 changes rows: the row leaves list and the adapter gets a fresh
			// copy of it.
			if (result == 1) {
				list.remove(point);
				listAdapter.list = new ArrayList<HashMap<String, String>>(list);
				listAdapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// cancel(true) interrupts the worker, and AsyncTask then runs onCancelled instead of
			// onPostExecute, so neither the toast nor the removal happens.
			this.cancel(true);
		}

	}

	@Override
	public void onResume() {
		// Statistics are posted on every resume, before the superclass call; MobclickAgent is told
		// of each resume and pause.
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
