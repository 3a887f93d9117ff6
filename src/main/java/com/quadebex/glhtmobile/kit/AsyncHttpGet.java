/*
 * Performs one HTTP GET on a background thread and turns request failures into a JSON-style string
 * instead of throwing them. A 200 response yields the body decoded as UTF-8; other statuses and
 * known network failures become a small object with a numeric result code and a responseMsg: 0 for
 * a non-200 status, 2 for an unknown host or refused connection, 3 for a connect timeout, 4 for a
 * socket timeout, and 9 otherwise. Cookies in the static list are copied into each new client
 * before the request.
 */
package com.quadebex.glhtmobile.kit;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpGet  extends AsyncTask<String,String,String>{
	public static List<Cookie> cookies = null;

	@Override
	protected String doInBackground(String... params) {
		// Kept when the request fails in a way no catch below reports (a protocol or I/O error).
		String result = "{\"result\":9,\"responseMsg\":\"request failed\"}";
		// Both limits are 10,000 ms: the first caps connection setup, the second the wait for data
		// once connected.
		int timeoutConnection = 10000;
		int timeoutSocket = 10000;
		// 请求超时 设置连接超时和 Socket 超时
		HttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		DefaultHttpClient client = getHttpClient(httpParameters);
		HttpGet httpget = new HttpGet(params[0]);

		HttpResponse response;
		try {
			response = client.execute(httpget);
			// Only exactly 200 counts as success; a 404, for example, gives result 0 with
			// responseMsg 404.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				result = EntityUtils.toString(response.getEntity(), "UTF-8");
			} else {
				JSONObject jsonObj = new JSONObject();
				jsonObj.put("result", 0);
				jsonObj.put("responseMsg",response.getStatusLine().getStatusCode());
				result = jsonObj.toString();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("result", 2);
				jsonObj.put("responseMsg", "Network error");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			result = jsonObj.toString();
			e.printStackTrace();
		}catch (ConnectTimeoutException e) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("result", 3);
				jsonObj.put("responseMsg", "connect time out");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			result = jsonObj.toString();
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("result", 4);
				jsonObj.put("responseMsg", "socket time out");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			result = jsonObj.toString();
			e.printStackTrace();
		}catch (HttpHostConnectException e) {
			JSONObject jsonObj = new JSONObject();
			try {
				jsonObj.put("result", 2);
				jsonObj.put("responseMsg", "connection host refused");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			result = jsonObj.toString();
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		}
		
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public DefaultHttpClient getHttpClient(HttpParams httpParams) {
		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);
		// A new client is built for each request, so cookies reach it only through this copy;
		// cookies the server sets stay in that client's store and are not written back to the
		// static list.
		if (cookies != null) {
			int size = cookies.size();
			for (int i = 0; i < size; i++)
				httpclient.getCookieStore().addCookie(cookies.get(i));
		}
		return httpclient;
	}
}
