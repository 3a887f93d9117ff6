/*
 * Singleton that makes one blocking HTTP request per call and returns the response body, read as a
 * string by UploadUtil.readString. Parameters are URL-encoded once, then sent as the POST body or
 * appended to the GET URL. A status other than 200, or any I/O failure, becomes a WpwException
 * carrying a message for the user, and finally disconnects whatever connection was opened.
 */
package com.quadebex.glhtmobile.kit;

import com.quadebex.glhtmobile.custom.WpwException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 普通的 GET / POST 请求，返回服务器的应答内容
 */
public class HttpUtility {

	private static HttpUtility httpUtility = new HttpUtility();

	private HttpUtility() {
	}

	public static HttpUtility getInstance() {
		return httpUtility;
	}

	/**
	 * Get 把参数拼在地址后面，Post 以 UTF-8 表单提交；请求失败抛出带提示信息的 WpwException
	 */
	public String executeNormalTask(HttpMethod httpMethod, String url,
			Map<String, String> param) throws WpwException {
		HttpURLConnection conn = null;
		try {
			String query = encodeParam(param);
			if (httpMethod == HttpMethod.Post) {
				conn = openConnection(url);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			} else {
				if (query.length() > 0) {
					// Uses & when the URL already has a query, so "a?x=1" plus "y=2" gives
					// "a?x=1&y=2"; an empty parameter map leaves the URL unchanged.
					url = url + (url.contains("?") ? "&" : "?") + query;
				}
				conn = openConnection(url);
			}
			// A WpwException is not an IOException, so the one thrown here passes the catch below
			// and keeps its own message.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new WpwException("服务器繁忙，请稍后再试");
			}
			return UploadUtil.readString(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			throw new WpwException("网络连接失败，请检查网络");
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private HttpURLConnection openConnection(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url)
				.openConnection();
		// The ten-second limits apply separately to connecting and to each wait for data.
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(10000);
		return conn;
	}

	// 空值按空字符串发送
	private String encodeParam(Map<String, String> param) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : param.entrySet()) {
			if (sb.length() > 0) {
				// A separator goes before every pair except the first, so {a=1, b=null} becomes
				// "a=1&b=", in the map's iteration order.
				sb.append("&");
			}
			String value = entry.getValue() == null ? "" : entry.getValue();
			sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append("=")
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		return sb.toString();
	}
}
