/*
 * Registers this device for push delivery by posting its registration id, plus optional alias and
 * user fields, to the configured endpoint. It returns the server's result code and, on failure,
 * its description.
 */
package com.quadebex.glhtmobile.custom;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.HttpMethod;
import com.quadebex.glhtmobile.kit.HttpUtility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushDao {
	private String regid;
	private String alias;
	private String userid;
	private String username;
	private String userstatus;
	private String systemtype;

	public PushDao(String regid,String alias,String userid,String username,String userstatus,String systemtype){
		this.regid=regid;
		this.alias=alias;
		this.userid=userid;
		this.username=username;
		this.userstatus=userstatus;
		this.systemtype=systemtype;
	}
	public String[] signIn() throws WpwException {
		String url = ConfigProvider.getConfigUrl("addpushuser");
		Map<String, String> map = new HashMap<String, String>();
		map.put("regid",regid);
		// apptype is always sent as 1. Each optional field must be non-null, since equals is
		// called on it; an empty string leaves that field out of the request.
		map.put("apptype","1");
		if(!alias.equals(""))
			map.put("alias", alias);
		if(!userid.equals(""))
			map.put("userid", userid);
		if(!username.equals(""))
			map.put("username", username);
		if(!userstatus.equals(""))
			map.put("userstatus", userstatus);
		if(!systemtype.equals(""))
			map.put("systemtype", systemtype);
		String jsonData = HttpUtility.getInstance().executeNormalTask(HttpMethod.Post, url, map);
		// A null reply, or one without a brace, is treated as no response and yields null, as does
		// a JSONException; the brace check keeps plain-text replies from being parsed.
		if (jsonData != null && jsonData.contains("{")) {
			try {
				JSONObject jsonObject = new JSONObject(jsonData);
				// Slot 0 holds the result code and slot 1 holds the des text only when the code
				// isn't "1"; slot 2 stays null. For example, {"result":"0","des":"x"} gives
				// ["0","x",null].
				String[] results = new String[3];
				results[0] = jsonObject.optString("result");
				if (!jsonObject.optString("result").equals("1")) {
					results[1] = jsonObject.optString("des");
				}
				return results;
			} catch (JSONException exception) {
				exception.printStackTrace();
			}
		}
		return null;
	}
}
