/*
 * Shows a paged list of goods for one mall, given by the mallId extra, and lets the user narrow it
 * by category, merchant, sort order and extra filter switches. Every filter choice is kept in an
 * activity field and then calls loadData. loadData fetches the category and merchant lists once on
 * a worker thread, then fetches page 1 of the goods with a URL built from those fields, and posts
 * one message to mUIHandler. Scrolling to the bottom calls onMore, which asks for the next page
 * with the same fields. On the UI thread the handler copies the shared list into ListAdapter,
 * moves the ViewFlipper between child 0 while loading, 1 for the list and 2 for a message, and
 * advances page. Row taps open either a single-goods page or a shop page, and loads and taps also
 * post to the statistics endpoint.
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

import com.melderio.tg0731.util.HttpUtil;
import com.melderio.tg0731.util.ShoucangTask;
import com.melderio.tg0731.util.StatisticsCache;
import com.melderio.tg0731.view.ZhongxinPop;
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
 * Implements OnItemClickListener itself so taps on goods rows come to onItemClick; the popup lists
 * use their own anonymous listeners.
 */
public class ZhongxinActivity extends Activity implements OnItemClickListener {
	/**
	 * Built anew on each tap of btn_shaixuan, so btn_sub and the dismiss listener always refer to
	 * the newest popup.
	 */
	private ZhongxinPop pop_shaixuan;// 商品筛选高级用Popwindow
	private PopupWindow pop_fenlei,pop_paixu,pop_shangjia;// 分类和排序用Popwindow
	private ListView lv_fenlei,lv_fenlei_2nd,lv_shangjia;// 分类和商家弹出的ListView
	private ImageButton btn_back,btn_shaixuan;// 返回按钮
	private RelativeLayout btn_paixu,btn_fenlei,btn_shangjia;
	private Button btn_reload;
	private TextView tv_bg,tv_zhongxin,tv_fenlei,tv_shangjia,tv_paixu, tv_wss; // 分类和排序按钮bg
	/**
	 * list is filled by the loader threads and read by onItemClick, while the adapter shows its
	 * own copy. list_fenlei and list_shangjia are fetched once in loadData and kept while
	 * non-empty. list_paixu is built in onCreate.
	 */
	private ArrayList<HashMap<String, String>> list,list_fenlei,list_shangjia,list_paixu;
	private ListAdapter listAdapter;
	private ListView mListView; // 为对接库上拉加载更多添加的对象
	private ViewFlipper vf_load; // 加载签词语
	public static RelativeLayout rel_pop; // 商品筛选弹窗的shadow
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_LOAD_WSS = 1;
	private static final int WHAT_DID_MORE = 2;
	private static final int WHAT_DID_WSS = 3;
	private static final int WHAT_DID_LOAD_WSS_NOMORE = 6;
	/**
	 * hasMore stays true until a page comes back short or empty, and it drives the footer's
	 * visibility; loadAgain allows one onMore call at a time.
	 */
	private boolean hasFooter, hasMore = true,loadAgain; // 加载更多上拉控件用
	private boolean mIsFetchMoreing; // 加载更多上拉控件用
	private View mFooterView; // 加载更多上拉控件用
	private TextView mFooterTextView; // 加载更多上拉控件用
	private View mFooterLoadingView; // 加载更多上拉控件用
	private String[] order_name = new String[] { "默认排序", "销量最高", "折扣最低",
			"价格最低", "更新时间" }, order_id = new String[] { "0", "1", "2", "3", "4" };
	private TextView[] shuaixuan_text = new TextView[8];
	/**
	 * whiteIndex is the people slot whose text is white. memory_position_fenlei is the selected
	 * first-level category row and memory_position_fenlei_2nd the row chosen under it; the second
	 * is reset to 0 when the first changes.
	 */
	private int whiteIndex = 0, memory_position_fenlei = 0,
			memory_position_fenlei_2nd = 0;
	/**
	 * Filter state read by loadData, onMore and postStatistics, where null leaves a filter out of
	 * the URL: cateId is the chosen category or subcategory id, p_id its first-level parent, sId
	 * the merchant, sort an order_id value, reserve and holidays "0" or "1".
	 */
	private String name, p_id, cateId, mallId, sId, sort, reserve, holidays, 
			keyId_cateId, keyId;
	/**
	 * mid values sent by loadData and onMore, taken at the same index as shaixuan_btn.
	 */
	private String[] shaixuan_renshu = { null, "3", "4", "5", "6", "7", "9", "8" };
	/**
	 * Ids that setShaixuan compares with cateId and p_id to decide whether the filter button
	 * shows.
	 */
	private String[] shaixuan = { "1", "2", "3", "7", "12" };
	private int indexRenshu = 0; // 人数筛选记录位置用
	private RelativeLayout[] shaixuan_btn = new RelativeLayout[8];
	/**
	 * page is the next page number onMore will fetch: loadData sets it to 1 and the handler raises
	 * it after each good page. isMore is 1 while a load-more result is on its way.
	 */
	private int page,isMore = 0;
	/**
	 * gId stays "0" except for a moment inside onItemClick, so only row taps report a goods id to
	 * postStatistics.
	 */
	private String gId = "0",pid,today;
	/**
	 * Scroll position and top offset of the two category lists, saved when pop_fenlei closes and
	 * restored with setSelectionFromTop when it opens again.
	 */
	private int index_fenlei, top_fenlei, index_fenlei_2nd, top_fenlei_2nd;
	/**
	 * Set by setShaixuan; when false, reserve, holidays and mid are left out of the goods URL.
	 */
	private boolean show_shaixuan;
	/**
	 * Display size read once in onCreate; each popup's size is a fraction of it.
	 */
	private int popupWindow_width,screenWidth,screenHight;

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Footer visibility follows hasMore, which the loader thread set before sending this
			// message.
			if (!hasMore && hasFooter) {
				mFooterView.setVisibility(View.GONE);
			} else if (hasMore && hasFooter) {
				mFooterView.setVisibility(View.VISIBLE);
			}
			// The adapter gets a copy of the list, taken here on the UI thread, so the loader
			// thread never changes rows under the ListView.
			listAdapter.list = new ArrayList<HashMap<String, String>>(list);
			listAdapter.notifyDataSetChanged();
			// 增加在加载更多结束后listview的位置不变的跳转
			if (isMore == 1) {
				isMore = 0;
			} else {
				mListView.setSelection(0);
			}

			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// Page 1 was just shown, so page becomes 2, the page that onMore asks for next.
				page++;
				vf_load.setDisplayedChild(1);
				break;
			// A load error shows the message child with btn_reload, which runs loadData again with
			// the same filters.
			case WHAT_DID_LOAD_WSS:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.VISIBLE);
				break;
			// An empty goods answer is a result, not an error, so the reload button is hidden.
			case WHAT_DID_LOAD_WSS_NOMORE:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.GONE);
				break;
			case WHAT_DID_WSS:
				Toast.makeText(ZhongxinActivity.this, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				// A failed page is fetched again on the next scroll; an empty one ended paging.
				loadAgain = hasMore;
				footer_reback();
				break;
			// 处理加载更多
			case WHAT_DID_MORE:
				// Example: after page 2 arrives, page becomes 3 for the next scroll.
				page++;
				loadAgain = true; // 加载完更多开启一次允许加载更多
				footer_reback();
				break;

			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zhongxin);
		Intent intent = getIntent();
		// mallId and name come from the starting Intent; mallId goes into every goods, merchant
		// and statistics request.
		mallId = intent.getStringExtra("mallId");
		name = intent.getStringExtra("name");

		WindowManager mWm = getWindowManager();
		Display display = mWm.getDefaultDisplay();

		screenWidth = display.getWidth();
		screenHight = display.getHeight();
		// Example: a 720-pixel-wide screen gives a 648-pixel-wide category popup, using integer
		// arithmetic.
		popupWindow_width = screenWidth * 9/10;
		
		rel_pop = (RelativeLayout) findViewById(R.id.rel_pop);
		list = new ArrayList<HashMap<String, String>>();
		vf_load = (ViewFlipper) findViewById(R.id.vf_load);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		btn_shaixuan = (ImageButton) findViewById(R.id.btn_shaixuan);
		btn_paixu = (RelativeLayout) findViewById(R.id.btn_paixu);
		tv_wss = (TextView) findViewById(R.id.tv_wss);
		mListView = (ListView) findViewById(R.id.pull_down_view);
		tv_zhongxin = (TextView) findViewById(R.id.tv_zhongxin);
		tv_zhongxin.setText(name);
		tv_fenlei = (TextView) findViewById(R.id.tv_fenlei);
		tv_shangjia = (TextView) findViewById(R.id.tv_shangjia);
		tv_bg = (TextView) findViewById(R.id.bg_view);
		tv_paixu = (TextView) findViewById(R.id.tv_paixu);

		// The adapter starts on an empty copy, and mUIHandler swaps in a new copy after each load.
		listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
		createfooter();
		mListView.setAdapter(listAdapter);

		mListView.setOnItemClickListener(this);

		// These start empty so the first loadData fetches categories and merchants.
		list_fenlei = new ArrayList<HashMap<String, String>>();
		list_shangjia = new ArrayList<HashMap<String, String>>();
		list_paixu = new ArrayList<HashMap<String, String>>();

		// order_name and order_id are paired by index, so order_id must be at least as long as
		// order_name.
		for (int j = 0; j < order_name.length; j++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("name", order_name[j]);
			map.put("id", order_id[j]);
			list_paixu.add(map);
		}

		btn_fenlei = (RelativeLayout) findViewById(R.id.btn_fenlei);
		btn_shangjia = (RelativeLayout) findViewById(R.id.btn_shangjia);

		// Shown only after a load error; it reloads with the current filters.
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

		btn_fenlei.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// tv_bg is shown behind each dropdown and hidden again by that popup's dismiss
				// listener.
				tv_bg.setVisibility(View.VISIBLE);
				btn_fenlei
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.btn_shangquan_selected));
				// 实例化一个popwindow视图
				View popView = LayoutInflater.from(ZhongxinActivity.this)
						.inflate(R.layout.pop_erji, null);
				lv_fenlei = (ListView) popView.findViewById(R.id.lv_yiji);
				lv_fenlei_2nd = (ListView) popView.findViewById(R.id.lv_erji);
				// The adapter highlights memory_position_fenlei, so the last chosen first-level
				// row shows as selected when the popup reopens.
				final ConditionAdapter condition_category = new ConditionAdapter(
						list_fenlei, ZhongxinActivity.this,
						memory_position_fenlei, 0);
				lv_fenlei.setAdapter(condition_category);
				lv_fenlei.setSelectionFromTop(index_fenlei, top_fenlei);
				lv_fenlei.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						clearKeyId();
						// Tapping the row that is already selected does nothing, so the
						// second-level list stays as it is.
						if (position != memory_position_fenlei) {
							memory_position_fenlei_2nd = 0;
							memory_position_fenlei = position;
							condition_category
									.setMemoryPosition(memory_position_fenlei);
							condition_category.notifyDataSetChanged();

							// Same parsing as when the popup opens, but for the newly tapped row.
							final ArrayList<HashMap<String, String>> list_fenlei_erji = new ArrayList<HashMap<String, String>>();
							if (list_fenlei.size() != 0) {
								// keywords holds the toString text of the list that loadData built
								// for this category, and JSONArray reads it back here. Slashes are
								// swapped for | before parsing and swapped back in each name
								// afterwards.
								String keywords = list_fenlei.get(position)
										.get("keywords").replace("/", "|");
								try {
									JSONArray akarr = new JSONArray(keywords);
									for (int i = 0; i < akarr.length(); i++) {
										HashMap<String, String> m = new HashMap<String, String>();
										JSONObject akobj = akarr
												.getJSONObject(i);
										m.put("id", akobj.getString("id"));
										m.put("name",
												akobj.getString("name").replace(
														"|", "/"));
										list_fenlei_erji.add(m);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							// Size 1 means only the 全部 row that loadData puts first, so the
							// category has no subcategories. It is applied at once and the popup
							// closes. Otherwise the second-level list is refilled and the user
							// picks from it.
							if (list_fenlei_erji.size() == 1) {
								tv_fenlei.setText(list_fenlei.get(position)
										.get("name"));
								cateId = list_fenlei.get(position).get("id");
								pid = list_fenlei.get(position).get("pid");
								// A category without subcategories is its own parent, for the people filter.
								p_id = cateId;
								// Category and merchant filters exclude each other: picking a
								// category resets the merchant label to row 0, 全部商家, and clears
								// sId.
								tv_shangjia.setText(list_shangjia.get(0).get(
										"name"));
								sId = null;
								loadData();
								pop_fenlei.dismiss();
							} else {
								SimpleAdapter erjiAdapter = new SimpleAdapter(
										ZhongxinActivity.this, list_fenlei_erji,
										R.layout.fenlei_2nd_item,
										new String[] { "name" },
										new int[] { android.R.id.text1 });
								lv_fenlei_2nd.setAdapter(erjiAdapter);
							}

							// Replaces the listener set when the popup opened, so taps read the
							// list_fenlei_erji built for the newly tapped row.
							lv_fenlei_2nd
									.setOnItemClickListener(new OnItemClickListener() {

										public void onItemClick(
												AdapterView<?> arg0, View arg1,
												int position, long arg3) {
											memory_position_fenlei_2nd = position;
											// Row 0 is the 全部 row, so the label shows the parent's
											// name instead of 全部; its id is the parent's own id.
											if (position == 0) {
												tv_fenlei
														.setText(list_fenlei
																.get(memory_position_fenlei)
																.get("name"));
											} else {
												tv_fenlei
														.setText(list_fenlei_erji
																.get(position)
																.get("name"));
											}
											cateId = list_fenlei_erji.get(
													position).get("id");
											p_id = list_fenlei.get(
													memory_position_fenlei).get(
													"id");
											tv_shangjia.setText(list_shangjia
													.get(0).get("name"));
											sId = null;
											loadData();
											pop_fenlei.dismiss();
										}
									});
						}
					}

				});

				// Builds the second level for the row remembered from the last choice, so
				// reopening the popup shows the same subcategories.
				final ArrayList<HashMap<String, String>> list_fenlei_erji = new ArrayList<HashMap<String, String>>();
				if (list_fenlei.size() != 0) {
					String keywords = list_fenlei.get(memory_position_fenlei)
							.get("keywords").replace("/", "|");
					try {
						JSONArray akarr = new JSONArray(keywords);
						for (int i = 0; i < akarr.length(); i++) {
							HashMap<String, String> m = new HashMap<String, String>();
							JSONObject akobj = akarr.getJSONObject(i);
							m.put("id", akobj.getString("id"));
							m.put("name",
									akobj.getString("name").replace("|", "/"));
							list_fenlei_erji.add(m);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				SimpleAdapter erjiAdapter = new SimpleAdapter(
						ZhongxinActivity.this, list_fenlei_erji,
						R.layout.fenlei_2nd_item, new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_fenlei_2nd.setAdapter(erjiAdapter);
				// Restores the scroll offsets saved by the dismiss listener below.
				lv_fenlei_2nd.setSelectionFromTop(index_fenlei_2nd,
						top_fenlei_2nd);
				lv_fenlei_2nd.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						memory_position_fenlei_2nd = position;
						// Row 0 carries the parent's own id. Example: parent id 5 with 全部 picked
						// gives cateId 5 and p_id 5, and the label shows the parent's name.
						if (position == 0) {
							tv_fenlei.setText(list_fenlei.get(
									memory_position_fenlei).get("name"));
						} else {
							tv_fenlei.setText(list_fenlei_erji.get(position)
									.get("name"));
						}
						cateId = list_fenlei_erji.get(position).get("id");
						p_id = list_fenlei.get(memory_position_fenlei).get(
								"id");
						tv_shangjia.setText(list_shangjia.get(0).get("name"));
						sId = null;
						loadData();
						pop_fenlei.dismiss();
					}
				});
				// Half of the width the popup leaves free. Example: a 720-pixel screen gives -324
				// + 360 = 36, half of 720 - 648. The offset is measured from btn_fenlei's left
				// edge.
				int xPox = -screenWidth * 9 / 20 + screenWidth / 2;
				// Width is 9/10 and height is 3/5 of the screen; a 720x1280 screen gives 648x768.
				pop_fenlei = new PopupWindow(popView, popupWindow_width,
						screenHight * 3/5);
				pop_fenlei.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.app_lb_bg));
				pop_fenlei.setContentView(popView);
				// Focusable with a background lets a tap outside or the back key close the popup,
				// which runs onDismiss.
				pop_fenlei.setFocusable(true);
				pop_fenlei.showAsDropDown(btn_fenlei, xPox, 0);
				pop_fenlei.setOnDismissListener(new OnDismissListener() {
					public void onDismiss() {
						tv_bg.setVisibility(View.INVISIBLE);
						btn_fenlei
								.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.btn_shangquan));
						// Saves each list's first visible row and its top offset; a list with no
						// child views gives offset 0.
						index_fenlei = lv_fenlei.getFirstVisiblePosition();
						View v = lv_fenlei.getChildAt(0);
						top_fenlei = (v == null) ? 0 : v.getTop();
						index_fenlei_2nd = lv_fenlei_2nd
								.getFirstVisiblePosition();
						View v1 = lv_fenlei_2nd.getChildAt(0);
						top_fenlei_2nd = (v1 == null) ? 0 : v1.getTop();
					}
				});
			}
		});

		btn_shangjia.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_bg.setVisibility(View.VISIBLE);
				btn_shangjia
						.setBackgroundDrawable(getResources().getDrawable(
								R.drawable.btn_fenlei_selected));
				View popView = LayoutInflater.from(ZhongxinActivity.this)
						.inflate(R.layout.pop_fenlei, null);
				lv_shangjia = (ListView) popView.findViewById(R.id.lv_fenlei);
				SimpleAdapter adapter = new SimpleAdapter(
						ZhongxinActivity.this, list_shangjia,
						R.layout.paixu_item, new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_shangjia.setAdapter(adapter);
				lv_shangjia.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						// Row 0 is 全部商家 with a null sId, so picking it removes the merchant
						// filter.
						tv_shangjia.setText(list_shangjia.get(position).get(
								"name"));
						sId = list_shangjia.get(position).get("sId");
						// Picking a merchant resets the category label to the first category and
						// clears cateId. p_id from the earlier category is left as it was.
						tv_fenlei.setText(list_fenlei.get(0).get("name"));
						cateId = null;
						loadData();
						pop_shangjia.dismiss();
					}
				});

				// One third of the screen wide and two thirds high.
				pop_shangjia = new PopupWindow(popView, screenWidth / 3,
						screenHight * 2/3);

				pop_shangjia.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.app_shangjia_bg));
				pop_shangjia.setContentView(popView);
				pop_shangjia.setFocusable(true);
				pop_shangjia.showAsDropDown(btn_shangjia, 0, 0);
				pop_shangjia.setOnDismissListener(new OnDismissListener() {
					public void onDismiss() {
						tv_bg.setVisibility(View.INVISIBLE);
						btn_shangjia.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.btn_fenlei));
					}
				});
			}
		});

		btn_paixu.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				tv_bg.setVisibility(View.VISIBLE);
				btn_paixu.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_paixu_selected));
				View popView = LayoutInflater.from(ZhongxinActivity.this)
						.inflate(R.layout.pop_fenlei, null);
				ListView lv_paixu = (ListView) popView.findViewById(R.id.lv_fenlei);
				SimpleAdapter adapter = new SimpleAdapter(
						ZhongxinActivity.this, list_paixu, R.layout.paixu_item,
						new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_paixu.setAdapter(adapter);
				lv_paixu.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int position, long arg3) {
						tv_paixu.setText(list_paixu.get(position).get("name"));
						// sort is the order_id at the same index as the tapped name; for example
						// 价格最低 gives "3".
						sort = list_paixu.get(position).get("id");
						loadData();
						pop_paixu.dismiss();
					}
				});

				// The height wraps the five sort rows.
				pop_paixu = new PopupWindow(popView, screenWidth / 3,LayoutParams.WRAP_CONTENT);

				pop_paixu.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.app_rb_bg));
				pop_paixu.setContentView(popView);
				pop_paixu.setFocusable(true);
				pop_paixu.showAsDropDown(btn_paixu, 0, 0);
				pop_paixu.setOnDismissListener(new OnDismissListener() {
					public void onDismiss() {
						tv_bg.setVisibility(View.INVISIBLE);
						btn_paixu.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.btn_paixu));
					}
				});
			}
		});

		btn_shaixuan.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The filter popup is built from a fresh layout on each tap, and its switches
				// start from the current field values.
				View popView = LayoutInflater.from(ZhongxinActivity.this).inflate(R.layout.pop_shaixuan, null);
				final ImageButton btn_reserve = (ImageButton) popView
						.findViewById(R.id.btn_reserve);
				final ImageButton btn_holidays = (ImageButton) popView
						.findViewById(R.id.btn_holidays);
				ImageButton btn_sub = (ImageButton) popView.findViewById(R.id.btn_sub);
				
				RelativeLayout btn_renshu_buxian = (RelativeLayout) popView
						.findViewById(R.id.btn_renshu_buxian);
				RelativeLayout btn_renshu_1 = (RelativeLayout) popView
						.findViewById(R.id.btn_renshu_1);
				RelativeLayout btn_renshu_2 = (RelativeLayout) popView
						.findViewById(R.id.btn_renshu_2);
				RelativeLayout btn_renshu_3 = (RelativeLayout) popView
						.findViewById(R.id.btn_renshu_3);
				RelativeLayout btn_renshu_5 = (RelativeLayout) popView
						.findViewById(R.id.btn_renshu_5);
				RelativeLayout btn_renshu_10 = (RelativeLayout) popView
						.findViewById(R.id.btn_renshu_10);
				RelativeLayout btn_renshu_baoxiang = (RelativeLayout) popView
						.findViewById(R.id.btn_renshu_baoxiang);
				RelativeLayout btn_renshu_daijinquan = (RelativeLayout) popView
						.findViewById(R.id.btn_renshu_daijinquan);

				LinearLayout ll_renshu = (LinearLayout) popView.findViewById(R.id.ll_renshu);
				
				TextView t0 = (TextView) popView.findViewById(R.id.t0);
				TextView t1 = (TextView) popView.findViewById(R.id.t1);
				TextView t2 = (TextView) popView.findViewById(R.id.t2);
				TextView t3 = (TextView) popView.findViewById(R.id.t3);
				TextView t5 = (TextView) popView.findViewById(R.id.t5);
				TextView t10 = (TextView) popView.findViewById(R.id.t10);
				TextView t11 = (TextView) popView.findViewById(R.id.t11);
				TextView t12 = (TextView) popView.findViewById(R.id.t12);

				// The people row shows only under parent category "1", the same test that decides
				// whether mid is sent.
				if ("1".equals(p_id)) {
					ll_renshu.setVisibility(View.VISIBLE);
				}else{
					ll_renshu.setVisibility(View.GONE);
				}
				
				//ImageButton 开关
				if ((reserve == null) || reserve.equals("0")) {
					btn_reserve.setImageResource(R.drawable.btn_kaiguan_g);
				} else if (reserve.equals("1")) {
					btn_reserve.setImageResource(R.drawable.btn_kaiguan_k);
				}
				btn_reserve.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((reserve == null) || reserve.equals("0")) {
							reserve = "1";
							btn_reserve.setImageResource(R.drawable.btn_kaiguan_k);
						} else if (reserve.equals("1")) {
							reserve = "0";
							btn_reserve.setImageResource(R.drawable.btn_kaiguan_g);
						}
					}
				});
				if ((holidays == null) || holidays.equals("0")) {
					btn_holidays.setImageResource(R.drawable.btn_kaiguan_g);
				} else if (holidays.equals("1")) {
					btn_holidays.setImageResource(R.drawable.btn_kaiguan_k);
				}
				// today follows holidays on each tap; both are part of the dismiss snapshot.
				btn_holidays.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if ((holidays == null) || holidays.equals("0")) {
							holidays = "1";
							today = "1";
							btn_holidays.setImageResource(R.drawable.btn_kaiguan_k);
						} else if (holidays.equals("1")) {
							holidays = "0";
							today = "0";
							btn_holidays.setImageResource(R.drawable.btn_kaiguan_g);
						}
					}
				});
				// These arrays are refilled with the new popup's views each time it opens, while
				// indexRenshu keeps the choice between openings. whiteIndex may still hold a choice
				// that closing without submit undid, until setTextColor(indexRenshu) below. Both
				// arrays and shaixuan_renshu need 8 slots in the same order.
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

				setTextColor(indexRenshu);

				// Each button moves both the highlight and the white text to its own slot, in this
				// order.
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

				// Marks the remembered choice when the popup opens; setRenshu moves this mark on
				// later taps.
				for (int i = 0; i < shaixuan_btn.length; i++) {
					if (i == indexRenshu) {
						shaixuan_btn[i]
								.setBackgroundResource(R.drawable.btn_renshu_pre);
					} else {
						shaixuan_btn[i]
								.setBackgroundResource(R.drawable.btn_renshu);
					}
				}
				
				// The dismiss listener is removed before dismiss. Otherwise the restore would put
				// back the old filters while loadData's thread is about to read the new ones.
				btn_sub.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						loadData();
						pop_shaixuan.setOnDismissListener(null);
						pop_shaixuan.dismiss();
					}
				});

				// Sized to wrap its layout and shown in the middle of the root view.
				pop_shaixuan = new ZhongxinPop(popView,LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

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
				pop_shaixuan.showAtLocation((View) findViewById(R.id.mian), Gravity.CENTER, 0, 0);
				

			}
		});

		loadData();
		setShaixuan();
	}

	/**
	 * Draws the first-level category rows from list_fenlei and marks memoryPosition as selected.
	 * Each map must carry keywords and name.
	 */
	private class ConditionAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, String>> data;
		private Context context;
		/**
		 * An is2nd other than 0 turns the selection mark off for every row; the one construction
		 * here passes 0.
		 */
		private int memoryPosition, is2nd;

		private ConditionAdapter(ArrayList<HashMap<String, String>> data,
				Context context, int memroyPosition, int is2nd) {
			this.data = data;
			this.context = context;
			this.memoryPosition = memroyPosition;
			this.is2nd = is2nd;
		}

		private class ViewHolder {
			private TextView name;

			public ViewHolder(View v) {
				name = (TextView) v.findViewById(R.id.text1);
			}
		}

		/**
		 * Callers follow this with notifyDataSetChanged so the mark moves to the new row.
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

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// Inflates and tags a holder only for new views; recycled views reuse their tagged
			// holder.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.fenlei_item, null);

				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			String keywords = getItem(position).get("keywords");

			// The background depends only on the length of the keywords text, which grows with the
			// number of subcategories after the 全部 row.
			if (keywords.length() < 22) {
				holder.name.setBackgroundResource(R.drawable.line_blank_selector);
			} else {
				holder.name.setBackgroundResource(R.drawable.line_selector);
			}

			holder.name.setText(this.getItem(position).get("name"));

			if (is2nd == 0) {
				if (memoryPosition == position) {
					holder.name.setSelected(true);
				} else {
					holder.name.setSelected(false);
				}
			} else {
				holder.name.setSelected(false);
			}
			return convertView;
		}

	}

	private void setRenshu(int i) {
		// Clears the old slot's highlight before moving indexRenshu, so only one button carries
		// btn_renshu_pre at a time.
		shaixuan_btn[indexRenshu].setBackgroundResource(R.drawable.btn_renshu);
		indexRenshu = i;
		shaixuan_btn[indexRenshu]
				.setBackgroundResource(R.drawable.btn_renshu_pre);

	}

	/**
	 * This is the same swap for the text colour. Every button calls both methods with the same
	 * index, so whiteIndex follows indexRenshu while the popup is open. Closing the popup without
	 * submit puts back indexRenshu but not whiteIndex, and the setTextColor(indexRenshu) call made
	 * when the popup next opens brings them back in line.
	 */
	private void setTextColor(int i) {
		shuaixuan_text[whiteIndex].setTextColor(Color.BLACK);
		whiteIndex = i;
		shuaixuan_text[i].setTextColor(Color.WHITE);
	}

	/**
	 * This adapter shows a copy of the list that loadData and onMore fill, taken by the handler,
	 * and it relies on the keys those loaders put into each row.
	 */
	private class ListAdapter extends BaseAdapter {

		/**
		 * Caches a row's views. index is the row position the favourite button acts on.
		 */
		private class ViewHolder {
			TextView tv_name, tv_shopPrice, tv_marketPrice, tv_sname, tv_range, tv_address;
			ImageView iv_img,iv_img_myy;
			ImageButton btn_shoucang;
			int index;
			FrameLayout fl_img;
		}

		private LayoutInflater inflater = LayoutInflater
				.from(ZhongxinActivity.this);

		/**
		 * A copy owned by the adapter; only mUIHandler replaces it.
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.pulldown_item_zhongxin, null);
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
				holder.fl_img = (FrameLayout) convertView.findViewById(R.id.fl_img);
				holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
				holder.tv_range = (TextView) convertView.findViewById(R.id.tv_range);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// The loaders store "" for a missing address, sname and siteName, so the equals calls
			// below always have a value.
			final HashMap<String, String> map = list.get(position);
			
			String sname = map.get("sname");
			String address=map.get("address");
			if (!address.equals("")) {
				holder.tv_address.setVisibility(View.VISIBLE);
				holder.tv_address.setText(address);
			}else{
				holder.tv_address.setVisibility(View.GONE);
			}
			if (!sname.equals("")) {
				holder.tv_sname.setVisibility(View.VISIBLE);
				holder.tv_sname.setText(sname);
			}else{
				holder.tv_sname.setVisibility(View.GONE);
			}
			
			// The goods-count line shows only when there is no merchant filter.
			if (sId != null) {
				holder.tv_range.setVisibility(View.GONE);
			} else {
				holder.tv_range.setVisibility(View.VISIBLE);
				// The red span runs from index 1 for the length of the count, so it assumes
				// R.string.shangpin_num_prefix is exactly one character. Example: count "12" gives the
				// span [1, 3).
				String str = getResources().getString(R.string.shangpin_num_prefix)+ map.get("shangpin_num") + getResources().getString(R.string.shangpin_num_suffix);
				SpannableStringBuilder style=new SpannableStringBuilder(str);
				style.setSpan(new ForegroundColorSpan(Color.RED),1,map.get("shangpin_num").length()+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
				holder.tv_range.setText(style);
			}

			String siteName = map.get("siteName");
			if (!siteName.equals("")) {
				// Example: siteName "A" and name "B" show as "A | B".
				holder.tv_name.setText(siteName + " | " + map.get("name"));
			} else {
				holder.tv_name.setText(map.get("name"));
			}

			holder.tv_shopPrice.setText("\uffe5" + map.get("shopPrice"));
			SpannableString ss = new SpannableString("\uffe5"
					+ map.get("marketPrice"));
			ss.setSpan(new StrikethroughSpan(), 0, ss.length(),
					Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.tv_marketPrice.setText(ss);

			// index is rewritten on each bind, so a recycled row's favourite button acts on the
			// row it now shows.
			holder.index = position;
			final ViewHolder holder1 = holder;
			holder.btn_shoucang.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// An empty uid means no user is logged in, so a toast asks the user to log in
					// instead.
					if(!"".equals(TgTabActivity.uid)){
						// ShoucangTask gets parallel key and value arrays (uid, the row's id,
						// act=add) plus the success text, and it is run with the url_shoucang
						// address.
						ShoucangTask scTask = new ShoucangTask(ZhongxinActivity.this,
								new String[] { "uid", "gid", "act" },
								new String[] { TgTabActivity.uid, list
										.get(holder1.index).get("id"), "add" }, "收藏成功！");
						scTask.execute(new String[] { getResources().getString(
								R.string.url)
								+ getResources().getString(
										R.string.url_shoucang), });
					}else{
						Toast.makeText(ZhongxinActivity.this, "请先登录！", Toast.LENGTH_LONG).show();
						
					}
					
				}
			});

			// The wutu preference is read for each bound row: "0" loads smallImg into iv_img and
			// "1" hides the image frame.
			String wutu = getSharedPreferences("userInfo", Context.MODE_PRIVATE).getString("wutu", "0");

			if ("0".equals(wutu)) {
				Location.aq.id(holder.iv_img).image(map.get("smallImg"));
			} else if ("1".equals(wutu)) {
				holder.fl_img.setVisibility(View.GONE);
			}
			
			// The reserve badge shows only when the row's reserve is "1"; the loaders store ""
			// when the field is absent.
			if("1".equals(map.get("reserve"))){
				holder.iv_img_myy.setVisibility(View.VISIBLE);
			}else{
				holder.iv_img_myy.setVisibility(View.GONE);
			}
			return convertView;
		}
	}

	/**
	 * Starts a new query from page 1. It shows the loading child, then fetches on a worker thread
	 * whatever is missing and posts one message to mUIHandler.
	 */
	private void loadData() {
		vf_load.setDisplayedChild(0);
		// The filter button, and whether the filters are sent, follow the category of this load.
		setShaixuan();
		new Thread(new Runnable() {
			String wss;
			Message msg;

			public void run() {
				try {
					// Categories are fetched only while list_fenlei is empty, so later loads reuse
					// them.
					if (list_fenlei.size() == 0) {
						String url_fenlei = getResources().getString(R.string.url)
								+ getResources().getString(R.string.url_fenlei)+"?version=new";
						System.out.println("list_fenlei---" + list_fenlei);
						String jsonString_fenlei = HttpUtil.doGet(url_fenlei);
						System.out.println("jsonString_fenlei---" + jsonString_fenlei);
						// An answer of exactly "[]\n" counts as empty.
						if (jsonString_fenlei != null
								&& !jsonString_fenlei.equals("[]\n")) {
							JSONArray arr = new JSONArray(jsonString_fenlei);
							for (int i = 0; i < arr.length(); i++) {

								JSONObject obj = arr.getJSONObject(i);
								String id = obj.getString("id");
								// Three category ids are left out of list_fenlei.
								if(!"4".equals(id)&&!"6".equals(id)&&!"18".equals(id)){
									ArrayList<HashMap<String, String>> list_fenlei_erji = new ArrayList<HashMap<String, String>>();
									HashMap<String, String> map = new HashMap<String, String>();
									map.put("id", id);
									map.put("pid", obj.getString("pid"));
									map.put("name", obj.getString("name"));
									
									// keywords becomes the toString text of a list whose first row
									// is 全部 with the category's own id, followed by the
									// subcategories; the popup code parses that text back.
									JSONArray arr1 = (JSONArray) obj.get("keywords");
									
									HashMap<String, String> map1 = new HashMap<String, String>();
									map1.put("id", obj.getString("id"));
									map1.put("name", "全部");
									list_fenlei_erji.add(map1);
									
									for(int j = 0; j < arr1.length();j++){
										HashMap<String, String> map11 = new HashMap<String, String>();
										JSONObject obj1 = arr1.getJSONObject(j);
										map11.put("id", obj1.getString("id"));
										map11.put("name", obj1.getString("name"));
										list_fenlei_erji.add(map11);
									}
									map.put("keywords",list_fenlei_erji.toString());
									list_fenlei.add(map);
								}
							}
							// The category button becomes clickable once categories have loaded.
							btn_fenlei.setClickable(true);
						} else {
							wss = "没有类别信息！";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}
					}
					// Merchants are fetched once for this mall, just like the categories.
					if (list_shangjia.size() == 0) {
						String url_shangquan = getResources().getString(R.string.url)
								+ getResources().getString(R.string.url_shangjia) + "?mallId=" + mallId;
						String jsonString_shangquan = HttpUtil.doGet(url_shangquan);

						if (jsonString_shangquan != null
								&& !jsonString_shangquan.equals("[]\n")) {
							JSONArray arr = new JSONArray(jsonString_shangquan);
							// Row 0 is 全部商家 with a null sId, which the merchant popup uses to
							// clear the filter.
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("sId", null);
							map.put("mallId", mallId);

							map.put("name", "全部商家");
							list_shangjia.add(map);

							for (int i = 0; i < arr.length(); i++) {
								HashMap<String, String> map1 = new HashMap<String, String>();
								JSONObject obj = arr.getJSONObject(i);
								map1.put("sId", obj.getString("sId"));
								map1.put("mallId", obj.getString("mallId"));
								map1.put("name", obj.getString("name"));
								list_shangjia.add(map1);
							}
							btn_shangjia.setClickable(true);
						} else {
							wss = "没有商家信息！";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}
					}

					// Paging state is reset for the new query before the request goes out.
					hasMore = true;
					loadAgain = true;
					// Emptied here on the worker thread; the adapter keeps showing its own copy
					// until the handler replaces it.
					list.clear();
					page=1;
					String url_shangpin;

					// Example with sId null, cateId 7, reserve 1 under a shown filter, holidays
					// null and sort 2:
					// ?page=1&pagesize=10&mallId=…&cateId=7&reserve=1&sort=2&version=new.
					url_shangpin = getResources().getString(R.string.url)
							+ getResources().getString(R.string.url_zhongxin)
							+ "?page=" + page + "&pagesize=10" + "&mallId=" + mallId;
					
					if (sId != null) {
						url_shangpin += "&sId=" + sId;
					}
					if (cateId != null) {
						url_shangpin += "&cateId=" + cateId;
					}
					if(show_shaixuan){
						if (reserve != null) {
							url_shangpin += "&reserve=" + reserve;
						}
						if (holidays != null) {
							url_shangpin += "&holidays=" + holidays;
						}
						// mid is sent only under parent category "1", where the popup offers it,
						// with a non-zero index. Index 0 is btn_renshu_buxian and maps to null in
						// shaixuan_renshu.
						if(indexRenshu != 0 && "1".equals(p_id)){
							url_shangpin+= "&mid=" + shaixuan_renshu[indexRenshu];
						}
					}
					if (sort != null) {
						url_shangpin += "&sort=" + sort;
					}
					url_shangpin +="&version=new";
					
					String jsonString = HttpUtil.doGet(url_shangpin);
					System.out.println("url_shangpin----------" + url_shangpin);
					// Statistics are posted after the goods request, while page is still 1.
					postStatistics();
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							
							// Optional keys default to "" so ListAdapter can compare them. tel and
							// tel1 are left out when absent and reach the shop Intent as null.
							if(obj.has("address")){
								map.put("address", obj.getString("address"));
							} else{
								map.put("address","");
							}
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
							if (obj.has("url")) {
								map.put("url", obj.getString("url"));
							} else {
								map.put("url", "");
							}
							map.put("id", obj.getString("id"));
							map.put("shangpin_num", obj.getString("nums"));
							map.put("shId", obj.getString("shId"));
							if (obj.has("tel")) {
								map.put("tel", obj.getString("tel"));
							}
							if (obj.has("tel1")) {
								map.put("tel1", obj.getString("tel1"));
							}
							if (obj.has("reserve")) {
								map.put("reserve", obj.getString("reserve"));
							} else {
								map.put("reserve", "");
							}
							list.add(map);
						}
						// A short page marks the end: 10 rows keep paging on, while 7 rows turn it
						// off and the handler hides the footer.
						if (arr.length() < 10 ) {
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

				// WHAT_DID_LOAD_DATA does not read msg.obj. wss can be set there too, when an
				// empty category or merchant answer set it above and the products still loaded.
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}

	// 加载更多
	public void onMore() {
		// Fetches the page number held in page with the same filters as loadData, appends its rows
		// to list and posts the result. The handler then shows the rows and raises page.
		new Thread(new Runnable() {
			String wss;
			Message msg;

			public void run() {
				try {
					String url_shangpin = getResources().getString(R.string.url)
							+ getResources().getString(R.string.url_zhongxin)
							+ "?page=" + page + "&pagesize=10" + "&mallId=" + mallId;
					if (sId != null) {
						url_shangpin += "&sId=" + sId;
					}
					if (cateId != null) {
						url_shangpin += "&cateId=" + cateId;
					}
					if(show_shaixuan){
						if (reserve != null) {
							url_shangpin += "&reserve=" + reserve;
						}
						if (holidays != null) {
							url_shangpin += "&holidays=" + holidays;
						}
						if(indexRenshu != 0 && "1".equals(p_id)){
							url_shangpin+= "&mid=" + shaixuan_renshu[indexRenshu];
						}
					}
					if (sort != null) {
						url_shangpin += "&sort=" + sort;
					}
					// isMore is set before the request, so whatever message follows, a failed
					// request too, the handler keeps the current scroll position instead of
					// jumping to row 0. The handler resets it.
					isMore = 1;
					String jsonString = HttpUtil.doGet(url_shangpin+ "&version=new");

					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							if(obj.has("address")){
								map.put("address", obj.getString("address"));
							} else{
								map.put("address","");
							}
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
							if (obj.has("url")) {
								map.put("url", obj.getString("url"));
							} else {
								map.put("url", "");
							}
							map.put("id", obj.getString("id"));
							map.put("shangpin_num", obj.getString("nums"));
							map.put("shId", obj.getString("shId"));
							if (obj.has("tel")) {
								map.put("tel", obj.getString("tel"));
							}
							if (obj.has("tel1")) {
								map.put("tel1", obj.getString("tel1"));
							}
							if (obj.has("reserve")) {
								map.put("reserve", obj.getString("reserve"));
							} else {
								map.put("reserve", "");
							}
							// Appended on the worker thread; the ListView sees the new rows only
							// once the handler copies list.
							list.add(map);

						}
						msg = mUIHandler.obtainMessage(WHAT_DID_MORE);

						// Same end-of-paging rule as loadData, set before the message is sent.
						if (arr.length() < 10  ) {
							hasMore = false;
							loadAgain = false;
						}

					} else {
						// An empty page ends paging, and the handler then leaves loadAgain false.
						hasMore = false;
						loadAgain = false;
						wss = "没有更多了！";
						msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
					}

				} catch (HttpHostConnectException e) {
					// page was not raised on a failure, so a retry asks for the same page number.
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

	
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows whose count is "1" open the single-goods page by its url; all others open the shop
		// page with the row's shop fields.
		if("1".equals(list.get(position).get("shangpin_num"))){
			// gId is set only for the statistics call, which reads it while building its arrays,
			// and then goes back to "0".
			gId = list.get(position).get("id");
			postStatistics();
			gId = "0";
			Intent intent = new Intent(this, ShangpinActivity.class);
			intent.putExtra("url", list.get(position).get("url"));
			intent.putExtra("shangpin_num", list.get(position).get("shangpin_num"));
			startActivity(intent);
		}else{
			Intent intent = new Intent(this,ShopActivity.class);
			intent.putExtra("zhongxin", "zhongxin");
			intent.putExtra("mallId", mallId);
			intent.putExtra("address", list.get(position).get("address"));
			intent.putExtra("tel", list.get(position).get("tel"));
			intent.putExtra("tel1", list.get(position).get("tel1"));
			intent.putExtra("shopname", list.get(position).get("sname"));
			intent.putExtra("shId", list.get(position).get("shId"));
			intent.putExtra("shangpin_num", list.get(position).get("shangpin_num"));		
			startActivity(intent);
		}
	}

	/**
	 * Runs once, guarded by hasFooter. It adds the footer row and the scroll listener that calls
	 * onMore.
	 */
	private void createfooter() {
		if (!hasFooter) {
			// 创建对象，这句话一定要在为ListView绑定Adapter之前，否则会报错
			mFooterView = LayoutInflater.from(this).inflate(
					R.layout.pulldown_footer, null);
			mFooterTextView = (TextView) mFooterView.findViewById(R.id.pulldown_footer_text);
			mFooterLoadingView = mFooterView.findViewById(R.id.pulldown_footer_loading);
			// A click handler that does nothing, so taps on the footer are handled there.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
				}
			});
			// 增加滚动监听的事件
			mListView.setOnScrollListener(new OnScrollListener() {
				private int lastItemIndex;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					// Only a scroll that stops at the last goods row counts.
					if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
						if (lastItemIndex == listAdapter.getCount() - 1) {
							// The footer switches to its loading text even when loadAgain is false
							// and no page is requested.
							mFooterTextView.setText(getResources().getString(R.string.loading));
							mFooterLoadingView.setVisibility(View.VISIBLE);
							// loadAgain is cleared before the request starts, so further idle
							// events at the bottom cannot start a second fetch. WHAT_DID_MORE,
							// WHAT_DID_WSS after a failed page, or loadData set it back to true.
							// After an empty page, no further page loads until loadData runs.
							if(loadAgain){
								loadAgain = false; 
								onMore();
							}
							// A statistics post goes out on every stop at the bottom, whether or
							// not a page was requested.
							postStatistics();
						}
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// The extra -1 skips the footer, which the ListView counts but listAdapter
					// does not. Example: 10 rows, footer at 10, first 5, visible 6 gives 9 =
					// getCount() - 1.
					lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
				}
			});
			// 添加到底部
			mListView.addFooterView(mFooterView);
			hasFooter = true;
		}
	}

	/**
	 * Puts the footer back to its load-more text after an onMore result reaches the handler.
	 */
	private void footer_reback() {
		mIsFetchMoreing = false;
		mFooterTextView.setText(getResources().getString(R.string.load_more));
		mFooterLoadingView.setVisibility(View.GONE);
	}
	
	/**
	 * With no category filter the button shows. With one, it shows only when cateId or p_id is in
	 * shaixuan. Example: cateId "12" shows it, and so does a subcategory whose p_id is "3".
	 */
	private void setShaixuan(){
		if(cateId != null){
			for(String s:shaixuan){
				if(s.equals(cateId)||s.equals(p_id)){
					btn_shaixuan.setVisibility(View.VISIBLE);
					show_shaixuan = true;
					return;
				}
			}
			btn_shaixuan.setVisibility(View.GONE);
			show_shaixuan = false;
		}else{
			btn_shaixuan.setVisibility(View.VISIBLE);
			show_shaixuan = true;
		}
	}
	
	/**
	 * Clears keyId and keyId_cateId together; nothing happens when keyId is already null.
	 */
	private void clearKeyId(){
		if(keyId != null){
			keyId = null;
			keyId_cateId = null;
		}
	}
	
	/**
	 * Loads the current filters into StatisticsCache as parallel key and value arrays, read at
	 * call time. It then posts StatisticsCache.name and data to the url_statistics address on a
	 * new thread, where failures are only printed.
	 */
	public void postStatistics(){
		StatisticsCache.statistics(
				this,
				new String[] { "view", "code", "cate", "area", "mall", "store",
						"gId", "page", "hotkey", "reserve", "holiday", "num",
						"words", "lng", "lst" }, new String[] { "malllist",
						StatisticsCache.code, cateId, "0", mallId, sId, gId,
						String.valueOf(page), "0", reserve, holidays,
						String.valueOf(indexRenshu), "0", "0", "0" });
		new Thread() {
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
	 * The Umeng MobclickAgent calls pair onResume with onPause so the SDK can time this screen.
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
}
