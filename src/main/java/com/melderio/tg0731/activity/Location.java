/*
 * Application class, set up before any activity, that holds the process-wide objects other screens
 * reach through static fields: the instance itself and a shared AQuery. It configures the Baidu
 * LocationClient for GPS with bd09ll coordinates and registers a listener that forwards each fix
 * to gpsActivity through updateLocation. It also registers a position notifier that vibrates for
 * one second when it fires.
 */
package com.melderio.tg0731.activity;

import android.app.Application;
import android.os.Vibrator;
import android.util.Log;

import com.androidquery.AQuery;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.BDNotifyListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

public class Location extends Application {

	/**
	 * Set in onCreate before any activity runs, giving static access to this application object.
	 */
	public static Location instance; 
	/**
	 * Assigned from outside this class. updateLocation writes the fix into it and calls its
	 * loadData.
	 */
	public GPSActivity gpsActivity;
	public LocationClient mLocationClient = null;
	public MyLocationListenner myListener = new MyLocationListenner();
	/**
	 * Static and created in onCreate, so any activity can use Location.aq once the application has
	 * started.
	 */
	public static AQuery aq;
	// 保持手机震动变量
	public Vibrator mVibrator01;
	 // 位置提醒监听
	public NotifyLister mNotifyer=null;
	
	@Override
	public void onCreate() {
		instance = this;
		aq = new AQuery(instance);
		// 定位初始化
		mLocationClient = new LocationClient(this);
		// 设置定位条件
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 是否打开GPS
		option.setCoorType("bd09ll"); // 设置返回值的坐标类型。
		mLocationClient.setLocOption(option);
		// 注册位置监听器
		mLocationClient.registerLocationListener(myListener);
		mNotifyer = new NotifyLister();
		mNotifyer.SetNotifyLocation(42.03249652949337,113.3129895882556,3000,"gps");//4个参数代表要位置提醒的点的坐标，具体含义依次为：纬度，经度，距离范围，坐标系类型(gcj02,gps,bd09,bd09ll)
		mLocationClient.registerNotify(mNotifyer);  //注册位置提醒监听
		mVibrator01 = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		super.onCreate();

		Log.d("locSDK_Demo1", "... Application onCreate... pid=" + android.os.Process.myPid());

	}

	/**
	 * 监听函数，有新位置的时候，交给 gpsActivity 刷新数据
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null) {
				return;
			}
			// A null fix is ignored; otherwise latitude, longitude and address go to gpsActivity.
			updateLocation(location.getLatitude(), location.getLongitude(),location.getAddrStr());
		}

		public void onReceivePoi(BDLocation poiLocation) {
			if (poiLocation == null) {
				return;
			}
			updateLocation(poiLocation.getLatitude(), poiLocation.getLongitude(),poiLocation.getAddrStr());
		}

	}


	/**
	 * Any exception, including when gpsActivity has not been set, is printed and swallowed. The
	 * location callback therefore always returns normally.
	 */
	public void updateLocation(Double lat,Double lng,String addr) {
		try {
			gpsActivity.lat = lat;
			gpsActivity.lng = lng;
			gpsActivity.addr = addr;
			gpsActivity.loadData();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	  /**
     * 继承BDNotifyListener抽象类，监听位置提醒,需要重写onNotify方法
     */
    public class NotifyLister extends BDNotifyListener{
		public void onNotify(BDLocation mlocation, float distance){
			// Vibrates for 1000 ms; the distance passed in is not used.
			mVibrator01.vibrate(1000);
	    }
    } 
}
