package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (not served by any registry): one fix. The address is
 * always null here (no reverse geocoding; the app never asks for an address type either).
 */
public class BDLocation {
	private double latitude;
	private double longitude;
	private String addrStr;

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}
}
