/*
 * Builds log beans from device values cached in AppConstants. The mobile log also adds the current
 * network type, the stored coordinates and the local IP.
 */
package com.quadebex.glhtmobile.custom;

import android.content.Context;

import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.NetWorkUtil;
import com.quadebex.glhtmobile.kit.Tool;

/**
 * 日志信息 工具类
 * 
 */
public class LogUtility {

	/**
	 * Creates a fresh bean on every call. Only the network, coordinates and IP are read live;
	 * everything else comes from static fields. The country, province and city codes are always 0.
	 */
	public static MobileLogBean getMobileLog(Context context) {
		MobileLogBean mobileLogBean = new MobileLogBean();
		mobileLogBean.setImei(AppConstants.IMEI);// 手机IMEI号
		mobileLogBean.setIccid(AppConstants.ICCID); // SIM卡ICCID
		mobileLogBean.setMac(AppConstants.MAC);// 网卡MAC地址
		mobileLogBean.setEdition(AppConstants.APP_VERSION);// 软件版本
		mobileLogBean.setTheirApp(10002); // 所属应用
		// Manufacturer and model are joined with no separator.
		mobileLogBean.setMobileType(AppConstants.PHONE_MANUFACTURER
				+ AppConstants.PHONE_MODEL); // 手机型号
		mobileLogBean.setResolution(AppConstants.PHONE_DISPLAYMETRICS);// 手机分辨率
		mobileLogBean.setSystemType(1); // 手机系统类型：1：Android
		mobileLogBean.setSystemEdition(AppConstants.ANDROID_VERSION); // 手机系统版本
		mobileLogBean.setNetwork(NetWorkUtil.getNetTypeName(context)); // 联网方式，wifi 或者 手机网络
		mobileLogBean.setOperators(AppConstants.PHONE_SIMOPERATOR); // 运营商标志
		mobileLogBean.setCountry(0); // 国家码
		mobileLogBean.setProvince(0); // 省码
		mobileLogBean.setCity(0); // 市码

		CoordinatesBean coordinatesBean = CoordinatesSPTask
				.getCoordinatesBean();

		// These are the coordinates last saved by CoordinatesSPTask, or 0 when none were stored.
		mobileLogBean.setLng(coordinatesBean.getGeoLng()); // 经度
		mobileLogBean.setLat(coordinatesBean.getGeoLat()); // 纬度

		mobileLogBean.setIp(Tool.getLocalIpAddress()); // IP地址
		return mobileLogBean;
	}

	/**
	 * Fills only the identity fields, type 0 and the app version; the context parameter is not
	 * used.
	 */
	public static RelegationLogBean getRelegationLog(Context context) {
		RelegationLogBean relegationLogBean = new RelegationLogBean();
		relegationLogBean.setImei(AppConstants.IMEI); // 手机IMEI号
		relegationLogBean.setIccid(AppConstants.ICCID); // SIM卡ICCID
		relegationLogBean.setMac(AppConstants.MAC); // 网卡MAC地址
		relegationLogBean.setType(0); // 类型
		relegationLogBean.setEdition(AppConstants.APP_VERSION); // 软件版本
		return relegationLogBean;
	}
}
