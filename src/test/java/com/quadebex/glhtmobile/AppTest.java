package com.quadebex.glhtmobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.unit.PullToRefreshWebView;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import server.ShopServer;

/** What every test shares: the backend stand-in, the app's config, and the start's way of running screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected static ShopServer server;

	@Before
	public void boot() {
		Launch.screens.clear();
		// Each test starts with no recorded screens and a freshly started server, then loads the
		// app's URLs.
		server = ShopServer.start();
		ConfigProvider.initApiUrl();
	}

	/** Opens a screen of the app by its Intent, as the start does. */
	protected static <T extends Activity> T open(Class<T> cls, Intent intent) throws Exception {
		return cls.cast(Launch.open(intent.setClass(RuntimeEnvironment.getApplication(), cls)));
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	protected static void until(BooleanSupplier done) throws Exception {
		// Measured in real time, while the looper advances 50 ms per check.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			Launch.run(50);
		}
	}

	/** The newest screen of that class the app has started, or null. */
	protected static <T extends Activity> T screen(Class<T> cls) {
		// Searches newest first, so a restarted screen wins over an older one of the same class.
		for (int i = Launch.screens.size() - 1; i >= 0; i--) {
			if (cls.isInstance(Launch.screens.get(i))) return cls.cast(Launch.screens.get(i));
		}
		return null;
	}

	protected static WebView web(Activity act) {
		return ((PullToRefreshWebView) act.findViewById(R.id.wv_main)).getRefreshableView();
	}

	/** The page the screen's WebView shows, or "" before one arrives. */
	protected static String page(Activity act) {
		// Only pages loaded through loadDataWithBaseURL count; until one arrives the result is
		// empty.
		ShadowWebView.LoadDataWithBaseURL page = shadowOf(web(act)).getLastLoadDataWithBaseURL();
		return page == null ? "" : page.data;
	}

	/** A page screen of the given URL, once its page has arrived. */
	protected static MainActivity pageScreen(String url, String headerType) throws Exception {
		MainActivity main = open(MainActivity.class, new Intent().putExtra("url", url).putExtra("headerType", headerType));
		until(() -> !page(main).isEmpty());
		return main;
	}

	/** A tap on a link of the page: the WebView hands it to the app's WebViewClient. */
	protected static void tap(Activity act, String url) {
		WebView view = web(act);
		// Calls the client directly, and its return value is ignored.
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
	}

	/** Signs in through the page's login link, as a user does. */
	protected static MainActivity signIn(String user, String password) throws Exception {
		MainActivity login = pageScreen(ConfigProvider.getConfigUrl("login"), "default");
		tap(login, "wpw://OpenLogin?uname=" + user + "&pwd=" + password + "&uri=");
		until(login::isFinishing);
		// Runs 300 ms more after the login screen finishes, then returns it.
		Launch.run(300);
		return login;
	}
}
