/*
 * Shows a list of sites fetched from a configured URL as a JSON array. loadData shows the loading
 * view and clears list, then parses the response on a worker thread into the shared list field.
 * The worker then posts one message to mUIHandler, which on the main thread either binds a new
 * ListAdapter and shows the list, or shows the error text. Tapping a row opens TgTabActivity for
 * that site. On each resume the screen posts a statistics report on its own thread and notifies
 * MobclickAgent, which is notified again on pause.
 */
package com.melderio.tg0731.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class DaquanActivity extends Activity implements AdapterView.OnItemClickListener{
	
	/**
	 * Rows as maps with keys id, name, url, siteImg and, when sent, phone; written by the loadData
	 * worker and read by the adapter and onItemClick, which both use this same instance.
	 */
	private ArrayList<HashMap<String, String>> list;
	private ListView mListView;
	private ListAdapter listAdapter;
	private TextView tv_wss;
	private ImageButton btn_back;
	private Button btn_reload;
	/**
	 * Child 0 is shown while loading, child 1 holds the list and child 2 the message text,
	 * matching the setDisplayedChild calls in loadData and mUIHandler.
	 */
	private ViewFlipper vf_load;
	/**
	 * Read once in onCreate from the "userInfo" preferences, default "0"; getView loads row images
	 * for "0", hides them for "1" and leaves the image view untouched for any other value.
	 */
	private String wutu;
	private static final int WHAT_DID_LOAD_DATA = 0;
	private static final int WHAT_DID_LOAD_WSS = 1;
	private static final int WHAT_DID_WSS = 3;
	
	/**
	 * Created on the main thread, so handleMessage runs there and may touch views; LOAD_DATA
	 * builds a fresh adapter on every successful load, and WHAT_DID_WSS only toasts msg.obj
	 * without flipping views.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				listAdapter = new ListAdapter(list);
				mListView.setAdapter(listAdapter);
				vf_load.setDisplayedChild(1);
				break;
			case WHAT_DID_LOAD_WSS:
				tv_wss.setText((String)msg.obj);
				vf_load.setDisplayedChild(2);
				break;
			case WHAT_DID_WSS:
				Toast.makeText(DaquanActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
		};
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daquan);
		
		SharedPreferences sp = getSharedPreferences("userInfo", MODE_PRIVATE);
		wutu = sp.getString("wutu", "0");
		
		vf_load = (ViewFlipper)findViewById(R.id.vf_load);
		btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_reload = (Button)findViewById(R.id.btn_reload);
		tv_wss = (TextView)findViewById(R.id.tv_wss);
		mListView = (ListView)findViewById(R.id.pull_down_view);
		// Created before the first loadData call, because loadData clears it immediately.
		list = new ArrayList<HashMap<String, String>>();
		mListView.setOnItemClickListener(this);
		//reload
		btn_reload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		//back
		btn_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		//更新
		loadData();
	}
	//更新
	private void loadData() {
		// Switch back to the loading child first, so a reload hides the previous error message
		// while the request runs; rows a failed attempt had parsed are dropped.
		vf_load.setDisplayedChild(0);
		list.clear();
		new Thread(new Runnable() {
			// Each branch below sets msg; on success wss stays null, so msg.obj is null and the
			// LOAD_DATA case never reads it.
			String wss;
			Message msg;
			
			@Override
			public void run() {
				try {
					// Base URL plus list path, both string resources; the relative siteImg of each
					// row is prefixed with url_web.
					String url = getResources().getString(R.string.url);
					String url_daquan = url+getResources().getString(R.string.url_daquan);
					String url_web = getResources().getString(R.string.url_web);
					
					String jsonString = HttpUtil.doGet(url_daquan);
					// An empty list ("[]"; HttpUtil ends every line with "\n") shows the message
					// view.
					if(jsonString!=null && !jsonString.equals("[]\n")){
						// A non-array body, or a row lacking id, name, siteImg or url, throws
						// JSONException and shows "数据错误"; rows added before the failure remain
						// until the next loadData clears them.
						JSONArray arr = new JSONArray(jsonString);
						for(int i=0;i<arr.length();i++){
							HashMap<String, String> map = new HashMap<String, String>();
							JSONObject obj = arr.getJSONObject(i);
							map.put("id", obj.getString("id"));
							map.put("name", obj.getString("name"));
							// Phone is optional; only the part before the first full-width comma
							// is kept, e.g. "A，B" becomes "A".
							if(obj.has("phone"))
								map.put("phone", obj.getString("phone").split("\\，")[0]);
							map.put("siteImg", url_web+obj.getString("siteImg"));
							map.put("url", obj.getString("url"));
							list.add(map);
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					}else{
						wss = "Sorry，没取到信息！";
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
					}
				}catch (HttpHostConnectException e) {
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
	
	/**
	 * Wraps the list it is given and recycles row views, caching their children in a ViewHolder
	 * kept as the view tag.
	 */
	private class ListAdapter extends BaseAdapter {
		private LayoutInflater inflater = LayoutInflater.from(DaquanActivity.this);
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
			// The id is just the position; onItemClick reads the site id from the row map instead.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Only a new view is inflated and looked up; a recycled one reuses the holder stored
			// in its tag.
			if(convertView==null){
				convertView = inflater.inflate(R.layout.daquan_item, null);
				holder = new ViewHolder();
				holder.iv_img = (ImageView) convertView.findViewById(R.id.iv_img);
				holder.tv_name = (TextView) convertView.findViewById(R.id.tv_name);
				holder.tv_url = (TextView) convertView.findViewById(R.id.tv_url);
				holder.tv_phone = (TextView) convertView.findViewById(R.id.tv_phone);
				convertView.setTag(holder); 
			}else{
				holder = (ViewHolder) convertView.getTag();  
			}
			HashMap<String,String> map = list.get(position);
			holder.tv_name.setText(map.get("name"));
			holder.tv_url.setText("网址："+map.get("url"));
			String phone = map.get("phone");
			// Visibility is set in both branches because a recycled row that hid the phone must
			// show it again for a row that has one.
			if( phone!=null && !phone.equals("")){
				holder.tv_phone.setText("客服热线："+map.get("phone"));
				holder.tv_phone.setVisibility(View.VISIBLE);
			}else {
				holder.tv_phone.setVisibility(View.GONE);
			}
			//如果wutu为0,有图模式;
			if("0".equals(wutu)){
				Location.aq.id(holder.iv_img).image(map.get("siteImg"));
			//如果wutu为1,无图模式;
			}else if ("1".equals(wutu)) {
				holder.iv_img.setVisibility(View.GONE);
			}
			return convertView;
		}
		
		private class ViewHolder {
			ImageView iv_img;
			TextView tv_name;
			TextView tv_url;
			TextView tv_phone;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position indexes the same list the adapter shows, so the "siteId" extra is the tapped
		// row's id string.
		Intent intent = new Intent(this,TgTabActivity.class);
		intent.putExtra("siteId", list.get(position).get("id"));
		startActivity(intent);
	}

	//	====================上报=================== Start
		public void postStatistics() {
			//上报参数
			StatisticsCache.statistics(this, new String[]{
					"view",
					"code",
					"cate",
					"area",
					"mall",
					"store",
					"gId",
					"page",
					"hotkey",
					"reserve",
					"holiday",
					"num",
					"words",
					"lng",
					"lst"
				}, new String[]{
					"other",
					StatisticsCache.code,
					"0",
					"0",
					"0",
					"0",
					"0",
					"0",
					"0",
					"0",
					"0",
					"0",
					"0",
					"0",
					"0"
				});
			//上报
			new Thread(){
				// Sends the static StatisticsCache.name and StatisticsCache.data off the main
				// thread; network errors are only printed, so a failed report is dropped.
				@Override
				public void run() {
					try {
						String url = getResources().getString(R.string.url);
						String url_statistics = url+getResources().getString(R.string.url_statistics);
						HttpUtil.doPost(url_statistics, 15, StatisticsCache.name, StatisticsCache.data);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// This Thread subclass has no Runnable target, so super.run() does nothing.
					super.run();
				}
			}.start();
		}
	//	====================上报=================== End

	@Override
	public void onResume() {
		// Called before super.onResume, so a report goes out on every resume, including the first
		// one after onCreate.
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
