/*
 * Looks up a code id by posting it to the configured search endpoint. It returns the result code
 * together with either a URL or an error description.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.HttpMethod;
import com.quadebex.glhtmobile.kit.HttpUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class QcodeDao {
	private String id;

	public QcodeDao(String id){
		this.id=id;
	}
	public String[] resultCode() throws WpwException {
		String url = ConfigProvider.getConfigUrl("qrcodesearch");
		Map<String, String> map = new HashMap<String, String>();
		map.put("id",id);
		String jsonData = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, url, map);
		if (jsonData != null && jsonData.contains("{")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				String[] results = new String[3];
				results[0] = jsonObject.optString("result");
				// On code "1", slot 1 carries the url, otherwise the des text, and slot 2 is left
				// null. A missing, brace-less or unparsable reply returns null instead of an
				// array.
				if (jsonObject.optString("result").equals("1")) {
					results[1]=jsonObject.optString("url");
					return results;
				} else {
					results[1]=jsonObject.optString("des");
					return results;
				}
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
		return null;
	}
}
