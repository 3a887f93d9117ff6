/*
 * Signs out by sending the token to the configured logout endpoint with a GET request. It returns
 * a one-element array holding the result code, or null for a null, brace-less or unparsable reply.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.HttpMethod;
import com.quadebex.glhtmobile.kit.HttpUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignOutDao {
	private String token;

	public SignOutDao(String token){
		this.token=token;
	}
	public String[] signOut() throws WpwException {
		String url = ConfigProvider.getConfigUrl("userloginout");
		Map<String, String> map = new HashMap<String, String>();
		map.put("token",token);

		String jsonData = HttpUtility.getInstance().executeNormalTask(HttpMethod.Get, url, map);
		if (jsonData != null && jsonData.contains("{")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				// Only the code is kept, and any des text in the reply is dropped; optString gives
				// "" when result is absent.
				String[] results = new String[1];
				results[0] = jsonObject.optString("result");

				return results;
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
		return null;
	}
}
