/*
 * Lists entries (an id and a name each) fetched from the server as a JSON array, two per row.
 * Tapping either button opens ZhongxinActivity with that entry's name and id. loadData shows the
 * loading view, then fetches and parses on a worker thread and sends one message to mUIHandler.
 * The handler runs on the main thread and either binds a new ListAdapter or shows an error text.
 * The ViewFlipper children serve as 0 loading, 1 list and 2 message, and the reload button repeats
 * the whole load. Each onResume also posts a "malllist" statistics record.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.melderio.tg0731.util.HttpUtil;
import com.melderio.tg0731.util.ShangyeEntity;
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
 * 商业中心（商场）列表
 * */
public class ShangyeActivity extends Activity implements AdapterView.OnItemClickListener{
	private ListView mListView;
	private ImageButton btn_back, btn_search;
	private String wutu;
	private ViewFlipper vf_load;
	private Button btn_reload;
	private TextView tv_wss;
	private ListAdapter listAdapter;
	/**
	 * Each row map holds up to two entries under "left" and "right". The same list object is
	 * passed to every ListAdapter, so loadData's clear and add calls change the rows the adapter
	 * reads.
	 */
	private ArrayList<HashMap<String, ShangyeEntity>> list;
	private static final int WHAT_DID_LOAD_DATA = 0; 
	private static final int WHAT_DID_LOAD_WSS = 1; 
	private static final int WHAT_DID_WSS = 3;
	
	/**
	 * Built during construction on the main thread, so it is bound to the main looper and may
	 * touch views. The worker thread only sends it messages.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_DID_LOAD_DATA:
				// A fresh adapter is set after each successful load. msg.obj is null here and
				// unused.
				listAdapter = new ListAdapter(list, ShangyeActivity.this);
				mListView.setAdapter(listAdapter);
				
				vf_load.setDisplayedChild(1);
				break;
			case WHAT_DID_LOAD_WSS:
				// The error text arrives in msg.obj from the worker thread.
				tv_wss.setText((String)msg.obj);
				vf_load.setDisplayedChild(2);
				break;
			case WHAT_DID_WSS:
				Toast.makeText(ShangyeActivity.this, (String)msg.obj, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shangye);
		
		SharedPreferences s = getSharedPreferences("userInfo", MODE_PRIVATE);
		wutu = s.getString("wutu", "0");
		
		vf_load = (ViewFlipper) this.findViewById(R.id.vf_load);
		btn_back = (ImageButton) this.findViewById(R.id.btn_back);
		btn_reload = (Button) this.findViewById(R.id.btn_reload);
		tv_wss = (TextView) this.findViewById(R.id.tv_wss);
		mListView = (ListView) this.findViewById(R.id.pull_down_view);
		btn_search = (ImageButton) this.findViewById(R.id.btn_search);
		list = new ArrayList<HashMap<String, ShangyeEntity>>();
		
		mListView.setOnItemClickListener(this);
		
		btn_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ShangyeActivity.this, SearchActivity.class);
				startActivity(intent);
			}
		});
		
		btn_reload.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		
		btn_back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ShangyeActivity.this.finish();
			}
		});
		
		loadData();
	}
	
	private void loadData() {
		// Child 0 is shown first, so a reload from the message view returns to the loading view
		// until the worker's message arrives.
		vf_load.setDisplayedChild(0);
		
		// wss and msg are fields of this Runnable so that every branch can set them and the shared
		// send at the end delivers one message per load.
		new Thread(new Runnable() {
			String wss;
			Message msg;
			
			@Override
			public void run() {
				// The catches for HttpHostConnectException, ConnectTimeoutException,
				// SocketTimeoutException and ClientProtocolException must stay above IOException.
				// Each is a subclass of it, and Java rejects a catch already covered by an earlier
				// one.
				try {
					// 获取api地址
					String url_shangye = getResources().getString(R.string.url)
							+ getResources().getString(R.string.url_shangye);
					System.out.println("url_shangyezhongxin------"+url_shangye);
					String jsonString = HttpUtil.doGet(url_shangye);
					
					// An empty list ("[]"; HttpUtil ends every line with "\n") shows the message
					// view.
					if (jsonString != null && !jsonString.equals("[]\n")) {
						// 设置数据，每行左右各放一个
						ShangyeEntity sE = new ShangyeEntity();
						HashMap<String, ShangyeEntity> map = new HashMap<String, ShangyeEntity>();
						JSONArray arr = new JSONArray(jsonString);
						// Rows left by an earlier load that failed part way are dropped first.
						list.clear();
						// Entries are paired by index. Even i opens a new row and fills "left",
						// and odd i fills "right" of that row. Five entries give three rows, the
						// last holding only "left".
						for (int i = 0; i < arr.length(); i++) {
							if (i % 2 == 0) {
								map = new HashMap<String, ShangyeEntity>();
								// The row is added before it is filled, so if getString throws on
								// a missing id or name, the rows built so far stay in the list
								// until the next load clears it, and the error message is shown.
								list.add(map);
							}
							sE = new ShangyeEntity();
							JSONObject obj = arr.getJSONObject(i);
							sE.setId(obj.getString("id"));
							sE.setName(obj.getString("name"));
							if (i % 2 == 0) {
								map.put("left", sE);
							} else {
								map.put("right", sE);
							}
						}
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_DATA);
					} else {
						wss = "Sorry，没取到信息！";
						msg = mUIHandler.obtainMessage(WHAT_DID_LOAD_WSS);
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
				// On success wss is still null, so the handler receives a null obj, which its list
				// branch ignores.
				msg.obj = wss;
				msg.sendToTarget();
			}
		}).start();
	}
	
	/**
	 * 统计
	 * */
	public void postStatistics() {
		// These are the same 15 fields, matched by index with data, as the settings screen sends.
		// view is "malllist" here, and everything except code is "0".
		String[] name = new String[] { "view", "code", "cate", "area", "mall", "store", "gId", "page", "hotkey", "reserve", "holiday", "num", "words", "lng", "lst" };
		String[] data = new String[] { "malllist", StatisticsCache.code, "0", "0",	"0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0" };
		StatisticsCache.statistics(ShangyeActivity.this, name, data);
		// The post runs on its own thread and sends the shared StatisticsCache.name and data
		// fields. Errors are only printed.
		new Thread() {
			@Override
			public void run() {
				try {
					HttpUtil.doPost(getResources().getString(R.string.url)
							+ getResources().getString(R.string.url_statistics), 15, StatisticsCache.name, StatisticsCache.data);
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
		// Called before super.onResume, so a record goes out on every return to this screen, not
		// only on first launch.
		postStatistics();
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		
	}
	
	/**
	 * Binds one row per map, and getItemId is simply the position.
	 */
	private class ListAdapter extends BaseAdapter {   
	    private ArrayList<HashMap<String, ShangyeEntity>> list;
	    private Context context;

	    public ListAdapter(ArrayList<HashMap<String, ShangyeEntity>> list, Context context) {
	        this.list = list;
	        this.context = context;
	      }

	    @Override  
	    public int getCount() {        
	        return list.size();  
	    }
	    @Override  
	    public HashMap<String, ShangyeEntity> getItem(int position) {        
	        return list.get( position );  
	    }
	    @Override  
	    public long getItemId(int position) {        
	        return position;  
	    }
	    @Override  
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ViewHolder mViewHolder = null;
	          
	          // Rows are recycled. A new view gets a ViewHolder and its click listeners once,
	          // while a reused view only has its position updated, so the listeners always act on
	          // the row currently shown.
	          if( convertView == null ){  
	              convertView = LayoutInflater.from(context).inflate(  R.layout.shangye_item, null );  
	              
	              mViewHolder = new ViewHolder( convertView );  
	              mViewHolder.position = position;  
	                convertView.setTag( mViewHolder );  
	          } else {  
	              mViewHolder = (ViewHolder)convertView.getTag();  
	              mViewHolder.position = position;  
	          }
	      
	           // Visibility is set in both branches because a recycled view may still carry
	           // another row's state.
	           if( getItem(position).get("left") != null){
	         	  mViewHolder.button_left.setVisibility(View.VISIBLE);
	         	  mViewHolder.button_left.setText(getItem(position).get("left").getName());
	          } else {
	         	  mViewHolder.button_left.setVisibility(View.GONE);
	          }
	      
	           if( getItem(position).get("right") != null){
	         	  mViewHolder.button_right.setVisibility(View.VISIBLE);
	         	  mViewHolder.button_right.setText(getItem(position).get("right").getName());
	          } else {
	         	  mViewHolder.button_right.setVisibility(View.GONE);
	         	  // A missing right entry is GONE, except on the last row, where INVISIBLE keeps
	         	  // the button's space in the layout. Loaded data lacks "right" only on the last
	         	  // row, when the entry count is odd.
	         	  if (position == (list.size()-1))
	         	  mViewHolder.button_right.setVisibility(View.INVISIBLE);
	          }
	          return convertView;  
	    }
		private class ViewHolder {
			int position;
			Button button_left, button_right;
		
			public ViewHolder(View v) {
				button_left = (Button) v.findViewById(R.id.button_left);
				button_right = (Button) v.findViewById(R.id.button_right);
				
				button_left.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The entry is looked up at click time from list and the holder's
						// position. context is the activity, so startActivity needs no new-task
						// flag.
						Intent intent = new Intent(context, ZhongxinActivity.class);
						intent.putExtra("name", list.get(position).get("left").getName());
						intent.putExtra("mallId", list.get(position).get("left").getId());
						context.startActivity(intent);
					}
				});
				
				button_right.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(context, ZhongxinActivity.class);
						intent.putExtra("name", list.get(position).get("right").getName());
						intent.putExtra("mallId", list.get(position).get("right").getId());
						context.startActivity(intent);
					}
				});
			}
		}
	}
}
