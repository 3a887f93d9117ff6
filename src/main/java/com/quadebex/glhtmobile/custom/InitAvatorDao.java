/*
 * Fetches the member photo URL for a token from the memberphotourl endpoint.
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
 * 用户资料照片 Dao 层
 * 
 */
public class InitAvatorDao {

	private String token;

	public InitAvatorDao(String token) {

		this.token = token;
	}

	/**
	 * Returns a one-element array holding the photo field, which is empty text if the response
	 * lacks it. Returns null when the response is null, contains no brace or fails to parse.
	 */
	public String[] get() throws WpwException {

		String url = ConfigProvider.getConfigUrl("memberphotourl");
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		String jsonData = HttpUtility.getInstance().
				executeNormalTask(HttpMethod.Get, url, map);

		if (jsonData != null && jsonData.contains("{")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				String photoUrl = jsonObject.optString("photo");
				return new String[] { photoUrl };
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
}
