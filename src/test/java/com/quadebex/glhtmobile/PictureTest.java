/*
 * Checks picture upload and deletion for shop photos and the avatar against the test server. The
 * run uses native graphics so that decoded bitmaps carry real pixels. Pictures are solid-colour
 * PNGs that png fetches from the server. pick plays the camera or gallery and the crop steps
 * inside CropPicActivity, then passes the result back to the calling screen. Slot index i pairs
 * IMG[i] with FRAME[i] and with server.shopImages("1001")[i]. Index 0 is the shop logo and higher
 * indexes are gallery pictures. revokeToken logs the account out on the server, so the next
 * request meets an expired login.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadebex.glhtmobile.custom.AccountDBTask;
import com.quadebex.glhtmobile.kit.AsyncHttpGet;
import com.quadebex.glhtmobile.kit.ConfigProvider;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest extends AppTest {
	/**
	 * IMG and FRAME are parallel arrays: the image view of a slot and the frame that wraps it, in
	 * the same order.
	 */
	static final int[] IMG = { R.id.shop_logo_add, R.id.broadcastingOne, R.id.broadcastingTwo, R.id.broadcastingThree,
			R.id.broadcastingFour, R.id.broadcastingFive, R.id.broadcastingSix };
	static final int[] FRAME = { R.id.logo_progress_wrap, R.id.frameLayout_wrapOne, R.id.frameLayout_wrapTwo,
			R.id.frameLayout_wrapThree, R.id.frameLayout_wrapFour, R.id.frameLayout_wrapFive, R.id.frameLayout_wrapSix };

	static byte[] png(String rgb) throws Exception {
		// Uploaded files are compared byte for byte with these downloaded bytes.
		return new URL(server.BASE + "/img/" + rgb + ".png").openStream().readAllBytes();
	}

	/** Plays the camera or gallery, then the crop app, for the CropPicActivity the caller opened, and hands back its result. */
	static void pick(Activity caller, int button, byte[] png) throws Exception {
		// Waits for a crop screen that is open and not finishing, so an earlier, closing one is
		// not picked up.
		until(() -> screen(CropPicActivity.class) != null && !screen(CropPicActivity.class).isFinishing());
		CropPicActivity crop = screen(CropPicActivity.class);
		crop.findViewById(button).performClick();
		// Two requests are answered with RESULT_OK: first the camera or gallery, then the crop
		// app.
		for (int step = 0; step < 2; step++) {
			Intent asked = shadowOf(crop).getNextStartedActivity();
			// A gallery pick gets a fixed content uri. The camera and the crop app get back the
			// uri they asked to write to through EXTRA_OUTPUT.
			Uri out = asked.getAction().equals(Intent.ACTION_PICK) ? Uri.parse("content://media/external/images/media/7")
					: (Uri) asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
			// Serves the png bytes at that uri, so whatever the screen opens there reads the
			// chosen picture.
			shadowOf(crop.getContentResolver()).registerInputStream(out, new ByteArrayInputStream(png));
			shadowOf(crop).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(out));
		}
		// Delivers the crop screen's result code and data to the caller, with the crop screen's
		// own intent as the request.
		shadowOf(caller).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
	}

	static <T extends Activity> T openFromUserPage(String name, Class<T> cls) throws Exception {
		MainActivity user = pageScreen(ConfigProvider.getConfigUrl("usercenter"), "default");
		tap(user, "wpw://OpenActive?name=" + name);
		Launch.run(1200);
		// Waits until the latest dialog, the loading one, has closed, so the screen holds its
		// loaded pictures.
		until(() -> !ShadowDialog.getLatestDialog().isShowing());
		return screen(cls);
	}

	static int color(Activity act, int id) {
		// Pictures are one solid colour, so pixel (0,0) stands for all of them: png("ff0000")
		// shows as 0xffff0000.
		return ((BitmapDrawable) ((ImageView) act.findViewById(id)).getDrawable()).getBitmap().getPixel(0, 0);
	}

	static View slot(Activity act, int no, int child) {
		// In a frame, child 1 is the progress text ("100%" after upload) and child 2 is the delete
		// control shown once a picture is stored.
		return ((FrameLayout) act.findViewById(FRAME[no])).getChildAt(child);
	}

	static void revokeToken() throws Exception {
		// Ends the current token's session on the server. The response is closed unread.
		new URL(server.BASE + "/api/userloginout?token=" + AccountDBTask.getAccountBean().getAccessToken()).openStream().close();
	}

	@Test
	public void shopPicturesUploadShowAndDelete() throws Exception {
		signIn("zhangsan", "123456");
		ShopPicActivity shop = openFromUserPage("shoppic", ShopPicActivity.class);
		// Finds the first empty gallery slot, starting after the logo at index 0. The loop relies
		// on some slot being empty.
		int free = 1;
		while (server.shopImages("1001")[free] != null) free++;
		// The lambdas below need a variable that is not reassigned, and free is.
		int no = free;
		String logo = server.shopImages("1001")[0];

		shop.findViewById(IMG[0]).performClick();
		pick(shop, R.id.btn_pick_photo, png("ff0000"));
		// Uses reference comparison: it waits until the server lists a different logo entry and
		// the view shows red.
		until(() -> server.shopImages("1001")[0] != logo && color(shop, IMG[0]) == 0xffff0000);
		assertArrayEquals(png("ff0000"), server.file(server.shopImages("1001")[0]));

		shop.findViewById(IMG[no]).performClick();
		pick(shop, R.id.btn_pick_photo, png("00ff00"));
		until(() -> slot(shop, no, 2).isShown() && server.shopImages("1001")[no] != null);
		assertEquals(0xff00ff00, color(shop, IMG[no]));
		assertArrayEquals(png("00ff00"), server.file(server.shopImages("1001")[no]));
		assertEquals("100%", ((TextView) slot(shop, no, 1)).getText().toString());

		// Reopening shows that both pictures come back from the server, not only from the first
		// screen.
		ShopPicActivity again = openFromUserPage("shoppic", ShopPicActivity.class);
		assertEquals(0xffff0000, color(again, IMG[0]));
		assertEquals(0xff00ff00, color(again, IMG[no]));
		slot(again, no, 2).performClick();
		// The delete control stays visible until the server answers, then turns invisible.
		assertEquals(View.VISIBLE, slot(again, no, 2).getVisibility());
		until(() -> slot(again, no, 2).getVisibility() == View.INVISIBLE);
		assertNull(server.shopImages("1001")[no]);
		// An emptied slot goes back to the add-image drawable.
		assertEquals(R.drawable.image_add,
				shadowOf(((ImageView) again.findViewById(IMG[no])).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void avatarUploadShowsItAndRefreshesUserPage() throws Exception {
		signIn("wangwu", "wangwu88");
		AvatorActivity av = openFromUserPage("avator", AvatorActivity.class);
		MainActivity user = screen(MainActivity.class);
		assertNotNull(((ImageView) av.findViewById(R.id.avator)).getDrawable());
		// Counts taken before the upload, so the waits below see only new reloads and requests.
		int reloads = shadowOf(web(user)).getReloadInvocations();
		int calls = server.received("memberuploadphoto").size();

		av.findViewById(R.id.avator_btn).performClick();
		pick(av, R.id.btn_take_photo, png("0000ff"));
		until(() -> shadowOf(web(user)).getReloadInvocations() > reloads);
		assertEquals(0xff0000ff, color(av, R.id.avator));
		// The entry at index calls is this test's upload request. Its img field names the stored
		// file.
		assertArrayEquals(png("0000ff"), server.file(server.received("memberuploadphoto").get(calls).get("img")));
		assertEquals(0xff0000ff, color(openFromUserPage("avator", AvatorActivity.class), R.id.avator));
	}

	@Test
	public void refusedAnswersShowTheirReason() throws Exception {
		signIn("lisi", "abc123");
		AvatorActivity av = openFromUserPage("avator", AvatorActivity.class);
		openFromUserPage("shoppic", ShopPicActivity.class);
		// This account has no shop, so opening shop pictures shows the refusal toast.
		assertEquals("该用户未开通实体店铺", ShadowToast.getTextOfLatestToast());
		// With the token revoked, the avatar upload that follows must end in the expired-login
		// toast.
		revokeToken();
		av.findViewById(R.id.avator_btn).performClick();
		pick(av, R.id.btn_pick_photo, png("ffff00"));
		until(() -> "登录已经失效".equals(ShadowToast.getTextOfLatestToast()));

		signIn("zhangsan", "123456");
		ShopPicActivity shop = openFromUserPage("shoppic", ShopPicActivity.class);
		int free = 1;
		while (server.shopImages("1001")[free] != null) free++;
		int no = free;
		shop.findViewById(IMG[no]).performClick();
		pick(shop, R.id.btn_pick_photo, png("00ffff"));
		until(() -> slot(shop, no, 2).isShown() && server.shopImages("1001")[no] != null);
		revokeToken();
		slot(shop, no, 2).performClick();
		// A delete with a revoked token fails: the picture stays on the server and its delete
		// control stays shown.
		until(() -> "删除图片失败".equals(ShadowToast.getTextOfLatestToast()));
		assertNotNull(server.shopImages("1001")[no]);
		assertEquals(true, slot(shop, no, 2).isShown());
		openFromUserPage("shoppic", ShopPicActivity.class);
		// Opening shop pictures again with the revoked token reports the expired login.
		assertEquals("登录已经失效", ShadowToast.getTextOfLatestToast());
	}

	/** A server that hangs up without an answer: the shop pictures' GET still reports an error object. */
	@Test
	public void getReportsAnAnswerlessServerAsAnError() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			// Accepts and closes every connection. Closing the socket at the end of the try makes
			// accept throw, which ends the thread.
			new Thread(() -> { try { for (;;) s.accept().close(); } catch (Exception e) { } }).start();
			// get() blocks until the task returns its result string.
			String r = new AsyncHttpGet().execute("http://127.0.0.1:" + s.getLocalPort() + "/").get();
			// The answerless server must still produce a JSON object, with result 9.
			assertEquals(9, new JSONObject(r).getInt("result"));
		}
	}
}
