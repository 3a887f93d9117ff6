/*
 * getNetTypeName asks ConnectivityManager for the active network; any type other than Wi-Fi,
 * Ethernet included, is reported as "mobile".
 */
package com.quadebex.glhtmobile.kit;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态工具类
 */
public class NetWorkUtil {

	/**
	 * 当前联网方式：wifi 或 mobile；未联网时返回 ""
	 */
	public static String getNetTypeName(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null) {
			return "";
		}
		return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
	}
}
