package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (not served by any registry): receives the fixes
 * LocationClient delivers, on the main thread.
 */
public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
