/*
 * Fetches a page on a worker thread and loads the returned HTML into a WebView on the thread that
 * built this object. startThreadRun hands the stored URL to the worker, which configures an
 * AsyncHttpRequest with the caller's cookie map, the configured main domain, root path and user
 * agent, waits for the reply, and posts it together with the request to the handler. The handler
 * expires every cookie the request reports as expired, then parses the JSON reply. A result of 1
 * supplies the HTML from responseMsg and the request's current host as base URL; any other value,
 * or a parse failure, reports a network error and loads empty content.
 */
package com.quadebex.glhtmobile.unit;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.quadebex.glhtmobile.custom.WpwWebView;
import com.quadebex.glhtmobile.kit.AsyncHttpRequest;
import com.quadebex.glhtmobile.kit.ConfigProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * 给webview发送返回数据请求
 */
public class HandlerWebView {
	
		/**
		 * The empty map set here is replaced in the constructor by the caller's map, which is then
		 * handed to each request.
		 */
		private HashMap th_cookieMap = new HashMap();
		private CookieManager th_cookieManager;
		private String th_cookieDomain = null;
		private String th_userAgentMessage = null;
		private WebView th_wv;
		private String th_baseUrl = null;
		private String th_htmlContents = null;
		private String th_urlConection;
		private WpwWebView th_wpwWebView;
		
		public HandlerWebView(WpwWebView wpwWebView, String urlConection,HashMap cookieMap,String userAgentMessage,String cookieDomain,CookieManager cookieManager,String baseUrl,String htmlContents,WebView wv) {
			th_wpwWebView = wpwWebView;
			th_urlConection = urlConection;
			th_cookieMap =  cookieMap;
			th_userAgentMessage = userAgentMessage;
			th_cookieDomain = cookieDomain;
			th_cookieManager = cookieManager;
			th_baseUrl = baseUrl;
			th_htmlContents = htmlContents;
			th_wv = wv;
		}
		
		/**
		 * Flag 0 is the only case ThreadRun acts on.
		 */
		public void startThreadRun(){
			ThreadRun(0,th_urlConection);
		}

		@SuppressLint("HandlerLeak")
		//子线程处理完后发给主线程
		private Handler handlerll = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
					case 0:					
						Bundle data = msg.getData();
						String urlm = data.getString("urlm");
						String result = data.getString("result");
						// The request object rides in msg.obj so the main thread can read its
						// expired cookie names and its current host after the fetch.
						AsyncHttpRequest asyncHttp = (AsyncHttpRequest) msg.obj;
						ArrayList<String> expiredCookieNames = asyncHttp.getExpiresCookie();
						//删除本地Cookie
						for(int i=0;i<expiredCookieNames.size();i++){
			                // Each name is overwritten with the value deleted and an expiry in the
			                // past, scoped to th_cookieDomain, and the sync pushes the change to
			                // persistent cookie storage.
			                String cookieExpiresInfo = expiredCookieNames.get(i) + "=deleted; expires=Thu, 01-Jan-1970 00:00:01 GMT; domain=" + th_cookieDomain;
			                th_cookieManager.setCookie(th_cookieDomain,cookieExpiresInfo);
			                CookieSyncManager.getInstance().sync();		                
						}
						try {
							// If result is null or not JSON, a network error is reported as for a
							// failed result code.
							JSONObject jsonObj = new JSONObject(result);
							if(jsonObj.getInt("result")!=1){
								th_wpwWebView.networkErrorDone(urlm);
								// The empty content is still loaded below, so the view is cleared
								// rather than left on the previous page.
								th_htmlContents = "";
							}else{
								// Relative links in responseMsg then resolve against the host the
								// request ended on.
								th_baseUrl = asyncHttp.getCurrentHost();
								th_htmlContents = jsonObj.getString("responseMsg");
							} 
						} catch (Exception e) {
							e.printStackTrace();
							th_wpwWebView.networkErrorDone(urlm);
							th_htmlContents = "";
						}
						
						//加载connectUrl加载到的HTML Content
						th_wv.loadDataWithBaseURL(
								th_baseUrl,
								th_htmlContents,
								"text/html",
								"utf-8",
								urlm);
						break;
					default:
						break;
				}
			}
		};
		
		
		//子线程
		private void ThreadRun(final int flag, final String... params) {
			new Thread() {	
							
				public void run() {					
					switch (flag) {
						case 0:
							AsyncHttpRequest asyncHttp = new AsyncHttpRequest();
							asyncHttp.setCookie(th_cookieMap);
							asyncHttp.setCookieDomain(ConfigProvider.getConfigUrl("maindomain"));
							asyncHttp.setCookiePath("/");
							asyncHttp.setUserAgent(th_userAgentMessage);
							String result = null;
							try {
								// get() blocks only this worker thread; the message is sent only
								// when the request returns without InterruptedException or
								// ExecutionException.
								result = asyncHttp.execute(params[0]).get();
								Message msg = new Message();
								msg.what = 0;
								msg.obj = asyncHttp;
								Bundle data = new Bundle();
								// params[0] is the URL from startThreadRun, carried along so the
								// handler can report errors for it and use it as the history URL.
								data.putString("urlm", params[0]);
								data.putString("result", result);
								msg.setData(data);
								handlerll.sendMessage(msg);
							} catch (InterruptedException e) {
								e.printStackTrace();
							} catch (ExecutionException e) {
								e.printStackTrace();
							}
							break;		  
					}
				}
			}.start();
		}

}
