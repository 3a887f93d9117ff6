/*
 * Fetches the raw app configuration from the URL stored in the manifest meta-data.
 */
package com.quadebex.glhtmobile.custom;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.quadebex.glhtmobile.kit.HttpMethod;
import com.quadebex.glhtmobile.kit.HttpUtility;

import java.util.HashMap;
import java.util.Map;

/**
 * 获取应用配置的 Dao 层
 * 
 */
public class InitConfigDao {

	/**
	 * Reads the com.wpwzg.wplife.apkConfig meta-data value and sends a GET to it with no
	 * parameters, returning the response text unparsed. If the package lookup throws, url stays
	 * null and is passed to the request as is.
	 */
	public String getConfig() throws WpwException {

		String url = null;

		Context context = MyApplication.getInstance();

		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);

			url = appInfo.metaData.getString("com.wpwzg.wplife.apkConfig");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Map<String, String> map = new HashMap<String, String>();
		String result = HttpUtility.getInstance().executeNormalTask(HttpMethod.Get, url, map);
		return result;
	}
}
