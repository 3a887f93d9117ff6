/*
 * Reports device identifiers, a numeric type and the edition to the configured log endpoint. It
 * reduces the reply to a single success flag.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.HttpMethod;
import com.quadebex.glhtmobile.kit.HttpUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RelegationLogDao {
	private RelegationLogBean relegationLogBean;

	public RelegationLogDao(RelegationLogBean relegationLogBean) {
		this.relegationLogBean = relegationLogBean;
	}

	public boolean send() throws WpwException {
		// Starts true and is cleared on any failure path: a null or brace-less reply, unparsable
		// JSON, or a result other than 1.
		boolean result = true;
		String url = ConfigProvider.getConfigUrl("applogrelegation");
		Map<String, String> map = new HashMap<String, String>();
		map.put("imei", relegationLogBean.getImei());
		map.put("iccid", relegationLogBean.getIccid());
		map.put("mac", relegationLogBean.getMac());
		map.put("type", Integer.toString(relegationLogBean.getType()));
		map.put("edition", relegationLogBean.getEdition());
		String jsonData = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, url, map);
		if (jsonData != null && jsonData.contains("{")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				// optInt returns 0 when result is missing or non-numeric, so such replies count as
				// failure. For example, {"result":"1"} is coerced to 1 and succeeds.
				if (jsonObject.optInt("result") != 1) {
					result = false;
				}
			} catch (JSONException exception) {
				result = false;
				exception.printStackTrace();
			}
		}else {
			result = false;
		}
		return result;
	}

}
