/*
 * Covers the map search screen and how a picked place reaches the app. type() makes the keyword
 * box's tip list appear as it would on a device. enter() submits text with the Enter key and
 * returns the result Intent. rows() reads the saved history. The tests follow a picked tip from
 * MapSearchActivity to MapActivity and into a reloaded tab screen. They check that history keeps
 * six distinct entries with their districts, and that a slow config fetch does not hold up
 * MainActivity. AppConstants.isCheckMap is static state shared between the map screen and the
 * tabs, so the tests set it and clear it explicitly.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import com.quadebex.glhtmobile.kit.AppConstants;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowViewRootImpl;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class LocationTest extends AppTest {

	/** Shows the window with focus as the system does, taps the box and types; returns the tips' list. */
	static ListView type(MapSearchActivity s, String text) throws Exception {
		// The decor view's parent is the window root. Making it visible and giving it window focus
		// lets the box show its dropdown, which Android updates only while the box and its window
		// hold focus.
		Object root = s.getWindow().getDecorView().getParent();
		ReflectionHelpers.callInstanceMethod(root, "dispatchAppVisibility", ClassParameter.from(boolean.class, true));
		((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
		AutoCompleteTextView kw = s.findViewById(R.id.mep_kw);
		kw.requestFocus();
		kw.setText(text);
		// Gives the filtering and the tip fetch time to finish.
		Launch.run(300);
		// The popup is a private field, so it is read by reflection to reach its list.
		return ((ListPopupWindow) ReflectionHelpers.getField(kw, "mPopup")).getListView();
	}

	/**
	 * Opens a fresh search screen, types the text and presses Enter. The screen must finish, and
	 * the result Intent is returned only for RESULT_OK; otherwise the result is null.
	 */
	static Intent enter(String text) throws Exception {
		MapSearchActivity s = open(MapSearchActivity.class, new Intent());
		s.findViewById(R.id.mep_kw).requestFocus();
		((TextView) s.findViewById(R.id.mep_kw)).setText(text);
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		s.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		assertTrue(s.isFinishing());
		return shadowOf(s).getResultCode() == Activity.RESULT_OK ? shadowOf(s).getResultIntent() : null;
	}

	/**
	 * Renders each adapter row through getView, so rows off screen count too. Each row is joined
	 * as history/district; and the result is an empty string when there is no adapter or no rows.
	 */
	static String rows(MapSearchActivity s) {
		ListView lv = s.findViewById(R.id.listView1);
		String r = "";
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			View v = lv.getAdapter().getView(i, null, lv);
			r += ((TextView) v.findViewById(R.id.history_text)).getText() + "/" + ((TextView) v.findViewById(R.id.district_text)).getText() + ";";
		}
		return r;
	}

	static Activity home(TabMainActivity t) {
		return t.getLocalActivityManager().getCurrentActivity();
	}

	@Test
	public void pickedTipBecomesTheAddressOfTheReloadedTabs() throws Exception {
		TabMainActivity tabs = open(TabMainActivity.class, new Intent());
		// Waits until the home tab has loaded and shows the not-yet-located position text.
		until(() -> home(tabs) != null && page(home(tabs)).contains("当前位置：未定位"));
		MainActivity home = (MainActivity) home(tabs);
		tap(home, server.BASE + "/home/address/");
		until(() -> page(home).contains("OpenActive?name=map"));
		tap(home, "wpw://OpenActive?name=map");
		Launch.run(200);
		MapActivity map = screen(MapActivity.class);
		map.findViewById(R.id.map_search).performClick();
		Launch.run(200);
		MapSearchActivity s = screen(MapSearchActivity.class);
		ListView tips = type(s, "北京");
		assertEquals("北京西站", ((TextView) tips.getChildAt(0)).getText().toString());
		assertEquals("北京南站", ((TextView) tips.getChildAt(1)).getText().toString());
		tips.performItemClick(tips.getChildAt(1), 1, 1);
		// Delivers the search screen's result to the map screen against the Intent that started
		// the search.
		shadowOf(map).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
		assertTrue(map.isFinishing());
		assertTrue(AppConstants.isCheckMap);

		// The instrumentation is looked up by reflection. Pausing and resuming the tabs while the
		// flag is set starts a new tab screen, which shows the picked place and clears the flag.
		Instrumentation in = (Instrumentation) Class.forName("androidx.test.platform.app.InstrumentationRegistry")
				.getMethod("getInstrumentation").invoke(null);
		in.callActivityOnPause(tabs);
		in.callActivityOnResume(tabs);
		until(() -> screen(TabMainActivity.class) != tabs);
		TabMainActivity again = screen(TabMainActivity.class);
		assertNotSame(tabs, again);
		until(() -> home(again) != null && page(home(again)).contains("当前位置：丰台区北京南站"));
		assertFalse(AppConstants.isCheckMap);
		// The picked tip was also saved in history together with its district.
		assertEquals("北京南站/丰台区;", rows(open(MapSearchActivity.class, new Intent())));
	}

	@Test
	public void historyKeepsSixNewestDistinctEntriesInStepWithTheirDistricts() throws Exception {
		// Empty text returns no result and saves nothing.
		assertNull(enter(""));
		assertEquals("", rows(open(MapSearchActivity.class, new Intent())));
		// Typed text comes back as the address, with no district.
		Intent typed = enter("北京,西站");
		assertEquals("北京,西站", typed.getStringExtra("address"));
		assertNull(typed.getStringExtra("district"));
		MapSearchActivity s = open(MapSearchActivity.class, new Intent());
		ListView tips = type(s, "北京南");
		tips.performItemClick(tips.getChildAt(0), 0, 0);
		// History gets the typed pair, then the tip, then a, b, c, d and e, with the repeated a
		// keeping its first place. Newest first, that is e, d, c, b, a, tip, typed pair. Keeping
		// six drops the typed pair, which gives the string below.
		for (String a : new String[] { "a", "b", "a", "c", "d", "e" }) {
			enter(a);
		}
		String shown = "e/;d/;c/;b/;a/;北京南站/丰台区;";
		assertEquals(shown, rows(open(MapSearchActivity.class, new Intent())));
		MapSearchActivity h = open(MapSearchActivity.class, new Intent());
		assertEquals(shown, rows(h));
		ListView lv = h.findViewById(R.id.listView1);
		// The sixth row is the tip, and tapping it returns both its address and its district.
		lv.performItemClick(null, 5, 5);
		assertEquals("北京南站", shadowOf(h).getResultIntent().getStringExtra("address"));
		assertEquals("丰台区", shadowOf(h).getResultIntent().getStringExtra("district"));

		MapActivity map = open(MapActivity.class, new Intent());
		map.findViewById(R.id.map_search).performClick();
		Intent ask = shadowOf(map).getNextStartedActivity();
		// A cancelled search leaves the map open and the flag unset.
		shadowOf(map).receiveResult(ask, Activity.RESULT_CANCELED, null);
		assertFalse(map.isFinishing());
		assertFalse(AppConstants.isCheckMap);
		shadowOf(map).receiveResult(ask, Activity.RESULT_OK, typed);
		// The OK result sets the shared flag, as in the test above. It is cleared here before a
		// new map screen is opened to read the saved address.
		AppConstants.isCheckMap = false;
		assertEquals("当前位置：北京,西站", ((TextView) open(MapActivity.class, new Intent()).findViewById(R.id.map_address)).getText().toString());

		h = open(MapSearchActivity.class, new Intent());
		// Clearing history hides the clear control, and a new screen finds the history still
		// empty.
		h.findViewById(R.id.delTV).performClick();
		assertEquals(View.GONE, h.findViewById(R.id.delTV).getVisibility());
		assertEquals("", rows(h));
		h = open(MapSearchActivity.class, new Intent());
		assertEquals("", rows(h));
		assertEquals(View.GONE, h.findViewById(R.id.delTV).getVisibility());
	}

	@Test
	public void slowConfigReloadAndTheSearchScreensTapsReturnTheirAddress() throws Exception {
		// The server's HttpServer is shared through a system property. This handler removes
		// itself, so only one config request reaches it.
		HttpServer http = (HttpServer) System.getProperties().get("server.ShopServer");
		http.createContext("/apkconfig.xml", x -> { // a slow network: the first config request fails after 1.5 s
			try { Thread.sleep(1500); } catch (InterruptedException e) { }
			http.removeContext("/apkconfig.xml");
			x.sendResponseHeaders(500, -1);
			x.close();
		});
		// With the flag set, the MainActivity opened below is expected to hand over to the tab
		// screen and finish.
		AppConstants.isCheckMap = true;
		long t = System.currentTimeMillis();
		MainActivity main = open(MainActivity.class, new Intent());
		assertTrue(System.currentTimeMillis() - t < 1000); // the resume does not wait for the config
		until(() -> screen(TabMainActivity.class) != null);
		assertTrue(main.isFinishing());

		MapSearchActivity s = open(MapSearchActivity.class, new Intent());
		ListView tips = type(s, "南");
		// the box filters the shown tips by its text, as it does on each edit before new tips arrive
		((AutoCompleteTextView) s.findViewById(R.id.mep_kw)).refreshAutoCompleteResults();
		// Only one shown tip matches the box's text.
		until(() -> tips.getChildCount() == 1);
		tips.performItemClick(tips.getChildAt(0), 0, 0);
		assertEquals("南京路步行街", shadowOf(s).getResultIntent().getStringExtra("address"));
		assertEquals("黄浦区", shadowOf(s).getResultIntent().getStringExtra("district"));
		s = open(MapSearchActivity.class, new Intent());
		((TextView) s.findViewById(R.id.mep_kw)).setText("外滩");
		// The confirm button returns the box's text as the address.
		s.findViewById(R.id.mep_confirm).performClick();
		assertTrue(s.isFinishing());
		assertEquals("外滩", shadowOf(s).getResultIntent().getStringExtra("address"));
		s = open(MapSearchActivity.class, new Intent());
		// The search button, with nothing typed, returns RESULT_CANCELED.
		s.findViewById(R.id.mep_search_btn).performClick();
		assertTrue(s.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(s).getResultCode());
	}
}
