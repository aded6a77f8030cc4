package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Stand-in for the Baidu location SDK's LocationClient (not served by any registry). start()
 * takes one fix from Android's own LocationManager (last known GPS fix, else last known network
 * fix) and hands it, on the main thread, to every registered BDLocationListener, then to every
 * BDNotifyListener whose point lies within its radius. Without a fix nothing is delivered. There
 * is no periodic scanning (the app's scan span of 500 ms means a single fix in the real SDK too).
 */
public class LocationClient {
	private Context context;
	private LocationClientOption option;
	private ArrayList<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private ArrayList<BDNotifyListener> notifyListeners = new ArrayList<BDNotifyListener>();
	private Handler handler = new Handler(Looper.getMainLooper());
	private boolean started = false;

	public LocationClient(Context context) {
		this.context = context;
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void registerNotify(BDNotifyListener listener) {
		notifyListeners.add(listener);
	}

	public void start() {
		started = true;
		final Location fix = lastKnownFix();
		if (fix == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (started) {
					deliver(fix);
				}
			}
		});
	}

	public void stop() {
		started = false;
	}

	private Location lastKnownFix() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		if (lm == null) {
			return null;
		}
		Location fix = lastKnown(lm, LocationManager.GPS_PROVIDER);
		if (fix == null) {
			fix = lastKnown(lm, LocationManager.NETWORK_PROVIDER);
		}
		return fix;
	}

	private static Location lastKnown(LocationManager lm, String provider) {
		try {
			return lm.getLastKnownLocation(provider);
		} catch (SecurityException e) {
			// No location permission granted: treated as no fix.
			return null;
		} catch (IllegalArgumentException e) {
			// Provider absent on this device.
			return null;
		}
	}

	private void deliver(Location fix) {
		BDLocation location = new BDLocation();
		location.setLatitude(fix.getLatitude());
		location.setLongitude(fix.getLongitude());
		for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
			l.onReceiveLocation(location);
		}
		for (BDNotifyListener n : new ArrayList<BDNotifyListener>(notifyListeners)) {
			float[] results = new float[1];
			Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
					n.notifyLatitude, n.notifyLongitude, results);
			if (results[0] <= n.radius) {
				n.onNotify(location, results[0]);
			}
		}
	}
}
