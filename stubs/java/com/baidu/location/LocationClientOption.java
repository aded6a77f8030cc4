package com.baidu.location;

/**
 * Stand-in for the Baidu location SDK (not served by any registry): holds the options the app
 * sets. The stand-in LocationClient reads none of them.
 */
public class LocationClientOption {
	private boolean openGps;
	private String coorType;
	private int scanSpan;
	private String serviceName;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
		this.coorType = coorType;
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}
}
