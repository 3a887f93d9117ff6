/*
 * Routes GET requests through one static AsyncHttpClient, so every caller shares the same client
 * instance and its settings.
 */
package com.quadebex.glhtmobile.start;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

/**
 * 共用一个异步HTTP客户端；回调在发起请求的线程（主线程）上执行
 */
public class HttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params,
			AsyncHttpResponseHandler responseHandler) {
		client.get(url, params, responseHandler);
	}
}
