/*
 * Tests MainActivity's web page screen. It covers what a page request sends, and how site cookies,
 * a failed fetch, the back key and pull-to-refresh behave. It also covers how tapped links become
 * new screens, system Intents or app actions. Jar replaces the CookieManager singleton for these
 * tests, and the cart cookie test depends on its expiry handling. pull() and tapped() drive a drag
 * and a link tap and report what they caused. lastPage() reads the newest page request the server
 * recorded.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;
import android.widget.TextView;

import com.quadebex.glhtmobile.kit.AsyncHttpRequest;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.sun.net.httpserver.HttpServer;

import java.net.HttpCookie;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@Config(shadows = PageTest.Jar.class)
public class PageTest extends AppTest {

	/** The WebView's cookie store drops a cookie set again with a past expiry, as Chromium does. */
	@Implements(CookieManager.class)
	public static class Jar {
		/**
		 * One store per test: the Resetter clears it, so cookies do not carry over into the next
		 * test.
		 */
		static CookieManager jar;

		@Implementation
		protected static CookieManager getInstance() {
			// Created on the first getInstance call, and every later call in the same test gets
			// this same store.
			if (jar == null) jar = new RoboCookieManager() {
				public void setCookie(String url, String value) {
					// The "Set-Cookie:" prefix makes HttpCookie.parse read attributes such as
					// expires. Only the first parsed cookie is used.
					HttpCookie c = HttpCookie.parse("Set-Cookie:" + value).get(0);
					if (!c.hasExpired()) super.setCookie(url, value);
					else {
						// For an expired cookie, every cookie for the URL is cleared and each
						// name=value pair except the expired name is set back. For example, with
						// "cart=2; sid=x" stored and cart expired, only sid=x is set again.
						String kept = getCookie(url);
						removeAllCookie();
						for (String kv : kept.split("; ")) if (!kv.startsWith(c.getName() + "=")) super.setCookie(url, kv);
					}
				}
			};
			return jar;
		}

		@Resetter
		public static void reset() {
			jar = null;
		}
	}

	static Map<String, String> lastPage() {
		// The newest recorded page request. This throws when no page request has been made.
		List<Map<String, String>> l = server.received("page");
		return l.get(l.size() - 1);
	}

	static int pull(MainActivity act) {
		View v = act.findViewById(R.id.wv_main);
		int before = shadowOf(web(act)).getReloadInvocations();
		// A drag down on the refresh holder from y 10 to y 400. The return value is how many
		// reloads it caused: 1 with pull refresh on, 0 with it off.
		for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 400 }, { MotionEvent.ACTION_UP, 400 } })
			v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
		return shadowOf(web(act)).getReloadInvocations() - before;
	}

	static Intent tapped(MainActivity act, String url) throws Exception {
		// Lets the page settle for 600 ms first, which also lets the busy time after a previous
		// tap pass. Returns the Intent the tap started, or null.
		Launch.run(600);
		tap(act, url);
		return shadowOf(act).getNextStartedActivity();
	}

	@Test
	public void pageIsFetchedWithTheAppsCookiesAndTitled() throws Exception {
		signIn("zhangsan", "123456");
		MainActivity store = pageScreen(server.BASE + "/store?id=1001", "default");
		// A signed-in request carries the user's token and account, plus network, coordinate and
		// address fields.
		Map<String, String> sent = lastPage();
		assertEquals("zhangsan", server.userOf(sent.get("token")));
		assertEquals("zhangsan", sent.get("accountnumber"));
		assertEquals("0", sent.get("iswifi"));
		assertEquals("0.0,0.0", sent.get("coordinates"));
		assertEquals("||", sent.get("address"));
		// The store page uses the shop search header, hides the plain title, and has pull refresh
		// off.
		until(() -> store.findViewById(R.id.shop_search_ly).isShown());
		assertFalse(store.findViewById(R.id.title).isShown());
		assertEquals(0, pull(store));

		MainActivity home = pageScreen(ConfigProvider.getConfigUrl("mapphomepage"), "default");
		until(() -> "首页".equals(((TextView) home.findViewById(R.id.title)).getText().toString()));
		assertTrue(page(home).contains("您好，zhangsan"));
		assertEquals(1, pull(home));
	}

	@Test
	public void siteCartCookieIsSentUntilTheSiteExpiresIt() throws Exception {
		MainActivity act = pageScreen(server.BASE + "/attention", "default");
		// A site cookie set before the order page is opened. The response is expected to expire
		// it.
		CookieManager.getInstance().setCookie("127.0.0.1", "cart=2");
		tapped(act, server.BASE + "/order/create");
		until(() -> "/order/create".equals(lastPage().get("path")));
		assertEquals("2", lastPage().get("cart"));
		until(() -> !CookieManager.getInstance().getCookie("127.0.0.1").contains("cart"));
		tapped(act, server.BASE + "/activity");
		until(() -> "/activity".equals(lastPage().get("path")));
		// Once expired, the cookie is no longer sent.
		assertNull(lastPage().get("cart"));
	}

	@Test
	public void failedFetchShowsNoNetworkViewWhoseButtonFetchesAgain() throws Exception {
		// Fetching this detail page fails, so the no-network view with its reload button appears.
		MainActivity act = open(MainActivity.class, new Intent().putExtra("url", server.BASE + "/goods/detail?id=99"));
		until(() -> act.findViewById(R.id.reload) != null && act.findViewById(R.id.reload).isShown());
		View reload = act.findViewById(R.id.reload);
		int n = server.received("page").size();
		reload.performClick();
		until(() -> server.received("page").size() > n);
		assertEquals("/goods/detail", lastPage().get("path"));
	}

	@Test
	public void firstBackOnAMainTabAsksAgainElsewhereItCloses() throws Exception {
		TabMainActivity tabs = open(TabMainActivity.class, new Intent());
		MainActivity home = (MainActivity) tabs.getLocalActivityManager().getCurrentActivity();
		// On a main tab, the first back press only shows a warning toast.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出APP", ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		Intent close = new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// Counts the receivers for this action before the page screen opens. After that screen is
		// destroyed, the count must be back to this number.
		int rx = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(close).size();
		MainActivity page = pageScreen(server.BASE + "/attention", "default");
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		// Runs the destroy step by reflection, so the screen's unregistering can be checked.
		ReflectionHelpers.callInstanceMethod(page, "performDestroy");
		assertEquals(rx, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(close).size());
	}

	@Test
	public void linksOpenScreensViewersAndNativeActions() throws Exception {
		String store = server.BASE + "/store?id=1001";
		MainActivity act = pageScreen(store, "default");
		Intent i = tapped(act, server.BASE + "/goods/detail?id=1&newActivity=1");
		// newActivity=1 opens a new MainActivity whose URL carries newActivity=0 instead.
		assertEquals(server.BASE + "/goods/detail?id=1&newActivity=0", i.getStringExtra("url"));
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		tapped(act, server.BASE + "/attention");
		until(() -> page(act).contains("<title>关注</title>"));
		// Phone, mail and map URLs go to the system as ACTION_VIEW with the same data.
		for (String url : new String[] { "tel:13800000001", "mailto:zs@example.com", "geo:0,0?q=x" }) {
			i = tapped(act, url);
			assertEquals(Intent.ACTION_VIEW, i.getAction());
			assertEquals(url, i.getDataString());
		}
		// The percent-encoded content is decoded into the SMS body.
		i = tapped(act, "wpw://OpenSendSMS?content=%E5%A5%BD%E5%BA%97%20x");
		assertEquals("smsto:", i.getDataString());
		assertEquals("好店 x", i.getStringExtra("sms_body"));
		tapped(act, "wpw://OpenQQChat?qq=10001");
		assertEquals("未安装QQ", ShadowToast.getTextOfLatestToast());
		tapped(act, "wpw://CheckVersion");
		until(() -> "您的版本已经是最新的".equals(ShadowToast.getTextOfLatestToast()));
		// Share shows a choice dialog. Picking its first item starts an Intent whose text joins
		// the decoded content, the page URL and the image URL with spaces.
		tapped(act, "wpw://OpenShare?title=%E8%8B%B9%E6%9E%9C&content=%C2%A512&image=http://x/1.png&url=http%3A%2F%2Fa%2Fb%3Fid%3D1");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		i = shadowOf(act).getNextStartedActivity();
		assertEquals("苹果", i.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("¥12 http://a/b?id=1 http://x/1.png", i.getStringExtra(Intent.EXTRA_TEXT));
		// The page can switch pull refresh on and off.
		tapped(act, "wpw://RefreshEnable");
		assertEquals(1, pull(act));
		tapped(act, "wpw://RefreshDisable");
		assertEquals(0, pull(act));
		tapped(act, "wpw://CloseCurrentActivity");
		assertTrue(act.isFinishing());
		MainActivity other = pageScreen(store, "default");
		// The glht scheme closes the screen in the same way as the wpw scheme.
		tapped(other, "glht://CloseCurrentActivity");
		assertTrue(other.isFinishing());
		MainActivity last = pageScreen(store, "default");
		// ht=home hands over to the tab screen and closes this one.
		i = tapped(last, server.BASE + "/home?ht=home");
		assertEquals(TabMainActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(last.isFinishing());
	}

	@Test
	public void linkRulesHeaderTypeBusyAndConfigReload() throws Exception {
		MainActivity act = pageScreen(server.BASE + "/attention", "default");
		// The ht parameter becomes the new screen's headerType extra.
		assertEquals("lable", tapped(act, server.BASE + "/message?ht=lable&newActivity=1").getStringExtra("headerType"));
		// A tap made with no time passed since the previous one starts nothing. The same tap at
		// the end, after tapped() has waited 600 ms, does start an Intent.
		tap(act, "tel:1");
		assertNull(shadowOf(act).getNextStartedActivity());
		// A newer server version makes CheckVersion show an update dialog, which appears only
		// after the version check returns rather than at once.
		server.setVersionCode(2);
		try {
			tapped(act, "wpw://CheckVersion");
			assertNull(ShadowAlertDialog.getLatestAlertDialog());
			until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
			assertEquals("发现新版本(1.1)", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		} finally {
			// Restores the server's version and reloads the config, so later tests see version 1.
			server.setVersionCode(1);
			ConfigProvider.initApiUrl();
		}
		HttpServer http = (HttpServer) System.getProperties().get("server.ShopServer");
		// Every config request fails with 500 while this handler is registered, and the check then
		// shows a toast asking the user to check the network.
		http.createContext("/apkconfig.xml", x -> { x.sendResponseHeaders(500, -1); x.close(); });
		try {
			tapped(act, "wpw://CheckVersion");
			until(() -> "请先检查网络".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			http.removeContext("/apkconfig.xml");
		}
		assertNotNull(tapped(act, "tel:1"));
	}

	/** A site cookie with "=" in its value and a standard expiry date is kept whole; removeAllCookie drops the request's own. */
	@Test
	public void requestKeepsSiteCookiesWholeAndDropsItsOwnOnRemove() throws Exception {
		// A local site on a free port. It echoes the request's Cookie header as its body and sets
		// a cookie whose value contains "=" and has a far-future expiry.
		HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		site.createContext("/", ex -> {
			byte[] b = String.join(";", ex.getRequestHeaders().getOrDefault("Cookie", List.of())).getBytes();
			ex.getResponseHeaders().add("Set-Cookie", "sid=YWJjZA==; expires=Fri, 01 Jan 2100 00:00:00 GMT; path=/");
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		site.start();
		try {
			String url = "http://127.0.0.1:" + site.getAddress().getPort() + "/";
			// Runs twice: once keeping the request's own cookie, and once after removeAllCookie.
			// The second run must drop the request's own cookie but keep the stored site cookie.
			for (boolean removed : new boolean[] { false, true }) {
				AsyncHttpRequest req = new AsyncHttpRequest();
				req.setCookieDomain("127.0.0.1");
				req.setCookie("own", "1");
				if (removed) req.removeAllCookie();
				JSONObject r = new JSONObject(req.execute(url).get());
				assertEquals(1, r.getInt("result"));
				assertEquals(!removed, r.getString("responseMsg").contains("own=1"));
				// The site cookie is stored whole, trailing "=" included, in the shared static
				// map.
				assertEquals("YWJjZA==", AsyncHttpRequest.preCookieMap.get("sid"));
			}
		} finally {
			site.stop(0);
			// The static map outlives this test, so the site cookie is removed from it here.
			AsyncHttpRequest.preCookieMap.remove("sid");
		}
	}
}
