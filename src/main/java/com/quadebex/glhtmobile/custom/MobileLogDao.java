/*
 * Sends one mobile device log to the applogclientinfo endpoint as POST parameters, or serializes
 * it to disk under a timestamped name so AppLogService can retry it. MobileLogTask decides between
 * the two.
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
 * 手机信息日志 Dao 层
 * 
 */
public class MobileLogDao {

	private MobileLogBean mobileLogBean;

	public MobileLogDao(MobileLogBean mobileLogBean) {
		this.mobileLogBean = mobileLogBean;
	}

	/**
	 * Maps all 17 bean fields to request parameters, and numeric fields become decimal text, so a
	 * latitude of 0 is sent as "0.0". Returns true only when the response holds a JSON object with
	 * result 1. A null or brace-less response, bad JSON or any other result gives false, while
	 * request errors propagate as WpwException.
	 */
	public boolean send() throws WpwException {
		boolean success = true;
		String url = ConfigProvider.getConfigUrl("applogclientinfo");
		Map<String, String> map = new HashMap<String, String>();
		map.put("imei", mobileLogBean.getImei());
		map.put("iccid", mobileLogBean.getIccid());
		map.put("mac", mobileLogBean.getMac());
		map.put("edition", mobileLogBean.getEdition());
		map.put("theirapp", Integer.toString(mobileLogBean.getTheirApp()));
		map.put("mobiletype", mobileLogBean.getMobileType());
		map.put("resolution", mobileLogBean.getResolution());
		map.put("systemtype",
				Integer.toString(mobileLogBean.getSystemType()));
		map.put("systemedition", mobileLogBean.getSystemEdition());
		map.put("network", mobileLogBean.getNetwork());
		map.put("operators", mobileLogBean.getOperators());
		map.put("country", Integer.toString(mobileLogBean.getCountry()));
		map.put("province", Integer.toString(mobileLogBean.getProvince()));
		map.put("city", Integer.toString(mobileLogBean.getCity()));
		map.put("lng", String.valueOf(mobileLogBean.getLng()));
		map.put("lat", String.valueOf(mobileLogBean.getLat()));
		map.put("ip", mobileLogBean.getIp());
		String jsonData = HttpUtility.getInstance().
				executeNormalTask(HttpMethod.Post, url, map);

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
		// E.g. mobile-1234567.log. setSaved runs before save so the written file carries the flag,
		// and a bean loaded from it later reports itself as saved.
		String fileName = "mobile-" + currentMillis + ".log";
		mobileLogBean.setSaved(true);
		mobileLogBean.save(fileName);
	}
}
