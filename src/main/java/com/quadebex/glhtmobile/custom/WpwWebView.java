/*
 * Wraps a pull-to-refresh WebView so the app's web pages load with device, location and login
 * cookies, and so custom link schemes run native actions. The constructor configures the WebView
 * and builds cookies through CookieManagerWebView and setCookies. It then starts the first load
 * with RequestUrlData, which hands the URL, cookieMap and user agent to HandlerWebView. Links the
 * page navigates to pass through shouldOverrideUrlLoading into WebViewUrlDone, which either runs a
 * native action (close, share, pay, login, logout, chat, SMS) or stores the URL in localUrl and
 * loads it in place. Load errors show a no-network overlay whose reload button retries, and
 * reaching 100% progress hides the progress dialog.
 */
package com.quadebex.glhtmobile.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.quadebex.glhtmobile.GoodsActivity;
import com.quadebex.glhtmobile.MainActivity;
import com.quadebex.glhtmobile.OnGoodsChangedListener;
import com.quadebex.glhtmobile.R;
import com.quadebex.glhtmobile.TabMainActivity;
import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.AsyncHttpRequest;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.SocialShare;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.kit.UpdateManager;
import com.quadebex.glhtmobile.start.HttpUtil;
import com.quadebex.glhtmobile.start.UiJump;
import com.quadebex.glhtmobile.unit.HandlerWebView;
import com.quadebex.glhtmobile.unit.LifeInterfaceWebView;
import com.quadebex.glhtmobile.unit.MyProgressDialog;
import com.quadebex.glhtmobile.unit.PullToRefreshWebView;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;

/**
 * Registers itself with GoodsActivity in the constructor, so a goods change reloads this WebView
 * through onGoodsChanged.
 */
public class WpwWebView implements OnGoodsChangedListener {
	/**
	 * Set to true whenever CookieManagerWebView finds any cookie for the main domain, and again
	 * after a successful login.
	 */
	public static boolean ISFERESHED_CART = false;
	/**
	 * Set to true on every link routed through WebViewUrlDone.
	 */
	public static boolean isUserWebView = false;
	/**
	 * Set to true when a login link is handled and when the reload button on the no-network view
	 * is tapped.
	 */
	public static boolean isLoging=false;
	private WebView wv;
	WpwClient wc = new WpwClient();
	Delegate delegate = null;
	/**
	 * Debounce flag for WebViewUrlDone. It is only checked while noNetWorkView is null, and a 500
	 * ms timer clears it after each dispatch.
	 */
	private Boolean busy = false;
	/**
	 * Inflated lazily by networkErrorDone and reused afterwards. Once it exists, WebViewUrlDone
	 * stops applying the busy debounce.
	 */
	LinearLayout noNetWorkView;
	/**
	 * At most one dialog exists: showProgressDialog creates one only when this is null, and
	 * onProgressChanged nulls it at 100%. closeProgressDialog dismisses it but leaves the
	 * reference set, so no new dialog is created until progress next reaches 100.
	 */
	private MyProgressDialog progressDialog;
	private boolean header_lable_more;
	/**
	 * Only assigned here; passed as the footer index to every UiJump call.
	 */
	private int footerIndex = 0;
	/**
	 * The URL last requested or dispatched. Reload paths (error retry, check-version page) load it
	 * again through RequestUrlData.
	 */
	private String localUrl = null;
	private CookieManager cookieManager;
	final Activity activitywebview;
	/**
	 * Accumulates "iswifi=...;coordinates=...;token=..." text each time CookieManagerWebView runs.
	 * It is appended to and never reset.
	 */
	private String cookieInfo = "";
	/**
	 * Cookie name/value pairs (iswifi, coordinates, address, accountnumber, token) handed to
	 * HandlerWebView with every load. Here the address and account values are URL-encoded.
	 */
	private HashMap cookieMap = new HashMap();
	/**
	 * Main domain from config. Every cookie here is set against it, and WebViewUrlDone re-reads it
	 * before syncing cart cookies.
	 */
	private String cookieDomain = null;
	public String baseUrl = null;
	/**
	 * Its handler matches no message type, so any message sent to it is ignored.
	 */
	public Handler hdRequestUrl;
	/**
	 * Set to null in the constructor and passed unchanged to HandlerWebView; RequestUrlData
	 * returns this field as it stands.
	 */
	String htmlContents;
	PullToRefreshWebView pr_mv;
	SharedPreferences sp;
	SharedPreferences.Editor editor;
	/**
	 * Screens registered by the constructor when their start URL equals a known config URL. Login,
	 * logout and page load use them to reload those screens.
	 */
	public static MainActivity homeActivity, mylifeActivity, searchActivity;
	private static MainActivity attentionActivtiy, activtiyActivity,
			myGoodsActivity;
	private String userAgentMessage = null;
	/**
	 * Set only when the start URL is the home page. onProgressChanged clears it after the first
	 * full load, so the home screen reloads once.
	 */
	private String urls;

	public enum DBResult {
		add_successfuly, update_successfully
	}

	/**
	 * Callback run each time the WebView receives a page title.
	 */
	public interface Delegate {
		public void onLoad();
	}

	/**
	 * The order matters here. sp and editor must exist before CookieManagerWebView, which reads
	 * and writes them, and cookieDomain must be set before cookies are built and sent by
	 * RequestUrlData.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface", "NewApi" })
	public WpwWebView(Activity activity, PullToRefreshWebView prwv,
			String url, Delegate delegate) {
		// Reads the app-wide user-info preferences; the saved account number and cookie username
		// live here.
		sp = MyApplication.getInstance().getSharedPreferences(AppConstants.USER_INFO, Context.MODE_PRIVATE);
		editor = sp.edit();
		// Must be created on a thread with a Looper, so the constructor has to run on the UI
		// thread.
		this.hdRequestUrl = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				default:
					break;
				}
			}
		};

		htmlContents = null;
		pr_mv = prwv;
		// All WebView work goes to the inner WebView of the pull-to-refresh wrapper.
		wv = prwv.getRefreshableView();
		this.delegate = delegate;
		activitywebview = activity;
		// 得到默认路径
		baseUrl = ConfigProvider.getConfigUrl("mapphomepage");

		UpdateManager um = new UpdateManager(activitywebview);
		// Appends the app version to the default user agent. For example, a default agent A and
		// version V become "A Glhtmobile/V", which also goes to HandlerWebView.
		String currentV = " Glhtmobile/" + um.currentVersion();
		userAgentMessage = wv.getSettings().getUserAgentString() + currentV;
		wv.getSettings().setUserAgentString(userAgentMessage);
		// 得到主域名
		cookieDomain = ConfigProvider.getConfigUrl("maindomain");
		// 显示加载
		showProgressDialog(activity);
		// 初始化Cookie
		cookieManager = CookieManagerWebView(activity);
		// 设置默认参数
		wv.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
		// JavaScript and DOM storage are on, and LOAD_NO_CACHE makes each load go to the network
		// rather than the HTTP cache.
		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		wv.getSettings().setDomStorageEnabled(true);
		wv.getSettings().setDatabaseEnabled(true);
		// Database and app-cache storage share one directory under the app's private files dir.
		String cacheDirPath = activitywebview.getFilesDir().getAbsolutePath()
				+ "/webviewUrl";
		wv.getSettings().setDatabasePath(cacheDirPath);
		wv.getSettings().setAppCachePath(cacheDirPath);
		wv.getSettings().setAppCacheEnabled(true);
		// Installing WpwClient sends every link through WebViewUrlDone instead of letting the
		// WebView navigate on its own.
		wv.setWebViewClient(wc);
		// Exposes LifeInterfaceWebView to page scripts under the global name "Life".
		wv.addJavascriptInterface(new LifeInterfaceWebView(activity), "Life");
		// 让JavaScript可用
		wv.getSettings().setJavaScriptEnabled(true);
		wv.setWebChromeClient(new MyWebChromeClient());
		// Consuming every long click with true keeps the WebView's default long-press behaviour
		// from running.
		wv.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				return true;
			}
		});
		// Exact string comparison against config URLs decides which static slot this screen fills.
		// The home page also switches to a software layer and sets urls for the one-time reload.
		if (url.equals(ConfigProvider.getConfigUrl("mapphomepage"))) {
			urls = url;
			wv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			homeActivity = (MainActivity) activity;
		}

		if (url.equals(ConfigProvider.getConfigUrl("searchurl"))) {
			searchActivity = (MainActivity) activity;
		}

		if (url.equals(ConfigProvider.getConfigUrl("attention"))) {
			attentionActivtiy = (MainActivity) activity;
		}
		if (url.equals(ConfigProvider.getConfigUrl("activity"))) {
			activtiyActivity = (MainActivity) activity;
		}
		if (url.equals(ConfigProvider.getConfigUrl("goodscart"))) {
			myGoodsActivity = (MainActivity) activity;
		}
		if (url.equals(ConfigProvider.getConfigUrl("usercenter"))) {
			mylifeActivity = (MainActivity) activity;
		}
		// Compared against the variant with newActivity=0, because WebViewUrlDone rewrites
		// newActivity=1 to 0 before opening a new screen.
		if (url.equals(ConfigProvider.getConfigUrl("newcarturl").replace(
				"newActivity=1", "newActivity=0"))) {
			myGoodsActivity = (MainActivity) activity;
		}
		// 如果是打开更新URL,附加版本参数
		String version = ConfigProvider.getConfigUrl("checkversion");
		// For URLs containing the check-version config URL minus its last two characters, version
		// info is appended. For example, "p/ver" becomes "p/ver?version=V", and "p/ver?x=1"
		// becomes "p/ver?x=1&version=V", plus "&newversion=1" when an update exists.
		if (!url.isEmpty()) {
			String newUrl = version.substring(0, version.length() - 2);
			if (url.contains(newUrl)) {
				UpdateManager updateManager = new UpdateManager(activity);
				if (url.indexOf("?") != -1) {
					url += "&version=" + updateManager.currentVersion();
				} else {
					url += "?version=" + updateManager.currentVersion();
				}
				// 如果有新版本，访问时提供参数。
				if (updateManager.hasNewVersion()) {
					url += "&newversion=1";
				}
			}
		}
		// 保存刷新URL
		localUrl = url;
		// 设置Cookies
		setCookies(cookieManager);
		// Flushes the cookies just set so the first load carries them.
		CookieSyncManager.getInstance().sync();
		// 访问URL
		RequestUrlData(url);
		// Registration is static on GoodsActivity; the latest WpwWebView constructed becomes the
		// listener.
		GoodsActivity.setOnGoodsChangedListener(this);
	}

	/**
	 * 设置Cookies
	 * 
	 * @param cookieManager
	 *            cookie管理器
	 */
	private void setCookies(CookieManager cookieManager) {
		// Copies every preCookieMap entry into the WebView cookie store. A null key or value
		// becomes an empty string; for example, key "cart" with value "abc" becomes
		// "cart=abc;domain=" plus cookieDomain.
		if (AsyncHttpRequest.preCookieMap.size() > 0) {
			Iterator<Map.Entry<String, String>> cookieIterator = AsyncHttpRequest.preCookieMap
					.entrySet().iterator();
			if (null != cookieIterator) {
				while (cookieIterator.hasNext()) {
					String key = "";
					String val = "";
					// A null entry stops the copy, and the remaining entries are skipped.
					Map.Entry entry = cookieIterator.next();
					if (entry == null)
						break;

					if (entry.getKey() != null) {
						key = entry.getKey().toString();
					}

					if (entry.getValue() != null) {
						val = entry.getValue().toString();
					}

					String cookieValue = key + "=" + val + ";domain="
							+ cookieDomain;
					cookieManager.setCookie(cookieDomain, cookieValue);
				}
			}
		}
	}

	/**
	 * Does nothing when a dialog is already referenced, so repeated calls during one load show
	 * only one dialog.
	 */
	public void showProgressDialog(Activity activity) {
		if (progressDialog == null) {
			progressDialog = MyProgressDialog.createDialog(activity);
			progressDialog.setMessage("");
			progressDialog.show();
		}
	}

	/**
	 * Passes the string straight to loadUrl, so callers supply a "javascript:" URL.
	 */
	public void runJs(String js) {
		wv.loadUrl(js);
	}

	public String getTitle() {
		return wv.getTitle();
	}

	public String getUrls() {
		return wv.getUrl();
	}

	/**
	 * Drives the delegate on title changes and ends the refresh and progress UI when loading
	 * completes.
	 */
	class MyWebChromeClient extends WebChromeClient {

		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			try {
				// Exceptions thrown by the delegate are caught and printed, so they never reach
				// the WebView.
				if (delegate != null) {
					delegate.onLoad();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Only the 100% callback acts: it stops the pull-to-refresh spinner and drops the
			// progress dialog so the next showProgressDialog creates a new one.
			if (newProgress == 100) {
				pr_mv.onRefreshComplete();
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				// Because urls is cleared first, the home activity reloads only on the first
				// complete load of the home page.
				if (homeActivity != null && !TextUtils.isEmpty(urls)
						&& urls.contains("mapphomepage")) {
					urls = "";
					homeActivity.reLoadMainActivity();
				}

			}
		}
	}

	public WebView getWebview() {
		return this.wv;
	}

	/**
	 * Routes navigation into WebViewUrlDone and turns load errors into the no-network overlay.
	 */
	class WpwClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Hides the soft keyboard, then hands the URL to WebViewUrlDone. Returning true means
			// the WebView never follows the link itself; any load happens through RequestUrlData.
			InputMethodManager imm = (InputMethodManager) activitywebview
					.getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			WebViewUrlDone(view, url);
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view,
				String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// Loads the text form of an empty HTML document in place of the failed page, then
			// shows the no-network overlay, which keeps failingUrl for its reload button.
			view.loadUrl(Html
					.fromHtml("<html><head><meta charset='utf-8' /></head><body></body></html>")
					+ "");
			networkErrorDone(failingUrl);

			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}

	/**
	 * 初始化Cookie管理器并写入Cookies
	 */
	private CookieManager CookieManagerWebView(Activity activity) {
		// 推荐用这个方式把webview和cookie绑在一起
		// cookie管理器
		CookieSyncManager.createInstance(activity);

		// Enables cookies, then reads existing main-domain cookies back into
		// AsyncHttpRequest.preCookieMap before writing fresh device cookies.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// 首先gettCookies
		String cookieStr = cookieManager.getCookie(cookieDomain);
		if (cookieStr != null) {
			// Splits "a=1; b=2" on ";" and then each part on "=". Only the text between the first
			// and second "=" is kept as the value, and a part without "=" gets an empty value.
			String[] cookieAtt = cookieStr.split("[;]");
			// Set as soon as any cookie string exists, even if it holds no cart cookie.
			ISFERESHED_CART = true;
			for (int i = 0; i < cookieAtt.length; i++) {
				// cookieName
				String[] cookieKeyValue = cookieAtt[i].split("[=]");
				String cKey = cookieKeyValue[0].trim();
				String cValue = "";
				if (cookieKeyValue.length > 1) {
					cValue = cookieKeyValue[1].trim();
				}
				if (cKey.equals("cart")) {
					AsyncHttpRequest.preCookieMap.put(cKey, cValue);
				}
				if (cKey.equals("ecart")) {
					AsyncHttpRequest.preCookieMap.put(cKey, cValue);
				}
				if (cKey.equals("accountnumber")) {
					// Right after a login, isLoginUser makes the saved account number
					// (URL-encoded) replace the cookie value. The flag is then cleared, so only
					// the first read after login overrides it.
					AppConstants.isHaveAc = true;
					if (AppConstants.isLoginUser) {
						AsyncHttpRequest.preCookieMap.put(cKey, URLEncoder.encode((sp.getString("accountnumber", ""))));
						AppConstants.isLoginUser = false;
					}else {
						AsyncHttpRequest.preCookieMap.put(cKey, cValue);
					}
					// Stores the decoded account cookie under "cookeisUsername"; the login success
					// path reads it back when saving the username.
					editor.putString("cookeisUsername",Tool.decodeString(cValue)).commit();
				}
			}

		}
		String wifiFlag;
		// Sets the iswifi cookie to "1" on Wi-Fi and "0" otherwise.
		if (Tool.isWiFi()) {
			wifiFlag = "1";
		} else {
			wifiFlag = "0";
		}
		// 参数：cookies
		String cookieIsWifi = "iswifi=" + wifiFlag + ";domain=" + cookieDomain;
		cookieInfo += "iswifi=" + wifiFlag;
		cookieMap.put("iswifi", wifiFlag);
		// 坐标：cookies
		CoordinatesBean coordinatesBean = CoordinatesSPTask
				.getCoordinatesBean();
		// The coordinates cookie uses CoordinatesBean.toString() directly. The address cookie
		// joins province|city|district, for example "address=P|C|D;domain=" plus the domain, while
		// cookieMap gets each part URL-encoded.
		String cookieCoordinates = "coordinates=" + coordinatesBean.toString()
				+ ";domain=" + cookieDomain;
		String cookieAddress = "address=" + coordinatesBean.getProvince() + "|"
				+ coordinatesBean.getCity() + "|"
				+ coordinatesBean.getDistrict() + ";domain=" + cookieDomain;

		// A null account means no user is signed in; the token cookie then stays empty.
		AccountBean accountBean = AccountDBTask.getAccountBean();

		cookieInfo += ";coordinates=" + coordinatesBean.toString();
		cookieMap.put("coordinates", coordinatesBean.toString());
		cookieMap.put("address",
				URLEncoder.encode(coordinatesBean.getProvince()) + "|"
						+ URLEncoder.encode(coordinatesBean.getCity()) + "|"
						+ URLEncoder.encode(coordinatesBean.getDistrict()));
		// The account number is read from preferences, not from the cookie, and is an empty string
		// when none is saved.
		cookieMap.put("accountnumber",URLEncoder.encode((sp.getString("accountnumber", ""))));
		
		// 保存用户信息
		// 如果token不存在，传递一个空的token过去
		String cookieUserInfo = "token=;domain=." + cookieDomain;
		// Without an account, the empty-token cookie uses the domain with a leading dot. With one,
		// the token is written to the cookie, cookieInfo and cookieMap.
		if (accountBean != null) {
			String accessToken = accountBean.getAccessToken();
			cookieUserInfo = "token=" + accessToken + ";domain=" + cookieDomain;
			cookieInfo += ";token=" + accessToken;
			cookieMap.put("token", accessToken);
		}
		// 设置Cookies
		cookieManager.setCookie(cookieDomain, cookieUserInfo);
		// 参数
		cookieManager.setCookie(cookieDomain, cookieIsWifi);
		// 坐标：cookies
		cookieManager.setCookie(cookieDomain, cookieCoordinates);
		// 当前地址
		cookieManager.setCookie(cookieDomain, cookieAddress);

		// Returns the process-wide CookieManager instance; callers still run setCookies and sync
		// afterwards.
		return cookieManager;
	}

	/**
	 * 网页分发处理
	 * 
	 * @param view
	 * @param url
	 */
	private void WebViewUrlDone(WebView view, String url) {
		// Matches the URL against custom schemes in order, and the first match wins; the final
		// else loads ordinary pages in this screen. Each dispatch that reaches the end schedules
		// the busy reset 500 ms later.
		isUserWebView = true;
		// While no error view exists, a second link within 500 ms of the previous one is dropped.
		if (noNetWorkView == null) {
			if (busy) {
				return;
			}
			busy = true;
		}

		// Records the URL globally and in localUrl before any branch runs, so even scheme links
		// become the retry target.
		AppConstants.th_url = url;
		// 记住这个URL
		localUrl = url;
		// Visiting any address page under the home URL sets the "isrefresh" flag in the "address"
		// store.
		if (localUrl.contains(ConfigProvider.getConfigUrl("mapphomepage")
				+ "/address/")) {
			Tool.saveData("isrefresh", true, "address");
		}
		// The close links finish the activity; the wpw form returns before the busy timer is
		// scheduled.
		if (url.indexOf("wpw://CloseCurrentActivity") != -1) {
			activitywebview.finish();
			return;
		} else if (url.contains("wpw://RefreshEnable")) {
			// Swipe-back stays off for screens launched as a main tab and turns on for others,
			// while pull-to-refresh is enabled.
			Intent intent = ((MainActivity) activitywebview).getIntent();
			boolean isMainTab = intent.getBooleanExtra("isMainTab", false);
			if (isMainTab) {
				((MainActivity) activitywebview).setSwipeBackEnable(false);
			} else {
				((MainActivity) activitywebview).setSwipeBackEnable(true);
			}
			pr_mv.setPullToRefreshEnabled(true);
		} else if (url.contains("wpw://RefreshDisable")) {
			((MainActivity) activitywebview).setSwipeBackEnable(false);
			pr_mv.setPullToRefreshEnabled(false);
		} else if (url.contains("glht://CloseCurrentActivity")) {
			activitywebview.finish();
		} else if (url.indexOf("wpw://OpenActivite") != -1) {
			// Only these two exact query strings open the goods editor; edit mode passes the "id"
			// query value.
			if (url.indexOf("?name=GoodsAdd&header=home&footer=visiable&action=add") != -1) {
				UiJump.GoodsGo(activitywebview, "add", "default", "visiable", "");
			} else if (url
					.indexOf("?name=GoodsAdd&header=home&footer=visiable&action=edit") != -1) {
				Map<String, String> mapRequest = Tool.urlStringToMap(url);
				String id = mapRequest.get("id");
				UiJump.GoodsGo(activitywebview, "edit", "default", "visiable",
						id);
			}
		} else if (url.indexOf("wpw://OpenShare") != -1) {
			// Title, content and target URL are decoded before sharing; the image value is passed
			// as received.
			Map<String, String> mapRequest = Tool.urlStringToMap(url);

			String targetImage = mapRequest.get("image");
			String title = mapRequest.get("title");
			String content = mapRequest.get("content");
			String targetUrl = mapRequest.get("url");
			title = Tool.decodeString(title);
			content = Tool.decodeString(content);
			targetUrl = Tool.decodeString(targetUrl);
			new SocialShare(activitywebview, title, content, targetImage,
					targetUrl).show();
		} else if (url.startsWith("mailto:") || url.startsWith("geo:")
				|| url.startsWith("tel:")) {
			// Hands mailto:, geo: and tel: links to the system with ACTION_VIEW.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activitywebview.startActivity(intent);
		} else if (url.indexOf("wpw://OpenSendSMS") != -1) {

			// Opens the SMS composer with the URL-decoded "content" value as the body; a decoding
			// failure keeps the raw value.
			Map<String, String> mapRequest = Tool.urlStringToMap(url);

			String content = mapRequest.get("content");
			try {
				content = URLDecoder.decode(content, "utf-8");
			} catch (UnsupportedEncodingException e1) {
				e1.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("smsto:"));
			intent.putExtra("sms_body", content);
			activitywebview.startActivity(intent);
		} else if (url.indexOf("wpw://OpenQQChat") != -1) {
			// Chat opens only when package "com.tencent.mobileqq" is installed at a high enough
			// version; otherwise a toast shows instead.
			boolean version = false;
			Context context = activitywebview.getApplicationContext();
			PackageInfo packageInfo;
			try {
				packageInfo = context.getPackageManager().getPackageInfo(
						"com.tencent.mobileqq", 0);
				// version 5 以下
				String[] ver = packageInfo.versionName.split("\\.");
				// Each dotted part is parsed as an int, and unparsable parts count as 0. For
				// example, "5.0.1" passes by the first rule, "4.6" by the second, and "4.5.9"
				// fails both.
				int[] verCode = new int[ver.length];
				for (int i = 0; i < verCode.length; i++) {
					try {
						verCode[i] = Integer.parseInt(ver[i]);
					} catch (Throwable e) {
						verCode[i] = 0;
					}
				}
				if (verCode.length > 0 && verCode[0] >= 5) {
					version = true;
				}
				if (verCode.length > 1 && verCode[0] >= 4 && verCode[1] >= 6) {
					version = true;
				}
			} catch (PackageManager.NameNotFoundException e) {
				packageInfo = null;
				e.printStackTrace();
			}
			// A missing package nulls packageInfo in the catch, which selects the first toast.
			if (packageInfo == null) {
				Toast toast = Toast.makeText(context, "未安装QQ", Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 100);
				toast.show();
			} else if (!version) {
				Toast toast = Toast.makeText(context, "QQ版本过低",
						Toast.LENGTH_LONG);
				toast.setGravity(Gravity.BOTTOM, 0, 100);
				toast.show();
			} else {
				// Builds the chat intent URL from the "qq" parameter; failures in starting it are
				// caught and printed.
				Map<String, String> params = Tool.urlStringToMap(url);
				try {
					String qq = params.get("qq");
					String qqUrl = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq
							+ "?version=1";
					activitywebview.startActivity(new Intent(
							Intent.ACTION_VIEW, Uri.parse(qqUrl)));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (url.indexOf("wpw://AliPay?") != -1) {
			String urlStr = "";
			if (url.length() >= url.indexOf("?") + 1) {
				urlStr = url.substring(url.indexOf("?") + 1, url.length());
			}
			Map<String, String> params = Tool.urlStringToMap(url);
			String out_trade_no = params.get("out_trade_no");
			String returnUrl = params.get("iu");
			returnUrl = Tool.decodeString(returnUrl);
			WpwPayMoneyService wpwPayMoneyService = new WpwPayMoneyService(activitywebview,
					out_trade_no, returnUrl, urlStr);
			wpwPayMoneyService.myWpwShopPay();
		} else if (url.indexOf("wpw://WxPay?") != -1) {
			// 显示加载
			showProgressDialog(activitywebview);
			// The progress dialog is shown before payment. It is closed here only when the payment
			// app is missing.
			Map<String, String> params = Tool.urlStringToMap(url);
			String appid = params.get("appid");
			String wxpackage = params.get("package");
			String noncestr = params.get("noncestr");
			String partnerid = params.get("partnerid");
			String prepayid = params.get("prepayid");
			String timestamp = params.get("timestamp");
			String sign = params.get("sign");
			String success_url = params.get("success_url");
			success_url = Tool.decodeString(success_url);
			String fail_url = params.get("fail_url");
			fail_url = Tool.decodeString(fail_url);
			String returnUrl = params.get("iu");
			returnUrl = Tool.decodeString(returnUrl);
			// Success and fail URLs are decoded and kept in AppConstants, not passed to WeChatPay.
			AppConstants.successUrlStr = success_url;
			AppConstants.failUrlStr = fail_url;
			WeChatPay weChatPay = new WeChatPay(activitywebview, appid,
					noncestr, wxpackage, partnerid, prepayid, timestamp, sign,
					returnUrl);
			Boolean isInstalled = weChatPay.isWeixinAvilible();
			if (isInstalled) {
				weChatPay.pay();
			} else {
				Tool.showToast(activitywebview, "未安装微信客户端", Toast.LENGTH_LONG);
				closeProgressDialog();
			}
		} else if (url.indexOf("wpw://OpenBdLogout") != -1) {

			// Signs out on the serial executor, jumps to the search tab, and finishes this screen
			// without waiting for the task.
			SignOutTask signOutTask = new SignOutTask(activitywebview);
			signOutTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
			UiJump.TabMainGo(activitywebview, "search", "visiable");
			activitywebview.finish();
		} else if (url.indexOf("wpw://OpenLogout") != -1) {
			// Sends the stored token, if any, to the logout URL. Local cleanup happens only in
			// onSuccess.
			String urlString = ConfigProvider.getConfigUrl("userloginout");
			AccountBean accountBean = AccountDBTask.getAccountBean();
			RequestParams params = new RequestParams();
			if (accountBean != null) {
				String token = accountBean.getAccessToken();
				params.put("token", token);

			}
			HttpUtil.get(urlString, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// Finishes this screen first; the rest of the callback still uses the
							// activity as a Context.
							activitywebview.finish();
							AppConstants.isLoginUser = false;
							// 登出时向服务器更新JPush注册信息
							String mRegistrationID = JPushInterface
									.getRegistrationID(activitywebview);
							// With a push registration ID, the server gets an update: with the
							// user's alias and ids when a user id exists, or with empty fields
							// otherwise.
							if (mRegistrationID != null
									&& !mRegistrationID.equals("")) {
								PushTask pushTask = null;
								final UserBean userBean = UserSPTask
										.getUserBean();
								// An empty user id selects the anonymous registration branch.
								if (!("").equals(userBean.getUserId()) && userBean.getUserId().length() > 0) {
									// 设置绑定别名
									JPushInterface.setAlias(activitywebview,
											"Android_" + userBean.getUserName() + "_glht", new TagAliasCallback() {
												@Override
												public void gotResult(int code,
														String alias,
														Set<String> tags) {

												}});
									pushTask = new PushTask(false,  activitywebview,
											JPushInterface.getRegistrationID(activitywebview),
											"Android_" + userBean.getUserName() + "_glht",
											userBean.getUserId(),
											userBean.getUserName(), "0", "1");

								}else {
									pushTask = new PushTask(false, 
											activitywebview,
											JPushInterface.getRegistrationID(activitywebview),
											"", "", "", "0", "1");
								}
								pushTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
							}
							if (mylifeActivity != null) {
								mylifeActivity.reLoadMainActivity();
							}
							// Drops the session cookie, deletes the stored account and user, then
							// opens the tab screen with header type 4.
							AsyncHttpRequest.preCookieMap
									.remove("PHPSESSID");
							AccountDBTask.deleteAccount(accountBean);
							UserSPTask.deleteUser();
							Intent intent = new Intent();
							UiJump.TabMainHeaderGo(activitywebview, intent,
									"headerType", 4);
						}

						@Override
						public void onFailure(int statusCode, Header[] heads,
								byte[] content, Throwable error) {
							// Failure only shows a toast; the account and cookies are kept.
							Toast.makeText(activitywebview, "onFailure",
									Toast.LENGTH_LONG).show();
						}
					});
		} else if (url.indexOf("wpw://OpenActive?name=shoppic") != -1) {
			UiJump.ShopPicGo(activitywebview);
		} else if (url.indexOf("wpw://OpenActive?name=avator") != -1) {
			UiJump.AvatorGo(activitywebview);
		} else if (url.indexOf("wpw://CheckVersion") != -1) {

			// Refreshes config first. A null result asks the user to check the network, and on
			// "success" a null from checkVersion means no update exists.
			InitConfigTask initConfigTask = new InitConfigTask(activitywebview) {
				@Override
				protected void onPostExecute(String[] result) {
					super.onPostExecute(result);
					if (result[0] == null) {
						Tool.showToast(activitywebview, "请先检查网络", Toast.LENGTH_LONG);
						return;
					}
					if (result[0].equals("success")) {
						// 版本检测 更新
						UpdateManager updateManager = new UpdateManager(
								activitywebview);
						String newVersion = updateManager.checkVersion();
						if (newVersion == null) {
							Tool.showToast(activitywebview, "您的版本已经是最新的",
									Toast.LENGTH_SHORT);
						}
					}
				}
			};
			initConfigTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);

		} else if (url.indexOf("wpw://OpenActive?name=map") != -1) {
			UiJump.MapGo(activitywebview, "confirm", "");
		} else if (url.indexOf("wpw://OpenLogin") != -1) {
			// Runs sign-in only when both the decoded "uname" and "pwd" are non-empty; "uri" is
			// decoded and passed along.
			isLoging = true;
			Map<String, String> params = Tool.urlStringToMap(url);
			String username = params.get("uname");
			username = Tool.decodeString(username);
			String password = params.get("pwd");
			password = Tool.decodeString(password);
			String uri = params.get("uri");
			uri = Tool.decodeString(uri);
			if (!Tool.isEmptyString(username) && !Tool.isEmptyString(password)) {
				final String name = username;
				SignInTask signInTask = new SignInTask(activitywebview, username,
						password, uri, url, wv) {
					@Override
					protected void onPostExecute(String[] signInResult) {
						super.onPostExecute(signInResult);
						// On result "1", cookies are rebuilt and synced and the username is saved.
						// Then either tab 4 opens or this screen closes and every stored screen
						// reloads.
						if (signInResult != null && signInResult[0].equals("1")) {
							CookieManager cookieManager = CookieManagerWebView(activitywebview);// 初始化Cookie
							setCookies(cookieManager);
							CookieSyncManager.getInstance().sync();	
							Tool.saveUsernameData(sp,name,sp.getString("cookeisUsername", ""));
							AppConstants.isLoginUser = true;
							AppConstants.isLogin =true;
							ISFERESHED_CART = true;
							if (TabMainActivity.isMainTab) {
								UiJump.TabMainShopGo(activitywebview, 4);
								activitywebview.finish();
							} else {
								activitywebview.finish();
								refreshPage(homeActivity);
								refreshPage(attentionActivtiy);
								refreshPage(activtiyActivity);
								refreshPage(mylifeActivity);
							}
						}
					}
				};
				signInTask.executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR);
			}
		} else {
			// Ordinary links: the "ht" parameter picks the header type and decides between the
			// home tab, a new screen, or loading in place.
			Map<String, String> params = Tool.urlStringToMap(url);
			String headerType = params.get("ht");
			Intent intent = new Intent();
			// 如果给个的参数为默认，使用默认值。
			if (("").equals(headerType) || headerType == null) {
				headerType = "default";
			}
			// 如果是进入主页
			if (headerType != null && headerType.equals("home")) {
				UiJump.TabMainGo(activitywebview, intent, url, footerIndex,
						"home");
				activitywebview.finish();
			}
			// 需要加载新的activity
			else {
				// newActivity=1 opens a new screen whose URL has newActivity=0, so that screen
				// loads the page in place.
				String newActivity = params.get("newActivity");
				if (newActivity != null && newActivity.equals("1")) {
					header_lable_more = true;
					url = url.replace("newActivity=1", "newActivity=0");
					UiJump.MainGo(activitywebview, intent, url, footerIndex,
							headerType);
				}
				// 使用当前的activity，直接打开Url
				else {
					// 进入系统配置页，特殊的URI处理，附加版本信息和更新信息
					if (url.equals(ConfigProvider.getConfigUrl("checkversion"))) {
						// Adds version info to the check-version page with "&", even without an
						// existing query string.
						UpdateManager updateManager = new UpdateManager(
								activitywebview);
						localUrl += "&version=" + updateManager.currentVersion();
						if (updateManager.hasNewVersion()) {
							localUrl += "&newversion=1";
						}
					}
					// 允许打开连接
					busy = false;

					// Syncs cookies and re-reads the domain so cart values the page set can be
					// copied into preCookieMap.
					CookieSyncManager.getInstance().sync();

					cookieDomain = ConfigProvider.getConfigUrl("maindomain");
					String cookieStr = cookieManager.getCookie(cookieDomain);
					// With no cookies for the domain, the method returns here: the page is not
					// loaded and the busy timer is not scheduled.
					if (null == cookieStr) {
						return;
					}
					// cart is copied only when "; cart=" occurs, meaning it follows another cookie
					// in the string; otherwise it is removed from preCookieMap.
					if (cookieStr.contains("; cart=")) {
						if (cookieStr != null) {
							String[] cookieAtt = cookieStr.split("[;]");
							for (int i = 0; i < cookieAtt.length; i++) {
								// cookieName
								String[] cookieKeyValue = cookieAtt[i]
										.split("[=]");
								String cKey = cookieKeyValue[0]
										.trim();
								String cValue = "";
								if (cookieKeyValue.length > 1) {
									cValue = cookieKeyValue[1]
											.trim();
								}
								if (cKey.equals("cart")) {
									AsyncHttpRequest.preCookieMap.put(cKey,
											cValue);
								}
							}
						}
					} else {
						AsyncHttpRequest.preCookieMap.remove("cart");
					}

					// Same rule for ecart: copied when "; ecart=" occurs, removed otherwise.
					if (cookieStr.contains("; ecart=")) {
						if (cookieStr != null) {
							String[] cookieAtt = cookieStr.split("[;]");
							for (int i = 0; i < cookieAtt.length; i++) {
								// cookieName
								String[] cookieKeyValue = cookieAtt[i]
										.split("[=]");
								String cKey = cookieKeyValue[0]
										.trim();
								String cValue = "";
								if (cookieKeyValue.length > 1) {
									cValue = cookieKeyValue[1]
											.trim();
								}
								if (cKey.equals("ecart")) {
									AsyncHttpRequest.preCookieMap.put(cKey,
											cValue);
								}
							}
						}
					} else {
						AsyncHttpRequest.preCookieMap.remove("ecart");
					}
					// Loads localUrl, which carries any version parameters added above.
					RequestUrlData(localUrl);
				}
			}
		}
		// 500ms后解除忙碌状态
		Timer timer = new Timer(true);
		// The handler is created on the calling thread, so busy is cleared there, while the
		// TimerTask runs on the timer's daemon thread and only posts message 1.
		Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					busy = false;
					break;
				}
				super.handleMessage(msg);
			}
		};
		TimerTask task = new TimerTask() {
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// Runs once, 500 ms after scheduling.
		timer.schedule(task, 500); // 延时500ms后执行一次
	}

	/**
	 * 刷新指定Activity
	 * 
	 * @param Act
	 *            Activity
	 */
	private void refreshPage(MainActivity Act) {
		// Skips screens that were never registered.
		if (Act != null) {
			Act.reLoadMainActivity();
		}
	}

	/**
	 * 得到请求数据
	 * 
	 * @param urlConection
	 *            服务器连接地址
	 * @return htmlContents 字符串
	 */

	public String RequestUrlData(String urlConection) {
		// A null URL returns null without showing a dialog or loading.
		if (urlConection == null) {
			return null;
		}
		// 如果缺页对象不为空
		if (activitywebview != null) {
			// 显示加载
			showProgressDialog(activitywebview);
		}
		// HandlerWebView receives the URL, cookies, user agent, domain and WebView, and starts its
		// own thread for the load.
		HandlerWebView handlerWebView = new HandlerWebView(this, urlConection,
				cookieMap, userAgentMessage, cookieDomain, cookieManager,
				baseUrl, htmlContents, wv);
		handlerWebView.startThreadRun();
		return htmlContents;
	}

	/**
	 * 网络错误视图
	 * 
	 * @param urlConection
	 *            服务器连接地址
	 */
	public void networkErrorDone(final String urlConection) {
		// The first error inflates and attaches the full-screen overlay with its reload listener.
		// Later errors only make it visible again, so the listener keeps the first failing URL.
		if (null == noNetWorkView) {
			// 显示404
			noNetWorkView = (LinearLayout) activitywebview.getLayoutInflater()
					.inflate(R.layout.no_network, null);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			activitywebview.addContentView(noNetWorkView, lp);
			final ImageButton reload = (ImageButton) noNetWorkView
					.findViewById(R.id.reload);
			reload.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					isLoging=true;
					// 显示加载
					showProgressDialog(activitywebview);
					UpdateManager updateManager = new UpdateManager(
							activitywebview);// 如果链接本来就为空 重新分配首页路由
					// A null, empty, "null" or bare "&version=V" URL counts as no address, so the
					// retry reloads config and picks a tab URL instead.
					if ((urlConection == null) || (urlConection.equals(""))
							|| (urlConection.equals("null"))
							|| (urlConection.equals("&version="
									+ updateManager.currentVersion()))) {
						InitConfigTask initConfigTask = new InitConfigTask(
								activitywebview) {
							@Override
							protected void onPostExecute(String[] result) {
								super.onPostExecute(result);
								if (result[0] == null) {
									Tool.showToast(activitywebview, "请先检查网络",
											Toast.LENGTH_LONG);
									return;
								}
								// After config loads, the tab named by th_TabMainStr sets
								// localUrl: home is mapphomepage, shop is attention, mine is
								// goodscart, cart is activity, openshop is usercenter. The overlay
								// hides only when a network is available, and the load runs either
								// way.
								if (result[0].equals("success")) {
									// 重新加载
									// 首页
									getLocalUrl("home", "mapphomepage",
											updateManager);
									getLocalUrl("shop", "attention", updateManager);
									getLocalUrl("mine", "goodscart", updateManager);
									getLocalUrl("cart", "activity", updateManager);
									getLocalUrl("openshop", "usercenter",
											updateManager);

									ConnectivityManager cwjManager = (ConnectivityManager) activitywebview
											.getSystemService(Context.CONNECTIVITY_SERVICE);
									NetworkInfo info = cwjManager
											.getActiveNetworkInfo();
									if (info != null && info.isAvailable()) {
										restoreNetwork();
									}
									// 调用URL接口重新加载WebView
									RequestUrlData(localUrl);

								}
							}
						};
						initConfigTask.executeOnExecutor(MyAsyncTask.SERIAL_EXECUTOR);
					} else {// url 有值
						// With a known URL, the overlay hides if the network is available, and
						// that URL is requested again either way.
						ConnectivityManager cwjManager = (ConnectivityManager) activitywebview
								.getSystemService(Context.CONNECTIVITY_SERVICE);
						NetworkInfo info = cwjManager.getActiveNetworkInfo();
						if (info != null && info.isAvailable()) {
							restoreNetwork();
						}
						RequestUrlData(urlConection);
					}
				}
			});
		} else {
			noNetWorkView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 去掉“404”页面
	 */
	public void restoreNetwork() {
		// Hides the overlay without removing it, so networkErrorDone can show it again.
		if (noNetWorkView != null) {
			noNetWorkView.setVisibility(View.GONE);
		}
	}

	/**
	 * 
	 * @param name
	 *            标签名称
	 * @param configKey
	 *            key值
	 * @param updateManager
	 *            版本号
	 */
	private void getLocalUrl(String name, String configKey,
			UpdateManager updateManager) {
		// Only the matching tab name sets localUrl. For example, "home" with config URL U gives
		// "U?version=V".
		if (AppConstants.th_TabMainStr.equals(name)) {
			String configUrl = ConfigProvider.getConfigUrl(configKey);
			localUrl = configUrl + "?version=" + updateManager.currentVersion();
		}
	}

	/**
	 * 刷新WebView
	 */
	public void reRefreshWebView() {
		// Rebuilds and syncs cookies, then reloads the current page.
		CookieManager cookieManager = CookieManagerWebView(activitywebview);// 初始化Cookie
		setCookies(cookieManager);
		CookieSyncManager.getInstance().sync();

		wv.reload();
	}

	// 商品变更回调
	@Override
	public void onGoodsChanged(String url) {

		// 调用URL接口加载WebView，URL为空时重新加载本页
		RequestUrlData(url.isEmpty() ? wv.getUrl() : url);
	}

	/**
	 * Dismisses the dialog without clearing the field.
	 */
	public void closeProgressDialog() {
		if (null != progressDialog) {
			progressDialog.dismiss();
		}
	}

}
