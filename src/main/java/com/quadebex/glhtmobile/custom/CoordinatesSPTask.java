/*
 * Persists the last known location in the COORDINATES shared preferences and reads it back as a
 * CoordinatesBean.
 */
package com.quadebex.glhtmobile.custom;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadebex.glhtmobile.kit.AppConstants;

/**
 * 保存到SharedPreferences 的操作
 * 
 */
public class CoordinatesSPTask {
	/**
	 * Overwrites all seven keys at once. Latitude and longitude are stored as strings, so 31.5
	 * becomes "31.5". commit writes synchronously before returning.
	 */
	public static void addOrUpdateCoordinates(CoordinatesBean coordinatesBean) {
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(
				AppConstants.COORDINATES, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("geoLat", String.valueOf(coordinatesBean.getGeoLat()));
		editor.putString("geoLng", String.valueOf(coordinatesBean.getGeoLng()));
		editor.putString("province", coordinatesBean.getProvince());
		editor.putString("city", coordinatesBean.getCity());
		editor.putString("district", coordinatesBean.getDistrict());
		editor.putLong("time", coordinatesBean.getTime());
		editor.putBoolean("isAuto", coordinatesBean.isAuto());
		editor.commit();
	}

	/**
	 * Never returns null. Missing keys fall back to 0 for the coordinates and time, to empty
	 * strings for the place names and to true for isAuto, so a fresh install reads as position (0,
	 * 0).
	 */
	public static CoordinatesBean getCoordinatesBean() {
		CoordinatesBean coordinatesBean = new CoordinatesBean();
		SharedPreferences sp = MyApplication.getInstance().getSharedPreferences(
				AppConstants.COORDINATES, Context.MODE_PRIVATE);

		// Double.valueOf parses the string form written by addOrUpdateCoordinates back into a
		// number.
		coordinatesBean.setGeoLat(Double.valueOf(sp.getString("geoLat", "0")));
		coordinatesBean.setGeoLng(Double.valueOf(sp.getString("geoLng", "0")));
		coordinatesBean.setProvince(sp.getString("province", ""));
		coordinatesBean.setCity(sp.getString("city", ""));
		coordinatesBean.setDistrict(sp.getString("district", ""));
		coordinatesBean.setTime(sp.getLong("time", 0));
		coordinatesBean.setAuto(sp.getBoolean("isAuto", true));

		return coordinatesBean;
	}
}
