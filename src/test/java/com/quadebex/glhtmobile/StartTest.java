package com.quadebex.glhtmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ImageView;

import com.quadebex.glhtmobile.kit.AppConstants;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
public class StartTest extends AppTest {

	@Test
	public void splashLoadsConfigImageAndLogThenOpensTabs() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences(AppConstants.APP_WEB_CONFIG, Context.MODE_PRIVATE).edit().clear().commit();
		int logs = server.received("applogclientinfo").size();
		WelcomeActivity splash = open(WelcomeActivity.class, new Intent());

		until(() -> server.received("applogclientinfo").size() > logs);
		assertEquals(server.BASE + "/home", app.getSharedPreferences(AppConstants.APP_WEB_CONFIG, Context.MODE_PRIVATE)
				.getString("mapphomepage", ""));
		until(() -> ((ImageView) splash.findViewById(R.id.l_welcome)).getDrawable() != null
				&& shadowOf(((ImageView) splash.findViewById(R.id.l_welcome)).getDrawable()).getCreatedFromResId() != R.drawable.welcome);
		assertEquals(0xff3399ff, ((ColorDrawable) splash.findViewById(R.id.r_welcome).getBackground()).getColor());
		assertEquals("mobile", server.received("applogclientinfo").get(logs).get("network"));

		until(() -> screen(TabMainActivity.class) != null);
		assertTrue(splash.isFinishing());
	}
}
