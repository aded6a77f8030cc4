/*
 * Shows a paged, filterable list of priced items fetched as JSON over HTTP, and opens an item's
 * page when a row is tapped. loadData runs on a worker thread: it first fetches the category, area
 * and hot-search lists while they are still empty, then page 1 of items. onMore fetches the next
 * page when the list is scrolled to its end. Both hand their outcome to mUIHandler, which copies
 * list into the adapter on the UI thread, advances page and switches between the loading, list and
 * message views. The dropdowns and the filter panel only write the shared filter fields (cateId,
 * p_id, pid, busId, keyId, keyId_cateId, sort, reserve, holidays, indexRenshu) and call loadData;
 * setShaixuan must run before a load, because its show_shaixuan flag decides whether the
 * filter-panel values enter the query.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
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
 * The activity itself listens for taps on the item list; the dropdown, popup and scroll listeners
 * are anonymous classes created in onCreate and createfooter.
 */
public class MainActivity extends Activity implements
		OnItemClickListener {

	private RelativeLayout btn_fenlei;
	private RelativeLayout btn_shangquan;
	private RelativeLayout btn_paixu;
	private ImageButton btn_search;
	private ImageButton btn_hotsearch;
	private ImageButton btn_back;
	private ImageButton btn_shaixuan;
	private Button btn_reload;
	/**
	 * Three children are used: 0 while loading, 1 for the item list, and 2 for a message in
	 * tv_wss, with btn_reload shown or hidden by mUIHandler.
	 */
	private ViewFlipper vf_load;
	private TextView tv_fenlei;
	private TextView tv_wss;
	/**
	 * These two lists, like the area pair below, point to the lists of the popup opened most
	 * recently; each opening inflates new ones.
	 */
	private ListView lv_fenlei;
	private ListView lv_fenlei_2nd;
	private ListView lv_shangquan;
	private ListView lv_shangquan_2nd;
	private GridView gridview_hotsearch;
	/**
	 * Filled once by loadData. Each map has id, pid, name and keywords, where keywords is the
	 * toString text of the row's sub-list, whose first entry is "全部" carrying the row's own id.
	 */
	private ArrayList<HashMap<String, String>> list_fenlei;// 一级分类
	/**
	 * Same shape as list_fenlei but without pid; also filled only while empty.
	 */
	private ArrayList<HashMap<String, String>> list_shangquan;
	/**
	 * Maps with id, name and cateid; HotsearchAdapter shows this same list object, so entries
	 * added later appear in the grid.
	 */
	private ArrayList<HashMap<String, String>> list_hotsearch;//热搜
	private PopupWindow pop_fenlei;
	private PopupWindow pop_paixu;
	private MyPop pop_shaixuan;
	private MyPop pop_hotsearch;
	private PopupWindow pop_shangquan;
	/**
	 * Id of the picked sort row, "0" to "4" from the id array; null until a sort is picked, and
	 * then no sort parameter is sent.
	 */
	private String sort;
	/**
	 * Message codes sent by the loader threads to mUIHandler: LOAD_DATA shows a fresh first page,
	 * LOAD_WSS an error page with reload, MORE an appended page, WSS a toast after a paging
	 * failure or end, LOAD_WSS_NOMORE a message page without reload.
	 */
	private final static int WHAT_DID_LOAD_DATA = 0;
	private final static int WHAT_DID_LOAD_WSS = 1;
	private final static int WHAT_DID_MORE = 2;
	private final static int WHAT_DID_WSS = 3;
	private final static int WHAT_DID_LOAD_WSS_NOMORE = 6;
	/**
	 * Read from preferences in onCreate and onResume, set by the category popup and cleared by a
	 * hot-search pick; while null no cateId parameter is sent.
	 */
	private String cateId;// 栏目id
	/**
	 * Null until an area or a hot search is picked; while null no busId parameter is sent.
	 */
	private String busId;// 商圈id
	private String p_id;
	/**
	 * Set by a hot-search pick and cleared by clearKeyId when a category is applied; while
	 * non-null, loadData and onMore send keyId and leave cateId out.
	 */
	private String keyId;//热搜Id
	/**
	 * Category of the active hot search; it picks the row highlighted in the category popup, the
	 * filter button's visibility, the people row and whether mid may be sent.
	 */
	private String keyId_cateId;//热搜cateId
	/**
	 * Comes only from preferences; sent as siteId when non-null.
	 */
	private String siteId;
	private TextView tv_shangquan;
	private TextView tv_paixu;
	/**
	 * reserve and holidays hold "0", "1" or null, and null leaves the parameter out. reserve
	 * starts from preferences, holidays from null, and the filter panel's switches flip both.
	 */
	private String reserve;// 所需预约
	private String holidays;// 周末节假日
	private String today;
	/**
	 * Item id reported by postStatistics; it is "0" except during onItemClick.
	 */
	private String gId = "0";
	/**
	 * Indexed by indexRenshu in step with the eight people buttons in shaixuan_btn; the entry at
	 * the chosen index is sent as mid.
	 */
	private String[] shaixuan_renshu = new String[]{null,"3","4","5","6","7","9","8"};
	/**
	 * Category ids for which setShaixuan shows the filter button, compared with cateId, pid, p_id
	 * or keyId_cateId.
	 */
	private String[] shaixuan = new String[]{"1","2","3","7","12"};
    /**
     * pid value of the picked category, from preferences or the row's pid key; setShaixuan also
     * compares it with shaixuan.
     */
    private String pid;
	private boolean first = true;
	/**
	 * Chosen people button, 0 to 7, kept across panel openings; it is sent as num in statistics.
	 */
	private int indexRenshu = 0;
	/**
	 * Index of the people label now coloured white, so setTextColor can turn it back to black.
	 */
	private int whiteIndex = 0;
	/**
	 * Refilled with the views of the newly inflated panel on every opening, so setRenshu and
	 * setTextColor act on the panel on screen.
	 */
	private RelativeLayout[] shaixuan_btn = new RelativeLayout[8];
	private TextView[] shuaixuan_text = new TextView[8];
	/**
	 * Passed unchanged to the item page as the shangpin_num extra.
	 */
	private String shangpin_num = "1";
	/**
	 * Overlay shown while the category, area or sort dropdown is open and hidden in each of their
	 * dismiss listeners.
	 */
	private TextView tv_bg;
	/**
	 * Rows written by the loader threads: cleared for page 1 and appended to for later pages; the
	 * adapter only ever sees copies.
	 */
	private ArrayList<HashMap<String, String>> list;
	private ArrayList<HashMap<String, String>> list_paixu;// 排序
	private ListAdapter listAdapter;

	/**
	 * First visible row and its pixel top for each popup list, saved on dismiss and restored with
	 * setSelectionFromTop, so a reopened popup keeps its scroll position; the 2nd pairs cover the
	 * sub-lists.
	 */
	private int index_fenlei;
	private int top_fenlei;
	private int index_fenlei_2nd;
	private int top_fenlei_2nd;
	private int index_shangquan;
	private int top_shangquan;
	private int index_shangquan_2nd;
	private int top_shangquan_2nd;
	private int isMore = 0;//判断是否翻页
	private ListView mListView;
	private View mFooterView;
	private TextView mFooterTextView;
	private View mFooterLoadingView;
	/**
	 * Next page to request: loadData resets it to 1 and mUIHandler increments it after each page
	 * that arrives, so it is 2 once page 1 is shown.
	 */
	private int page;
	private int screenWidth;
	private int screenHight;
	/**
	 * True once createfooter has added the footer; it stops a second footer and gates the footer's
	 * visibility in the handler.
	 */
	private boolean hasFooter = false;
	/**
	 * Cleared when a page returns fewer than 10 rows or none; the handler then hides the footer.
	 */
	private boolean hasMore = true;
	/**
	 * Set true by loadData before page 1 and cleared together with hasMore on a short or empty
	 * page.
	 */
	private boolean loadAgain = false;
	/**
	 * 90 percent of the screen width, e.g. 648 on a 720 px screen.
	 */
	private int popupWindow_width;
	private boolean mIsFetchMoreing;
	/**
	 * Set by setShaixuan; while false, reserve, holidays and mid stay out of the item URL even
	 * when they have values.
	 */
	private boolean show_shaixuan;
	
	/**
	 * Labels and ids of the sort popup, paired by index; onCreate copies them into list_paixu.
	 */
	private String[] name = new String[]{"默认排序","销量最高","折扣最低","价格最低","今日新单"};
	private String[] id =  new String[]{"0","1","2","3","4"};
	/**
	 * Highlighted first-level rows of the category and area popups and the sub-rows last picked;
	 * onResume resets the first-level pair to 0.
	 */
	private int memory_position_fenlei = 0;
	private int memory_position_shangquan = 0;
	private int memory_position_fenlei_2nd = 0;
	private int memory_position_shangquan_2nd = 0;

	/**
	 * While true, the first opening of the category popup with categories loaded and a non-null
	 * cateId moves the highlight to that category.
	 */
	private boolean firstIn = true;
	/**
	 * Raised when the hot-search popup opens; the next category popup opening then highlights the
	 * row for keyId_cateId and lowers it.
	 */
	private boolean isHotsearch = false;

	/**
	 * Reads the saved tab filters, builds the sort list and the footer, wires every control and
	 * starts the first load.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		WindowManager wm = this.getWindowManager();
		Display display = wm.getDefaultDisplay();
		// Pixel size of the display; every popup takes its size from these two values.
		screenWidth = display.getWidth();
		screenHight = display.getHeight();
		popupWindow_width = screenWidth * 9 / 10;
		// Preference keys are the tab_jrtg string plus a suffix such as cateId or siteId; a
		// missing key yields null.
		SharedPreferences sp = getSharedPreferences("tabData", MODE_PRIVATE);
		cateId = sp.getString(getResources().getString(R.string.tab_jrtg)
				+ "cateId", null);
		// p_id holds the first-level id of the picked category (the parent behind a second-level
		// pick), none during a hot search; it starts, and restarts at resume, equal to cateId.
		p_id = cateId;
		pid = sp.getString(getResources().getString(R.string.tab_jrtg)
				+ "pid", null);
		siteId = sp.getString(getResources().getString(R.string.tab_jrtg)
				+ "siteId", null);
		reserve = sp.getString(getResources().getString(R.string.tab_jrtg)
				+ "reserve", null);
		String cateName = sp.getString(getResources().getString(R.string.tab_jrtg)
				+ "cateName", null);
		tv_bg = (TextView) this.findViewById(R.id.bg_view);
		tv_fenlei = (TextView) this.findViewById(R.id.tv_fenlei);
		tv_shangquan = (TextView) this.findViewById(R.id.tv_shangquan);
		tv_paixu = (TextView) this.findViewById(R.id.tv_paixu);
		// Without a saved name the label falls back to the all-categories text.
		if (cateName == null) {
			tv_fenlei.setText("全部类别");
		} else {
			tv_fenlei.setText(cateName);
		}
		tv_shangquan.setText("全部商圈");

		list = new ArrayList<HashMap<String, String>>();
		list_fenlei = new ArrayList<HashMap<String, String>>();
		list_shangquan = new ArrayList<HashMap<String, String>>();
		list_paixu = new ArrayList<HashMap<String, String>>();
		list_hotsearch = new ArrayList<HashMap<String, String>>();
		for (int j = 0; j < name.length; j++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", name[j]);
			map.put("id",id[j]);
			list_paixu.add(map);
		}

		vf_load = (ViewFlipper) this.findViewById(R.id.vf_load);
		btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_reload = (Button) this.findViewById(R.id.btn_reload);
		btn_fenlei = (RelativeLayout) this.findViewById(R.id.btn_fenlei);
		btn_shangquan = (RelativeLayout) this.findViewById(R.id.btn_shangquan);
		btn_search = (ImageButton) this.findViewById(R.id.btn_search);
		btn_paixu = (RelativeLayout) this.findViewById(R.id.btn_paixu);
		tv_wss = (TextView) this.findViewById(R.id.tv_wss);
		mListView = (ListView) this.findViewById(R.id.pull_down_view);
		btn_hotsearch = (ImageButton) this.findViewById(R.id.btn_hotsearch);
		btn_shaixuan = (ImageButton) this.findViewById(R.id.btn_shaixuan);
		// The adapter starts on its own empty copy; only mUIHandler replaces its list afterwards.
		listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
		// createfooter runs before setAdapter because on older Android versions addFooterView
		// fails once an adapter is set.
		createfooter();
		mListView.setAdapter(listAdapter);
		mListView.setOnItemClickListener(this);


		btn_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this,
						SearchActivity.class);
				startActivity(intent);
			}
		});

		btn_reload.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Runs the whole load again, including any of the three filter lists still empty.
				loadData();
			}
		});
		btn_back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		btn_fenlei.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// After a hot search, find the row for its category: a row whose id matches, or
				// whose keywords text holds "id=<cateid>," as a sub-entry. For keyId_cateId "12",
				// a row with id "12" matches, and so does a row whose sub-list text contains
				// "id=12,"; the last match wins. The flag is lowered so this runs once per search.
				if (isHotsearch && keyId_cateId != null) {
					isHotsearch = false;
					for (int i = 0; i < list_fenlei.size(); i++) {
						if (keyId_cateId.equals(list_fenlei.get(i).get("id"))) {
							memory_position_fenlei = i;
						}else if(list_fenlei.get(i).get("keywords").contains("id=" + keyId_cateId + ",")){
							memory_position_fenlei = i;
						}
						System.out.println("keyId = "+keyId_cateId+" list_fenlei.get(i).get(id) = "+list_fenlei.get(i).get("id")+" memory_position_fenlei = "+memory_position_fenlei);
					}
				}else if(firstIn && list_fenlei.size() != 0){
					if(cateId != null){
						firstIn = false;
						for (int i = 0; i < list_fenlei.size(); i++) {
							if (cateId.equals(list_fenlei.get(i).get("id"))) {
								memory_position_fenlei = i;
							}else if(list_fenlei.get(i).get("keywords").contains("id=" + cateId + ",")){
								memory_position_fenlei = i;
							}
						}
					}
				}
				tv_bg.setVisibility(View.VISIBLE);
				btn_fenlei
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.btn_fenlei_selected));
				LayoutInflater inflate = LayoutInflater.from(MainActivity.this);
				// A new view and new lists on each opening; the fields point at them, so the
				// dismiss listener below reads this popup's lists.
				View popView = inflate.inflate(R.layout.pop_erji, null);
				lv_fenlei = (ListView) popView.findViewById(R.id.lv_yiji);
				lv_fenlei_2nd = (ListView) popView.findViewById(R.id.lv_erji);

				// is2nd 0 makes the adapter mark memory_position_fenlei as selected.
				final ConditionAdapter condition_category = new ConditionAdapter(list_fenlei,MainActivity.this,memory_position_fenlei,0);
				lv_fenlei.setAdapter(condition_category);
				lv_fenlei.setSelectionFromTop(index_fenlei, top_fenlei);
				System.out.println(top_fenlei);
				lv_fenlei.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Applying another category drops any active hot search, because keyId
						// takes precedence over cateId when the product URL is built. Tapping the
						// highlighted row changes nothing. A row with subcategories only moves the
						// highlight and shows its sub-list; the query changes once one of them is
						// picked.
						if(position != memory_position_fenlei){
							memory_position_fenlei_2nd = 0;
							memory_position_fenlei = position;
							condition_category.setMemoryPosition(memory_position_fenlei);
							condition_category.notifyDataSetChanged();
							ArrayList<HashMap<String, String>> list_fenlei_erji = new ArrayList<HashMap<String, String>>();
							if (list_fenlei.size() != 0) {
								String keywords = list_fenlei.get(position).get("keywords");
								System.out.println("keywords--------" + keywords);
								if (keywords != null && !keywords.equals("[]\n")) {
									// The keywords text is a List.toString() of maps. The lenient
									// org.json parser accepts it, with '=' as the key separator
									// and unquoted values. An unquoted value stops at '/', which
									// fails the parse, so slashes become '|' before parsing and are turned
									// back in each name. A name that really holds '|' therefore
									// shows as '/'.
									keywords = keywords.replace("/", "|");
									try {
										JSONArray karr = new JSONArray(keywords);
										for (int y = 0; y < karr.length(); y++) {
											HashMap<String, String> m = new HashMap<String, String>();
											JSONObject kobj = karr
													.getJSONObject(y);
											m.put("id", kobj.getString("id"));
											m.put("name", kobj.getString("name")	.replace("|", "/"));
											list_fenlei_erji.add(m);
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
							System.out.println("list_fenlei_erji--------"+ list_fenlei_erji.toString());
							// A sub-list of one holds only the "全部" entry, so the row has no
							// subcategories and is applied at once. A row with two subcategories
							// parses to three entries and only fills the right-hand list.
							if (list_fenlei_erji.size() == 1) {
								clearKeyId();
								tv_fenlei.setText(list_fenlei.get(position).get("name"));
								cateId = list_fenlei.get(position).get("id");
								pid = list_fenlei.get(position).get("pid");
								p_id = cateId;
								loadData();
								pop_fenlei.dismiss();
							} else {
								SimpleAdapter erjiAdapter = new SimpleAdapter(MainActivity.this, list_fenlei_erji,
										R.layout.fenlei_2nd_item, new String[] { "name" },	new int[] { android.R.id.text1 });
								lv_fenlei_2nd.setAdapter(erjiAdapter);
							}

							// Position 0 is the "全部" entry carrying the parent's id, so the label
							// shows the parent's name; other positions show the sub-entry's name.
							// p_id takes the parent's id and pid the parent's pid.
							lv_fenlei_2nd.setOnItemClickListener(new OnItemClickListener() {
										@Override
										public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
											clearKeyId();
											memory_position_fenlei_2nd = position;
											if(position == 0){
												tv_fenlei.setText(list_fenlei.get(memory_position_fenlei).get("name"));
											}else{
												tv_fenlei.setText(list_fenlei_erji.get(position).get("name"));
											}
											cateId = list_fenlei_erji.get(position).get("id");
											pid = list_fenlei.get(memory_position_fenlei).get("pid");
											p_id = list_fenlei.get(memory_position_fenlei).get("id");
											loadData();
											pop_fenlei.dismiss();
										}
									});
						}
					}
				});
				// Rebuilds the right-hand list for the row highlighted on opening, so the popup
				// shows both levels at once.
				ArrayList<HashMap<String, String>> list_fenlei_erji = new ArrayList<HashMap<String, String>>();
				if (list_fenlei.size() != 0) {
					String keywords = list_fenlei.get(memory_position_fenlei).get("keywords");
					keywords = keywords.replace("/", "|");
					try {
						JSONArray akarr = new JSONArray(keywords);
						for (int i = 0; i < akarr.length(); i++) {
							HashMap<String, String> m = new HashMap<String, String>();
							JSONObject akobj = akarr.getJSONObject(i);
							m.put("id", akobj.getString("id"));
							m.put("name", akobj.getString("name").replace("|","/"));
							list_fenlei_erji.add(m);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				System.out.println("list_fenlei_erji--------"+ list_fenlei_erji.toString());
				SimpleAdapter erjiAdapter = new SimpleAdapter(MainActivity.this,
						list_fenlei_erji, R.layout.fenlei_2nd_item, new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_fenlei_2nd.setAdapter(erjiAdapter);
				lv_fenlei_2nd.setSelectionFromTop(index_fenlei_2nd, top_fenlei_2nd);

				// Handles sub-row picks while the row highlighted on opening is still chosen;
				// tapping another first-level row replaces this listener.
				lv_fenlei_2nd.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								clearKeyId();
								memory_position_fenlei_2nd = position;
								if(position == 0){
									tv_fenlei.setText(list_fenlei.get(memory_position_fenlei).get("name"));
								}else{
									tv_fenlei.setText(list_fenlei_erji.get(position).get("name"));
								}
								
								cateId = list_fenlei_erji.get(position).get("id");
								p_id = list_fenlei.get(memory_position_fenlei).get("id");
								loadData();
								pop_fenlei.dismiss();
							}
						});
						// Offset of screenWidth/20 for a popup 9/10 wide: on a 720 px screen, -324
						// + 360 = 36 px and width 648.
						int xPox = -screenWidth * 9 / 20 + screenWidth / 2;
						// Two thirds of the screen height, e.g. 853 px on a 1280 px screen.
						pop_fenlei = new PopupWindow(popView, popupWindow_width, screenHight*2/3);
						pop_fenlei.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_lb_bg));
						pop_fenlei.setContentView(popView);
						// Focusable with a background set, so the back key and outside touches
						// dismiss it, which runs the dismiss listener.
						pop_fenlei.setFocusable(true);
						pop_fenlei.showAsDropDown(btn_fenlei, xPox, 0);
						pop_fenlei.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss() {
								tv_bg.setVisibility(View.INVISIBLE);
								btn_fenlei.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.btn_fenlei));
								// Saves both lists' scroll state for the next opening; a missing
								// first child counts as top 0.
								index_fenlei = lv_fenlei.getFirstVisiblePosition();
								View v = lv_fenlei.getChildAt(0);
								top_fenlei = (v == null) ? 0 : v.getTop();

								index_fenlei_2nd = lv_fenlei_2nd.getFirstVisiblePosition();
								View v1 = lv_fenlei_2nd.getChildAt(0);
								top_fenlei_2nd = (v1 != null) ? v1.getTop() : 0;
							}
						});
					}
				});

		// Same two-level flow as the category popup, but a pick only sets busId; there is no
		// hot-search or preference handling.
		btn_shangquan.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				tv_bg.setVisibility(View.VISIBLE);
				btn_shangquan.setBackgroundDrawable(getResources()
						.getDrawable(R.drawable.btn_shangquan_selected));
				LayoutInflater inflate = LayoutInflater.from(MainActivity.this);
				View popView = inflate.inflate(R.layout.pop_erji, null);
				lv_shangquan = (ListView) popView.findViewById(R.id.lv_yiji);
				lv_shangquan_2nd = (ListView) popView.findViewById(R.id.lv_erji);

				final ConditionAdapter condition_shangquan = new ConditionAdapter(list_shangquan,MainActivity.this,memory_position_shangquan,0);
				lv_shangquan.setAdapter(condition_shangquan);
				lv_shangquan.setSelectionFromTop(index_shangquan, top_shangquan);
				lv_shangquan.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,	View view, int position, long id) {
								if(position != memory_position_shangquan){
									memory_position_shangquan = position;
									memory_position_shangquan_2nd = 0;
									condition_shangquan.setMemoryPosition(memory_position_shangquan);
									condition_shangquan.notifyDataSetChanged();
									ArrayList<HashMap<String, String>> list_shangquan_erji = new ArrayList<HashMap<String, String>>();
                                    if (list_shangquan.size() != 0) {
                                        String keywords = list_shangquan.get(position).get("keywords");
                                        // Same slash substitution as for categories, so the
                                        // lenient JSON parse of the keywords text does not fail.
                                        keywords = keywords.replace("/", "|");
                                        try {
                                            JSONArray akarr = new JSONArray(keywords);
                                            for (int i = 0; i < akarr.length(); i++) {
                                                HashMap<String, String> m = new HashMap<String, String>();
                                                JSONObject akobj = akarr.getJSONObject(i);
                                                m.put("id", akobj.getString("id"));
                                                m.put("name", akobj.getString("name").replace("|", "/"));
                                                list_shangquan_erji.add(m);
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Only the "全部" entry means the area has no sub-areas, so it
                                    // is applied at once.
                                    if (list_shangquan_erji.size() == 1) {
                                        tv_shangquan.setText(list_shangquan.get(position).get("name"));
                                        busId = list_shangquan.get(position).get("id");
                                        loadData();
                                        pop_shangquan.dismiss();
									}else {
										SimpleAdapter adapter = new SimpleAdapter(
												MainActivity.this,
												list_shangquan_erji,
												R.layout.fenlei_2nd_item,
												new String[] { "name" },
												new int[] { android.R.id.text1 });
										lv_shangquan_2nd.setAdapter(adapter);
									}
									// Position 0 carries the area's own id, so choosing it filters
									// by the whole area.
									lv_shangquan_2nd
											.setOnItemClickListener(new OnItemClickListener() {
												@Override
												public void onItemClick(
														AdapterView<?> parent,
														View view, int position,
														long id) {
													memory_position_shangquan_2nd = position;
													if(position == 0){
														tv_shangquan.setText(list_shangquan.get(memory_position_shangquan).get("name"));
													}else{
														tv_shangquan.setText(list_shangquan_erji.get(position).get("name"));
													}
													busId = list_shangquan_erji.get(position).get("id");
													loadData();
													pop_shangquan.dismiss();
												}
											});
								}
							}
						});
				// Fills the right-hand list for the area highlighted when the popup opens.
				ArrayList<HashMap<String, String>> list_shangquan_erji = new ArrayList<HashMap<String, String>>();
				if (list_shangquan.size() != 0) {
					String keywords = list_shangquan.get(memory_position_shangquan).get("keywords");
					keywords = keywords.replace("/", "|");
					try {
						JSONArray akarr = new JSONArray(keywords);
						for (int i = 0; i < akarr.length(); i++) {
							HashMap<String, String> m = new HashMap<String, String>();
							JSONObject akobj = akarr.getJSONObject(i);
							m.put("id", akobj.getString("id"));
							m.put("name", akobj.getString("name").replace("|","/"));
							list_shangquan_erji.add(m);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						}
					}
				SimpleAdapter adapter = new SimpleAdapter(MainActivity.this,
						list_shangquan_erji, R.layout.fenlei_2nd_item, new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_shangquan_2nd.setAdapter(adapter);
				lv_shangquan_2nd.setSelectionFromTop(index_shangquan_2nd, top_shangquan_2nd);

				lv_shangquan_2nd.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								memory_position_shangquan_2nd = position;
								if(position == 0){
									tv_shangquan.setText(list_shangquan.get(memory_position_shangquan).get("name"));
								}else{
									tv_shangquan.setText(list_shangquan_erji.get(position).get("name"));
								}
								busId = list_shangquan_erji.get(position).get("id");
								loadData();
								pop_shangquan.dismiss();
							}
						});
						int xPox = -screenWidth * 9 / 20 + screenWidth / 2;
						pop_shangquan = new PopupWindow(popView, screenWidth * 9/ 10, screenHight*2/3);
						pop_shangquan.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_mb_bg));
						pop_shangquan.setContentView(popView);
						pop_shangquan.setFocusable(true);
						pop_shangquan.showAsDropDown(btn_fenlei, xPox, 0);
						pop_shangquan.setOnDismissListener(new OnDismissListener() {
							@Override
							public void onDismiss() {
								tv_bg.setVisibility(View.INVISIBLE);
								btn_shangquan
										.setBackgroundDrawable(getResources()
												.getDrawable(
														R.drawable.btn_shangquan));
								index_shangquan = lv_shangquan
										.getFirstVisiblePosition();
								View v = lv_shangquan.getChildAt(0);
								top_shangquan = (v == null) ? 0 : v.getTop();

								index_shangquan_2nd = lv_shangquan_2nd
										.getFirstVisiblePosition();
								View v1 = lv_shangquan_2nd
										.getChildAt(0);
								top_shangquan_2nd = (v1 != null) ? v1
										.getTop() : 0;
							}
						});
					}
				});

		// Single-level popup; a pick stores the sort id, reloads at once and dismisses.
		btn_paixu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_bg.setVisibility(View.VISIBLE);
				btn_paixu
						.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.btn_paixu_selected));
				LayoutInflater inflate = LayoutInflater.from(MainActivity.this);
				View popView = inflate.inflate(R.layout.pop_fenlei, null);
				ListView lv_paixu = (ListView) popView.findViewById(R.id.lv_fenlei);

				SimpleAdapter adapter = new SimpleAdapter(MainActivity.this,
						list_paixu, R.layout.paixu_item,
						new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_paixu.setAdapter(adapter);
				lv_paixu.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,  int position, long id) {
						tv_paixu.setText(list_paixu.get(position).get("name"));
						sort = list_paixu.get(position).get("id");
						loadData();
						pop_paixu.dismiss();
					}
				});
				// A third of the screen wide, e.g. 240 px on a 720 px screen, with height from its
				// content.
				pop_paixu = new PopupWindow(popView, screenWidth / 3,
						LayoutParams.WRAP_CONTENT);
				pop_paixu.setBackgroundDrawable(getResources().getDrawable(R.drawable.app_rb_bg));
				pop_paixu.setContentView(popView);
				pop_paixu.setFocusable(true);
				pop_paixu.showAsDropDown(btn_paixu, 0, 0);
				pop_paixu.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss() {
						tv_bg.setVisibility(View.INVISIBLE);
						btn_paixu.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.btn_paixu));
					}
				});
			}
		});
		// Hot-search grid centred on the root view; it does not use the overlay, and isHotsearch
		// is raised as soon as it opens.
		btn_hotsearch.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				isHotsearch = true;
				LayoutInflater inflate = LayoutInflater.from(MainActivity.this);
				View popView = inflate.inflate(R.layout.hotsearch, null);
				gridview_hotsearch = (GridView) popView
						.findViewById(R.id.gridview_fenlei);
				gridview_hotsearch.setAdapter(new HotsearchAdapter(list_hotsearch));
				gridview_hotsearch
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// keyId goes into the item query, while keyId_cateId is kept for
								// the category popup, the filter button and the people row.
								keyId = list_hotsearch.get(position).get("id");
								keyId_cateId = list_hotsearch.get(position).get("cateid");
								tv_fenlei.setText(list_hotsearch.get(position).get("name"));
								// Clearing cateId lets keyId drive the request and sends
								// setShaixuan down its hot-search branch; p_id goes with it, so
								// only the search's category decides the people row. The area
								// filter goes back to "all" with busId "0".
								cateId = null;
								p_id = null;
								tv_shangquan.setText("全部商圈");
								busId = "0";
								loadData();
								pop_hotsearch.dismiss();
							}
						});
				// Screen width less 60 px, e.g. 660 on a 720 px screen.
				pop_hotsearch = new MyPop(popView, screenWidth - 60,
						LayoutParams.WRAP_CONTENT);
				pop_hotsearch.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.pop_bg));
				pop_hotsearch.setContentView(popView);
				pop_hotsearch.setFocusable(true);
				pop_hotsearch.showAtLocation((View) findViewById(R.id.mian),
						Gravity.CENTER, 0, 0);

			}
		});
		// Builds the filter panel afresh from the remembered values. The switches and people
		// buttons change the fields at once and only btn_sub reloads, so values changed without it
		// still enter the next load started from any control.
		btn_shaixuan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflate = LayoutInflater.from(MainActivity.this);
				View popView = inflate.inflate(R.layout.pop_shaixuan, null);
				final ImageButton btn_reserve = (ImageButton)popView.findViewById(R.id.btn_reserve);
				final ImageButton btn_holidays = (ImageButton)popView.findViewById(R.id.btn_holidays);
				ImageButton btn_sub = (ImageButton)popView.findViewById(R.id.btn_sub);
				RelativeLayout btn_renshu_buxian = (RelativeLayout)popView.findViewById(R.id.btn_renshu_buxian);
				RelativeLayout btn_renshu_1 = (RelativeLayout)popView.findViewById(R.id.btn_renshu_1);
				RelativeLayout btn_renshu_2 = (RelativeLayout)popView.findViewById(R.id.btn_renshu_2);
				RelativeLayout btn_renshu_3 = (RelativeLayout)popView.findViewById(R.id.btn_renshu_3);
				RelativeLayout btn_renshu_5 = (RelativeLayout)popView.findViewById(R.id.btn_renshu_5);
				RelativeLayout btn_renshu_10 = (RelativeLayout)popView.findViewById(R.id.btn_renshu_10);
				RelativeLayout btn_renshu_baoxiang = (RelativeLayout)popView.findViewById(R.id.btn_renshu_baoxiang);
				RelativeLayout btn_renshu_daijinquan = (RelativeLayout)popView.findViewById(R.id.btn_renshu_daijinquan);
				LinearLayout ll_renshu = (LinearLayout)popView.findViewById(R.id.ll_renshu);
				TextView t0 = (TextView)popView.findViewById(R.id.t0);
				TextView t1 = (TextView)popView.findViewById(R.id.t1);
				TextView t2 = (TextView)popView.findViewById(R.id.t2);
				TextView t3 = (TextView)popView.findViewById(R.id.t3);
				TextView t5 = (TextView)popView.findViewById(R.id.t5);
				TextView t10 = (TextView)popView.findViewById(R.id.t10);
				TextView t11 = (TextView)popView.findViewById(R.id.t11);
				TextView t12 = (TextView)popView.findViewById(R.id.t12);
				// The people row shows only for category "1", reached through p_id or through the
				// hot search's category.
				if("1".equals(p_id) || "1".equals(keyId_cateId)){
					ll_renshu.setVisibility(View.VISIBLE);
				}else{
					ll_renshu.setVisibility(View.GONE);
				}
				// A null reserve is drawn and treated as off; the first tap makes it "1".
				if (reserve == null || reserve.equals("0")) {
					btn_reserve.setImageResource(R.drawable.btn_kaiguan_g);
				}else if (reserve.equals("1")) {
					btn_reserve.setImageResource(R.drawable.btn_kaiguan_k);
				}
				btn_reserve.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (reserve == null || reserve.equals("0")) {
							reserve = "1";
							btn_reserve.setImageResource(R.drawable.btn_kaiguan_k);
						}else if (reserve.equals("1")) {
							reserve = "0";
							btn_reserve.setImageResource(R.drawable.btn_kaiguan_g);
						}
					}
				});
				if (holidays == null || holidays.equals("0")) {
					btn_holidays.setImageResource(R.drawable.btn_kaiguan_g);
				}else if (holidays.equals("1")) {
					btn_holidays.setImageResource(R.drawable.btn_kaiguan_k);
				}
				btn_holidays.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// holidays and today always change together in this listener.
						if (holidays == null || holidays.equals("0")) {
							holidays = "1";
							today = "1";
							btn_holidays.setImageResource(R.drawable.btn_kaiguan_k);
						}else if (holidays.equals("1")) {
							holidays = "0";
							today = "0";
							btn_holidays.setImageResource(R.drawable.btn_kaiguan_g);
						}
					}
				});
				// Points the shared arrays at this panel's views before any recolouring.
				shaixuan_btn[0] = btn_renshu_buxian;
				shaixuan_btn[1] = btn_renshu_1;
				shaixuan_btn[2] = btn_renshu_2;
				shaixuan_btn[3] = btn_renshu_3;
				shaixuan_btn[4] = btn_renshu_5;
				shaixuan_btn[5] = btn_renshu_10;
				shaixuan_btn[6] = btn_renshu_baoxiang;
				shaixuan_btn[7] = btn_renshu_daijinquan;
				
				shuaixuan_text[0] = t0;
				shuaixuan_text[1] = t1;
				shuaixuan_text[2] = t2;
				shuaixuan_text[3] = t3;
				shuaixuan_text[4] = t5;
				shuaixuan_text[5] = t10;
				shuaixuan_text[6] = t11;
				shuaixuan_text[7] = t12;
				
				// Turns the previous white label black and the remembered one white, both in this
				// panel.
				setTextColor(indexRenshu);
				
				// Each button i stores i as indexRenshu and recolours its label; nothing loads
				// until btn_sub.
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
				
				// The fresh panel starts with default backgrounds, so the remembered button is
				// marked here.
				for (int i = 0; i < shaixuan_btn.length; i++) {
					if (i == indexRenshu) {
						shaixuan_btn[i].setBackgroundResource(R.drawable.btn_renshu_pre);
					}else{
						shaixuan_btn[i].setBackgroundResource(R.drawable.btn_renshu);
					}
				}
				
				// Applies the panel's values with a fresh load and closes it.
				btn_sub.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData();
						pop_shaixuan.dismiss();
					}
				});

				pop_shaixuan = new MyPop(popView,LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				// Transparent background, so only the panel layout shows.
				pop_shaixuan.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				pop_shaixuan.setContentView(popView);
				pop_shaixuan.setFocusable(true);
				pop_shaixuan.showAtLocation((View) findViewById(R.id.mian),Gravity.CENTER, 0, 0);
			}
		});
		loadData();
		setShaixuan();
	}
	/**
	 * Moves the button highlight, resetting the old one before indexRenshu changes. From 2 to 5:
	 * btn_renshu_2 gets btn_renshu and btn_renshu_5 gets btn_renshu_pre.
	 */
	private void setRenshu(int i){
		shaixuan_btn[indexRenshu].setBackgroundResource(R.drawable.btn_renshu);
		indexRenshu = i;
		shaixuan_btn[indexRenshu].setBackgroundResource(R.drawable.btn_renshu_pre);
	}
	/**
	 * Same for the labels: with whiteIndex 2 and i 5, t2 turns black, t10 white, and whiteIndex
	 * becomes 5.
	 */
	private void setTextColor(int i){
		shuaixuan_text[whiteIndex].setTextColor(Color.BLACK);
		whiteIndex = i ;
		shuaixuan_text[i].setTextColor(Color.WHITE);
	}

	/**
	 * Resets paging and fetches page 1 with the current filters on a new thread, after fetching
	 * any of the three filter lists still empty; the outcome reaches mUIHandler as one message.
	 */
	private void loadData() {
		// Shows the loading child; mUIHandler later switches to 1 for the list or 2 for a message.
		vf_load.setDisplayedChild(0);
		// The filter button and show_shaixuan follow the category before it is loaded.
		setShaixuan();
		// wss and msg hold the text and message set by the steps below; they are sent once, at the
		// end of run.
		new Thread(new Runnable() {
			String wss;
			Message msg;
			@Override
			public void run() {
				try {
					// Fetched only while the list is empty, so categories load once; an empty or
					// failed answer leaves it empty and the next load asks again.
					if (list_fenlei.size() == 0) {
						String url_fenlei = getResources().getString(R.string.url)
									+ getResources().getString(R.string.url_fenlei)+"?version=new";
						String jsonString_fenlei = HttpUtil.doGet(url_fenlei);
						System.out.println("jsonString_fenlei--------"+ jsonString_fenlei);
						// An answer of null or exactly "[]\n" counts as no data.
						if (jsonString_fenlei != null && !jsonString_fenlei.equals("[]\n")) {
							JSONArray arr = new JSONArray(jsonString_fenlei);
							for (int i = 0; i < arr.length(); i++) {
								// Each row keeps its sub-list as text: "全部" first with the row's
								// own id, then each keyword's id and name. A category with two
								// keywords stores a three-entry list under keywords.
								ArrayList<HashMap<String, String>> list_fenlei_erji = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject obj = arr.getJSONObject(i);
								map.put("id", obj.getString("id"));
								map.put("pid", obj.getString("pid"));
								map.put("name", obj.getString("name"));
								
								JSONArray arr1 = (JSONArray) obj.get("keywords");
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("id", obj.getString("id"));
								map1.put("name", "全部");
								list_fenlei_erji.add(map1);
								for (int j = 0; j < arr1.length(); j++) {
									HashMap<String, String> map11 = new HashMap<String, String>();
									JSONObject obj1 = arr1.getJSONObject(j);
									map11.put("id", obj1.getString("id"));
									map11.put("name", obj1.getString("name"));
									list_fenlei_erji.add(map11);
								}
								
								map.put("keywords", list_fenlei_erji.toString());
								list_fenlei.add(map);
							}
							System.out.println("list_fenlei"+ list_fenlei.toString());
							btn_fenlei.setClickable(true);
						} else {
							wss = "没有类别信息！";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}
					}
					if (list_shangquan.size() == 0) {
						String url_shangquan = getResources().getString(R.string.url)
								+ getResources().getString(R.string.url_shangquan)+"?version=new";
						String jsonString_shangquan = HttpUtil	.doGet(url_shangquan);
						System.out.println("url_shangquan--------"+ url_shangquan);
						if (jsonString_shangquan != null&& !jsonString_shangquan.equals("[]\n")) {
							JSONArray arr = new JSONArray(
									jsonString_shangquan);
							for (int i = 0; i < arr.length(); i++) {
								ArrayList<HashMap<String, String>> list_shangquan_erji = new ArrayList<HashMap<String, String>>();
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject obj = arr.getJSONObject(i);
								map.put("id", obj.getString("id"));
								map.put("name", obj.getString("name"));
								
								JSONArray arr1 = (JSONArray) obj.get("keywords");
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("id", obj.getString("id"));
								map1.put("name", "全部");
								list_shangquan_erji.add(map1);
								for (int j = 0; j < arr1.length(); j++) {
									HashMap<String, String> map11 = new HashMap<String, String>();
									JSONObject obj1 = arr1.getJSONObject(j);
									map11.put("id", obj1.getString("id"));
									map11.put("name", obj1.getString("name"));
									list_shangquan_erji.add(map11);
								}
								
								map.put("keywords", list_shangquan_erji.toString());
								list_shangquan.add(map);
								System.out.println("list_shangquan--------"+ list_shangquan.toString());
							}
							btn_shangquan.setClickable(true);
						} else {
							wss = "没有商圈信息！";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}
					}
					if (list_hotsearch.size() == 0) {
						String url_hotsearch = getResources().getString(R.string.url) + getResources().getString(R.string.url_hotsearch);
						String jsonString_hotsearch = HttpUtil.doGet(url_hotsearch);
						if(jsonString_hotsearch != null && !jsonString_hotsearch.equals("[]\n")){
							JSONArray arr = new JSONArray(jsonString_hotsearch);
							HashMap<String, String> m;
							for (int i = 0; i < arr.length(); i++) {
								m = new HashMap<String, String>();
								JSONObject obj = arr.getJSONObject(i);
								m.put("id", obj.getString("id"));
								m.put("name", obj.getString("name"));
								m.put("cateid", obj.getString("cateid"));
								list_hotsearch.add(m);
							}
							wss = "获取热搜成功";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
						}else {
							wss = "没有热搜信息！";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}
					}
					// Paging state is reset here on the loader thread, before page 1 is requested.
					hasMore = true;
					loadAgain = true;
					list.clear();
					page = 1;
					// With cateId "5", sort "1" and the other filters null, the query becomes
					// "?page=1&pagesize=10&cateId=5&sort=1&version=new" after the two URL strings.
					String url_shangpin = getResources().getString(R.string.url)
									+ getResources().getString(R.string.url_shangpin)
									+ "?page=" + page + "&pagesize="+ 10;
					// Reports this load's filters to statistics with page 1.
					postStatistics();
					first = false;
					if (keyId == null) {
						if (cateId != null) {
							url_shangpin += "&cateId=" + cateId;
						}
					}else{
						url_shangpin += "&keyId=" + keyId;
					}							
					// Each optional filter is appended only when non-null.
					if (busId != null) {
						url_shangpin += "&busId=" + busId;
					}
					if (siteId != null) {
						url_shangpin += "&siteId=" + siteId;
					}
					if (sort != null) {
						url_shangpin += "&sort=" + sort;
					}
					// show_shaixuan was set by setShaixuan on the UI thread just before this
					// thread started.
					if(show_shaixuan){
						if (reserve != null) {
							url_shangpin += "&reserve=" + reserve;
						}
						if (holidays != null) {
							url_shangpin += "&holidays=" + holidays;
						}
						// Index 0 of shaixuan_renshu is null and stands for "no limit". It is
						// never appended, because index 0 is skipped. The mid filter applies only
						// under category "1", picked directly, as the parent (p_id) of a
						// subcategory or through a hot search, as the filter's people row shows.
						if(indexRenshu != 0 && ("1".equals(cateId) || "1".equals(p_id) || "1".equals(keyId_cateId))){
							url_shangpin += "&mid=" + shaixuan_renshu[indexRenshu];
						}
					}
					url_shangpin += "&version=new";
					System.out.println("url_shangpin----------" + url_shangpin);
					String jsonString = HttpUtil.doGet(url_shangpin);
					// Rows are parsed in server order and appended to the cleared list.
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							if(obj.has("address")){
								map.put("address", obj.getString("address"));
							}else{
								map.put("address", "");
							}
							// marketPrice, name, shopPrice, smallImg and id are required:
							// getString throws JSONException when one is absent, ending the load
							// with the data-error page. Optional keys fall back to "", which the
							// adapter's equals("") checks rely on.
							map.put("marketPrice", obj.getString("marketPrice"));
							map.put("name", obj.getString("name"));
							map.put("shopPrice", obj.getString("shopPrice"));
							if (obj.has("siteName")) {
								map.put("siteName", obj.getString("siteName"));
							} else {
								map.put("siteName", "");
							}
							map.put("smallImg" , obj.getString("smallImg"));
							if(obj.has("sname")){
								map.put("sname", obj.getString("sname"));
							}else {
								map.put("sname", "");
							}
							if(obj.has("url")){
								map.put("url", obj.getString("url"));
							}else {
								map.put("url", "");
							}
							map.put("id", obj.getString("id"));
							if(obj.has("reserve")){
								map.put("reserve", obj.getString("reserve"));
							}else {
								map.put("reserve", "");
							}
							list.add(map);
						}
						// Fewer than 10 rows marks the last page: 7 rows end paging, while 10 rows
						// allow another request, which may return nothing.
						if(arr.length()<10){
							hasMore = false;
							loadAgain = false;
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					} else {
						wss = "没有商品信息！";
						// An empty first page shows a message page with the reload button hidden.
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS_NOMORE);
					}
				}catch (HttpHostConnectException e) {
					// Catches run in this order because Java rejects a subclass catch placed after
					// its superclass: HttpHostConnectException, ConnectTimeoutException,
					// SocketTimeoutException and ClientProtocolException are all IOExceptions, so
					// IOException comes last.
					wss = "网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
				}catch (JSONException e) {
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
				}catch (IOException e) {
					wss = "网络不给力啊！";
					msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					e.printStackTrace();
				}
				// wss stays null on success; the handler reads obj only for the message cases.
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Fetches page number page with the same filters as loadData and appends it to list. It
	 * neither resets paging nor calls setShaixuan or postStatistics, so show_shaixuan from the
	 * last setShaixuan call still decides the filter parameters.
	 */
	public void onMore() {
		new Thread(new Runnable() {
			String wss;
			Message msg;
			@Override
			public void run() {
				try {
					String url_shangpin = getResources().getString(R.string.url)
											+ getResources().getString(R.string.url_shangpin)
											+ "?page=" + page + "&pagesize="+ 10;
					if (keyId == null) {
						if (cateId != null) {
							url_shangpin += "&cateId=" + cateId;
						}
					}else{
						url_shangpin += "&keyId=" + keyId;
					}							
					if (busId != null) {
						url_shangpin += "&busId=" + busId;
					}
					if (siteId != null) {
						url_shangpin += "&siteId=" + siteId;
					}
					if (sort != null) {
						url_shangpin += "&sort=" + sort;
					}
					if(show_shaixuan){
						if (reserve != null) {
							url_shangpin += "&reserve=" + reserve;
						}
						if (holidays != null) {
							url_shangpin += "&holidays=" + holidays;
						}
						if(indexRenshu != 0 && ("1".equals(cateId) || "1".equals(p_id) || "1".equals(keyId_cateId))){
							url_shangpin += "&mid=" + shaixuan_renshu[indexRenshu];
						}
					}
					// Set before the request, so the handler keeps the current scroll position
					// instead of jumping to the top, whether the page comes or fails. The handler
					// resets it to 0.
					isMore = 1;
					String jsonString = HttpUtil.doGet(url_shangpin+"&version=new");
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							if(obj.has("address")){
								map.put("address", obj.getString("address"));
							}else{
								map.put("address", "");
							}
							map.put("marketPrice", obj.getString("marketPrice"));
							map.put("name", obj.getString("name"));
							map.put("shopPrice", obj.getString("shopPrice"));
							if (obj.has("siteName")) {
								map.put("siteName", obj.getString("siteName"));
							} else {
								map.put("siteName", "");
							}
							map.put("smallImg" , obj.getString("smallImg"));
							if(obj.has("sname")){
								map.put("sname", obj.getString("sname"));
							}else {
								map.put("sname", "");
							}
							if(obj.has("url")){
								map.put("url", obj.getString("url"));
							}else {
								map.put("url", "");
							}
							map.put("id", obj.getString("id"));
							if(obj.has("reserve")){
								map.put("reserve", obj.getString("reserve"));
							}else {
								map.put("reserve", "");
							}
							list.add(map);
						}
						// MORE is sent even for a short last page; with hasMore cleared, the
						// handler hides the footer. Example: 4 rows are appended and paging ends.
						msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
						if(arr.length()<10){
							hasMore = false;
							loadAgain = false;
						}
					} else {
						// An empty page ends paging and is reported with a toast.
						hasMore = false;
						loadAgain = false;
						wss = "没有更多了！";
						msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					}
				}catch (HttpHostConnectException e) {
					wss = "网络忙！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
				}catch (JSONException e) {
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
				}catch (IOException e) {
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
	 * Created with the activity on the UI thread, so handleMessage runs there; after onCreate it
	 * is the only place the adapter's rows change.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// hasFooter is true from onCreate on, so the footer follows hasMore.
			if(!hasMore && hasFooter){
				mFooterView.setVisibility(View.GONE);
			}else if(hasMore && hasFooter){
				mFooterView.setVisibility(View.VISIBLE);
			}
			listAdapter.list = new ArrayList<HashMap<String, String>>(list);
			listAdapter.notifyDataSetChanged();

			// A fresh load scrolls to the top; an appended page keeps the current position.
			if(isMore == 1){
				isMore = 0;
			}else{
				mListView.setSelection(0);
			}
			switch (msg.what) {
			// After page 1 arrives, page becomes 2, the list child is shown and the filter button
			// is refreshed.
			case WHAT_DID_LOAD_DATA:
				String wss1;
				page++;
				vf_load.setDisplayedChild(1);
				setShaixuan();
				break;
			// Load failure: the message page with the reload button.
			case WHAT_DID_LOAD_WSS :
				wss1 = (String) msg.obj;
				tv_wss.setText(wss1);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.VISIBLE);
				break;
			case WHAT_DID_MORE :
				// Each appended page advances page and re-arms the scroll gate while there are
				// more pages.
				page++;
				loadAgain = hasMore;
				footer_reback();
				break;
			case WHAT_DID_WSS :
				wss1 = (String) msg.obj;
				Toast.makeText(MainActivity.this, wss1, Toast.LENGTH_LONG).show();
				// A failed page may be asked for again; an empty one ended paging.
				loadAgain = hasMore;
				footer_reback();
				break;
			// Empty first page: message page without the reload button.
			case WHAT_DID_LOAD_WSS_NOMORE :
				wss1 = (String) msg.obj;
				tv_wss.setText(wss1);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.GONE);
				break;
			default:
				break;
			}
		}
	};
	/**
	 * Decides the filter button and show_shaixuan. With neither cateId nor keyId set they are on.
	 * With only cateId, any of cateId, pid or p_id found in shaixuan turns them on: cateId "40"
	 * under p_id "3" qualifies. With only keyId, keyId_cateId must be in shaixuan.
	 */
	private void setShaixuan(){
		if(cateId != null || keyId != null){
			if(cateId != null && keyId == null){
				for (String s : shaixuan) {
					if(s.equals(cateId) || s.equals(pid) || s.equals(p_id)){
						btn_shaixuan.setVisibility(View.VISIBLE);
						show_shaixuan = true;
						return;
					}
				}
			}else if(cateId == null && keyId != null){
				if(keyId_cateId != null){
					for (String s : shaixuan) {
						if(s.equals(keyId_cateId)){
							btn_shaixuan.setVisibility(View.VISIBLE);
							show_shaixuan = true;
							return;
						}
					}
				}
			}
			// Reached when no id matches, when both cateId and keyId are set, or when a hot search
			// has no category.
			btn_shaixuan.setVisibility(View.GONE);
			show_shaixuan = false;
		}else{
			btn_shaixuan.setVisibility(View.VISIBLE);
			show_shaixuan = true;
		}
	}

	/**
	 * Reports the tapped item to statistics and opens ShangpinActivity with the row's url and
	 * shangpin_num.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		gId = list.get(position).get("id");
		postStatistics();
		// Back to "0" so later reports carry no item id.
		gId = "0";
		Intent intent = new Intent(MainActivity.this, ShangpinActivity.class);
		intent.putExtra("url", list.get(position).get("url"));
		intent.putExtra("shangpin_num", shangpin_num);
		startActivity(intent);
	}

	/**
	 * Runs once, guarded by hasFooter: builds the load-more footer and the scroll listener that
	 * drives onMore.
	 */
	private void createfooter() {
		if (!hasFooter) {
			mFooterView = LayoutInflater.from(this).inflate( R.layout.pulldown_footer, null);
			mFooterTextView = (TextView) mFooterView.findViewById(R.id.pulldown_footer_text);
			mFooterLoadingView = mFooterView.findViewById(R.id.pulldown_footer_loading);
			//屏蔽footer
			mFooterView.setOnClickListener(new OnClickListener() {
				// The empty handler takes taps on the footer itself, so they never reach
				// onItemClick, where the footer's position, list.size(), has no row.
				@Override
				public void onClick(View v) {
				}
			});
			
			mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				private int lastItemIndex;
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Fires once scrolling stops on the last data row. loadAgain acts as a
					// one-shot gate: it is cleared before onMore starts and set again by the
					// handler when a page has been appended or has failed, so only one page
					// request runs at a time.
					if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && (lastItemIndex == listAdapter.getCount() - 1)) {
						// The footer shows the loading text even when loadAgain is false;
						// footer_reback sets it back when a page message arrives.
						mFooterTextView.setText(getResources().getString(R.string.loading));
						mFooterLoadingView.setVisibility(View.VISIBLE);
						if(loadAgain){
							loadAgain = false;
							onMore();
						}
						// Statistics are posted on each stop at the end of the list, with the
						// current page value.
						postStatistics();
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Index of the last visible data row, one before the footer. With 10 rows plus
					// the footer, first 5 and 6 visible: 5 + 6 - 1 - 1 = 9, which equals
					// getCount() - 1 and starts the next page.
					lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
				}
			});
			mListView.addFooterView(mFooterView);
			hasFooter = true;
		}
	}

	/**
	 * Returns the footer to its load-more label and hides its spinner after a page message.
	 */
	private void footer_reback(){
		mIsFetchMoreing = false;
		mFooterTextView.setText(getResources().getString(R.string.load_more));
		mFooterLoadingView.setVisibility(View.GONE);
	}


	/**
	 * Ends a hot search; each category pick calls it before applying, so keyId no longer overrides
	 * cateId.
	 */
	private void clearKeyId(){
		if(keyId != null){
			keyId = null;
			keyId_cateId = null;
		}
	}

	/**
	 * Grid adapter over list_hotsearch itself, showing each entry's name.
	 */
	private class HotsearchAdapter extends BaseAdapter{
		private LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
		private ArrayList<HashMap<String,String>> list;
		
		HotsearchAdapter(ArrayList<HashMap<String,String>> list1){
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
			ViewHolder_hotsearch holder;
			// Cells are recycled; the tagged holder saves the lookup on reuse.
			if(convertView == null){
				convertView = inflater.inflate(R.layout.more_fenlei_item, null);
				holder = new ViewHolder_hotsearch();
				holder.tv_fenlei = (TextView) convertView.findViewById(R.id.tv_fenlei);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder_hotsearch) convertView.getTag();
			}
			holder.tv_fenlei.setText(list.get(position).get("name"));
			return convertView;
		}
	}
	private class ViewHolder_hotsearch {
		TextView tv_fenlei;
	}
	/**
	 * The adapter holds a copy of the list that loadData and onMore fill, taken by the handler on
	 * the UI thread just before notifyDataSetChanged: the ListView must never see rows change
	 * under it from a loader thread.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(MainActivity.this);
		private ArrayList<HashMap<String,String>> list;
		public ListAdapter(ArrayList<HashMap<String,String>> list){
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

		/**
		 * Binds one item row from the adapter's copy, where sname, siteName, url, address and
		 * reserve are never null because the loaders store "" for missing keys.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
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
			if(!sname.equals("")){
				holder.tv_sname.setText(sname);
				holder.tv_sname.setVisibility(View.VISIBLE);
			}else {
				holder.tv_sname.setVisibility(View.GONE);
			}
			String siteName = map.get("siteName");
			if(!siteName.equals("")){
				// A site name is put before the item name: siteName "A" and name "B" show as "A |
				// B".
				holder.tv_name.setText(siteName + " | " + map.get("name"));
			}else{
				holder.tv_name.setText(map.get("name"));
			}
			holder.tv_shopPrice.setText("￥"+map.get("shopPrice"));
			// The market price is struck through over its whole length, next to the plain shop
			// price.
			SpannableString ss = new SpannableString("￥"+map.get("marketPrice"));
			ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.tv_marketPrice.setText(ss);
			// The position is stored each bind, so the favourite listener reads the row currently
			// shown by this recycled view.
			holder.index = position;
			holder.btn_shoucang.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// With a non-empty TgTabActivity.uid, a ShoucangTask runs with uid, the row's
					// id as gid and act "add" against the favourites URL; otherwise a login toast
					// shows.
					if(!"".equals(TgTabActivity.uid)){
						ShoucangTask scTask = new ShoucangTask(MainActivity.this, new String[]{"uid","gid","act"}, new String[]{TgTabActivity.uid,list.get(holder.index).get("id"),"add"}, "收藏成功！");
						scTask.execute(getResources().getString(R.string.url)+getResources().getString(R.string.url_shoucang));
					}else{
						Toast.makeText(MainActivity.this, "请先登录！", Toast.LENGTH_LONG).show();
					}
				}
			});
			// wutu "1" hides the image frame; "0" hands smallImg to the chained image call; other
			// values change nothing.
			if("0".equals(TgTabActivity.wutu)){
				Location.aq.id(holder.iv_img).image(map.get("smallImg"));
			}else if("1".equals(TgTabActivity.wutu)){
				holder.fl_img.setVisibility(View.GONE);
			}
			// The badge shows only when the row's reserve is "1".
			if("1".equals(map.get("reserve"))){
				holder.iv_img_myy.setVisibility(View.VISIBLE);
			}else{
				holder.iv_img_myy.setVisibility(View.GONE);
			}
			return convertView;
		}
		/**
		 * Per-row view cache stored as the row's tag; index is the position last bound.
		 */
		private class ViewHolder {
			ImageView iv_img;
			ImageView iv_img_myy;
			FrameLayout fl_img;
			TextView tv_sname;
			TextView tv_name;
			TextView tv_shopPrice;
			TextView tv_marketPrice;
			ImageButton btn_shoucang;
			int index;
		}
		
	}
	/**
	 * Records the screen state in StatisticsCache as 15 keys paired by index with 15 values
	 * (cateId with "cate", busId with "area", gId, page, keyId with "hotkey", indexRenshu with
	 * "num"), then posts StatisticsCache.name and data to the statistics URL on its own thread.
	 */
	public void postStatistics() {
		StatisticsCache.statistics(this, new String[] { "view", "code", "cate",
				"area", "mall", "store", "gId", "page", "hotkey", "reserve",
				"holiday", "num", "words", "lng", "lst" }, new String[] {
				"list", StatisticsCache.code, cateId, busId, "0", "0", gId,
				String.valueOf(page), keyId, reserve, holidays,
				String.valueOf(indexRenshu), "0", "0", "0" });
		
		// Failures of the post are only printed; loading does not wait for it.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpUtil.doPost(
							getResources().getString(R.string.url)
									+ getResources().getString(
											R.string.url_statistics), 15,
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

	/**
	 * First-level adapter for both dropdowns; it marks memoryPosition as selected when is2nd is 0,
	 * which both callers pass.
	 */
	private class ConditionAdapter extends BaseAdapter{
		private int is2nd;//是否是二级分类
		private int memoryPosition;
		private Context context;
		private ArrayList<HashMap<String, String>> data;

		private ConditionAdapter(ArrayList<HashMap<String, String>> data,Context context,int memroyPosition,int is2nd){
			this.data = data;
			this.context = context;
			memoryPosition = memroyPosition;
			this.is2nd = is2nd;
		}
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
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				System.out.println("position).get('keywords').length()===="+getItem(position).get("keywords").length());
				convertView = LayoutInflater.from(context).inflate(R.layout.fenlei_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			}else{
				holder =(ViewHolder) convertView.getTag();
			}
			// The row background depends only on the length of its keywords text: under 22
			// characters gets line_blank_selector, otherwise line_selector.
			if(getItem(position).get("keywords").length()<22){
				holder.name.setBackgroundResource(R.drawable.line_blank_selector);
			}else {
				holder.name.setBackgroundResource(R.drawable.line_selector);
			}
			holder.name.setText(getItem(position).get("name"));
			// Selection is set or cleared on every bind, since recycled rows keep their earlier
			// state.
			if(0 == is2nd && memoryPosition == position){
				holder.name.setSelected(true);
			}else {
				holder.name.setSelected(false);
			}
			return convertView;
		}
		private class ViewHolder{
			private TextView name;
			public ViewHolder(View v){
				name = (TextView) v.findViewById(R.id.text1);
			}
		}
	}


	/**
	 * Reapplies saved tab filters when the stored init value asks for it, then resumes the
	 * analytics session.
	 */
	@Override
	public void onResume() {
		super.onResume();
		SharedPreferences sp = this.getSharedPreferences("tabData", MODE_PRIVATE);
		String isinit = sp.getString(this.getResources().getString(R.string.tab_jrtg)+ "init", "");
		// A missing key reads as "" and so counts as not "0": the filters are re-read, first-level
		// highlights reset, a fresh load starts and the category label takes the saved name.
		if(!isinit.equals("0")){
			cateId = this.getSharedPreferences("tabData", Activity.MODE_PRIVATE).getString(this.getResources().getString(R.string.tab_jrtg)+ "cateId", null);
			p_id = cateId;
			pid = this.getSharedPreferences("tabData", Activity.MODE_PRIVATE).getString(this.getResources().getString(R.string.tab_jrtg)+ "pid", null);
			siteId = this.getSharedPreferences("tabData", Activity.MODE_PRIVATE).getString(this.getResources().getString(R.string.tab_jrtg)+ "siteId", null);
			reserve = this.getSharedPreferences("tabData", Activity.MODE_PRIVATE).getString(this.getResources().getString(R.string.tab_jrtg)+ "reserve", null);
			memory_position_fenlei = 0;
			memory_position_shangquan = 0;
			page = 1;
			this.loadData();
			setShaixuan();
			tv_fenlei.setText(this.getSharedPreferences("tabData", Activity.MODE_PRIVATE).getString(this.getResources().getString(R.string.tab_jrtg)+ "cateName", null));
			// Rewrites this tab's stored data through TgTabActivity.setTabData with "0" and the
			// all-categories name.
			TgTabActivity.setTabData(MainActivity.this, this.getResources().getString(R.string.tab_jrtg), "0", null, null, "全部类别", null, null);
		}
		// Paired with MobclickAgent.onPause in onPause.
		MobclickAgent.onResume(this);

	}
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
}
