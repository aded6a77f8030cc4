/*
 * Shows a list of featured entries fetched as JSON from the server and opens the tapped entry in
 * KeyIdActivity. loadData shows the loading child of the ViewFlipper and starts a worker thread,
 * which fills the shared list field and sends one message to mUIHandler. On the UI thread, that
 * handler either binds a new ListAdapter (child 1) or shows an error text (child 2). Row and image
 * sizes are derived once from the screen width in onCreate. The "wutu" preference decides whether
 * row images load. Each onResume queues a statistics post that includes the id of the last tapped
 * entry.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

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

public class JingxuanActivity extends Activity implements AdapterView.OnItemClickListener {
	private ListAdapter listAdapter;
	private ArrayList<HashMap<String, String>> list;
	private ListView mListView;
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_LOAD_WSS = 1;
	private static final int WHAT_DID_WSS = 3;
	private ViewFlipper vf_load;
	private Button btn_reload;
	private TextView tv_wss;
	private ImageButton btn_back;
	private ImageButton btn_search;

	/**
	 * Row width in pixels: the screen width minus 90. It is applied to each row's LinearLayout in
	 * getView.
	 */
	private int llWidth;

	/**
	 * Image size from the screen width, with integer division done before the multiply. For
	 * example, a width of 480 gives imgWidth 480-36-80=364 and imgHeight (364/158)*42 = 2*42 = 84,
	 * so the height moves in steps of 42.
	 */
	private int imgWidth;
	private int imgHeight;
	/**
	 * Read once in onCreate from "userInfo" (default "0"). "0" loads row images and "1" hides
	 * them.
	 */
	private String wutu;
	/**
	 * Set by onItemClick and sent as "hotkey" by the next postStatistics. It stays null until the
	 * first tap.
	 */
	private String keyId;
	private int screenWidth;

	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		// Runs on the UI thread. For both message kinds, msg.obj carries the text to show.
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_WSS:
				Toast.makeText(JingxuanActivity.this, (String) msg.obj, Toast.LENGTH_LONG)
						.show();
				break;

			case WHAT_DID_LOAD_DATA:
				// The adapter wraps the same list object the worker filled. The worker sends this
				// message only after its loop ends, so the rows are complete here.
				listAdapter = new ListAdapter(list);
				mListView.setAdapter(listAdapter);
				// Child 0 is the loading view, child 1 the list and child 2 the message view with
				// tv_wss.
				vf_load.setDisplayedChild(1);
				break;

			case WHAT_DID_LOAD_WSS:
				tv_wss.setText((String) msg.obj);
				vf_load.setDisplayedChild(2);
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.jingxuan);

        WindowManager wm = this.getWindowManager();
        Display display = wm.getDefaultDisplay();
        screenWidth = display.getWidth();
        
		llWidth = screenWidth - 90;
		imgWidth = screenWidth - 36 - 80;
		imgHeight = (imgWidth / 158) * 42;

		SharedPreferences sp = getSharedPreferences("userInfo",MODE_PRIVATE);
		wutu =  sp.getString("wutu", "0");

		vf_load = (ViewFlipper) findViewById(R.id.vf_load);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_reload = (Button) findViewById(R.id.btn_reload);
		tv_wss = (TextView) findViewById(R.id.tv_wss);

		mListView = (ListView) findViewById(R.id.pull_down_view);
		btn_search = (ImageButton) findViewById(R.id.btn_search);
		list = new ArrayList<HashMap<String, String>>();

		mListView.setOnItemClickListener(this);

		btn_search.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(JingxuanActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});

		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts the whole load again, including the loading view and a new worker thread.
				loadData();
			}
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		

		loadData();
	}

	/**
	 * Each call starts its own thread, which clears and refills the activity's list field and then
	 * sends exactly one message.
	 */
	private void loadData() {
		vf_load.setDisplayedChild(0);

		new Thread(new Runnable() {
			Message msg;
			String wss;

			@Override
			public void run() {
				try {
					// The request URL is the base URL resource followed by the featured-list path
					// resource.
					String url_jingxuan = getResources().getString(R.string.url) + getResources().getString(R.string.url_jingxuan);
					String jsonString = HttpUtil.doGet(url_jingxuan);

					// An empty list ("[]"; HttpUtil ends every line with "\n") shows the message
					// view.
					if (jsonString != null && !jsonString.equals("[]\n")) {
						JSONArray arr = new JSONArray(jsonString);

						// Rows left by an earlier load that failed part way are dropped first.
						list.clear();
						for (int i = 0; i < arr.length(); i++) {
							HashMap<String, String> map = new HashMap<String, String>();
							// getString throws JSONException when an element lacks id, cateid,
							// name or img. The catch below then shows the data-error message, and
							// rows added before the bad element stay in list.
							JSONObject obj = arr.getJSONObject(i);

							map.put("id", obj.getString("id"));
							map.put("cateid", obj.getString("cateid"));//cateid
							map.put("name", obj.getString("name"));//title
							map.put("img", obj.getString("img"));//img
							list.add(map);
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					} else {
						wss = "Sorry，没取到信息！";
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					}

				} catch (HttpHostConnectException e) {
					// The HttpClient exceptions caught first are subclasses of IOException, so
					// Java needs them ahead of the general IOException clause. Each one gets its
					// own message for the message view.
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

				// On success wss is still null, which is harmless because WHAT_DID_LOAD_DATA
				// ignores msg.obj.
				msg.obj = wss;
				msg.sendToTarget();

			}
		}).start();
	}

	/**
	 * Holds a reference to the activity's list rather than a copy, and reports each row's position
	 * as its id.
	 */
	private class ListAdapter extends BaseAdapter {
		private ArrayList<HashMap<String, String>> list;
		private LayoutInflater inflater;

		public ListAdapter(ArrayList<HashMap<String, String>> list) {
			inflater = LayoutInflater.from(JingxuanActivity.this);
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
			ViewHolder holder = null;
			// A new row is inflated only when the ListView has none to recycle. Its fixed sizes
			// are set once here and kept in the ViewHolder via setTag.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.jingxuan_item,null);
				holder = new ViewHolder();
				holder.ll_jingxuan = (LinearLayout) convertView.findViewById(R.id.ll_jingxuan);
				holder.ll_jingxuan.setLayoutParams(new  ListView.LayoutParams(llWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.iv_img.setLayoutParams(new  LinearLayout.LayoutParams(imgWidth, imgHeight));
				
				holder.tv_txt = (TextView) convertView.findViewById(R.id.tv_txt);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			final HashMap<String, String> map = list.get(position);
			// Images load through the shared AQuery created by the Location application class.
			// With "1" the image is removed from layout, and any other value leaves the recycled
			// ImageView as it was.
			if ("0".equals(wutu)) {
				Location.aq.id(holder.iv_img).image(map.get("img"));//img
			}else if ("1".equals(wutu)) {
				holder.iv_img.setVisibility(View.GONE);
			}
			holder.tv_txt.setText(map.get("name"));//title
			return convertView;
		}

		private class ViewHolder {
			ImageView iv_img;
			TextView tv_txt ;
			LinearLayout ll_jingxuan;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// position indexes straight into list. The entry's id, cateid and name go to KeyIdActivity
		// as "keyId", "cateid" and "title".
		keyId = list.get(position).get("id");
		Intent intent = new Intent(this, KeyIdActivity.class);
		intent.putExtra("keyId", list.get(position).get("id"));
		intent.putExtra("cateid", list.get(position).get("cateid"));
		intent.putExtra("title", list.get(position).get("name"));
		
		startActivity(intent);
	}

	/**
	 * The two arrays pair up by index, 15 names with 15 values, so "hotkey" takes keyId and "view"
	 * takes "sitelist". The HTTP post runs on a new thread after the pairs have been handed to
	 * StatisticsCache, and any failure is only printed.
	 */
	public void postStatistics() {
		StatisticsCache.statistics(this,new String[] { "view", "code", "cate", "area", "mall",
				"store", "gId","page","hotkey","reserve","holiday","num","words","lng","lst" },
				new String[] { "sitelist", StatisticsCache.code, "0", "0", "0", "0", "0", "0", keyId, "0", "0", "0", "0", "0", "0"});
		new Thread() {
			public void run() {
				try {
					HttpUtil.doPost(getResources().getString(R.string.url)+ getResources().getString(R.string.url_statistics), 15,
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
	 * Runs on the first show and on every return, for example from KeyIdActivity, so each visit is
	 * posted with the last tapped id.
	 */
	public void onResume() {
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
