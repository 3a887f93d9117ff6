/*
 * Checks QR scanning in CaptureActivity by feeding the camera a generated QR frame. It covers the
 * path from the home tab's scan button, scans started from the search header, server lookup of
 * codes that are not urls, and urls whose host is off the configured list. show renders the text
 * with ZXing into the camera's preview size and invokes the preview callback. result reads the
 * "result" extra only once the scan screen is finishing with RESULT_OK, and returns null
 * otherwise.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ComponentCaller;
import android.content.Intent;
import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.zxing.CaptureActivity;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public class ScanTest extends AppTest {

	static final String GOODS = server.BASE + "/goods/detail?id=1&newActivity=";

	/** Holds a QR code of the text before the camera: one NV21 preview frame. */
	static void show(CaptureActivity c, String text) throws Exception {
		// Reads the screen's private camera field so the frame matches its preview size.
		Camera camera = ReflectionHelpers.getField(c, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
		// An NV21 frame is a full-size luma plane plus half as many chroma bytes. For example,
		// 640x480 gives 460800 bytes.
		byte[] f = new byte[size.width * size.height * 3 / 2];
		// A value of 128 leaves the chroma neutral, so only the luma plane carries the code.
		Arrays.fill(f, (byte) 128);
		for (int i = 0; i < size.width * size.height; i++) {
			// Pixel i lies at x = i % width and y = i / width. Set modules become dark luma 0 and
			// the rest light luma 255.
			f[i] = (byte) (m.get(i % size.width, i / size.width) ? 0 : 255);
		}
		shadowOf(camera).invokePreviewCallback(f);
	}

	static String result(Activity c) {
		return c.isFinishing() && shadowOf(c).getResultCode() == Activity.RESULT_OK ? shadowOf(c).getResultIntent().getStringExtra("result") : null;
	}

	@Test
	public void scannedShopUrlOpensFromTheHomeTab() throws Exception {
		TabMainActivity tabs = open(TabMainActivity.class, new Intent());
		until(() -> tabs.getLocalActivityManager().getCurrentActivity() != null);
		Activity home = tabs.getLocalActivityManager().getCurrentActivity();
		home.findViewById(R.id.home_scan_image).performClick();
		Launch.run(200);
		CaptureActivity c = screen(CaptureActivity.class);
		show(c, GOODS + "1");
		// The code is a shop goods url, so it is returned as the scan result.
		assertEquals(GOODS + "1", result(c));
		// the system hands the result to the group for its child "home" (Robolectric drops the child's id)
		ReflectionHelpers.callInstanceMethod(tabs, "dispatchActivityResult", ClassParameter.from(String.class, "home"),
				ClassParameter.from(int.class, 0), ClassParameter.from(int.class, Activity.RESULT_OK),
				ClassParameter.from(Intent.class, shadowOf(c).getResultIntent()),
				ClassParameter.from(ComponentCaller.class, null), ClassParameter.from(String.class, ""));
		// Lets the tab group act on the result, which opens the goods page.
		Launch.run(200);
		MainActivity goods = screen(MainActivity.class);
		// The opened page carries newActivity=0 rather than the 1 in the scanned url.
		assertEquals(GOODS + "0", goods.getIntent().getStringExtra("url"));
		until(() -> page(goods).contains("红富士苹果"));
	}

	@Test
	public void idsAreLookedUpAndUrlsOffTheWhitelistAreNotOpened() throws Exception {
		assertEquals("127.0.0.1,localhost", ConfigProvider.getConfigUrl("host"));
		MainActivity search = pageScreen(ConfigProvider.getConfigUrl("searchurl"), "search");
		search.findViewById(R.id.header_search).findViewById(R.id.searchImg).performClick();
		Intent scan = shadowOf(search).getNextStartedActivity();
		CaptureActivity c = open(CaptureActivity.class, scan);
		int asked = server.received("qrcodesearch").size();
		show(c, "zzz");
		show(c, "zzz");
		// An unknown text scanned twice shows the unrecognised-code toast.
		assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
		show(c, "http://example.com/goods/detail?id=1");
		// A url whose host is not on the list is not returned. It is looked up on the server as an
		// id, as the two counts below show.
		assertFalse(c.isFinishing());
		assertEquals(asked + 2, server.received("qrcodesearch").size());
		assertEquals("http://example.com/goods/detail?id=1", server.received("qrcodesearch").get(asked + 1).get("id"));
		// A plain id that the server knows resolves to its goods url.
		show(c, "1");
		assertEquals(GOODS + "1", result(c));

		shadowOf(search).receiveResult(scan, Activity.RESULT_CANCELED, null);
		// A cancelled scan starts nothing.
		assertNull(shadowOf(search).getNextStartedActivity());
		shadowOf(search).receiveResult(scan, Activity.RESULT_OK, shadowOf(c).getResultIntent());
		// The returned url is opened with newActivity=0.
		assertEquals(GOODS + "0", shadowOf(search).getNextStartedActivity().getStringExtra("url"));

		c = open(CaptureActivity.class, new Intent());
		show(c, "https://localhost/x");
		assertEquals("https://localhost/x", result(c));
		// A url on the host list is returned as is, with no further server lookup.
		assertEquals(asked + 3, server.received("qrcodesearch").size());
	}
}
