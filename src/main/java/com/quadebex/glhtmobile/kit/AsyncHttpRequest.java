/*
 * Runs one HTTP GET or POST off the main thread and hands back a JSON string holding a result
 * code, the response text and the HTTP status. Cookies set on the instance and those in the static
 * preCookieMap are both loaded into the client's cookie store before the request. After a GET,
 * Set-Cookie headers update preCookieMap and the final URL and host are recorded. Setters must be
 * called before execute, because doInBackground reads the fields once at its start.
 */
package com.quadebex.glhtmobile.kit;

import android.os.AsyncTask;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncHttpRequest extends AsyncTask<String, String, String> {
	/**
	 * Form fields for POST only; it must be non-null when the method is post, or the
	 * NullPointerException ends the request as result code 9.
	 */
	private HashMap<String, String> mData = null;// POST 表单参数
	private String httpRequestMethod = "get";
	/**
	 * Shared by every instance and filled from GET responses, so a cookie received by one request
	 * is sent with all later requests from any instance.
	 */
	public static HashMap<String, String> preCookieMap = new HashMap<String, String>();

	private StringBuilder cookieStr = new StringBuilder();
	private String cookiePath = "/";

	private CookieStore cookieStore;
	private String cookieDomain;
	private String currentUrl = null;
	private String currentHost = null;
	private String userAgent = null;
	private HashMap<String, String> cookieMap = new HashMap<String, String>();

	@Override
	protected void onPostExecute(String result) {
	}

	/**
	 * Holds names removed from preCookieMap during this instance's GET because their expires date
	 * had passed.
	 */
	public ArrayList<String> getExpiresCookie() {
		return expiresCookie;
	}

	private ArrayList<String> expiresCookie = new ArrayList<String>();

	public AsyncHttpRequest() {
	}

	public AsyncHttpRequest(HashMap<String, String> data) {
		mData = data;
	}

	public String getCurrentUrl() {
		return this.currentUrl;
	}

	public String getCurrentHost() {
		return this.currentHost;
	}

	/**
	 * Adds to the map that the next doInBackground turns into cookies scoped to cookieDomain and
	 * cookiePath.
	 */
	public void setCookie(String name, String value) {
		this.cookieMap.put(name, value);
	}

	/**
	 * Stores the caller's map itself, so later setCookie(name, value) calls write into that same
	 * map.
	 */
	public void setCookie(HashMap<String, String> hp) {
		this.cookieMap = hp;
	}

	public void setCookieDomain(String cd) {
		this.cookieDomain = cd;
	}

	public void setCookiePath(String cp) {
		this.cookiePath = cp;
	}

	/**
	 * Clears only this instance's cookies; the static preCookieMap keeps its entries.
	 */
	public void removeAllCookie() {
		this.cookieStr = new StringBuilder();
		this.cookieMap = new HashMap<String, String>();
	}

	public void reload() {
	}

	public void setUserAgent(String ua) {
		this.userAgent = ua;
	}

	/**
	 * The match is case-sensitive, so "POST" or any other text falls back to get.
	 */
	public void setHttpRequestMethod(String type) {
		if (type.equals("get") || type.equals("post")) {
			httpRequestMethod = type;
		} else {
			httpRequestMethod = "get";
		}
	}

	@Override
	protected String doInBackground(String... params) {

		String result = null;

		HttpParams httpParameters = new BasicHttpParams();
		int timeoutConnection = 10000;
		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);
		int timeoutSocket = 10000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		try {
			SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParameters, "ISO-8859-1");
			HttpProtocolParams.setUseExpectContinue(httpParameters, true);
			ConnManagerParams.setTimeout(httpParameters, timeoutConnection);
			// 设置连接超时和 Socket 超时
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutConnection);

			SchemeRegistry schReg = new SchemeRegistry();
			schReg.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schReg.register(new Scheme("https", sf, 443));

			ClientConnectionManager conManager = new ThreadSafeClientConnManager(
					httpParameters, schReg);

			DefaultHttpClient client = new DefaultHttpClient(conManager,
					httpParameters);
			client.getParams().setParameter("http.protocol.cookie-policy",
					CookiePolicy.BROWSER_COMPATIBILITY);

			this.cookieStore = client.getCookieStore();

			// Every instance cookie gets the same domain and path; cookieDomain stays null unless
			// setCookieDomain was called.
			Iterator iter = this.cookieMap.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				String key = entry.getKey().toString();
				String val = entry.getValue().toString();
				BasicClientCookie cookie = new BasicClientCookie(key, val);
				cookie.setVersion(0);
				cookie.setDomain(this.cookieDomain);
				cookie.setPath(this.cookiePath);
				cookieStore.addCookie(cookie);
			}

			// Added after the instance cookies, so a shared cookie with the same name, domain and
			// path replaces the instance one in the store.
			if (AsyncHttpRequest.preCookieMap.size() > 0) {
				Iterator preCookieIter = AsyncHttpRequest.preCookieMap.entrySet()
						.iterator();
				if (preCookieIter == null) {
					return result;
				}
				while (preCookieIter.hasNext()) {
					Map.Entry entry = (Map.Entry) preCookieIter.next();
					if (entry == null) {
						return result;
					}
					String key = "";
					if (entry.getKey() != null) {
						key = entry.getKey().toString();
					}
					String val = "";
					if (entry.getValue() != null) {
						val = entry.getValue().toString();
					}

					BasicClientCookie cookie = new BasicClientCookie(key, val);
					cookie.setVersion(0);
					cookie.setDomain(this.cookieDomain);
					cookie.setPath(this.cookiePath);
					cookieStore.addCookie(cookie);
				}
			}

			client.setCookieStore(cookieStore);

			if (httpRequestMethod.equals("get")) {
				HttpGet httpget = new HttpGet(params[0]);// 参数0 为URL
				if (userAgent != null) {
					httpget.setHeader("User-Agent", userAgent);
				}
				HttpContext context = new BasicHttpContext();

				httpget.getParams().setParameter("http.protocol.cookie-policy",
						CookiePolicy.BROWSER_COMPATIBILITY);
				// Sends the Cookie header from cookieStr, which stays empty.
				httpget.setHeader("Cookie", cookieStr.toString());
				HttpResponse response = client.execute(httpget, context);
				String returnResult = EntityUtils.toString(response
						.getEntity(), "UTF-8");

				Header[] headers = response.getAllHeaders();

				// After redirects the context holds the last request sent and its target host, so
				// currentUrl reflects where the response came from.
				HttpUriRequest curReq = (HttpUriRequest) context
						.getAttribute("http.request");
				HttpHost curHost = (HttpHost) context
						.getAttribute("http.target_host");
				currentUrl = curReq.getURI().isAbsolute() ? curReq.getURI()
						.toString() : (curHost.toURI() + curReq.getURI());
				currentHost = curHost.toURI();
				// 解析 Set-Cookie 头：保存未过期的 cookie，移除已过期的 cookie
				for (int i = 0; i < headers.length; i++) {
					String headerLine = headers[i].toString();
					if (headers[i].getName().equalsIgnoreCase("Set-Cookie")) {
						String cookieStr = headerLine;
						if (cookieStr != null) {
							// Header.toString() yields "Set-Cookie: name=value; ...", and the
							// first 12 characters are that "Set-Cookie: " prefix.
							cookieStr = cookieStr.substring(12);

							String[] cookieAtt = cookieStr.split("[;]");

							String cookieKey = null;
							String cookieValue = null;
							boolean isPutCookie = true;

							for (int j = 0; j < cookieAtt.length; j++) {
								String[] cookieKeyValue = cookieAtt[j]
										.split("[=]", 2);
								if (j == 0) {
									// The first attribute is the cookie itself. Without an "=" the
									// value stays null; a value may itself contain "=".
									cookieKey = cookieKeyValue[0].trim();
									if (cookieKeyValue.length > 1)
										cookieValue = cookieKeyValue[1].trim();
								}
								// The match is case-sensitive, so "Expires" is not checked and
								// such a cookie is always stored. The date may be written
								// "Wed, 09-Jun-2021 10:18:14 GMT" or "Wed, 09 Jun 2021 10:18:14 GMT";
								// any other form throws ParseException and the request ends with
								// result code 9.
								if (cookieKeyValue[0].trim().equals(
										"expires")) {
									String strTimes = cookieKeyValue[1].replace('-', ' ');
									SimpleDateFormat formatter = new SimpleDateFormat(
											"E, dd MMM yyyy HH:mm:ss z",
											Locale.ENGLISH);
									Date cookieExpireDate = formatter
											.parse(strTimes);
									// A cookie counts as expired when the current time is at or
									// past its date; an equal instant also drops it.
									if (new Date().getTime() >= cookieExpireDate
											.getTime()) {
										isPutCookie = false;
									}
								}
							}

							// A cookie with no lowercase expires attribute keeps isPutCookie true
							// and is stored or overwritten under its name.
							if (isPutCookie) {
								AsyncHttpRequest.preCookieMap.put(cookieKey,
										cookieValue);
							} else {
								// Only a name already in preCookieMap is removed and reported
								// through getExpiresCookie; an expired cookie never stored is
								// ignored.
								if (AsyncHttpRequest.preCookieMap.get(cookieKey) != null) {
									AsyncHttpRequest.preCookieMap
											.remove(cookieKey);
									expiresCookie.add(cookieKey);
								}
							}

						}
					}

				}

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result = this.HttpResultData(1, returnResult, HttpStatus.SC_OK);
				} else {
					result = this.HttpResultData(0, returnResult, response.getStatusLine().getStatusCode());
				}

			} else {

				HttpPost post = new HttpPost(params[0]);// 参数0 为URL

				ArrayList<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				// Every mData entry becomes a URL-encoded UTF-8 form field; this branch reads no
				// Set-Cookie headers and leaves currentUrl and currentHost unchanged.
				Iterator<String> it = mData.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					nameValuePair.add(new BasicNameValuePair(key, mData
							.get(key)));
				}
				post.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));

				HttpResponse response = client.execute(post);
				StatusLine statusLine = response.getStatusLine();
				byte[] resultByte = EntityUtils.toByteArray(response
						.getEntity());

				// The body is decoded as UTF-8 whatever charset the response declares.
				String returnResult = new String(resultByte, "UTF-8");
				if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
					result = this.HttpResultData(1, returnResult, HttpStatus.SC_OK);
				} else {
					result = this.HttpResultData(0, returnResult,response.getStatusLine().getStatusCode());
				}
			}
			conManager.shutdown();
		} catch (UnsupportedEncodingException e) {
			result = this.HttpResultData(6, "不支持的编码格式", 0);
			e.printStackTrace();
		} catch (org.apache.http.client.ClientProtocolException e) {
			result = this.HttpResultData(7, "错误的请求协议", 0);
			e.printStackTrace();
		} catch (UnknownHostException e) {
			result = this.HttpResultData(2, "未知的主机名", 0);
			e.printStackTrace();
		} catch (org.apache.http.conn.ConnectTimeoutException e) {
			result = this.HttpResultData(3, "连接请求超时，请稍候再试", 0);
			e.printStackTrace();
		} catch (SocketTimeoutException e) {
			result = this.HttpResultData(4, "服务器响应超时，请稍候再试", 0);
			e.printStackTrace();
		} catch (org.apache.http.conn.HttpHostConnectException e) {
			result = this.HttpResultData(5, "访问网络权限不够", 0);
			e.printStackTrace();
		} catch (java.io.IOException e) {
			result = this.HttpResultData(8, "文件系统异常", 0);
			e.printStackTrace();
		} catch (Exception e) {
			result = this.HttpResultData(9, e.getMessage(), 0);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * With org.json, a null responseMsg removes the key, so an exception with no message yields
	 * JSON without responseMsg.
	 */
	private String HttpResultData(int returnCode, String responseMsg,int responseStatus) {

		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("result", returnCode);
			jsonObj.put("responseMsg", responseMsg);
			jsonObj.put("responseStatus", responseStatus);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObj.toString();
	}

}
