package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (not served by any registry): a point to watch. When
 * LocationClient delivers a fix within radius metres of it, onNotify gets the fix and the
 * distance in metres. The coordinate type is kept but not used (no datum conversion here).
 */
public abstract class BDNotifyListener {
	double notifyLatitude;
	double notifyLongitude;
	float radius;
	String coorType;

	public void SetNotifyLocation(double latitude, double longitude, float radius, String coorType) {
		this.notifyLatitude = latitude;
		this.notifyLongitude = longitude;
		this.radius = radius;
		this.coorType = coorType;
	}

	public void onNotify(BDLocation location, float distance) {
	}
}
