/*
 * Tests the start from the splash screen. It fetches the web config into shared preferences, shows
 * a config image and background colour, sends a client log and then opens the tabs. start makes
 * the server's /apkconfig.xml answer 500 a set number of times before the splash opens. The second
 * test uses it to show that three failing answers end in the init-failure toast, while one is
 * followed by the image and log requests and no toast.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.quadebex.glhtmobile.kit.AppConstants;
import com.sun.net.httpserver.HttpServer;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTest {

	@Test
	public void splashLoadsConfigImageAndLogThenOpensTabs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Clears any stored config, so the value checked below must come from this start.
		app.getSharedPreferences(AppConstants.APP_WEB_CONFIG, Context.MODE_PRIVATE).edit().clear().commit();
		// Log requests are counted first, so only this start's request is checked.
		int logs = server.received("applogclientinfo").size();
		WelcomeActivity splash = open(WelcomeActivity.class, new Intent());

		until(() -> server.received("applogclientinfo").size() > logs);
		assertEquals(server.BASE + "/home", app.getSharedPreferences(AppConstants.APP_WEB_CONFIG, Context.MODE_PRIVATE)
				.getString("mapphomepage", ""));
		// Waits until the welcome image has been replaced by one not built from
		// R.drawable.welcome.
		until(() -> ((ImageView) splash.findViewById(R.id.l_welcome)).getDrawable() != null
				&& shadowOf(((ImageView) splash.findViewById(R.id.l_welcome)).getDrawable()).getCreatedFromResId() != R.drawable.welcome);
		assertEquals(0xff3399ff, ((ColorDrawable) splash.findViewById(R.id.r_welcome).getBackground()).getColor());
		// The log reports its network as "mobile".
		assertEquals("mobile", server.received("applogclientinfo").get(logs).get("network"));

		until(() -> screen(TabMainActivity.class) != null);
		assertTrue(splash.isFinishing());
	}

	@Test
	public void configIsRetriedAndOnlyAllAttemptsFailingShowTheToast() throws Exception {
		start(3);
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("系统初始化失败，请检查网络", ShadowToast.getTextOfLatestToast());

		// Clears the first run's toast, so the assertNull below refers to the second run only.
		ShadowToast.reset();
		int logs = server.received("applogclientinfo").size(), imgs = server.received("lifeimgs").size();
		start(1);
		until(() -> server.received("lifeimgs").size() > imgs && server.received("applogclientinfo").size() > logs);
		// Gives a late toast time to appear before checking that none did.
		Launch.run(100);
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	/** A start from the splash while the backend answers its first config requests with HTTP 500. */
	private static void start(int failures) throws Exception {
		// The HttpServer is found in the system properties under "server.ShopServer".
		HttpServer http = (HttpServer) System.getProperties().get("server.ShopServer");
		AtomicInteger left = new AtomicInteger(failures);
		http.createContext("/apkconfig.xml", x -> {
			// decrementAndGet reaches 0 on the last failing request. With failures 3, requests one
			// and two leave 2 and 1, and the third removes the context. All three still get the
			// 500 answer. Removing the context also lets a later start register the path again,
			// since HttpServer refuses a second context on the same path.
			if (left.decrementAndGet() == 0) http.removeContext("/apkconfig.xml");
			// A length of -1 sends the status with no body.
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		open(WelcomeActivity.class, new Intent());
	}
}
