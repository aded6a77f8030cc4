/*
 * Lists offers near the device's position, fetched in pages of ten from a server URL built from
 * lat, lng, a radius, a category, a sort order and optional filters, and opens a product or shop
 * screen when a row is tapped. loadData runs on a worker thread, restarts paging and refills the
 * shared list, while onMore appends the next page to it. Both report back only by messages to
 * mUIHandler, which copies list into the adapter on the UI thread and advances page. The radius,
 * category, sort and filter popups set the shared query fields and then call loadData, so every
 * later onMore page repeats the same query. A load flagged by first uses a fixed 2 km radius, the
 * category tree is fetched by any load that finds list_fenlei empty, and each fetch also records
 * and posts a statistics entry.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.melderio.tg0731.util.HttpUtil;
import com.melderio.tg0731.util.ShoucangTask;
import com.melderio.tg0731.util.StatisticsCache;
import com.melderio.tg0731.view.MyPop;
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
 * Also serves as the OnItemClickListener of mListView, so taps on result rows arrive at
 * onItemClick with a position that indexes list.
 */
public class GPSActivity extends Activity implements  OnItemClickListener{
	private ListView lv_range,lv_fenlei,mListView,lv_fenlei_2nd;
	private Button btn_reload;
	private ViewFlipper vf_load;
	private TextView mFooterTextView,tv_load,tv_range,tv_fenlei,tv_wss,tv_bg,tv_paixu,tv_addr;
	private RelativeLayout btn_range,btn_fenlei,btn_paixu;
	private ImageButton btn_back,btn_search,btn_shaixuan;
	private PopupWindow pop_range,pop_fenlei,pop_paixu;
	private MyPop pop_shaixuan;
	private View mFooterView,mFooterLoadingView;
	private boolean mIsFetchMoreing;
	/**
	 * loadAgain lets the scroll listener start only one onMore at a time. hasMore says whether the
	 * last page was full, with ten rows, and drives the footer's visibility. first routes the next
	 * loadData to its fixed-radius path. show_shaixuan decides whether the filter parameters go
	 * into request URLs.
	 */
	private boolean loadAgain,first,hasMore,show_shaixuan;
	/**
	 * page is the next page to request: loadData sets it to 1 and each page that arrives
	 * increments it on the UI thread. onMore sets isMore to 1 before parsing, and WHAT_DID_MORE
	 * reads it and clears it. whiteIndex is the people-filter label currently coloured white.
	 */
	private int page,screenWidth,screenHight,popupWindow_width,memory_position_fenlei,isMore=0,whiteIndex=0;
	/**
	 * list is filled by worker threads and reaches the adapter only as a copy made in mUIHandler.
	 * Each list_fenlei entry is a top category whose subcategories are stored as text under
	 * "keywords". list_range and list_paixu back the radius and sort popups.
	 */
	private ArrayList<HashMap<String, String>> list,list_fenlei,list_range,list_paixu;
	private ListAdapter listAdapter;
	private LocationClient mLocClient;
	/**
	 * Message codes for mUIHandler: the _FIRST codes end a first-path loadData, LOAD_DATA and
	 * LOAD_WSS_NOMORE end a later one, LOAD_WSS reports a loadData exception, and MORE and WSS end
	 * an onMore page.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0,WHAT_DID_LOAD_WSS = 1,WHAT_DID_MORE = 2,WHAT_DID_WSS = 3,WHAT_DID_LOAD_WSS_FIRST = 4,WHAT_DID_LOAD_DATA_FIRST = 5,WHAT_DID_LOAD_WSS_NOMORE = 6;
	/**
	 * Sent as lat and lng in every request and passed on to the shop screen; no code in this class
	 * assigns them.
	 */
	public Double lat,lng;
	private Float range;
	/**
	 * cateId is the category id sent as cateId, a top category or one of its subcategories. pid is
	 * the chosen top category's own pid from the server, and p_id is the chosen top category's id.
	 * All three feed setShaixuan, and p_id "1" also enables the people filter. sort, reserve and
	 * holidays stay null, and are left out of URLs, until first set.
	 */
	private String cateId,pid,sort,reserve,holidays,p_id,today,cateName;
	/**
	 * Labels of the eight people-filter buttons, repointed to fresh views each time the filter
	 * popup is built.
	 */
	private TextView[] shuaixuan_text=new TextView[8];
	/**
	 * shaixuan_renshu is indexed like the eight people buttons and gives the mid value sent for
	 * each, e.g. index 1 sends "3". Index 0 holds null and is never sent. shaixuan lists the
	 * category ids that make the filter button show.
	 */
	private String[] shaixuan_renshu={null,"3", "4", "5", "6", "7", "9", "8"},shaixuan={"1","2","3","7","12"};
	private int indexRenshu=0;
	private RelativeLayout[] shaixuan_btn=new RelativeLayout[8];
	/**
	 * Item id reported by postStatistics; it is "0" except for the one call made during a row tap.
	 */
	private String gId="0";
	/**
	 * Set once createfooter has added the footer and scroll listener; until then the handler
	 * leaves the footer alone.
	 */
	private boolean hasFooter=false;
	/**
	 * Every handler message shows addr above the list when it is not empty. rangeName is the
	 * radius label used in the empty-result messages.
	 */
	public String addr="",rangeName;
	/**
	 * Radius choices in km. list_range is built from them, and range holds the Float parsed from
	 * one of them.
	 */
	private String []ranges={"0.5","1","2","3"};
	/**
	 * First visible row and its pixel offset in each category list, saved when the category popup
	 * closes and restored when it opens again.
	 */
	private int index_fenlei,top_fenlei,index_fenlei_2nd,top_fenlei_2nd,memory_position_fenlei_2nd=0;
	/**
	 * Sort labels for the sort popup; the array id holds the sort value sent for each, paired by
	 * index.
	 */
	private String[] order_name={"默认排序","离我最近","销量最高","折扣最低","更新时间"};
	private String[] id={"0","1","2","3","4"};
	/**
	 * Created with the activity on the UI thread, so messages from the loader threads are handled
	 * there. This is the only place list is copied into the adapter.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// The footer is shown only while more pages are expected; before createfooter has run
			// it is not touched.
			if(!hasMore&&hasFooter){
				mFooterView.setVisibility(View.GONE);
			}else if(hasMore&&hasFooter){
				mFooterView.setVisibility(View.VISIBLE);
			}
			if(!"".equals(addr)){
				tv_addr.setVisibility(View.VISIBLE);
				tv_addr.setText(addr);
			}else{
				tv_addr.setVisibility(View.GONE);
			}
			switch (msg.what) {
				case WHAT_DID_LOAD_DATA:
					// loadData set page to 1 before its request, so after the first page page
					// becomes 2, the page onMore asks for next.
					page++;
					// The adapter gets its own copy, so later changes that a worker thread makes
					// to list reach the view only when a message copies them again.
					listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
					mListView.setAdapter(listAdapter);
					vf_load.setDisplayedChild(1);
					// Re-evaluates the filter button for the category just loaded.
					setShaixuan();
					break;
				case WHAT_DID_MORE:
					page++;
					// Sets loadAgain again even after a short page, so a later stop at the bottom
					// asks once more. An empty reply then ends paging through WHAT_DID_WSS.
					loadAgain = true;
					listAdapter.list = new ArrayList<HashMap<String, String>>(list);
					listAdapter.notifyDataSetChanged();
					// Every page from onMore arrives with isMore 1, so the list keeps its scroll
					// position; the flag is cleared for the next page.
					if (isMore==1) {
						isMore=0;
					}else{
						mListView.setSelection(0);
					}
					footer_reback();
					break;
				case WHAT_DID_WSS:
					Toast.makeText(GPSActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
					// A failed page is fetched again on the next scroll; an empty one ended paging.
					loadAgain = hasMore;
					footer_reback();
					break;
				case WHAT_DID_LOAD_WSS:
					// Error text from a loadData exception. The reload button lets the user run
					// loadData again with the same query.
					tv_wss.setText((String) msg.obj);
					vf_load.setDisplayedChild(2);
					btn_reload.setVisibility(View.VISIBLE);
					break;
				case WHAT_DID_LOAD_WSS_NOMORE:
					// Nothing matched the radius, category and filters; reload stays hidden, and a
					// new query comes from changing a popup choice.
					tv_wss.setText((String) msg.obj);
					vf_load.setDisplayedChild(2);
					btn_reload.setVisibility(View.GONE);
					break;
				case WHAT_DID_LOAD_WSS_FIRST:
					// The label shows the radius the first load tried, as the message does.
					tv_range.setText(rangeName);
					tv_wss.setText((String) msg.obj);
					vf_load.setDisplayedChild(2);
					btn_reload.setVisibility(View.GONE);
					break;
				case WHAT_DID_LOAD_DATA_FIRST:
					// Same as WHAT_DID_LOAD_DATA, plus the radius label: msg.obj is the radius
					// string that was tried, e.g. "2" shows as "2km".
					page++;
					String str_range=(String) msg.obj;
					tv_range.setText(str_range+"km");
					listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
					mListView.setAdapter(listAdapter);
					vf_load.setDisplayedChild(1);
					break;
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gps);
		hasMore = true;
		loadAgain = true;
		WindowManager wm = this.getWindowManager();
		Display d = wm.getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHight = d.getHeight();
		// The category popup is nine tenths of the screen width, e.g. 648 px on a 720 px display.
		popupWindow_width=screenWidth*9/10;
		list_range=new ArrayList<HashMap<String,String>>();
		list_paixu=new ArrayList<HashMap<String,String>>();
		// Builds the radius menu: name is the label, e.g. "0.5km", and id is the text parsed into
		// range.
		for(int i=0;i <ranges.length;i++){
			HashMap<String, String> map_range=new HashMap<String, String>();
			map_range.put("name", ranges[i]+"km");
			map_range.put("id", ranges[i]);
			list_range.add(map_range);
		}
		// Each sort row pairs a label with the id that is sent as sort.
		for(int i=0;i <order_name.length;i++){
			HashMap<String, String> map_range=new HashMap<String, String>();
			map_range.put("name", order_name[i]);
			map_range.put("id", id[i]);
			list_paixu.add(map_range);
		}
		// The default radius is list_range entry 1, 1 km. The first loadData replaces it with
		// ranges[2].
		range=Float.parseFloat(list_range.get(1).get("id"));
		rangeName=list_range.get(1).get("name");
		list = new ArrayList<HashMap<String, String>>();
		list_fenlei = new ArrayList<HashMap<String, String>>();
		vf_load=(ViewFlipper)findViewById(R.id.vf_load);
		btn_back=(ImageButton)findViewById(R.id.btn_back);
		btn_search=(ImageButton)findViewById(R.id.btn_search);
		btn_range=(RelativeLayout)findViewById(R.id.btn_range);
		btn_reload=(Button)findViewById(R.id.btn_reload);
		tv_wss=(TextView)findViewById(R.id.tv_wss);
		btn_fenlei=(RelativeLayout)findViewById(R.id.btn_fenlei);
		tv_load=(TextView)findViewById(R.id.tv_load);
		tv_range=(TextView)findViewById(R.id.tv_range);
		tv_fenlei=(TextView)findViewById(R.id.tv_fenlei);
		tv_addr=(TextView)findViewById(R.id.tv_addr);
		mListView=(ListView)findViewById(R.id.pull_down_view);
		btn_shaixuan=(ImageButton)findViewById(R.id.btn_shaixuan);
		tv_bg=(TextView)findViewById(R.id.bg_view);
		btn_paixu=(RelativeLayout)findViewById(R.id.btn_paixu);
		tv_paixu=(TextView)findViewById(R.id.tv_paixu);
		// The label starts at entry 2, "2km", matching the radius used by the first-path load.
		tv_range.setText(list_range.get(2).get("name"));
		tv_fenlei.setText("全部分类");
		mListView.setOnItemClickListener(this);
		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent=new Intent(GPSActivity.this,SearchActivity.class);
				startActivity(intent);
			}
		});
		// Runs loadData again with the query fields as they stand.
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
		// The radius popup is rebuilt on each click, a third of the screen wide, and drops below
		// the button. tv_bg is shown as a backdrop while it is open.
		btn_range.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tv_bg.setVisibility(View.VISIBLE);
				btn_range.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shangquan_selected));
				LayoutInflater layoutInflater = LayoutInflater.from(GPSActivity.this);
				View popView = layoutInflater.inflate(R.layout.pop_fenlei, null);
				lv_range=(ListView)popView.findViewById(R.id.lv_fenlei);
				SimpleAdapter adapter=new SimpleAdapter(GPSActivity.this, list_range, R.layout.paixu_item, new String[]{"name"}, new int[]{android.R.id.text1});
				lv_range.setAdapter(adapter);
				lv_range.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// arg2 indexes list_range, e.g. row 0 sets range to 0.5 and rangeName to
						// "0.5km"; loadData then restarts paging at that radius.
						range=Float.parseFloat(list_range.get(arg2).get("id"));
						rangeName=list_range.get(arg2).get("name");
						tv_range.setText(list_range.get(arg2).get("name"));
						loadData();
						pop_range.dismiss();
					}
				});
				pop_range = new PopupWindow(popView,screenWidth/3, LayoutParams.WRAP_CONTENT);
				pop_range.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_rb_bg));
				pop_range.setContentView(popView);
				pop_range.setFocusable(true);
				pop_range.showAsDropDown(btn_range, 0, 0);
				// Set after showing, and it runs on any close, by choice or outside touch: it
				// hides the backdrop and restores the button image.
				pop_range.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						tv_bg.setVisibility(View.INVISIBLE);
						btn_range.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_shangquan));
					}
				});
			}
		});
		// The category popup holds two lists, the top categories from list_fenlei and the
		// subcategories of the selected one.
		btn_fenlei.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				tv_bg.setVisibility(View.VISIBLE);
				btn_fenlei.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_fenlei_selected));
				LayoutInflater layoutInflater = LayoutInflater.from(GPSActivity.this);
				View popView = layoutInflater.inflate(R.layout.pop_erji, null);
				lv_fenlei=(ListView)popView.findViewById(R.id.lv_yiji);
				lv_fenlei_2nd=(ListView)popView.findViewById(R.id.lv_erji);
				
				// Highlights memory_position_fenlei. The last argument 0 marks a top-level list,
				// the only kind ConditionAdapter draws as selected.
				final ConditionAdapter condition_category=new ConditionAdapter(list_fenlei, GPSActivity.this,memory_position_fenlei, 0); 
				//一级分类
				lv_fenlei.setAdapter(condition_category);
				// Scrolls back to where the list stood when the popup last closed.
				lv_fenlei.setSelectionFromTop(index_fenlei, top_fenlei);
				lv_fenlei.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,final int arg2, long arg3) {
						// Tapping the top category that is already selected does nothing, and its
						// subcategory list stays as shown.
						if (arg2!=memory_position_fenlei) {
							// A new top category resets the remembered subcategory to 0, the "全部"
							// entry.
							memory_position_fenlei_2nd = 0;
							memory_position_fenlei = arg2;
							condition_category.setMemoryPosition(memory_position_fenlei);
							condition_category.notifyDataSetChanged();
							ArrayList<HashMap<String, String>> list_fenlei_erji=new ArrayList<HashMap<String,String>>();
							if (list_fenlei.size()!=0) {
								// keywords holds a list's toString in HashMap form, e.g.
								// [{name=全部, id=3}, {name=x, id=7}], which Android's lenient
								// org.json tokenizer reads as unquoted keys and values. Slashes
								// are swapped for | first, since the tokenizer treats a slash as
								// the start of a comment, and each name is swapped back below.
								String keywords_str=list_fenlei.get(arg2).get("keywords").replace("/", "|");
								try {
									JSONArray array= new JSONArray(keywords_str);
									for (int i=0;i <array.length();i++){
										HashMap<String, String> map_erji=new HashMap<String, String>();
										JSONObject objj=array.getJSONObject(i);
										map_erji.put("id", objj.getString("id"));
										map_erji.put("name", objj.getString("name").replace("|", "/"));
										list_fenlei_erji.add(map_erji);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}		
							}
							// A single entry can only be the "全部" entry added by loadData, so the
							// top category is chosen at once and the popup closes.
							if (list_fenlei_erji.size()==1) {
								tv_fenlei.setText(list_fenlei.get(arg2).get("name"));
								cateName=list_fenlei.get(arg2).get("name");
								cateId=list_fenlei.get(arg2).get("id");
								pid=list_fenlei.get(arg2).get("pid");
								// A category without subcategories is its own parent, for the people filter.
								p_id=cateId;
								loadData();
								pop_fenlei.dismiss();
							}else{
								// With subcategories, the second list is filled and the choice
								// waits for a tap there.
								SimpleAdapter adapter_erji=new SimpleAdapter(GPSActivity.this, list_fenlei_erji, R.layout.fenlei_2nd_item, new String[]{"name"}, new int[]{android.R.id.text1});
								lv_fenlei_2nd.setAdapter(adapter_erji);
							}
							// Installed on either branch; it reads this click's list_fenlei_erji
							// and replaces the listener set when the popup opened.
							lv_fenlei_2nd.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> arg0,
												View arg1, int p,
												long id) {
													memory_position_fenlei_2nd = p;
													// Row 0 is the "全部" entry, whose id is the top
													// category's own, so the label shows the top
													// category's name.
													if (p==0) {
														tv_fenlei.setText(list_fenlei.get(memory_position_fenlei).get("name"));
														cateName=list_fenlei.get(memory_position_fenlei).get("name");
													} else {
														tv_fenlei.setText(list_fenlei_erji.get(p).get("name"));
														cateName=list_fenlei_erji.get(p).get("name");
													}
													cateId=list_fenlei_erji.get(p).get("id");
													// p_id stays the top category even when a
													// subcategory is chosen, so setShaixuan and the
													// people filter follow the top category.
													p_id=list_fenlei.get(memory_position_fenlei).get("id");
													loadData();
													pop_fenlei.dismiss();
													}
									});
						}
					}
				});
				// Fills the subcategory list for the remembered top category when the popup opens,
				// with the same parse as the click handler above.
				ArrayList<HashMap<String, String>> list_fenlei_erji=new ArrayList<HashMap<String,String>>();
				if (list_fenlei.size()!=0) {
					String keywords_str=list_fenlei.get(memory_position_fenlei).get("keywords").replace("/", "|");
					try {
						JSONArray array= new JSONArray(keywords_str);
						for (int i=0;i <array.length();i++){
							HashMap<String, String> map_erji=new HashMap<String, String>();
							JSONObject objj=array.getJSONObject(i);
							map_erji.put("id", objj.getString("id"));
							map_erji.put("name", objj.getString("name").replace("|", "/"));
							list_fenlei_erji.add(map_erji);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}		
				}
					SimpleAdapter adapter=new SimpleAdapter(GPSActivity.this, list_fenlei_erji, R.layout.fenlei_2nd_item, new String[]{"name"}, new int[]{android.R.id.text1});
					lv_fenlei_2nd.setAdapter(adapter);
					// Restores the subcategory list's saved scroll position as well.
					lv_fenlei_2nd.setSelectionFromTop(index_fenlei_2nd, top_fenlei_2nd);
					lv_fenlei_2nd.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> arg0, View arg1,int p, long id) {
							memory_position_fenlei_2nd = p;
							if (p==0) {
								tv_fenlei.setText(list_fenlei.get(memory_position_fenlei).get("name"));
								cateName=list_fenlei.get(memory_position_fenlei).get("name");
							} else {
								tv_fenlei.setText(list_fenlei_erji.get(p).get("name"));
								cateName=list_fenlei_erji.get(p).get("name");
							}
							cateId=list_fenlei_erji.get(p).get("id");
							p_id=list_fenlei.get(memory_position_fenlei).get("id");
							loadData();
							pop_fenlei.dismiss();
						}
					});
				// Offset from btn_range's left edge: -w*9/20 + w/2, e.g. -324 + 360 = 36 px for w
				// = 720. The popup is 9/10 of the width and 3/5 of the height.
				int xoff=-screenWidth*9/20+screenWidth/2;
				pop_fenlei = new PopupWindow(popView, popupWindow_width, screenHight*3/5);
				pop_fenlei.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_mb_bg));
				pop_fenlei.setContentView(popView);
				pop_fenlei.setFocusable(true);
				pop_fenlei.showAsDropDown(btn_range, xoff, 0);
				// Saves each list's first visible row and its top offset so the next opening
				// scrolls both back. getChildAt(0) is null for an empty list, which gives offset
				// 0.
				pop_fenlei.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						tv_bg.setVisibility(View.INVISIBLE);
						btn_fenlei.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_fenlei));
						index_fenlei=lv_fenlei.getFirstVisiblePosition();
						View v = lv_fenlei.getChildAt(0);  
						top_fenlei = (v == null) ? 0 : v.getTop();  
						index_fenlei_2nd=lv_fenlei_2nd.getFirstVisiblePosition();
						View v2 = lv_fenlei_2nd.getChildAt(0);  
						top_fenlei_2nd = (v2 == null) ? 0 : v2.getTop();  
					}
				});
			}
		});
		
		// Sort popup: the chosen id goes into sort, which every later request sends.
		btn_paixu.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				tv_bg.setVisibility(View.VISIBLE);
				btn_paixu.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_paixu_selected));
				LayoutInflater layoutInflater = LayoutInflater.from(GPSActivity.this);
				View popView = layoutInflater.inflate(R.layout.pop_fenlei, null);
				ListView lv_paixu=(ListView)popView.findViewById(R.id.lv_fenlei);
				SimpleAdapter adapter=new SimpleAdapter(GPSActivity.this, list_paixu, R.layout.paixu_item, new String[]{"name"}, new int[]{android.R.id.text1});
				lv_paixu.setAdapter(adapter);
				lv_paixu.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,int arg2, long arg3) {
						tv_paixu.setText(list_paixu.get(arg2).get("name"));
						sort=list_paixu.get(arg2).get("id");
						loadData();
						pop_paixu.dismiss();
					}
				});
				pop_paixu = new PopupWindow(popView,screenWidth/3, LayoutParams.WRAP_CONTENT);
				pop_paixu.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_rb_bg));
				pop_paixu.setContentView(popView);
				pop_paixu.setFocusable(true);
				pop_paixu.showAsDropDown(btn_paixu, 0, 0);
				pop_paixu.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						tv_bg.setVisibility(View.INVISIBLE);
						btn_paixu.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_paixu));
					}
				});
				}
		});
		// Filter popup: switches and people buttons change the shared fields at once, and only
		// submit starts a load.
		btn_shaixuan.setOnClickListener(new OnClickListener() {
			@Override

			public void onClick(View v) {
				LayoutInflater layoutInflater = LayoutInflater.from(GPSActivity.this);
				View popView = layoutInflater.inflate(R.layout.pop_shaixuan, null);
				ImageButton btn_reserve=(ImageButton)popView.findViewById(R.id.btn_reserve);
				ImageButton btn_holidays=(ImageButton)popView.findViewById(R.id.btn_holidays);
				ImageButton btn_sub =(ImageButton)popView.findViewById(R.id.btn_sub);
				
				RelativeLayout btn_renshu_buxian=(RelativeLayout)popView.findViewById(R.id.btn_renshu_buxian);
				RelativeLayout btn_renshu_1=(RelativeLayout)popView.findViewById(R.id.btn_renshu_1);
				RelativeLayout btn_renshu_2=(RelativeLayout)popView.findViewById(R.id.btn_renshu_2);
				RelativeLayout btn_renshu_3=(RelativeLayout)popView.findViewById(R.id.btn_renshu_3);
				RelativeLayout btn_renshu_5=(RelativeLayout)popView.findViewById(R.id.btn_renshu_5);
				RelativeLayout btn_renshu_10=(RelativeLayout)popView.findViewById(R.id.btn_renshu_10);
				RelativeLayout btn_renshu_baoxiang=(RelativeLayout)popView.findViewById(R.id.btn_renshu_baoxiang);
				RelativeLayout btn_renshu_daijinquan=(RelativeLayout)popView.findViewById(R.id.btn_renshu_daijinquan);
				
				LinearLayout ll_renshu=(LinearLayout)popView.findViewById(R.id.ll_renshu);
				
				TextView t0=(TextView)popView.findViewById(R.id.t0);
				TextView t1=(TextView)popView.findViewById(R.id.t1);
				TextView t2=(TextView)popView.findViewById(R.id.t2);
				TextView t3=(TextView)popView.findViewById(R.id.t3);
				TextView t5=(TextView)popView.findViewById(R.id.t5);
				TextView t10=(TextView)popView.findViewById(R.id.t10);
				TextView t11=(TextView)popView.findViewById(R.id.t11);
				TextView t12=(TextView)popView.findViewById(R.id.t12);
				// The people row is offered only under top category "1", the same condition that
				// sends mid.
				if("1".equals(p_id)){
					ll_renshu.setVisibility(View.VISIBLE);
				}else{
					ll_renshu.setVisibility(View.GONE);
				}
				// reserve null or "0" shows the off image and "1" the on image; any other value
				// leaves the layout's default.
				if (reserve!=null&&!reserve.equals("0")) {
					if (reserve.equals("1")) {
						btn_reserve.setImageResource(R.drawable.btn_kaiguan_k);
						}
				}else{
					btn_reserve.setImageResource(R.drawable.btn_kaiguan_g);
				}
				btn_reserve.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						
						// Toggles between "0" and "1"; null counts as off, so the first tap sets
						// "1".
						if (reserve!=null&&!reserve.equals("0")) {
							if (reserve.equals("1")) {
								reserve="0";
								btn_reserve.setImageResource(R.drawable.btn_kaiguan_g);
								}
						}else{
							reserve="1";
							btn_reserve.setImageResource(R.drawable.btn_kaiguan_k);
						}
					}
				});
				if (holidays!=null&&!holidays.equals("0")) {
					if (holidays.equals("1")) {
						btn_holidays.setImageResource(R.drawable.btn_kaiguan_k);
						}
				}else{
					btn_holidays.setImageResource(R.drawable.btn_kaiguan_g);
				}
				btn_holidays.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// holidays and today are toggled together, to the same value.
						if (holidays!=null&&!holidays.equals("0")) {
							if (holidays.equals("1")) {
								holidays="0";
								today="0";
								btn_holidays.setImageResource(R.drawable.btn_kaiguan_g);
								}
						}else{
							holidays="1";
							today="1";
							btn_holidays.setImageResource(R.drawable.btn_kaiguan_k);
						}
					}
				});
				
				// The arrays are repointed to this popup's views, so setRenshu and setTextColor
				// act on the views now shown.
				shaixuan_btn[0]=btn_renshu_buxian;
				shaixuan_btn[1]=btn_renshu_1;
				shaixuan_btn[2]=btn_renshu_2;
				shaixuan_btn[3]=btn_renshu_3;
				shaixuan_btn[4]=btn_renshu_5;
				shaixuan_btn[5]=btn_renshu_10;
				shaixuan_btn[6]=btn_renshu_baoxiang;
				shaixuan_btn[7]=btn_renshu_daijinquan;
				shuaixuan_text[0]=t0;
				shuaixuan_text[1]=t1;
				shuaixuan_text[2]=t2;
				shuaixuan_text[3]=t3;
				shuaixuan_text[4]=t5;
				shuaixuan_text[5]=t10;
				shuaixuan_text[6]=t11;
				shuaixuan_text[7]=t12;
				// Whitens the label of the current choice. whiteIndex still holds its slot from
				// the last popup, and that slot now holds a fresh view.
				setTextColor(indexRenshu);
				shaixuan_btn[0].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setRenshu(0);
						setTextColor(0);
					}
				});
				shaixuan_btn[1].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setRenshu(1);
						setTextColor(1);
					}
				});
				
				shaixuan_btn[2].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setRenshu(2);
						setTextColor(2);
					}
				});
				shaixuan_btn[3].setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						setRenshu(3);
						setTextColor(3);
					}
				});
				shaixuan_btn[4].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setRenshu(4);
						setTextColor(4);
					}
				});
				shaixuan_btn[5].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setRenshu(5);
						setTextColor(5);
					}
				});		
				shaixuan_btn[6].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setRenshu(6);
						setTextColor(6);
					}
				});
				shaixuan_btn[7].setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						setRenshu(7);
						setTextColor(7);
					}
				});
			// Marks the current people choice with the pressed background and clears the rest.
			for(int i=0;i <shaixuan_btn.length;i++){
				if (i==indexRenshu) {
					shaixuan_btn[i].setBackgroundResource(R.drawable.btn_renshu_pre);
				}else{
					shaixuan_btn[i].setBackgroundResource(R.drawable.btn_renshu);
				}
			}
				// Submit runs loadData with the filters as set, then removes the dismiss listener
				// before closing, so the restore below does not undo them.
				btn_sub.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData();
						pop_shaixuan.setOnDismissListener(null);
						pop_shaixuan.dismiss();
					}
				});
				// Sized to its content with a transparent background, and shown centred over the
				// view with id mian.
				pop_shaixuan = new MyPop(popView,LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				pop_shaixuan.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				pop_shaixuan.setContentView(popView);
				pop_shaixuan.setFocusable(true);
				// The switches above change the filters at once. Closing the popup without submit
				// puts back the ones the list was loaded with, so later pages keep to them.
				final String reserve0 = reserve, holidays0 = holidays, today0 = today;
				final int indexRenshu0 = indexRenshu;
				pop_shaixuan.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						reserve = reserve0;
						holidays = holidays0;
						today = today0;
						indexRenshu = indexRenshu0;
					}
				});
				pop_shaixuan.showAtLocation((View) findViewById(R.id.mian),Gravity.CENTER, 0, 0);
			}
		});
		// The next loadData takes the fixed-radius path. onCreate itself never calls loadData; it
		// only starts location.
		first=true;
		loadloc();
		// cateId is still null here, so the filter button shows.
		setShaixuan();
	}
	
	// 人数筛选按钮选中切换
	private void setRenshu(int i) {
		// Moves the pressed background from the old choice to i. indexRenshu is the value the URLs
		// and statistics read.
		shaixuan_btn[indexRenshu].setBackgroundResource(R.drawable.btn_renshu);
		indexRenshu=i;
		shaixuan_btn[indexRenshu].setBackgroundResource(R.drawable.btn_renshu_pre);
	}
	 // 人数筛选文字颜色
	private void setTextColor(int i) {
		// Turns the previous white label black, then whitens label i.
		shuaixuan_text[whiteIndex].setTextColor(0xff000000);
		whiteIndex=i;
		shuaixuan_text[i].setTextColor(0xffffffff);
	}

	//判断是否显示筛选按钮
	private void setShaixuan() {
		// A null cateId means all categories, and the button always shows. Otherwise any match of
		// cateId, pid or p_id in shaixuan shows it, e.g. subcategory "25" under top category "3"
		// matches through p_id. A null pid matches nothing.
		if(cateId!=null){
			boolean  show=false;
			for(String str:shaixuan){
				if (str.equals(cateId)||str.equals(pid)||str.equals(p_id)) {
					show=true;
					break;
				}
			}
			if (show) {
				btn_shaixuan.setVisibility(View.VISIBLE);
				show_shaixuan=true;
			}else{
				btn_shaixuan.setVisibility(View.GONE);
				show_shaixuan=false;
			}
		}else{
			btn_shaixuan.setVisibility(View.VISIBLE);
			show_shaixuan=true;
		}
	}

	/**
	 * Starts location with a 500 ms scan span, which gives one fix (spans under 1000 ms do not
	 * repeat), and registers this activity with the application object in gpsActivity.
	 */
	private void loadloc() {
		tv_load.setText("正在定位...");
			mLocClient = ((Location) getApplication()).mLocationClient;
			((Location) getApplication()).gpsActivity = this;
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			option.setScanSpan(500);
			option.setServiceName("com.baidu.location.service_v2.ss");
			mLocClient.setLocOption(option);
			mLocClient.start();
	}
	/**
	 * Restarts the query from page 1 with the current fields; it may be called again while an
	 * earlier thread is still running.
	 */
	public void loadData(){
		// vf_load child 0 is the loading view, 1 the list and 2 the message view, as the handler
		// uses them.
		vf_load.setDisplayedChild(0);
		// The filter button, and whether the filters are sent, follow the category of this load.
		setShaixuan();
		tv_load.setText("加载数据...");
		// Each call starts its own thread. The result reaches the UI only as a message whose obj
		// is wss.
		new Thread(new Runnable() {
			String wss;
			Message msg;
			@Override
			public void run() {
				try {
					// After one successful fetch list_fenlei stays filled, and later loads skip
					// this block.
					if (list_fenlei.size()==0) {
						// 以下分类加载
						String url_fenlei=getResources().getString(R.string.url)+getResources().getString(R.string.url_fenlei)+"?version=new";
						String jsonString_fenlei=HttpUtil.doGet(url_fenlei);
						System.out.println("url_fenlei_gps-----------"+url_fenlei);
						// A null reply or the exact text "[]\n" counts as empty.
						if(jsonString_fenlei!=null&&!jsonString_fenlei.equals("[]\n")){
							JSONArray array= new JSONArray(jsonString_fenlei);
							HashMap<String, String> map=new HashMap<String, String>();
							for (int i=0;i <array.length();i++){
								JSONObject obj=array.getJSONObject(i); 
								String id=obj.getString("id");
								// Ids 4, 6 and 18 are left out of the category menu.
								if(!"4".equals(id)&&!"6".equals(id)&&!"18".equals(id)){
									ArrayList<HashMap<String, String>> list_fenlei_erji=new ArrayList<HashMap<String,String>>();
									HashMap<String, String> map_fenlei=new HashMap<String, String>();
									map_fenlei.put("id", id);
									map_fenlei.put("pid", obj.getString("pid"));
									map_fenlei.put("name", obj.getString("name"));
									JSONArray array_erji=(JSONArray) obj.get("keywords");
									// Each top category's subcategory list starts with a "全部"
									// entry that carries the top category's own id, so choosing it
									// queries the whole top category.
									HashMap<String, String> map_erji_first=new HashMap<String, String>();
									map_erji_first.put("id", obj.getString("id"));
									map_erji_first.put("name","全部");
									list_fenlei_erji.add(map_erji_first);
									for (int j=0;j <array_erji.length();j++){
										HashMap<String, String> map_erji=new HashMap<String, String>();
										JSONObject objj=array_erji.getJSONObject(j); 
										map_erji.put("id", objj.getString("id"));
										map_erji.put("name", objj.getString("name"));
										list_fenlei_erji.add(map_erji);
									}
									// Stored as the list's toString, which the category popup
									// parses back.
									map_fenlei.put("keywords", list_fenlei_erji.toString());
									list_fenlei.add(map_fenlei);
								}
							}
							btn_fenlei.setClickable(true);
						}else {
							wss="没有类别信息！";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}
					}
					
					// 以下商品加载
					hasMore = true;
					loadAgain = true;
					createfooter();
					page = 1;
					list.clear();
						// Records the load with page 1 and the current query before the request.
						postStatistics();
						// first is cleared at once, so any later loadData sends the chosen range.
						if(first){
							first=false;
							String str_range="";
							String url_shangpin=getResources().getString(R.string.url)+getResources().getString(R.string.url_gps)+"?dev=android&page="
									+ page + "&pagesize=10&lng=" + lng+ "&lat=" + lat ;
							if (cateId!=null) {
								url_shangpin += "&cateId="+cateId;
							}
							if (sort!=null) {
								url_shangpin += "&sort="+sort;
							}
							if (show_shaixuan) {
								if (reserve!=null) {
									url_shangpin +="&reserve="+reserve;
								}
								if (holidays!=null) {
									url_shangpin +="&holidays="+holidays;
								}
								// mid is sent only under parent category "1", where the popup
								// offers it, with a choice other than index 0. Its value is
								// shaixuan_renshu[indexRenshu], e.g. index 4 sends "6".
								if (indexRenshu!=0&&"1".equals(p_id)) {
									url_shangpin +="&mid="+shaixuan_renshu[indexRenshu];
								}
							}
							// i is declared outside the loop so the check after it can tell a
							// break on data (i stays 2) from a finished loop (i reaches 3). Only
							// ranges[2], 2 km, is tried, and range and rangeName are overwritten
							// with it.
							int i;
							for(i=2;i <3;i++){
								str_range=ranges[i];
								range=Float.parseFloat(str_range);
								rangeName=str_range+"km";
								// Appended inside the loop, once per pass; the single pass adds it
								// once.
								url_shangpin+="&version=new";
								// range is a Float, so the parameter reads e.g. "&range=2.0".
								String jsonString = HttpUtil.doGet(url_shangpin	+ "&range="+ range);
								System.out.println("zhoubiantuangou------"+url_shangpin	+ "&range="+ range);
								if (jsonString != null&&!jsonString.equals("[]\n")) {
									JSONArray array = new JSONArray(jsonString);
									for (int j = 0; j < array.length(); j++) {
										HashMap<String, String> map = new HashMap<String, String>();
										JSONObject obj = array.getJSONObject(j);
										// Optional fields get "" when missing, so the adapter can
										// call equals on them. tel and tel1 are left out, and the
										// shop intent then carries null for them.
										if (obj.has("address")) {
											map.put("address", obj.getString("address"));
										}else{
											map.put("address", "");
										}
										map.put("marketPrice", obj.getString("marketPrice"));
										map.put("name", obj.getString("name"));
										map.put("shopPrice", obj.getString("shopPrice"));
										if (obj.has("siteName")) {
											map.put("siteName", obj.getString("siteName"));
										}else{
											map.put("siteName", "");
										}
										map.put("smallImg", obj.getString("smallImg"));
										if (obj.has("sname")) {
											map.put("sname", obj.getString("sname"));
										}else{
											map.put("sname", "");
										}
										if (obj.has("url")) {
											map.put("url", obj.getString("url"));
										}else{
											map.put("url", "");
										}
										// Distance with one decimal, e.g. 1.234 becomes "1.2";
										// String.format uses the default locale, so the decimal
										// separator follows it.
										map.put("range", String.format("%.1f",obj.getDouble("range")));
										map.put("id", obj.getString("id"));
										if (obj.has("reserve")) {
											map.put("reserve", obj.getString("reserve"));
										}else{
											map.put("reserve", "");
										}
										map.put("shangpin_num", obj.getString("nums"));//商品数量
										map.put("shId", obj.getString("shId"));
										if (obj.has("tel")) {
											map.put("tel", obj.getString("tel"));
										}
										if (obj.has("tel1")) {
											map.put("tel1", obj.getString("tel1"));
										}
										list.add(map);
									}
									// Fewer than ten rows marks the last page: paging stops and
									// the handler hides the footer.
									if (array.length() < 10) {
										hasMore = false;
										loadAgain = false;
									}
									// The radius string goes to the handler, which shows it
									// followed by "km".
									wss=str_range;
									msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA_FIRST);
									break;
								}
							}
							// 循环走完仍无数据
							if(i==3){
								if (cateId==null) {
									wss="Sorry,周边"+rangeName+"没有团购！";
								}else{
									wss="Sorry,周边"+rangeName+"没有"+cateName+"团购！";
								}
								msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS_FIRST);
							}
						}else{
							// Later loads send the chosen range directly, e.g. "&range=1.0" for
							// the 1 km entry.
							String url_shangpin=getResources().getString(R.string.url)+getResources().getString(R.string.url_gps)+"?dev=android&page="
									+ page + "&pagesize=10&lng=" + lng+ "&lat=" + lat+ "&range=" + range;
							if (cateId!=null) {
								url_shangpin += "&cateId="+cateId;
							}
							if (sort!=null) {
								url_shangpin += "&sort="+sort;
							}
							if (show_shaixuan) {
								if (reserve!=null) {
									url_shangpin +="&reserve="+reserve;
								}
								if (holidays!=null) {
									url_shangpin +="&holidays="+holidays;
								}
								if (indexRenshu!=0&&"1".equals(p_id)) {
									url_shangpin +="&mid="+shaixuan_renshu[indexRenshu];
								}
							}
							System.out.println("zhoubiantuangou------2"+url_shangpin	+ "&range="+ range);
							String jsonString = HttpUtil.doGet(url_shangpin);
							if (jsonString != null && !jsonString.equals("[]\n")) {
								JSONArray array = new JSONArray(jsonString);
								for (int i = 0; i < array.length(); i++) {
									HashMap<String, String> map = new HashMap<String, String>();
									JSONObject obj = array.getJSONObject(i);
									if (obj.has("address")) {
										map.put("address", obj.getString("address"));
									}else{
										map.put("address", "");
									}
									map.put("marketPrice", obj.getString("marketPrice"));
									map.put("name", obj.getString("name"));
									map.put("shopPrice", obj.getString("shopPrice"));
									if (obj.has("siteName")) {
										map.put("siteName", obj.getString("siteName"));
									}else{
										map.put("siteName", "");
									}
									map.put("smallImg", obj.getString("smallImg"));
									if (obj.has("sname")) {
										map.put("sname", obj.getString("sname"));
									}else{
										map.put("sname", "");
									}
									if (obj.has("url")) {
										map.put("url", obj.getString("url"));
									}else{
										map.put("url", "");
									}
									map.put("range", String.format("%.1f",obj.getDouble("range")));
									map.put("id", obj.getString("id"));
									if (obj.has("reserve")) {
										map.put("reserve", obj.getString("reserve"));
									}else{
										map.put("reserve", "");
									}
									map.put("shangpin_num", obj.getString("nums"));//商品数量
									map.put("shId", obj.getString("shId"));
									if (obj.has("tel")) {
										map.put("tel", obj.getString("tel"));
									}
									if (obj.has("tel1")) {
										map.put("tel1", obj.getString("tel1"));
									}
									list.add(map);
								}
								if (array.length() < 10) {
									hasMore = false;
									loadAgain = false;
								}
								// A full page of ten keeps hasMore true, so the footer stays and
								// scrolling fetches page 2.
								msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
							}else{
								if (cateId==null) {
									wss="Sorry,周边"+rangeName+"没有团购！";
								}else{
									wss="Sorry,周边"+rangeName+"没有"+cateName+"团购！";
								}
								// The empty-result text names rangeName and, when a category is
								// chosen, cateName; reload is then hidden.
								msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS_NOMORE);
							}
						}
				} catch (HttpHostConnectException e) {//网络忙
					// Each failure sends WHAT_DID_LOAD_WSS with its text. The more specific
					// exceptions are IOException subclasses, so they must be caught before
					// IOException.
					wss="网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
				} catch (JSONException e) {//数据错误
					wss="数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (ConnectTimeoutException e) {//请求超时
					wss=">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (SocketTimeoutException e) {//请求超时
					wss=">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (ClientProtocolException e) {//网络不给力
					wss="网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}catch (IOException e) {//网络不给力啊！
				wss="网络不给力啊！";
				msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
				e.printStackTrace();
				} 
				// Each path that returns normally has set msg, so one message always goes out; wss
				// is null after a later page loads, and the handler does not read it then.
				msg.obj=wss;
				msg.sendToTarget();
			}
		}).start();
	}
	/**
	 * Fetches page number page with the same query fields as the last loadData and appends the
	 * rows to list. Only the scroll listener calls it, after clearing loadAgain.
	 */
	public void onMore() {
		// Records the request with the current page before it starts.
		postStatistics();
		new Thread(new Runnable() {
			String wss;
			Message msg;
			@Override
			public void run() {
				try {
					String url_shangpin=getResources().getString(R.string.url)+getResources().getString(R.string.url_gps)+"?dev=android&page="
							+ page + "&pagesize=10&lng=" + lng+ "&lat=" + lat+ "&range=" + range;
					if (cateId!=null) {
						url_shangpin += "&cateId="+cateId;
					}
					if (sort!=null) {
						url_shangpin += "&sort="+sort;
					}
					if (show_shaixuan) {
						if (reserve!=null) {
							url_shangpin +="&reserve="+reserve;
						}
						if (holidays!=null) {
							url_shangpin +="&holidays="+holidays;
						}
						if (indexRenshu!=0&&"1".equals(p_id)) {
							url_shangpin +="&mid="+shaixuan_renshu[indexRenshu];
						}
					}
					// Here version=new goes last; range is already in the base URL.
					String jsonString = HttpUtil.doGet(url_shangpin+"&version=new");
					System.out.println(jsonString);
					// Set before parsing so WHAT_DID_MORE keeps the scroll position.
					isMore = 1;
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray array = new JSONArray(jsonString);
						for (int i = 0; i < array.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = array.getJSONObject(i);
							if (obj.has("address")) {
								map.put("address", obj.getString("address"));
							}else{
								map.put("address", "");
							}
							map.put("marketPrice", obj.getString("marketPrice"));
							map.put("name", obj.getString("name"));
							map.put("shopPrice", obj.getString("shopPrice"));
							if (obj.has("siteName")) {
								map.put("siteName", obj.getString("siteName"));
							}else{
								map.put("siteName", "");
							}
							map.put("smallImg", obj.getString("smallImg"));
							if (obj.has("sname")) {
								map.put("sname", obj.getString("sname"));
							}else{
								map.put("sname", "");
							}
							if (obj.has("url")) {
								map.put("url", obj.getString("url"));
							}else{
								map.put("url", "");
							}
							map.put("id", obj.getString("id"));
							map.put("range", String.format("%.1f",obj.getDouble("range")));
							if (obj.has("reserve")) {
								map.put("reserve", obj.getString("reserve"));
							}else{
								map.put("reserve", "");
							}
							map.put("shangpin_num", obj.getString("nums"));//商品数量
							map.put("shId", obj.getString("shId"));
							if (obj.has("tel")) {
								map.put("tel", obj.getString("tel"));
							}
							if (obj.has("tel1")) {
								map.put("tel1", obj.getString("tel1"));
							}
							list.add(map);
						}
						// Chosen before the short-page check, so a short page still arrives as
						// WHAT_DID_MORE with its rows.
						msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
						if (array.length() < 10) {
							hasMore = false;
							loadAgain = false;
						}
					}else{
						// An empty page ends paging, and the handler shows the text as a toast.
						hasMore = false;
						loadAgain = false;
						wss = "没有更多了！";
						msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					}
				} catch (HttpHostConnectException e) {//网络忙
					// Failures leave hasMore as it was, so WHAT_DID_WSS sets loadAgain again for
					// another try.
					wss="网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
				} catch (JSONException e) {//数据错误
					wss="数据错误！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				}catch (ConnectTimeoutException e) {//请求超时
					wss=">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				}catch (SocketTimeoutException e) {//请求超时
					wss=">_< 网络不给力,请稍后再试";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				}catch (ClientProtocolException e) {//网络不给力
					wss="网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					e.printStackTrace();
				}catch (IOException e) {//网络不给力啊！
				wss="网络不给力啊！";
				msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
				e.printStackTrace();
				} 
				msg.obj=wss;
				msg.sendToTarget();
			}
		}).start();
	}
	/**
	 * Adapter over a copy of the activity's result list, renewed by the handler on the UI thread,
	 * so rows appended by onMore show after notifyDataSetChanged.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(GPSActivity.this);
		/**
		 * Holds the copy handed over by the handler; inside this class it shadows the activity's
		 * list.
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
		};
		@Override
		public long getItemId(int position) {
			// Row ids are the positions.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// A row is inflated only when none is recycled. A recycled row brings its ViewHolder
			// in its tag, so every field below is set on every bind.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.gps_item, null);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.iv_img_myy = (ImageView) convertView.findViewById(R.id.iv_img_myy);
				holder.tv_sname = (TextView) convertView.findViewById(R.id.tv_sname);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_shopPrice = (TextView) convertView.findViewById(R.id.tv_shopPrice);
				holder.tv_marketPrice = (TextView) convertView.findViewById(R.id.tv_marketPrice);
				holder.tv_address= (TextView) convertView.findViewById(R.id.tv_address);
				holder.tv_range= (TextView) convertView.findViewById(R.id.tv_range);
				holder.btn_shoucang= (ImageButton) convertView.findViewById(R.id.btn_shoucang);
				holder.fl_img= (FrameLayout) convertView.findViewById(R.id.fl_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			HashMap<String, String> map = list.get(position);
			String sname = map.get("sname");
			// sname, siteName and address are "" rather than null when missing, as the parsers
			// store them.
			if(!sname.equals("")){
				holder.tv_sname.setVisibility(View.VISIBLE);
				holder.tv_sname.setText(sname);
			}else{
				holder.tv_sname.setVisibility(View.GONE);
			}
			String siteName = map.get("siteName");
			if(!siteName.equals("")){
				// A siteName, when present, is put before the name, e.g. "A | B".
				holder.tv_name.setText(siteName+" | "+ map.get("name"));
			}else{
				holder.tv_name.setText(map.get("name"));
			}
			holder.tv_shopPrice.setText("￥"+ map.get("shopPrice"));
			SpannableString ss = new SpannableString("￥"+map.get("marketPrice"));
			// Strikes through the whole market price, the currency sign included.
			ss.setSpan(new StrikethroughSpan(),0,ss.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.tv_marketPrice .setText(ss);
			
			String address = map.get("address");
			if(!address.equals("")){
				holder.tv_address.setVisibility(View.VISIBLE);
				holder.tv_address.setText(address);
			}else{
				holder.tv_address.setVisibility(View.GONE);
			}
			String str = getResources().getString(R.string.shangpin_num_prefix)+ map.get("shangpin_num")+getResources().getString(R.string.shangpin_num_suffix);//商品数量
			SpannableStringBuilder style = new SpannableStringBuilder(str) ;
			// Colours the count that follows shangpin_num_prefix, which relies on that prefix
			// being one character long. Example: count "12" is coloured from index 1 to 3, exclusive.
			style.setSpan(new ForegroundColorSpan(Color.RED), 1, map.get("shangpin_num").length()+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.tv_range.setText(style);
			// The holder keeps the bound position, and the click listener reads it at tap time, so
			// a recycled row reports the row it shows now.
			holder.index = position;
			final ViewHolder itemHolder = holder;
			holder.btn_shoucang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty uid means no user is signed in; otherwise the row's id is sent as
					// gid with act "add".
					if(!"".equals(TgTabActivity.uid)){
						ShoucangTask scTask=new ShoucangTask(GPSActivity.this,new String[]{"uid","gid","act"},new String[]{TgTabActivity.uid,
		 						list.get(itemHolder.index).get("id"),"add"},"收藏成功！");
						scTask.execute(getResources().getString(R.string.url)+getResources().getString(R.string.url_shoucang));
					}else{
						Toast.makeText(GPSActivity.this, "请先登录！", Toast.LENGTH_LONG).show();
					}
				}
			});
			if("0".equals(TgTabActivity.wutu)){
				Location.aq.id(holder.iv_img).image(map.get("smallImg"));
			}else if("1".equals(TgTabActivity.wutu)){
				// Under wutu "1" the row's image frame is hidden.
				holder.fl_img.setVisibility(View.GONE);
			}
			// The marker shows only when reserve is exactly "1"; missing values were stored as "".
			if ("1".equals(map.get("reserve"))) {
				holder.iv_img_myy.setVisibility(View.VISIBLE);
			}else{
				holder.iv_img_myy.setVisibility(View.GONE);
			}
			return convertView;
		}
		private class ViewHolder {
			FrameLayout fl_img;
			ImageView iv_img;
			ImageView iv_img_myy;
			TextView tv_sname,tv_name,tv_shopPrice,tv_marketPrice,tv_address,tv_range;
			ImageButton btn_shoucang;
			/**
			 * Position of the row this holder is bound to.
			 */
			int index;
		}
	}
	//分类选项适配器
	private class ConditionAdapter extends BaseAdapter {
		/**
		 * Rows of the top-category list; memoryPosition is the row drawn as selected.
		 */
		private ArrayList<HashMap<String, String>> data;
		private int memoryPosition;
		private int is2nd;
		private Context context;
		/**
		 * The only instance here is built with is2nd 0, so it shows a selection.
		 */
		private ConditionAdapter(ArrayList<HashMap<String, String>> data, Context context,int memroyPosition, int is2nd) {
			this.data = data;
			this.context = context;
			this.memoryPosition = memroyPosition;
			this.is2nd = is2nd;
		}

		/**
		 * The caller must call notifyDataSetChanged for the new highlight to appear.
		 */
		private void setMemoryPosition(int memoryPosition) {
			this.memoryPosition = memoryPosition;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public HashMap<String, String> getItem(int arg0) {
			return data.get(arg0);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ViewHolder {
			private TextView name; 
			public ViewHolder(View v) {
				name = (TextView) v.findViewById(R.id.text1);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.fenlei_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// keywords is the subcategory list's text; one that holds only the "全部" entry is
			// short, e.g. "[{name=全部, id=3}]" is 17 characters, and gets the blank-line
			// background, while any second entry passes 22.
			if(getItem(position).get("keywords").length() < 22){
				holder.name.setBackgroundResource(R.drawable.line_blank_selector);
			}else{
				holder.name.setBackgroundResource(R.drawable.line_selector);
			}
			holder.name.setText(getItem(position).get("name"));
			// A row is selected only in a top-level adapter (is2nd 0) and only at memoryPosition.
			if (is2nd != 0 || memoryPosition != position) {
				holder.name.setSelected(false);
			} else {
				holder.name.setSelected(true);
			}
			return convertView;
		}
	}
	/**
	 * hasFooter keeps later loads from adding a second footer or scroll listener.
	 */
	private void createfooter() {
		if(!hasFooter){
			mFooterView = LayoutInflater.from(GPSActivity.this).inflate(R.layout.pulldown_footer, null);
			mFooterTextView = ((TextView) mFooterView.findViewById(R.id.pulldown_footer_text));
			mFooterLoadingView = mFooterView.findViewById(R.id.pulldown_footer_loading);
			// An empty click handler, so a tap on the footer is consumed by the footer view
			// itself.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mListView.setOnScrollListener(new OnScrollListener() {
				private int lastItemIndex;
	
				@Override
				public void onScrollStateChanged(AbsListView view,int scrollState) {
					// Fires when scrolling stops with the last data row on screen; lastItemIndex
					// comes from onScroll.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE && this.lastItemIndex == GPSActivity.this.listAdapter.getCount() - 1) {
						mFooterTextView.setText(getResources().getString(R.string.loading));
						mFooterLoadingView.setVisibility(View.VISIBLE);
						// loadAgain is cleared before onMore starts, so repeated idle events at
						// the bottom start only one request. WHAT_DID_MORE sets it again, as
						// WHAT_DID_WSS does after a failed page; a short or empty page leaves it
						// false.
						if (loadAgain) {
							loadAgain = false;
							onMore();
						}
						// Posts statistics on every stop at the bottom, even when no page is
						// requested.
						postStatistics();
					}
				}
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
					// One more is subtracted for the footer: with rows 5 to 9 and the footer
					// visible, 5 + 6 - 2 = 9, the last index of a ten-row adapter.
					this.lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
				}
			});
			mListView.addFooterView(mFooterView);
			hasFooter = true;
		}
	}
	private void footer_reback() {
		// Footer back to its idle label with the spinner hidden, after a page arrives or fails.
		mIsFetchMoreing = false;
		mFooterTextView.setText(getResources().getString(R.string.load_more));
		mFooterLoadingView.setVisibility(View.GONE);
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// A row for one item opens the product screen with its url. Any other count opens the shop
		// screen with the shop id, contacts, and the current position and radius.
		if("1".equals(list.get(arg2).get("shangpin_num"))){
			// gId is set only around postStatistics so that record names the tapped item, then
			// reset so other records send "0".
			gId=list.get(arg2).get("id");
			postStatistics();
			gId="0";
			Intent intent = new Intent(GPSActivity.this, ShangpinActivity.class);
			intent.putExtra("url", list.get(arg2).get("url"));
			intent.putExtra("shangpin_num", list.get(arg2).get("shangpin_num"));
			startActivity(intent);
		}else{
			Intent intent = new Intent(GPSActivity.this, ShopActivity.class);
			intent.putExtra("shId",list.get(arg2).get("shId"));
			intent.putExtra("shangpin_num",list.get(arg2).get("shangpin_num"));
			intent.putExtra("address",list.get(arg2).get("address"));
			intent.putExtra("tel",list.get(arg2).get("tel"));
			intent.putExtra("tel1",list.get(arg2).get("tel1"));
			intent.putExtra("shopname",list.get(arg2).get("sname"));
			intent.putExtra("lng",String.valueOf(lng));
			intent.putExtra("lat",String.valueOf(lat));
			// Passed as String.valueOf of the Float, e.g. "2.0".
			intent.putExtra("range",String.valueOf(range));
			startActivity(intent);
		}
	}
	@Override
	protected void onDestroy() {
		// Stops the location client started by loadloc.
		if (mLocClient != null)
			mLocClient.stop();
		super.onDestroy();
	}
	public void postStatistics() {
		// Records view "around" with the current category, page, filters, people index and
		// position, then posts StatisticsCache.name and data on a new thread without waiting for
		// it.
		StatisticsCache.statistics(this, new String[]{"view","code","cate","area","mall","store","gId","page","hotkey","reserve","holiday","num","words","lng","lst"},
				new String[]{"around",StatisticsCache.code,cateId,"0","0","0",gId,String.valueOf(page),"0",reserve,holidays,String.valueOf(indexRenshu),"0",String.valueOf(lng),String.valueOf(lat)});
		new Thread() {
			@Override
			public void run() {
				try {
					HttpUtil.doPost(getResources().getString(R.string.url)
							+ getResources().getString(R.string.url_statistics),15,StatisticsCache.name, StatisticsCache.data);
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
		// Ties the analytics session to the activity: resumed here, paused in onPause.
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
