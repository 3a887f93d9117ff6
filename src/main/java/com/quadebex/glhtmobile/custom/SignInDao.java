/*
 * Logs in by posting the username and password to the configured login endpoint, each first passed
 * through Tool.encryptBase64. It parses the JSON reply into a small string array.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.HttpMethod;
import com.quadebex.glhtmobile.kit.HttpUtility;
import com.quadebex.glhtmobile.kit.Tool;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignInDao {
	private String username;
	private String password;

	public SignInDao(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 *
	 * @return [0] result 结果（1：成功）；成功时 [1] access_token，[2] expiry_date；
	 * 失败时 [1] des 错误描述；无有效响应时为 null
	 * @throws WpwException
	 */
	public String[] signIn() throws WpwException {
		String url = ConfigProvider.getConfigUrl("logindo");
		Map<String, String> map = new HashMap<String, String>();
		map.put("username", Tool.encryptBase64(username));
		map.put("pw", Tool.encryptBase64(password));
		String jsonData = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, url, map);
		// Replies that are null or contain no brace skip parsing and return null, as does a
		// JSONException; SignInTask checks for null before indexing the array.
		if (jsonData != null && jsonData.contains("{")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				String[] results = new String[3];
				results[0] = jsonObject.optString("result");
				// The code is compared as a string, so after optString a numeric 1 and a string
				// "1" in the reply both match.
				if (jsonObject.optString("result").equals("1")) {
					results[1] = jsonObject.optString("access_token");
					results[2] = jsonObject.optString("expiry_date");
					return results;
				} else {
					results[1] = jsonObject.optString("des");
					return results;
				}
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
		return null;
	}
}
