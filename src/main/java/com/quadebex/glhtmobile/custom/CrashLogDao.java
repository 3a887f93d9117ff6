/*
 * Sends one crash report to the applogexceptionlog endpoint as GET parameters, or stores it on
 * disk for a later retry.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.HttpMethod;
import com.quadebex.glhtmobile.kit.HttpUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 崩溃日志 Dao 层
 * 
 */
public class CrashLogDao {

	private CrashLogBean crashLogBean;

	public CrashLogDao(CrashLogBean crashLogBean) {
		this.crashLogBean = crashLogBean;
	}

	/**
	 * Returns true only when the response contains a JSON object whose result field is 1. A null
	 * or non-JSON response, a parse error or any other result value gives false; optInt yields 0
	 * when result is missing. Errors from the request itself propagate as WpwException.
	 */
	public boolean send() throws WpwException {
		boolean success = true;
		String url = ConfigProvider.getConfigUrl("applogexceptionlog");
		Map<String, String> map = new HashMap<String, String>();
		map.put("imei", crashLogBean.getImei());
		map.put("iccid", crashLogBean.getIccid());
		map.put("mac", crashLogBean.getMac());
		map.put("errortext", crashLogBean.getErrorText());
		map.put("apptype", Integer.toString(crashLogBean.getAppType()));
		String jsonData = HttpUtility.getInstance().
				executeNormalTask(HttpMethod.Get, url, map);

		if (jsonData != null && jsonData.contains("{")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				int result = jsonObject.optInt("result");
				if (result == 1) {
					return success;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public void write() {
		long currentMillis = System.currentTimeMillis();
		// Names the file by the current time, e.g. crash-1234567.log. setSaved comes first so the
		// flag is serialized with the bean.
		String fileName = "crash-" + currentMillis + ".log";
		crashLogBean.setSaved(true);
		crashLogBean.save(fileName);
	}
}
