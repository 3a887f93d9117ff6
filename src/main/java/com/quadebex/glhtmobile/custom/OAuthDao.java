/*
 * Fetches the signed-in user's profile by sending the access token to the configured user-info
 * endpoint with a GET request. It then maps the returned JSON into a UserBean with Gson.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.HttpMethod;
import com.quadebex.glhtmobile.kit.HttpUtility;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class OAuthDao {
	private String token;

	public OAuthDao(String token) {
		this.token = token;
	}
	
	public UserBean getOAuthUserInfo() throws WpwException {
		String url = ConfigProvider.getConfigUrl("userinfo");
		Map<String, String> map = new HashMap<String, String>();
		map.put("token", token);
		String result = HttpUtility.getInstance().executeNormalTask(HttpMethod.Get, url, map);
		UserBean user = new UserBean();
		try {
			JSONObject jsonObj = new JSONObject(result);
			// Only a numeric result of 1 replaces the bean. Any other code, a missing userinfo key
			// or unparsable JSON leaves the freshly constructed UserBean as the return value.
			if (jsonObj.getInt("result") == 1) {
				Gson gson = new Gson();
				user = gson.fromJson(jsonObj.getString("userinfo"), UserBean.class);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return user;
	}
}
