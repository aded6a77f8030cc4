/*
 * Runs a product search screen. A worker thread fetches hot-search terms into a grid. Tapping a
 * term, or submitting typed text, calls loadData, which fetches the first page of 10 results on a
 * worker thread and posts a message to mUIHandler. Loader threads fill the shared list and the
 * paging flags; the handler then copies the list into the adapter and switches the views.
 * Scrolling to the end while idle calls onMore for the next page, which is appended the same way.
 * Loads, page fetches and item taps also report a statistics record through StatisticsCache and
 * post it.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

public class SearchActivity extends Activity implements OnItemClickListener{
	private ImageButton btn_back;
	private EditText et_search;
	private ImageButton btn_search;
	private GridView gridview_hotsearch;
	/**
	 * Rows of id and name pairs, filled by loadHot, which only fetches while this is empty.
	 */
	private ArrayList<HashMap<String, String>> list_hotsearch;
	/**
	 * Children used: 1 while the first page loads, 2 for the list, 3 for a message with an
	 * optional reload button.
	 */
	private ViewFlipper vf_load;
	private Button btn_reload;
	private TextView tv_wss;//无数数据时提示
	private ListView mListView;
	private View mFooterView;
	private View mFooterLoadingView;
	private TextView mFooterTextView;
	private boolean mIsFetchMoreing;
	/**
	 * Trimmed typed text, sent as the query while keyId is null.
	 */
	private String search;
	/**
	 * Id of a tapped hot-search term; null means the typed text is the query.
	 */
	private String keyId;
	private ArrayList<HashMap<String, String>> list;//ListAdapter的数据源
	/**
	 * After each successful page this holds the number of the next page to ask for: loadData
	 * requests 1 and the handler makes it 2, onMore requests 2 and the handler makes it 3. A
	 * failed page leaves it unchanged, so the same page is retried.
	 */
	private int page;
	
	
	private ListAdapter listAdapter;
	private String wutu;//用于判断是否是无图版  1无图版  0有图版
	private String uid;
	/**
	 * Stays "0" except inside onItemClick, where it carries the tapped item's id into one
	 * statistics call.
	 */
	private String gId= "0";
	private boolean hasFooter = false;  //  加载列表尾部是否显示
	private boolean hasMore = true;    //    列表尾部是否存在更多
	private boolean loadAgain = false;    //    是否可以重新加载
	
	/**
	 * Message codes shared by both handlers; hotHandler acts only on WHAT_DID_LOAD_DATA.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_LOAD_WSS = 1;
	private static final int WHAT_DID_MORE = 2;
	private static final int WHAT_DID_WSS = 3;
	private static final int WHAT_DID_LOAD_WSS_NOMORE = 6;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		// Read once per creation; an empty uid makes the favourite button show a toast instead of
		// posting a ShoucangTask.
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		wutu = sp.getString("wutu", "0");
		uid = sp.getString("uid", "");
		
		list = new ArrayList<HashMap<String,String>>();
		list_hotsearch = new ArrayList<HashMap<String,String>>();

		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_search = (ImageButton) findViewById(R.id.btn_search);
		et_search = (EditText) findViewById(R.id.et_search);
		vf_load = (ViewFlipper) findViewById(R.id.vf_load);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		tv_wss = (TextView) findViewById(R.id.tv_wss);
		mListView= (ListView) findViewById(R.id.pull_down_view);
		gridview_hotsearch = (GridView) findViewById(R.id.gridview_fenlei);
		
		mListView.setOnItemClickListener(this);
		
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	
		// Repeats the last query, whichever of keyId or the typed text it used.
		btn_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that is blank after trimming does nothing; otherwise keyId is cleared so
				// the typed text wins over an earlier hot term.
				search = et_search.getText().toString().trim();
				if(!search.equals("")){
					keyId = null;
					loadData();
					collapseSoftInputMethod();
				}
			}
		});
		
		loadHot();
	}
	private void loadHot() {
		new Thread(new Runnable() {
			Message msg;
			String wss;
			@Override
			public void run() {
				try {
					// Guard so terms already loaded are not fetched and appended twice.
					if(list_hotsearch.size()== 0){		
						String url = getResources().getString(R.string.url)+getResources().getString(R.string.url_hotsearch);
						String jsonString = HttpUtil.doGet(url);
						System.out.println("jsonString_hotsearch---------" + jsonString);
						// A null response or the exact body "[]\n" counts as no data; a body of
						// "[]" parses to an empty array and reaches the success branch with an
						// empty grid.
						if(jsonString == null || jsonString.equals("[]\n")){
							wss = "没有热搜信息！";
							msg = hotHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}else{
							JSONArray arr = new JSONArray(jsonString);
							HashMap<String, String> map;
							for (int i = 0; i < arr.length(); i++) {
								map = new HashMap<String, String>();
								JSONObject obj = arr.getJSONObject(i);
								map.put("id", obj.getString("id"));
								map.put("name", obj.getString("name"));								
								list_hotsearch.add(map);
								
							}
							wss = "获取热搜成功";
							
							msg = hotHandler.obtainMessage(WHAT_DID_LOAD_DATA);
						}
						
						
					}
				} catch (HttpHostConnectException e) {
					wss = "网络忙！";
					msg = hotHandler.obtainMessage(WHAT_DID_LOAD_WSS);
				} catch (JSONException e) {
					wss = "数据错误！";
					msg = hotHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (ConnectTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = hotHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (SocketTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = hotHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (ClientProtocolException e) {
					wss = "网络不给力啊！";
					msg = hotHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				} catch (IOException e) {
					wss = "网络不给力啊！";
					msg = hotHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();

	}

	@SuppressLint("HandlerLeak")
	private Handler hotHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// Binds each row's "name" to tv_hot; the list is only read on the main thread
				// after the worker has finished filling it.
				gridview_hotsearch.setAdapter(new SimpleAdapter(SearchActivity.this, list_hotsearch, R.layout.hotsearche_item,
						new String[]{"name"}, new int[]{R.id.tv_hot}));
				gridview_hotsearch.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
						// The tapped term's id replaces the typed text as the query; search keeps
						// its old value.
						keyId = list_hotsearch.get(arg2).get("id");
						loadData();
					}
				});
				break;

			default:
				break;
			}//switch
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Keeps footer visibility in step with hasMore before any message is handled;
			// hasFooter is false until the first loadData, when mFooterView is still null.
			if (!hasMore && hasFooter) { //客户端加载更多数据开关  总的开关
				mFooterView.setVisibility(View.GONE);
			} else if (hasMore && hasFooter) {
				mFooterView.setVisibility(View.VISIBLE);
			}
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// The first page was requested as 1, so page becomes 2 for the next onMore.
				page++;
				// The adapter holds a copy of the list, renewed here and for each page onMore
				// appends, so the loader threads never change rows under the ListView.
				listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
				mListView.setAdapter(listAdapter);
				vf_load.setDisplayedChild(2);//显示listView
				break;
			case WHAT_DID_LOAD_WSS:
				String wss = (String) msg.obj;
				tv_wss.setText(wss);
				vf_load.setDisplayedChild(3);
				btn_reload.setVisibility(View.VISIBLE);
				break;
			// Sent when the first page is empty; unlike WHAT_DID_LOAD_WSS it hides the reload
			// button, since repeating the query would give the same result.
			case WHAT_DID_LOAD_WSS_NOMORE:
				String wss1 = (String) msg.obj;
				tv_wss.setText(wss1);
				vf_load.setDisplayedChild(3);
				btn_reload.setVisibility(View.GONE);
				break;
			case WHAT_DID_MORE:
				page++;
				// If the page had fewer than 10 rows the worker already cleared hasMore, so paging
				// stays off; otherwise the next idle scroll at the end may fetch again.
				loadAgain = hasMore;
				listAdapter.list = new ArrayList<HashMap<String, String>>(list);
				listAdapter.notifyDataSetChanged();
				footer_reback();
				break;
			case WHAT_DID_WSS:
				String wss2 = (String) msg.obj;
				Toast.makeText(SearchActivity.this, wss2, Toast.LENGTH_LONG).show();
				// A failed page may be asked for again; an empty one ended paging.
				loadAgain = hasMore;
				footer_reback();
				break;
			default:
				break;
			}
		}
		
	};
	
	private void loadData(){
		// Runs before the worker resets page, so this report carries the previous page value.
		postStatistics();
		vf_load.setDisplayedChild(1);
		// The footer is a view of the list, so it is made here on the UI thread.
		createfooter();
		new Thread(new Runnable() {
			Message msg;
			String wss;
			@Override
			public void run() {
				try {
					// State is reset on the worker thread before the request, so the old rows
					// vanish from the shared list but not from the adapter's copy.
					hasMore = true;//是否加载更多
					loadAgain = true;//是否可以正常加载
					list.clear();
					page = 1;
					String url_shangpin = getResources().getString(R.string.url) + getResources().getString(R.string.url_shangpin);
					String jsonString;
					if(keyId == null){
						// The first page sends four fields including version "new"; onMore sends
						// three, without version.
						jsonString = HttpUtil.doPost(url_shangpin, 4, new String[] {"page", "pagesize","search","version"},
								new String[] {String.valueOf(page), "10",search,"new"});
					}else{
						jsonString = HttpUtil.doPost(url_shangpin, 4, new String[] {"page", "pagesize","keyId","version"},
								new String[] {String.valueOf(page), "10",keyId,"new"});
					}
					
					System.out.println("serch_json========" + jsonString);
					if(jsonString == null || jsonString.equals("[]\n")){
						wss = "没有商品信息！";
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS_NOMORE);
					}else{
						JSONArray arr = new JSONArray(jsonString);
						HashMap<String, String> map;
						for (int i = 0; i < arr.length(); i++) {
							map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							
							// Optional fields default to "" so getView's equals calls never see
							// null.
							if(obj.has("address")){
								map.put("address", obj.getString("address"));
							}else{
								map.put("address", "");
							}
							map.put("marketPrice", obj.getString("marketPrice"));
							map.put("name", obj.getString("name"));
							map.put("shopPrice", obj.getString("shopPrice"));
							if(obj.has("siteName")){
								map.put("siteName", obj.getString("siteName"));
							}else{
								map.put("siteName", "");
							}
							map.put("smallImg", obj.getString("smallImg"));
							if(obj.has("sname")){
								map.put("sname", obj.getString("sname"));
							}else{
								map.put("sname", "");
							}
							map.put("url", obj.getString("url"));
							// The server's "id" is kept under "gId", which onItemClick and the
							// favourite button read.
							map.put("gId", obj.getString("id"));
							if(obj.has("reserve")){
								map.put("reserve", obj.getString("reserve"));
							}else{
								map.put("reserve", "");
							}
							list.add(map);
						}
						
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
						// Fewer than 10 rows means this is the last page: with 7 rows, hasMore
						// becomes false and the handler hides the footer.
						if(arr.length()<10){
							hasMore = false;
							loadAgain = false;
						}
					
					}
				} catch (HttpHostConnectException e) {
					wss = "网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
				} catch (JSONException e) {
					wss = "数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (ConnectTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (SocketTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (ClientProtocolException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				} catch (IOException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}
	private void createfooter() {
		// hasFooter makes the footer, scroll listener and addFooterView happen once per activity,
		// however many searches follow.
		if (!hasFooter) {
			mFooterView = LayoutInflater.from(SearchActivity.this).inflate(R.layout.pulldown_footer, null);
			mFooterTextView = (TextView) mFooterView.findViewById(R.id.pulldown_footer_text);
			mFooterLoadingView = mFooterView.findViewById(R.id.pulldown_footer_loading);

			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {

				}
			});

			mListView.setOnScrollListener(new OnScrollListener() {
				private int lastItemIndex;
				@Override
				public void onScrollStateChanged(AbsListView view,int scrollState) {
					// Fires only when scrolling stops with the last data row visible; getCount
					// counts data rows, not the footer.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && lastItemIndex == listAdapter.getCount() - 1) {
						mFooterTextView.setText(getResources().getString(R.string.loading));
						mFooterLoadingView.setVisibility(View.VISIBLE);
						// loadAgain keeps a second page request from starting while one is
						// running. It is cleared here, set again when WHAT_DID_MORE or a failed
						// page's WHAT_DID_WSS arrives, and kept false once a page returns fewer
						// than 10 rows.
						if (loadAgain) {//如果可以操作更多数据
							loadAgain = false;//禁止重新加载
							onMore();//加载更多数据
						}
						// Reported on every stop at the end, even when no page is requested.
						postStatistics();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// Index of the last visible row minus the footer: with firstVisibleItem 5 and
					// 6 visible views (5 rows and the footer) it is 9, which matches getCount() -
					// 1 when the list holds 10 rows.
					lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
				}
			});
			mListView.addFooterView(mFooterView);
			hasFooter = true;
		}
	}

	/**
	 * Called after each page, whether it succeeded or failed, to restore the footer text and hide
	 * the spinner.
	 */
	private void footer_reback() {
		mIsFetchMoreing = false;
		mFooterTextView.setText(getResources().getString(R.string.load_more));
		mFooterLoadingView.setVisibility(View.GONE);
	}

	public void onMore() {	
		postStatistics();
		// Requests the current page, which the handler advanced after the previous success.
		new Thread(   new Runnable() {
			Message msg;
			String wss;
			@SuppressLint("HandlerLeak")
			@Override
			public void run() {
				try {
					String url_shangpin = getResources().getString(R.string.url) + getResources().getString(R.string.url_shangpin);
					String jsonString;
					if(keyId == null){
						jsonString = HttpUtil.doPost(url_shangpin, 3, new String[] {"page", "pagesize","search"},
								new String[] {String.valueOf(page), "10",search});
					}else{
						jsonString = HttpUtil.doPost(url_shangpin, 3, new String[] {"page", "pagesize","keyId"},
								new String[] {String.valueOf(page), "10",keyId});
					}
					
					// An empty next page ends paging; because hasMore is now false, WHAT_DID_WSS
					// leaves loadAgain false.
					if(jsonString == null || jsonString.equals("[]\n")){
						hasMore = false;//禁止加载更多
						loadAgain = false;//禁止重新加载
						wss = "没有更多了！";
						msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					}else{
						JSONArray arr = new JSONArray(jsonString);
						HashMap<String, String> map;
						for (int i = 0; i < arr.length(); i++) {
							map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							if(obj.has("address")){
								map.put("address", obj.getString("address"));
							}else{
								map.put("address", "");
							}
							map.put("marketPrice", obj.getString("marketPrice"));
							map.put("name", obj.getString("name"));
							map.put("shopPrice", obj.getString("shopPrice"));
							if(obj.has("siteName")){
								map.put("siteName", obj.getString("siteName"));
							}else{
								map.put("siteName", "");
							}
							map.put("smallImg", obj.getString("smallImg"));
							if(obj.has("sname")){
								map.put("sname", obj.getString("sname"));
							}else{
								map.put("sname", "");
							}
							map.put("url", obj.getString("url"));
							map.put("gId", obj.getString("id"));
							if(obj.has("reserve")){
								map.put("reserve", obj.getString("reserve"));
							}else{
								map.put("reserve", "");
							}
							// Rows go into the shared list; the adapter only sees them once
							// WHAT_DID_MORE copies the list.
							list.add(map);
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
						if(arr.length()<10){
							hasMore = false;
							loadAgain = false;
						}
					}
				} catch (HttpHostConnectException e) {
					wss = "网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
				} catch (JSONException e) {
					wss = "数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				}catch (ConnectTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				}catch (SocketTimeoutException e) {
					wss = ">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				}catch (ClientProtocolException e) {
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

	/**
	 * Draws product rows from its own copy of the rows, which the handler replaces on each first
	 * or later page.
	 */
	private class ListAdapter extends BaseAdapter{
		private LayoutInflater inflater = LayoutInflater
				.from(SearchActivity.this);
		private ArrayList<HashMap<String, String>> list;

		public ListAdapter(ArrayList<HashMap<String, String>> list) {
			super();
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
			ViewHolder holder;
			// Row views are reused; the holder keeps the looked-up children so findViewById runs
			// once per view.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.pulldown_item, null);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.iv_img_myy = (ImageView) convertView.findViewById(R.id.iv_img_myy);
				holder.tv_sname = (TextView) convertView.findViewById(R.id.tv_sname);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_shopPrice = (TextView) convertView.findViewById(R.id.tv_shopPrice);
				holder.tv_marketPrice = (TextView) convertView.findViewById(R.id.tv_marketPrice);
				holder.btn_shoucang = (ImageButton) convertView.findViewById(R.id.btn_shoucang);
				holder.fl_img = (FrameLayout) convertView.findViewById(R.id.fl_img);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder) convertView.getTag();
			}

			HashMap<String, String> map = list.get(position);

			String sname = map.get("sname");
			// The sname line is hidden when the value is "".
			if (!sname.equals("")) {
				holder.tv_sname.setText(sname);
				holder.tv_sname.setVisibility(View.VISIBLE);
			} else {
				holder.tv_sname.setVisibility(View.GONE);
			}

			String siteName = map.get("siteName");
			if (!siteName.equals("")) {
				// A site name, when present, prefixes the product name as "site | name".
				holder.tv_name.setText(siteName + " | " + map.get("name"));
			} else {
				holder.tv_name.setText(map.get("name"));
			}

			holder.tv_shopPrice.setText("￥" + map.get("shopPrice"));
			// The market price is struck through over its whole text, currency sign included.
			SpannableString ss = new SpannableString("￥" + map.get("marketPrice"));
			ss.setSpan(new StrikethroughSpan(), 0, ss.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.tv_marketPrice.setText(ss);
			// Updated on each bind so the click listener, which reads the holder, uses the row a
			// reused view now shows.
			holder.index = position;
			holder.btn_shoucang.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(!"".equals(uid)){
						  ShoucangTask scTask = new ShoucangTask(SearchActivity.this, 
				                    new String[]{"uid", "gid", "act"},
				                    new String[]{uid, list.get(holder.index).get("gId"), "add"},
				                    "收藏成功！"
				                    );
				            scTask.execute(getResources().getString(R.string.url) + getResources().getString(R.string.url_shoucang));
					}else{
						Toast.makeText(SearchActivity.this, "请先登录！", Toast.LENGTH_LONG).show();
					}
				}
			});
			
			// "0" loads smallImg through Location.aq and "1" hides the image frame; any other
			// value leaves the frame as it was.
			if("0".equals(wutu)){
				Location.aq.id(holder.iv_img).image(map.get("smallImg"));
			}else if("1".equals(wutu)){
				holder.fl_img.setVisibility(View.GONE);
			}
			
			// Only a reserve value of "1" shows iv_img_myy.
			if("1".equals(map.get("reserve"))){
				holder.iv_img_myy.setVisibility(View.VISIBLE);
			}else{
				holder.iv_img_myy.setVisibility(View.GONE);
			}
			return convertView;
		}

		private class ViewHolder{
			ImageView iv_img;
			ImageView iv_img_myy;
			TextView tv_sname;
			TextView tv_name;
			TextView tv_shopPrice;
			TextView tv_marketPrice;
			ImageButton btn_shoucang;
			FrameLayout fl_img;
			int index;
		}
	}
	
	public void collapseSoftInputMethod() {// 隐藏输入键盘
		InputMethodManager imm = (InputMethodManager) et_search.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);		// 隐藏软键盘
		// Hides the keyboard only while an input method is active.
		if (imm.isActive()) {
			imm.hideSoftInputFromWindow(et_search.getApplicationWindowToken(),0);
		}	
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
		// gId is set just for this report and then put back to "0", so every other report sends
		// "0".
		gId = list.get(position).get("gId");
		postStatistics();	
		gId = "0";
		Intent intent = new Intent(SearchActivity.this, ShangpinActivity.class);
		intent.putExtra("shangpin_num", "1");
		// Opens the row's own url; position indexes the activity's list, which matches the
		// adapter's copy once the handler has run.
		intent.putExtra("url", list.get(position).get("url"));
		startActivity(intent);
	}
	public void postStatistics(){
		// A typed search sends its text under "words" and "0" under "hotkey"; a hot-term search
		// sends keyId under "hotkey" and "0" under "words".
		if(keyId == null){
			StatisticsCache.statistics(SearchActivity.this, 
					new String[]{"view", "code", "cate", "area", "mall", "store", "gId", "page", "hotkey", "reserve", "holiday", "num", "words", "lng","lst"}, 
					new String[]{"search", StatisticsCache.code, "0", "0", "0", "0", gId, String.valueOf(page),"0", "0", "0", "0", search ,"0", "0"});
		}else{
			StatisticsCache.statistics(SearchActivity.this, 
					new String[]{"view", "code", "cate", "area", "mall", "store", "gId", "page", "hotkey", "reserve", "holiday", "num", "words", "lng","lst"}, 
					new String[]{"search", StatisticsCache.code, "0", "0", "0", "0", gId, String.valueOf(page), keyId, "0", "0", "0", "0", "0", "0"});
		}
		new Thread(){
			public void run() {
				try {
					// Posts the 15 name and value pairs held in StatisticsCache; failures are only
					// printed.
					HttpUtil.doPost(getResources().getString(R.string.url) + getResources().getString(R.string.url_statistics), 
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
	 * Forwards the resume and pause lifecycle calls to MobclickAgent.
	 */
	public void onResume() {  
		super.onResume();  
		MobclickAgent.onResume(this);  
		}
		public void onPause() {  
		super.onPause();  
		MobclickAgent.onPause(this);  
		}
}
