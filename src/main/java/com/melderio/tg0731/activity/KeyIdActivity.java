/*
 * Loads a paged list of items for the keyId and title passed in the starting Intent, and lets the
 * user narrow it with four popups: a two-level shangquan picker, a shangjia list, a sort list and
 * a shaixuan panel. Each pick in the first three popups, and the shaixuan submit button, calls
 * loadData. loadData fetches the filter lists and page 1 on a worker thread and reports back
 * through mUIHandler. Scrolling to the footer calls onMore for later pages. Both loaders build
 * their URL from the shared fields busId, sId, sort, reserve, holidays and indexRenshu, and page
 * only moves forward when mUIHandler accepts a page.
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
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import com.melderio.tg0731.view.KeyidPop;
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

public class KeyIdActivity extends Activity implements OnItemClickListener {
	
	/**
	 * Message codes that the loader threads send to mUIHandler. LOAD_DATA, LOAD_WSS and
	 * LOAD_WSS_NOMORE end a fresh load from loadData, while MORE and WSS end a page fetch by
	 * onMore.
	 */
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_LOAD_WSS = 1;
	private static final int WHAT_DID_MORE = 2;
	private static final int WHAT_DID_WSS = 3;
	private static final int WHAT_DID_LOAD_WSS_NOMORE=6;
	
	private ListView mListView;
	private ImageButton btn_back,btn_shaixuan;
	private RelativeLayout  btn_paixu, btn_shangquan, btn_shangjia;
	private TextView tv_title,tv_bg, tv_shangquan, tv_shangjia, tv_paixu, tv_wss;
	private Button btn_reload;
	private ViewFlipper vf_load;
	
	private boolean first=true;
	
	public static RelativeLayout rel_pop;

	/**
	 * Screen size, read once in onCreate and used to size the popups. For example, a 1080 by 1920
	 * screen gives the shangquan popup 972 by 1280 pixels.
	 */
	private int screenWidth, screenHight;
	/**
	 * list holds every item row loaded so far, one map per server object. list_shangquan holds id,
	 * name and a serialized keywords list per entry. list_shangjia holds sId and name, with the
	 * all-entry first. Both filter lists are filled once and kept across reloads.
	 */
	private ArrayList<HashMap<String, String>> list, list_shangquan, list_shangjia;
	
	//分类窗口
	private PopupWindow pop_shangquan, pop_shangjia, pop_paixu;
	private KeyidPop pop_shaixuan;
	private int popupWindow_width;
	
	/**
	 * Replaced on each fresh load. After onMore only its row copy is swapped.
	 */
	private ListAdapter listAdapter;

	private ListView lv_shangquan, lv_shangquan_2nd,lv_shangjia;
	private View mFooterView;

	private TextView mFooterTextView;
	
	/**
	 * First visible row and its pixel offset for each shangquan list. They are saved when the
	 * popup closes and passed to setSelectionFromTop when it reopens, because each open inflates
	 * new ListViews.
	 */
	private int  index_shangquan, top_shangquan;
	private int  index_shangquan_2nd, top_shangquan_2nd;
	
	/**
	 * cId is set to "1" in onCreate and never assigned again. The mid parameter and the shaixuan
	 * button visibility therefore both rest on that fixed value.
	 */
	private String cId;
	private String uid;

	/**
	 * keyId comes from the Intent and is sent with every item request, the shangjia request and
	 * the statistics.
	 */
	private String keyId;
	
	/**
	 * hasFooter keeps the footer from being added twice. hasMore is cleared once a page brings
	 * fewer than 10 rows, and it decides whether mUIHandler shows the footer. show_shaixuan gates
	 * the reserve, holidays and mid parameters.
	 */
	private boolean hasFooter = false, hasMore = true,show_shaixuan;
	private View mFooterLoadingView;
	/**
	 * loadAgain gates the scroll listener's call to onMore. It is true only while no page fetch is
	 * running and more pages may exist.
	 */
	private boolean mIsFetchMoreing, loadAgain;
	
	//筛选
	private RelativeLayout[] shaixuan_btn = new RelativeLayout[8];
	private TextView[]  shuaixuan_text=new TextView[8];
	/**
	 * Index of the label currently drawn white, so setTextColor can turn it black before whitening
	 * the new pick.
	 */
	private int whiteIndex = 0;
	


	/**
	 * reserve and holidays stay null until their switch is first tapped, and a null value leaves
	 * that parameter out of the URL.
	 */
	private String today, holidays,reserve;

	/**
	 * Indexed by indexRenshu, the slot of the picked button in shaixuan_btn. Index 0 adds nothing
	 * to the URL, while index 2, for example, sends mid=4.
	 */
	private String[] shaixuan_renshu={"0","3","4","5","6","7","9","8"};
	/**
	 * cId values for which setShaixuan shows the shaixuan button.
	 */
	private String[] shaixuan={"1","2","3","7","12"};
	private int  indexRenshu=0;
	/**
	 * sId and busId exclude each other: a pick in the shangjia popup sets sId and nulls busId, and
	 * a shangquan pick does the reverse.
	 */
	private String sId;
	private String mallId;
	private String busId;
	private String title;
	private String wutu;
	
	/**
	 * Stays "0" except during the one postStatistics call made from onItemClick.
	 */
	private String gId="0";
	
	/**
	 * Row of the picked first-level shangquan entry. It is passed to ConditionAdapter so that row
	 * draws as selected, and it chooses which children the second level shows on reopening.
	 */
	private int memory_position_shangquan = 0,memory_position_shangquan_2nd = 0;



	/**
	 * Reads the screen size and saved preferences, binds the views, builds list_paixu from the
	 * parallel order arrays, wires every button, then starts the first load. Each popup is built
	 * anew on every tap, so its views and adapters live only while it is open.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.keyid);

		WindowManager wm = this.getWindowManager();
		Display d = wm.getDefaultDisplay();
		screenWidth = d.getWidth();
		screenHight = d.getHeight();
		
		popupWindow_width = screenWidth * 9 / 10;
		rel_pop=(RelativeLayout)findViewById(R.id.rel_pop);
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		// wutu decides in ListAdapter whether item images load ("0", the default) or the image
		// frame is hidden ("1"). An empty uid makes the favourite button ask for login instead.
		wutu=sp.getString("wutu", "0");				
		uid = sp.getString("uid", "");
		
		Intent i = getIntent();		
		cId="1";
		keyId = i.getStringExtra("keyId");
		title = i.getStringExtra("title");		
		
		list = new ArrayList<HashMap<String, String>>();
		
		vf_load = (ViewFlipper) this.findViewById(R.id.vf_load);
		tv_title = (TextView) this.findViewById(R.id.tv_title);
		btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_reload = (Button) this.findViewById(R.id.btn_reload);
		tv_wss = (TextView) this.findViewById(R.id.tv_wss);
		mListView = (ListView) this.findViewById(R.id.pull_down_view);
		
		btn_shaixuan = (ImageButton) this.findViewById(R.id.btn_shaixuan);
		btn_paixu = (RelativeLayout) this.findViewById(R.id.btn_paixu);
		btn_shangquan = (RelativeLayout) this.findViewById(R.id.btn_shangquan);
		btn_shangjia = (RelativeLayout) this.findViewById(R.id.btn_shangjia);
		tv_shangquan = (TextView) this.findViewById(R.id.tv_shangquan);
		tv_shangjia = (TextView) this.findViewById(R.id.tv_shangjia);
		tv_bg = (TextView) this.findViewById(R.id.bg_view);
		tv_paixu=(TextView) this.findViewById(R.id.tv_paixu);
		// Item taps go to onItemClick, which indexes the activity's list by position.
		mListView.setOnItemClickListener(this);
	
		list_shangquan=new ArrayList<HashMap<String, String>>();
		list_shangjia = new ArrayList<HashMap<String, String>>();
		
		list_paixu=new ArrayList<HashMap<String, String>>();
		// Each sort row pairs a display name with its id. Picking a row later copies the id into
		// sort.
		for(int j=0;j<order_name.length;j++){
			HashMap<String, String> map=new HashMap<String, String>();
			map.put("name", order_name[j]);
			map.put("id",order_id[j] );
			list_paixu.add(map);
			
		}

		tv_title.setText(title);
		
		// The reload button only appears on the message page after a failed fresh load, and it
		// repeats loadData with the current filters.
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
		
		//商圈选择		
		btn_shangquan.setOnClickListener(new OnClickListener() {

			// Builds the two-level shangquan popup on each tap. The first level comes from
			// list_shangquan and the second from the remembered row's keywords, with both scroll
			// positions restored.
			@Override
			public void onClick(View v) {
				// Dims the screen behind the popup. onDismiss hides the dimming view again and
				// restores the button background.
				tv_bg.setVisibility(View.VISIBLE);
				btn_shangquan.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_shangquan_selected));
				View popView = LayoutInflater.from(KeyIdActivity.this).inflate(
						R.layout.pop_erji, null);
				lv_shangquan = (ListView) popView
						.findViewById(R.id.lv_yiji);
				lv_shangquan_2nd = (ListView) popView
						.findViewById(R.id.lv_erji);
				// The first-level adapter marks memory_position_shangquan as picked; is2nd 0 turns
				// that marking on.
				final ConditionAdapter condition_shangquan=new ConditionAdapter(list_shangquan, KeyIdActivity.this, memory_position_shangquan,0);
				lv_shangquan.setAdapter(condition_shangquan);
				lv_shangquan.setSelectionFromTop(index_shangquan, top_shangquan);
				lv_shangquan.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							final int position, long id) {
						// Tapping the row that is already picked does nothing, so the second level
						// keeps its list and listener.
						if (position != memory_position_shangquan) {
							memory_position_shangquan = position;
							// Clears the old second-level pick. Nothing reads
							// memory_position_shangquan_2nd, so the reset has no visible effect.
							memory_position_shangquan_2nd = 0;
							// 刷新选中记忆
							condition_shangquan.setMemoryPosition(memory_position_shangquan);
							condition_shangquan.notifyDataSetChanged();

							// Second-level rows for the tapped entry are parsed back from its
							// keywords string. That string is the toString of a list of maps, such
							// as [{name=abc, id=5}], which the lenient JSON reader accepts by
							// taking '=' as the key separator and bare words as strings. A
							// JSONException leaves this list empty.
							final ArrayList<HashMap<String, String>> list_shangquan_erji = new ArrayList<HashMap<String, String>>();
							if (list_shangquan.size() != 0) {
								String keywords = list_shangquan.get(position)
										.get("keywords");
								// Same '/' to '|' swap as when the popup opens. Without it, the
								// lenient JSON reader would stop a name at the '/' and fail.
								keywords = keywords.replace("/",
										"|");
								JSONArray akarr;
								try {
									akarr = new JSONArray(keywords);

									for (int i = 0; i < akarr.length(); i++) {
										HashMap<String, String> m = new HashMap<String, String>();
										JSONObject akobj = akarr
												.getJSONObject(i);
										m.put("id", akobj.getString("id"));
										m.put("name", akobj
												.getString("name").replace(
														"|", "/"));
										list_shangquan_erji.add(m);									
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
							
							// One row means the entry had no keywords and only the synthetic first
							// row exists, so the pick is final. busId takes the entry's id, the
							// shangjia label goes back to its all-entry and the list reloads.
							// Otherwise the second level is filled and waits for a pick.
							if (list_shangquan_erji.size() == 1) {
								tv_shangquan.setText(list_shangquan.get(
										position).get("name"));
								busId=list_shangquan.get(position).get("id");
								tv_shangjia.setText(list_shangjia.get(0).get(
										"name"));
								 sId = null;
								loadData();
								pop_shangquan.dismiss();
							} else {
								SimpleAdapter adapter = new SimpleAdapter(
										KeyIdActivity.this,
										list_shangquan_erji,
										R.layout.fenlei_2nd_item,
										new String[] { "name" },
										new int[] { android.R.id.text1 });
								lv_shangquan_2nd.setAdapter(adapter);
							}
							// Replaces the listener set when the popup opened, because that one
							// reads the second-level list of the previously picked first-level
							// row.
							lv_shangquan_2nd
									.setOnItemClickListener(new OnItemClickListener() {

										@Override
										public void onItemClick(
												AdapterView<?> parent,
												View view, int position,
												long id) {
											memory_position_shangquan_2nd = position;
											// Row 0 is the synthetic all-row. It shows the
											// parent's name, and since its id is the parent id,
											// busId then filters by the whole entry.
											if (position == 0) {
												tv_shangquan.setText(list_shangquan
														.get(memory_position_shangquan)
														.get("name"));
											} else {
												tv_shangquan
														.setText(list_shangquan_erji
																.get(position)
																.get("name"));
											}
											busId=list_shangquan_erji.get(position).get("id");
											tv_shangjia.setText(list_shangjia
													.get(0).get("name"));
											sId = null;
											loadData();
											pop_shangquan
													.dismiss();
										}
									});
						}
					}
				});
				// Second level for the remembered first-level row, so reopening the popup shows
				// the children of the last choice.
				final ArrayList<HashMap<String, String>> list_shangquan_erji = new ArrayList<HashMap<String, String>>();
				// list_shangquan stays empty until a loadData fetch succeeds. Until then the
				// second level opens with no rows.
				if (list_shangquan.size() != 0) {
					String keywords = list_shangquan.get(
							memory_position_shangquan).get("keywords");
					// The lenient JSON reader stops an unquoted value at '/' and fails, so any '/' in
					// a name is swapped for '|' before parsing and swapped back when each name is
					// stored below.
					keywords = keywords.replace("/", "|");
					JSONArray akarr;
					try {
						akarr = new JSONArray(keywords);

						for (int i = 0; i < akarr.length(); i++) {
							HashMap<String, String> m = new HashMap<String, String>();
							JSONObject akobj = akarr.getJSONObject(i);
							m.put("id", akobj.getString("id"));
							m.put("name",
									akobj.getString("name").replace("|",
											"/"));
							list_shangquan_erji.add(m);						
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				SimpleAdapter adapter = new SimpleAdapter(
						KeyIdActivity.this,
						list_shangquan_erji, R.layout.fenlei_2nd_item,
						new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_shangquan_2nd.setAdapter(adapter);
				lv_shangquan_2nd.setSelectionFromTop(index_shangquan_2nd, top_shangquan_2nd);
				lv_shangquan_2nd.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						memory_position_shangquan_2nd = position;
						if (position == 0) {
							tv_shangquan.setText(list_shangquan.get(
									memory_position_shangquan).get(
									"name"));
						} else {
							tv_shangquan.setText(list_shangquan_erji.get(position).get("name"));
						}
						// Any row sets busId from its own id, clears sId and resets the shangjia
						// label, the same as the listener replaced on a first-level pick.
						busId=list_shangquan_erji.get(position).get("id");
						tv_shangjia.setText(list_shangjia.get(0).get("name"));
						 sId = null;
						loadData();
						pop_shangquan.dismiss();
					}
				});
				// Shifts the popup, which is 9/10 of the screen wide, by half of the spare tenth.
				// On a 1080-pixel screen, -1080*9/20 + 540 = -486 + 540 = 54. With the anchor at
				// the left edge, the popup then spans 54 to 1026 and sits centered.
				int xPox = -screenWidth * 9 / (10 * 2) + screenWidth / 2;
				pop_shangquan = new PopupWindow(popView, screenWidth * 9 / 10,
						screenHight * 2 / 3);

				pop_shangquan.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.app_lb_bg));
				pop_shangquan.setContentView(popView);
				// A focusable popup receives the back key and closes on it, which runs the dismiss
				// listener below.
				pop_shangquan.setFocusable(true);
				pop_shangquan.showAsDropDown(btn_shangquan, xPox, 0);
				pop_shangquan.setOnDismissListener(new OnDismissListener() {

					@Override
					public void onDismiss() {
						tv_bg.setVisibility(View.INVISIBLE);
						btn_shangquan.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.btn_shangquan));
						// 记住两级列表的滚动位置，下次打开时恢复
						index_shangquan = lv_shangquan.getFirstVisiblePosition();
						View v = lv_shangquan.getChildAt(0);
						// getChildAt(0) is null when the list shows no rows, and the saved offset
						// is then 0.
						top_shangquan = (v == null) ? 0 : v.getTop();
						
						index_shangquan_2nd = lv_shangquan_2nd.getFirstVisiblePosition();
						View v1 = lv_shangquan_2nd.getChildAt(0);
						top_shangquan_2nd = (v1 == null) ? 0 : v1.getTop();
					}
				});

			}
		});

		btn_shangjia.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				tv_bg.setVisibility(View.VISIBLE);
				btn_shangjia.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.btn_fenlei_selected));
				View popView = LayoutInflater.from(KeyIdActivity.this).inflate(
						R.layout.pop_fenlei, null);
				lv_shangjia = (ListView) popView
						.findViewById(R.id.lv_fenlei);
				SimpleAdapter adapter = new SimpleAdapter(
						KeyIdActivity.this, list_shangjia,
						R.layout.paixu_item, new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_shangjia.setAdapter(adapter);
				lv_shangjia.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// sId becomes null for the all-entry that loadData puts first, and that
						// null removes the sId filter. The shangquan label goes back to the first
						// entry's name, and busId is cleared.
						tv_shangjia.setText(list_shangjia.get(position).get(
								"name"));
						sId = list_shangjia.get(position).get("sId");
						tv_shangquan.setText(list_shangquan.get(0).get("name"));
						busId = null;
						loadData();
						pop_shangjia.dismiss();
					}
				});
				// The shangjia and sort popups are a third of the screen wide and drop down from
				// their buttons with no offset.
				pop_shangjia = new PopupWindow(popView, screenWidth / 3,
						screenHight * 2 / 3);
				pop_shangjia.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.app_shangjia_bg));
				pop_shangjia.setContentView(popView);
				pop_shangjia.setFocusable(true);
				pop_shangjia.showAsDropDown(btn_shangjia, 0, 0);
				pop_shangjia.setOnDismissListener(new OnDismissListener() {

					@Override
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
				View popView = LayoutInflater.from(KeyIdActivity.this).inflate(
						R.layout.pop_fenlei, null);
				ListView lv_paixu = (ListView) popView
						.findViewById(R.id.lv_fenlei);
				SimpleAdapter adapter = new SimpleAdapter(
						KeyIdActivity.this, list_paixu,
						R.layout.paixu_item, new String[] { "name" },
						new int[] { android.R.id.text1 });
				lv_paixu.setAdapter(adapter);
				lv_paixu.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						tv_paixu.setText(list_paixu.get(arg2).get("name"));
						// sort keeps the order_id of the picked row, and both loaders send it
						// until another pick is made. Before any pick it is null and left out of
						// the URL.
						sort = list_paixu.get(arg2).get("id");
						loadData();
						pop_paixu.dismiss();
					}
					
				});
				
				pop_paixu = new PopupWindow(popView, screenWidth / 3,
						LayoutParams.WRAP_CONTENT);
				pop_paixu.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.app_rb_bg));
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

		
		
		btn_shaixuan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The shaixuan panel's switches and buttons change the shared filter fields
				// immediately, but the list only reloads when btn_sub is tapped.
				View popView = LayoutInflater.from(KeyIdActivity.this).inflate(
						R.layout.pop_shaixuan, null);
				final ImageButton btn_reserve=(ImageButton) popView.findViewById(R.id.btn_reserve);
				final ImageButton btn_holidays= (ImageButton) popView.findViewById(R.id.btn_holidays);
				ImageButton btn_sub =(ImageButton) popView.findViewById(R.id.btn_sub);
				 RelativeLayout btn_renshu_buxian = (RelativeLayout) popView.findViewById(R.id.btn_renshu_buxian);
				 RelativeLayout btn_renshu_1 = (RelativeLayout) popView.findViewById(R.id.btn_renshu_1);
				 RelativeLayout btn_renshu_2 = (RelativeLayout) popView.findViewById(R.id.btn_renshu_2);
				 RelativeLayout btn_renshu_3 = (RelativeLayout) popView.findViewById(R.id.btn_renshu_3);
				 RelativeLayout btn_renshu_5 = (RelativeLayout) popView.findViewById(R.id.btn_renshu_5);
				 RelativeLayout btn_renshu_10 = (RelativeLayout) popView.findViewById(R.id.btn_renshu_10);				 
				 
				 RelativeLayout btn_renshu_baoxiang=(RelativeLayout) popView.findViewById(R.id.btn_renshu_baoxiang);
				 RelativeLayout btn_renshu_daijinquan = (RelativeLayout) popView.findViewById(R.id.btn_renshu_daijinquan);	
				 LinearLayout ll_renshu = (LinearLayout) popView.findViewById(R.id.ll_renshu);	
				 TextView t0 = (TextView) popView.findViewById(R.id.t0);	
				 TextView t1 = (TextView) popView.findViewById(R.id.t1);	
				 TextView t2 = (TextView) popView.findViewById(R.id.t2);	
				 TextView t3 = (TextView) popView.findViewById(R.id.t3);	
				 TextView t5 = (TextView) popView.findViewById(R.id.t5);	
				 TextView t10 = (TextView) popView.findViewById(R.id.t10);
				 TextView t11 = (TextView) popView.findViewById(R.id.t11);	
				 TextView t12 = (TextView) popView.findViewById(R.id.t12);

				 // The row of renshu buttons is shown only for these keyId values and is hidden
				 // for all others.
				 if ("14".equals(keyId)||"17".equals(keyId)||"22".equals(keyId)) {
					ll_renshu.setVisibility(View.VISIBLE);				
				}else {
					ll_renshu.setVisibility(View.GONE);				
				}
				 
				 
				 // reserve and holidays hold "0", "1" or null. Null draws the same image as "0",
				 // and a tap turns either into "1".
				 if(reserve==null||reserve.equals("0")){
					 btn_reserve.setImageResource(R.drawable.btn_kaiguan_g);
				 }else if (reserve.equals("1")) {
					btn_reserve.setImageResource(R.drawable.btn_kaiguan_k);
				}				
				btn_reserve.setOnClickListener(new OnClickListener() {	
					@Override
					public void onClick(View v) {
						if (reserve==null||reserve.equals("0")) {
							reserve = "1";
							btn_reserve.setImageResource(R.drawable.btn_kaiguan_k);
						} else if (reserve.equals("1")) {
							reserve = "0";
							btn_reserve.setImageResource(R.drawable.btn_kaiguan_g);
						}

					}
				});
				if(holidays==null||holidays.equals("0")){
				 btn_holidays.setImageResource(R.drawable.btn_kaiguan_g);
				 }else if (holidays.equals("1")) {
					 btn_holidays.setImageResource(R.drawable.btn_kaiguan_k);
				}
				btn_holidays.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// holidays and today are toggled together, and the dismiss listener
						// restores them together.
						if (holidays==null||holidays.equals("0")) {
							holidays = "1";
							today="1";
							btn_holidays.setImageResource(R.drawable.btn_kaiguan_k);
						} else if (holidays.equals("1")) {
							holidays = "0";	
							today="0";
							btn_holidays.setImageResource(R.drawable.btn_kaiguan_g);
						}

					}
				});
				 
				 // Both arrays are refilled on every open because each open inflates new views.
				 // Index i in shaixuan_btn, shuaixuan_text and shaixuan_renshu always refers to
				 // the same choice.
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
				 // Paints the kept pick's label white on the freshly inflated views.
				 setTextColor(indexRenshu);
				 // Each button moves the highlight background with setRenshu and then the white
				 // label with setTextColor, both keyed by the same index.
				 shaixuan_btn[0].setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						setRenshu(0);
						setTextColor(indexRenshu);
					}
				});
				 shaixuan_btn[1].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setRenshu(1);
							setTextColor(indexRenshu);
						}
				});
				 shaixuan_btn[2].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setRenshu(2);
							setTextColor(indexRenshu);
						}
				});
				 shaixuan_btn[3].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setRenshu(3);
							setTextColor(indexRenshu);
						}
				});
				 shaixuan_btn[4].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setRenshu(4);
							setTextColor(indexRenshu);
						}
				});
				 shaixuan_btn[5].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setRenshu(5);
							setTextColor(indexRenshu);
						}
				});
				 shaixuan_btn[6].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setRenshu(6);
							setTextColor(indexRenshu);
						}
				});
				 shaixuan_btn[7].setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							setRenshu(7);
							setTextColor(indexRenshu);
						}
				});
				 
				 // Gives the kept pick its highlight on the new views, so that setRenshu
				 // afterwards only has to swap two buttons.
				 for(int t=0;t<shaixuan_btn.length;t++){
					 if(t==indexRenshu){
						 shaixuan_btn[t].setBackgroundResource(R.drawable.btn_renshu_pre);
					 }else {
						 shaixuan_btn[t].setBackgroundResource(R.drawable.btn_renshu);
					 }
				 }
					
				
				btn_sub.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						loadData();
						// Removing the listener first keeps the new filters. Otherwise onDismiss
						// would put back the values captured when the popup opened, and loadData,
						// which has just started with the new ones, would be undone for later
						// pages.
						pop_shaixuan.setOnDismissListener(null);
						pop_shaixuan.dismiss();
					}
				});
				pop_shaixuan = new KeyidPop(popView, LayoutParams.WRAP_CONTENT,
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
				pop_shaixuan.showAtLocation((View) findViewById(R.id.mian), Gravity.CENTER, 0,
						0);
			}
		});
		
		loadData();		
		setShaixuan();

	}



	/**
	 * Moves the highlight from the button at the old indexRenshu to button i. The old index must
	 * point into the current shaixuan_btn, which holds because the array is refilled before any of
	 * its buttons can be tapped.
	 */
	private void setRenshu(int i) {
		shaixuan_btn[indexRenshu].setBackgroundResource(R.drawable.btn_renshu);
		indexRenshu=i;
		shaixuan_btn[indexRenshu].setBackgroundResource(R.drawable.btn_renshu_pre);		
	}



	/**
	 * Moves the white label from whiteIndex to i. For example, going from 0 to 3 turns label 0
	 * black and label 3 white, and whiteIndex becomes 3. Calling it with the current index leaves
	 * that label white.
	 */
	private void setTextColor(int i) {
		shuaixuan_text[whiteIndex].setTextColor(Color.BLACK);
		whiteIndex=i;
		shuaixuan_text[i].setTextColor(Color.WHITE);
	}



	/**
	 * Shows the shaixuan button and sets show_shaixuan when cId is null or matches a value in
	 * shaixuan; otherwise it hides the button and clears the flag. Since cId is fixed at "1", the
	 * first value matches and the button is shown.
	 */
	private void setShaixuan() {
		if(cId!=null){
			for(String s:shaixuan){
				if(s.equals(cId)){
					btn_shaixuan.setVisibility(View.VISIBLE);
					show_shaixuan=true;
					return;
				}
			}
			btn_shaixuan.setVisibility(View.GONE);
			show_shaixuan=false;
		}else {
			btn_shaixuan.setVisibility(View.VISIBLE);
			show_shaixuan=true;
		}
	}


	
	/***************************
	 * 商圈.商家.排序
	 */
	
	private ArrayList<HashMap<String, String>> list_paixu;
	
	private String sort;
	/**
	 * order_name and order_id are parallel arrays. The chosen order_id becomes the sort parameter.
	 */
	private String[] order_name = new String[] { "默认排序", "销量最高", "折扣最低","价格最低","更新时间" }, order_id = new String[] { "0",
			"1", "2", "3", "4" };
	
		
	/**
	 * Starts a fresh load on a new thread. It fetches the shangquan and shangjia lists while they
	 * are still empty, resets paging, clears list, requests page 1 with every active filter and
	 * sends one message to mUIHandler at the end.
	 */
	private void loadData() {
		// Child 0 of vf_load is the loading view. mUIHandler later shows child 1 for the list or
		// child 2 for a message.
		vf_load.setDisplayedChild(0);
		
		new Thread(new Runnable() {
			String wss;
			Message msg;

			@Override
			public void run() {
				try {			
					
					
					// The filter lists are fetched only while empty. Once filled, every reload
					// reuses them, and a failed fetch is simply tried again on the next loadData.
					if (list_shangquan.size() == 0) {
						String url_shangquan = getResources().getString(R.string.url)+getResources().getString(R.string.url_shangquan)+"?version=new";
						
						String jsonString_shangquan = HttpUtil.doGet(url_shangquan);
						System.out.println("url_shangquan--------"+url_shangquan);
						// Only the exact text "[]\n" counts as empty here; any other text must
						// parse as a JSON array.
						if (jsonString_shangquan != null&&!jsonString_shangquan.equals("[]\n")) {
							JSONArray arr = new JSONArray(jsonString_shangquan);
							for (int i = 0; i < arr.length(); i++) {
								ArrayList<HashMap<String, String>>list_shangquan_erji=new ArrayList<HashMap<String, String>>();
								HashMap<String, String> map = new HashMap<String, String>();
								JSONObject obj = arr.getJSONObject(i);
								map.put("id", obj.getString("id"));
								map.put("name", obj.getString("name"));
								
								JSONArray arr1 = (JSONArray) obj.get("keywords");
								HashMap<String, String> map1 = new HashMap<String, String>();
								map1.put("id", obj.getString("id"));
								// Each entry's second level starts with a synthetic row that
								// carries the entry's own id, so picking that row filters by the
								// whole entry.
								map1.put("name", "全部");
								list_shangquan_erji.add(map1);
								
								for(int j=0;j<arr1.length();j++){
									HashMap<String, String> map11 = new HashMap<String, String>();
									JSONObject obj1 = arr1.getJSONObject(j);
									map11.put("id", obj1.getString("id"));
									map11.put("name", obj1.getString("name"));
									list_shangquan_erji.add(map11);
								}
								// Stored as the list's toString rather than as JSON. The popup
								// parses it back with the lenient reader.
								map.put("keywords", list_shangquan_erji.toString());
								list_shangquan.add(map);
								System.out.println("list_shangquan--------"+list_shangquan.toString());
								
							}
							btn_shangquan.setClickable(true);
						} else {
							wss = "没有商圈信息！";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}
					}
					
					
					//商家
					if (list_shangjia.size() == 0) {
						String url_shangjia = getResources().getString(R.string.url)+getResources().getString(R.string.url_jingxuanshangjia)+"?keyId="+keyId;
						
						String jsonString_shangjia = HttpUtil.doGet(url_shangjia);
						System.out.println("url_shangjia--------!!!"+url_shangjia);
						System.out.println("jsonString_shangjia--------!!!"+jsonString_shangjia);
						if (jsonString_shangjia != null&&!jsonString_shangjia.equals("[]\n")) {
							JSONArray arr = new JSONArray(jsonString_shangjia);
							
								// The all-entry with a null sId comes first. Picking it clears the
								// sId filter, and the shangquan handlers reset the shangjia label
								// to it.
								HashMap<String, String> map = new HashMap<String, String>();
								map.put("sId", null);
								map.put("name", "全部商家");
								list_shangjia.add(map);
								
							for (int i = 0; i < arr.length(); i++) { 
								HashMap<String, String> map1 = new HashMap<String, String>();
								JSONObject obj = arr.getJSONObject(i);
								map1.put("sId", obj.getString("sId"));
								map1.put("name", obj.getString("name"));
								list_shangjia.add(map1);
							}
							btn_shangjia.setClickable(true);
						} else {
							wss = "没有商家信息！";
							msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
						}
					}

				
					// A fresh load restarts paging: both flags are turned on, page goes back to 1
					// and list is emptied. createfooter adds the footer only on the first load.
					hasMore = true;
					loadAgain = true;
					createfooter();
					
					list.clear();					
					page = 1;
					// With keyId "14", sort "2" and no other filter, the query becomes
					// ?page=1&pagesize=10&keyId=14&sort=2&version=new after the base url.
					String url_shangpin = getResources().getString(R.string.url)+getResources().getString(R.string.url_tgSelected)+"?page="+page+"&pagesize="+10;
					if (keyId != null) {
						url_shangpin=url_shangpin+"&keyId="+keyId;
					}
					if(show_shaixuan){
						if (reserve != null) {
							url_shangpin=url_shangpin+"&reserve="+reserve;
						}
						if (holidays != null) {
							url_shangpin=url_shangpin+"&holidays="+holidays;
						}
						
						// mid is added only for a non-zero pick while cId is "1".
						if(indexRenshu!=0&&"1".equals(cId)){
							url_shangpin=url_shangpin+"&mid="+shaixuan_renshu[indexRenshu];
						}
					}
					
					if (busId != null) {
						url_shangpin=url_shangpin+"&busId="+busId;
					}
					if (sId != null) {
						url_shangpin=url_shangpin+"&sId="+sId;
					}
					if (sort != null) {
						url_shangpin=url_shangpin+"&sort="+sort;
					}
					
					
					// Reports the view with page still at 1, before the item request is made.
					postStatistics();
					first=false;

					url_shangpin=url_shangpin+"&version=new";
					String jsonString = HttpUtil.doGet(url_shangpin);
					System.out.println("[url_shangpin]-----------------" + url_shangpin);

					if (jsonString != null&&!jsonString.equals("[]\n")) {
						
						JSONArray arr = new JSONArray(jsonString);
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj;
							obj = arr.getJSONObject(i);
							// Optional fields default to "" so that ListAdapter can call equals on
							// them. tel and tel1 are left out when absent and reach ShopActivity
							// as null extras.
							if (obj.has("address")) {
								map.put("address", obj.getString("address"));
							} else {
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
							map.put("smallImg", obj.getString("smallImg"));
							
							if (obj.has("sname")) {
								map.put("sname", obj.getString("sname"));
							} else {
								map.put("sname", "");
							}
							map.put("url", obj.getString("url"));
							map.put("gId", obj.getString("id"));
							
							if(obj.has("reserve")){
								map.put("reserve",obj.getString("reserve"));
							}else {
								map.put("reserve","");
							}
							
							map.put("shangpin_num", obj.getString("nums"));
							map.put("shId", obj.getString("shId"));
							
							if(obj.has("tel")){
								map.put("tel", obj.getString("tel"));
							}
							if(obj.has("tel1")){
								map.put("tel1", obj.getString("tel1"));
							}	
							
							list.add(map);
						}
						
						// Fewer rows than the page size of 10 means this was the last page, so
						// paging stops and the footer is hidden. A full page keeps paging on, so a
						// total that is an exact multiple of 10 needs one more, empty request
						// before paging stops.
						if(arr.length()<10){
							hasMore=false;	
							loadAgain=false;
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					}else{
						wss = "没有商品信息！";
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS_NOMORE);
					}
				}
				catch (HttpHostConnectException e) {
					// Each failure shows the message page with a reload button, and the text
					// depends on the exception. The more specific network exceptions are caught
					// before IOException, which would otherwise take them all.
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
				// wss is still null after a success, and neither WHAT_DID_LOAD_DATA nor
				// WHAT_DID_MORE reads obj.
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * Next page number to request. loadData resets it to 1, and mUIHandler adds 1 only when a page
	 * arrives, so a failed onMore asks for the same page again. For example, after page 1 is
	 * shown, page is 2; onMore requests page 2, and on success page becomes 3.
	 */
	private int page;
	/**
	 * Fetches the page held in page with the same filter set as loadData and appends its rows to
	 * list, after which mUIHandler hands the adapter a copy. It does not reset page or list, and
	 * it reads the filter fields as they stand when its thread runs.
	 */
	public void onMore() {
		new Thread(new Runnable() {
			String wss;
			Message msg;
			@Override
			public void run() {
				try {
				String url_shangpin = getResources().getString(R.string.url)+getResources().getString(R.string.url_tgSelected)+"?page="+page+"&pagesize="+10;
				if (keyId != null) {
					url_shangpin=url_shangpin+"&keyId="+keyId;
				}
				if (sId != null) {
					url_shangpin=url_shangpin+"&sId="+sId;
				}
				if (sort != null) {
					url_shangpin=url_shangpin+"&sort="+sort;
				}
				if (busId != null) {
					url_shangpin=url_shangpin+"&busId="+busId;
				}
				
				if(show_shaixuan){
					if (reserve != null) {
						url_shangpin=url_shangpin+"&reserve="+reserve;
					}
					if (holidays != null) {
						url_shangpin=url_shangpin+"&holidays="+holidays;
					}
					
					if(indexRenshu!=0&&"1".equals(cId)){
						url_shangpin=url_shangpin+"&mid="+shaixuan_renshu[indexRenshu];
					}
				}
				
				
				
				String jsonString = HttpUtil.doGet(url_shangpin+"&version=new");

				if (jsonString != null&&!jsonString.equals("[]\n")) {

					
					JSONArray arr = new JSONArray(jsonString);
					for (int i = 0; i < arr.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						JSONObject obj;
						obj = arr.getJSONObject(i);
						if (obj.has("address")) {
							map.put("address", obj.getString("address"));
						} else {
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
						map.put("smallImg", obj.getString("smallImg"));
						if (obj.has("sname")) {
							map.put("sname", obj.getString("sname"));
						} else {
							map.put("sname", "");
						}
						map.put("url", obj.getString("url"));
						map.put("gId", obj.getString("id"));
						
						if(obj.has("reserve")){
							map.put("reserve",obj.getString("reserve"));
						}else {
							map.put("reserve","");
						}
						map.put("shangpin_num", obj.getString("nums"));
						map.put("shId", obj.getString("shId"));
						
						if(obj.has("tel")){
							map.put("tel", obj.getString("tel"));
						}
						if(obj.has("tel1")){
							map.put("tel1", obj.getString("tel1"));
						}	
						
						list.add(map);
					}
						
					// The rows are already in list. The handler only copies them into the adapter
					// and advances page.
					msg = mUIHandler.obtainMessage(WHAT_DID_MORE);
					
					// A short page ends paging. WHAT_DID_MORE still sets loadAgain back to true,
					// while the cleared hasMore hides the footer.
					if(arr.length()<10){
						hasMore = false;
					}
					
				} else {
					// The exact empty text means no further pages, so both flags stop paging and
					// the user sees a toast.
					hasMore = false;
					loadAgain=false;
					wss = "没有更多了！";
					msg = mUIHandler.obtainMessage(WHAT_DID_WSS);
				} 

			} catch (HttpHostConnectException e) {
				// Errors here only show a toast. The rows already shown stay, and page is not
				// advanced.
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


	/**
	 * Applies each loader's result on the main thread, where this handler was created along with
	 * the activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Once the footer exists, its visibility follows hasMore on every message.
			if(!hasMore&&hasFooter){
				mFooterView.setVisibility(View.GONE);
			}else if (hasMore&&hasFooter) {
				mFooterView.setVisibility(View.VISIBLE);
			}
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// Moves page past the page just shown, so onMore requests the following one.
				page++;
				// A fresh load binds a new adapter. Loading more only notifies the existing one,
				// after giving it a copy of the list taken here on the UI thread: the loader
				// thread never changes rows under the ListView.
				listAdapter = new ListAdapter(new ArrayList<HashMap<String, String>>(list));
				mListView.setAdapter(listAdapter);
				vf_load.setDisplayedChild(1);
				break;
			case WHAT_DID_LOAD_WSS:
				// A fresh load failed with a fetch error, so the reload button stays visible and
				// the user can call loadData again.
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.VISIBLE);
				break;
			case WHAT_DID_LOAD_WSS_NOMORE:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				btn_reload.setVisibility(View.GONE);
				break;
			case WHAT_DID_MORE:
				page++;
				loadAgain = true;
				// Gives the adapter a new copy holding every row so far, so the appended page
				// shows without rebinding and the list keeps its scroll position.
				listAdapter.list = new ArrayList<HashMap<String, String>>(list);
				listAdapter.notifyDataSetChanged();
				footer_reback();
				break;
			case WHAT_DID_WSS:
				Toast.makeText(KeyIdActivity.this, (String) msg.obj, Toast.LENGTH_LONG)
						.show();	
				// A failed page is fetched again on the next scroll; an empty one ended paging.
				loadAgain = hasMore;
				footer_reback();
				break;
			}
		}
	};

	/**
	 * Rows whose shangpin_num is "1" open the single item by its url and are reported to
	 * postStatistics, with gId set only for that call. Other rows open the shop with its address,
	 * phone fields, name and shId.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	
		if ("1".equals(list.get(position).get("shangpin_num"))) {
			gId=list.get(position).get("gId");
			postStatistics();
			gId="0";
			Intent intent = new Intent(this,ShangpinActivity.class);
			intent.putExtra("shangpin_num", "1");
			intent.putExtra("url", list.get(position).get("url"));
			startActivity(intent);
		} else {
			Intent intent = new Intent(this,ShopActivity.class);
			intent.putExtra("jingxuan", "jingxuan");
			intent.putExtra("keyId", keyId);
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
	 * Adds the footer and the scroll listener that drives onMore. Both happen once per activity,
	 * because hasFooter stays true after the first call.
	 */
	private void createfooter() {
		if (!hasFooter) {
			mFooterView = LayoutInflater.from(this).inflate(
					R.layout.pulldown_footer, null);
			mFooterTextView = (TextView) mFooterView
					.findViewById(R.id.pulldown_footer_text);
			mFooterLoadingView = mFooterView
					.findViewById(R.id.pulldown_footer_loading);
			// The empty listener lets the footer take its own taps, so they are not delivered to
			// onItemClick, whose position for the footer would lie past the end of list.
			mFooterView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			mListView.setOnScrollListener(new OnScrollListener() {
				private int lastItemIndex;

				@Override
				public void onScrollStateChanged(AbsListView view,
						int scrollState) {
					switch (scrollState) {
					case OnScrollListener.SCROLL_STATE_FLING:
						break;
					case OnScrollListener.SCROLL_STATE_IDLE:
						// The next page is requested only when scrolling stops with the last item
						// row visible.
						if (lastItemIndex == listAdapter.getCount() - 1) {
							mFooterTextView.setText(getResources().getString(
									R.string.loading));
							mFooterLoadingView.setVisibility(View.VISIBLE);
							// loadAgain is cleared before onMore starts, so repeated idle events
							// cannot start overlapping page requests. WHAT_DID_MORE in mUIHandler
							// sets it back to true, as WHAT_DID_WSS does after a failed page.
							if (loadAgain) {
								loadAgain = false;
								onMore();
							}
							// Runs on every such stop, even when no page is requested, and reports
							// the next page number held in page.
							postStatistics();
						}
						break;
					case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
						break;
					}
				}

				@Override
				public void onScroll(AbsListView view, int firstVisibleItem,
						int visibleItemCount, int totalItemCount) {
					// The extra 1 skips the footer row. With the first visible index at 0 and 11
					// visible views (10 rows plus the footer), lastItemIndex is 9, which equals
					// getCount()-1 for 10 rows.
					lastItemIndex = firstVisibleItem + visibleItemCount - 1 - 1;
				}
			});
			mListView.addFooterView(mFooterView);
			hasFooter = true;
		}
	}

	/**
	 * Returns the footer to its idle "load more" state once a page fetch ends, whether it
	 * succeeded or failed.
	 */
	private void footer_reback() {
		mIsFetchMoreing = false;

		mFooterTextView.setText(this.getResources().getString(
				R.string.load_more));
		mFooterLoadingView.setVisibility(View.GONE);
	}
	
	/**
	 * Draws item rows from its own list field, which mUIHandler replaces with a fresh copy of the
	 * activity's list before each notify.
	 */
	private class ListAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, String>> list;
		private LayoutInflater inflater = LayoutInflater.from(KeyIdActivity.this);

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

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled row views keep their looked-up children in a ViewHolder tag, so
			// findViewById runs only when a row view is first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pulldown_item_zhongxin,
						null);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.iv_img_myy=(ImageView) convertView.findViewById(R.id.iv_img_myy);
				holder.tv_sname = (TextView) convertView.findViewById(R.id.tv_sname);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_shopPrice = (TextView) convertView.findViewById(R.id.tv_shopPrice);
				holder.tv_marketPrice = (TextView) convertView.findViewById(R.id.tv_marketPrice);
				holder.tv_range = (TextView) convertView.findViewById(R.id.tv_range);
				holder.tv_address = (TextView) convertView.findViewById(R.id.tv_address);
				holder.btn_shoucang = (ImageButton) convertView.findViewById(R.id.btn_shoucang);				
				holder.fl_img = (FrameLayout) convertView.findViewById(R.id.fl_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The keys sname, address and siteName are always present, possibly as "", because
			// both loaders default them.
			HashMap<String, String> map = list.get(position);
			
			String sname=map.get("sname");
				if(!sname.equals("")){
					holder.tv_sname.setVisibility(View.VISIBLE);
					holder.tv_sname.setText(sname);	
				}else {
					holder.tv_sname.setVisibility(View.GONE);	
				}				

			String address=map.get("address");
				if(!address.equals("")){
					holder.tv_address.setVisibility(View.VISIBLE);
					holder.tv_address.setText(address);
				}else {
					holder.tv_address.setVisibility(View.GONE);				
				}				

			String siteName=map.get("siteName");
				if(!siteName.equals("")){
					holder.tv_name.setText(siteName+" | "+map.get("name"));
				}else {
					holder.tv_name.setText(map.get("name"));
				}
						
			holder.tv_shopPrice.setText("￥"+map.get("shopPrice"));			
			// The market price is struck through over its whole length, currency sign included.
			SpannableString ss = new SpannableString("￥"+map.get("marketPrice"));
			ss.setSpan(new StrikethroughSpan(), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			holder.tv_marketPrice.setText(ss);			
			
			// tv_range is hidden while an sId filter is set, and shows the item count otherwise.
			if(sId!=null){				
				holder.tv_range.setVisibility(View.GONE);	
			}else {								
				holder.tv_range.setVisibility(View.VISIBLE);				
				String str=getResources().getString(R.string.shangpin_num_prefix)+map.get("shangpin_num")+getResources().getString(R.string.shangpin_num_suffix);
				SpannableStringBuilder style = new SpannableStringBuilder(str);
				// Colours the digits of shangpin_num. This assumes R.string.shangpin_num_prefix is
				// exactly one character. For "12" the span covers characters 1 to 3.
				style.setSpan(new ForegroundColorSpan(Color.RED),1, map.get("shangpin_num").length()+1,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_range.setText(style);				
			}
				
				
			final ViewHolder holder1=holder;
			// holder.index records the bound position. The favourite listener, replaced on every
			// bind, reads it through holder1 to find that row's gId.
			holder.index=position;
			holder.btn_shoucang.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// An empty uid, the preference default, means no login. The tap then shows a
					// toast instead of sending the add request with uid, gid and act.
					if(!"".equals(uid)){
						ShoucangTask scTask=new ShoucangTask(KeyIdActivity.this,new String[]{"uid","gid","act"},new String[]{uid,list.get(holder1.index).get("gId"),"add"},"收藏成功！" );
						scTask.execute(getResources().getString(R.string.url)+getResources().getString(R.string.url_shoucang));
					}else {
						Toast.makeText(KeyIdActivity.this, "请先登录！", Toast.LENGTH_LONG).show();
					}
					
				}
			});
				
			// wutu "0" loads smallImg into iv_img, "1" hides the image frame, and any other value
			// does neither.
			if("0".equals(wutu)){
				Location.aq.id(holder.iv_img).image(map.get("smallImg"));	
			}else if ("1".equals(wutu)) {
				holder.fl_img.setVisibility(View.GONE);	
			}
			// Only a reserve value of "1" shows the iv_img_myy badge. The "" stored for a missing
			// field hides it.
			if("1".equals(map.get("reserve"))){
				holder.iv_img_myy.setVisibility(View.VISIBLE);
			}else {
				holder.iv_img_myy.setVisibility(View.GONE);
			}
			return convertView;
		}
		private class ViewHolder {		
			int index;
			ImageView iv_img,iv_img_myy;
			TextView tv_sname, tv_name, tv_shopPrice, tv_marketPrice, tv_range,tv_address;
			ImageButton btn_shoucang;
			FrameLayout fl_img;

		}
	}
	
	/**
	 * Draws the first-level shangquan rows and marks the picked one as selected. setMemoryPosition
	 * followed by notifyDataSetChanged moves that mark, and a non-zero is2nd turns marking off.
	 */
	private class ConditionAdapter extends BaseAdapter {
		private int memoryPosition,is2nd;
		private Context context;
		private ArrayList<HashMap<String, String>> data;
	
		private ConditionAdapter(ArrayList<HashMap<String, String>> data,
				Context context, int memroyPosition,int is2nd) {
			this.data = data;
			this.context = context;
			this.memoryPosition = memroyPosition;
			this.is2nd=is2nd;
		}

		private void setMemoryPosition(int memoryPosition) {
			this.memoryPosition = memoryPosition;
		}

		@Override
		public int getCount() {
			return data.size();
		}

		@Override
		public HashMap<String, String> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.fenlei_item, null);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Picks the row background from the length of the serialized keywords string, not from
			// the number of entries it holds.
			if(getItem(position).get("keywords").length()<22){
				holder.name.setBackgroundResource(R.drawable.line_blank_selector);
			}else {				
				holder.name.setBackgroundResource(R.drawable.line_selector);
			}
				
			holder.name.setText(getItem(position).get("name"));

			// Only one row at a time draws as selected, the one at memoryPosition, and only in a
			// first-level adapter.
			if (is2nd==0&&memoryPosition == position) {
				holder.name.setSelected(true);
			} else {
				holder.name.setSelected(false);
			}

			return convertView;
		}

		private class ViewHolder {	
			private TextView name;

			public ViewHolder(View v) {		
				name = (TextView) v.findViewById(R.id.text1);
			}
		}
	}
	
	
	/**
	 * Passes fifteen names and their matching values to StatisticsCache.statistics, then posts
	 * StatisticsCache.name and StatisticsCache.data to the statistics URL on a new thread,
	 * printing any error. cate carries cId, store carries keyId, and page, gId, reserve, holidays
	 * and indexRenshu are read at call time. Callers that report one item therefore set gId before
	 * the call and put it back after.
	 */
	public void postStatistics() {

		StatisticsCache.statistics(KeyIdActivity.this, 
				new String[] { "view", "code", "cate", "area", "mall","store", "gId", "page", "hotkey", "reserve","holiday", "num","words", "lng", "lst"},
				new String[] { "sitelist", StatisticsCache.code, cId,"0", "0", keyId,gId, String.valueOf(page), "0",reserve, holidays,String.valueOf(indexRenshu), "0","0", "0" });
		

		new Thread() {
			@Override
			public void run() {
				try {
					HttpUtil.doPost(getResources().getString(R.string.url)+getResources().getString(R.string.url_statistics),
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

	
	/**
	 * The MobclickAgent onResume and onPause calls are paired with the activity's own resume and
	 * pause.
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
