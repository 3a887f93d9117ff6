/*
 * Stores one location: latitude and longitude as doubles, province, city and district text, a
 * millisecond timestamp and an auto flag. It only stores values and checks none of them.
 */
package com.quadebex.glhtmobile.custom;

/**
 * 经纬度坐标与地址
 */
public class CoordinatesBean {
	private double geoLat;
	private double geoLng;
	private String province;
	private String city;
	private String district;
	/**
	 * Milliseconds since the epoch; MapActivity fills it from System.currentTimeMillis.
	 */
	private long time;
	private boolean isAuto;

	public double getGeoLat() {
		return geoLat;
	}

	public void setGeoLat(double geoLat) {
		this.geoLat = geoLat;
	}

	public double getGeoLng() {
		return geoLng;
	}

	public void setGeoLng(double geoLng) {
		this.geoLng = geoLng;
	}

	public String getProvince() {
		return province;
	}

	public void setProvince(String province) {
		this.province = province;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public boolean isAuto() {
		return isAuto;
	}

	public void setAuto(boolean isAuto) {
		this.isAuto = isAuto;
	}

	/**
	 * "经度,纬度"，用作 coordinates cookie 的值
	 */
	@Override
	public String toString() {
		// Longitude comes first, and both doubles print in Java's default form, so longitude 116.4
		// and latitude 39.9 give "116.4,39.9".
		return geoLng + "," + geoLat;
	}
}
