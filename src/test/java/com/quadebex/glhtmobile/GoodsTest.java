/*
 * Drives the goods add and edit screen from end to end. goods() reaches GoodsActivity by tapping
 * links from the user center page. pick() walks the picture chooser and hands its result back.
 * life() calls the form page's Life bridge by reflection. The tests check picture uploads, the
 * five-picture limit, a failed upload, the sign-in redirect, link handling in the form's WebView,
 * and the results and delete confirmation that the page reports through the bridge. An upload is
 * found by its index in the server's received list, which is counted before each pick.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.unit.MyImageView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopServer;

public class GoodsTest extends AppTest {

	/**
	 * The link to the goods screen. Each caller appends the action, such as "add" or "edit&id=2",
	 * so the same text both shows that the list page is ready and is the URL that gets tapped.
	 */
	static final String LINK = "wpw://OpenActivite?name=GoodsAdd&header=home&footer=visiable&action=";

	/**
	 * Opens the user center, taps its goods list link as a new screen, and waits for that list to
	 * contain the goods link for this action. It then taps that link and waits until a
	 * GoodsActivity is up. It expects a signed-in user.
	 */
	static GoodsActivity goods(String action) throws Exception {
		tap(pageScreen(ConfigProvider.getConfigUrl("usercenter"), "default"), ShopServer.BASE + "/mygoods?newActivity=1");
		until(() -> page(screen(MainActivity.class)).contains(LINK + action));
		tap(screen(MainActivity.class), LINK + action);
		until(() -> screen(GoodsActivity.class) != null);
		return screen(GoodsActivity.class);
	}

	static WebView form(Activity goods) {
		return goods.findViewById(R.id.goods_webview);
	}

	/**
	 * Fetches a picture's bytes from the server's /img path, so an uploaded file can be compared
	 * with exactly what was picked.
	 */
	static byte[] png(String rgb) throws Exception {
		return new URL(ShopServer.BASE + "/img/" + rgb + ".png").openStream().readAllBytes();
	}

	/**
	 * Taps the add-picture view and opens the chooser screen from the Intent the goods screen
	 * started. It answers the gallery request with a temporary PNG file given as a file Uri. The
	 * chooser must then finish, and its result code and Intent go back to the goods screen against
	 * the same request Intent.
	 */
	static void pick(GoodsActivity goods, byte[] pic) throws Exception {
		goods.findViewById(R.id.addImageTwo).performClick();
		Intent ask = shadowOf(goods).getNextStartedActivity();
		SelectPicActivity select = open(SelectPicActivity.class, ask);
		select.findViewById(R.id.btn_pick_photo).performClick();
		Intent gallery = shadowOf(select).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		File f = File.createTempFile("pic", ".png");
		Files.write(f.toPath(), pic);
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertTrue(select.isFinishing());
		shadowOf(goods).receiveResult(ask, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	@Test
	public void addGoodsWithPictureFromThePage() throws Exception {
		signIn("zhangsan", "123456");
		GoodsActivity goods = goods("add");
		assertEquals(ShopServer.BASE + "/egoods/addindex", shadowOf(form(goods)).getLastLoadedUrl());
		LinearLayout row = goods.findViewById(R.id.ll_image);
		assertEquals(View.VISIBLE, row.getVisibility());

		// Counts the uploads so far, so that entry n of the received list is the one this pick
		// makes.
		int n = server.received("mygoodsimgupload").size();
		byte[] pic = png("ff0000");
		pick(goods, pic);
		// The row starts with one child, so one uploaded picture makes two.
		until(() -> row.getChildCount() == 2);
		String name = server.received("mygoodsimgupload").get(n).get("img_0");
		assertArrayEquals(pic, server.file(name));
		assertTrue(row.getChildAt(0) instanceof MyImageView);
		assertEquals("100%", ((TextView) goods.findViewById(R.id.text_progress)).getText().toString());
		assertEquals(View.VISIBLE, goods.findViewById(R.id.addImageTwo).getVisibility());
		// The form gets the stored picture name through a script call.
		assertEquals("javascript:refreshImg('" + name + "');", shadowOf(form(goods)).getLastLoadedUrl());

		// A page result with code 1 closes the screen.
		life(goods, "receiveResult", "{\"code\":1}");
		assertTrue(goods.isFinishing());
	}

	@Test
	public void signInFirstAndEditLoadsItsGoods() throws Exception {
		// With no signed-in user, the screen closes at once and starts the login page instead.
		GoodsActivity anon = open(GoodsActivity.class, new Intent().putExtra("action", "add"));
		assertTrue(anon.isFinishing());
		assertEquals(ConfigProvider.getConfigUrl("login"), shadowOf(anon).getNextStartedActivity().getStringExtra("url"));
		// Drops the screens recorded so far, so the finished anonymous GoodsActivity is not
		// matched by the wait in goods().
		Launch.screens.clear();
		signIn("zhangsan", "123456");
		GoodsActivity goods = goods("edit&id=2");
		WebViewClient client = shadowOf(form(goods)).getWebViewClient();
		// The form's client takes over both app links and its own edit URL. The last loaded URL
		// stays the edit page after both, so neither call reloads the form.
		assertTrue(client.shouldOverrideUrlLoading(form(goods), LINK + "add"));
		assertEquals(ShopServer.BASE + "/egoods/modifyindex?id=2", shadowOf(form(goods)).getLastLoadedUrl());
		assertTrue(client.shouldOverrideUrlLoading(form(goods), ShopServer.BASE + "/egoods/modifyindex?id=2"));
		assertEquals(ShopServer.BASE + "/egoods/modifyindex?id=2", shadowOf(form(goods)).getLastLoadedUrl());
		assertEquals("编辑商品", ((TextView) goods.findViewById(R.id.title)).getText().toString());
	}

	@Test
	public void fivePicturesHideAddAndTapRemoves() throws Exception {
		signIn("zhangsan", "123456");
		GoodsActivity goods = goods("add");
		LinearLayout row = goods.findViewById(R.id.ll_image);
		View add = goods.findViewById(R.id.addImageTwo);
		for (int i = 1; i <= 5; i++) {
			pick(goods, png("00ff0" + i));
			// A copy for the lambda, which needs an effectively final value. After i pictures, the
			// row has i + 1 children.
			int c = i + 1;
			until(() -> row.getChildCount() == c);
		}
		// Five pictures is the limit, so the add view is hidden.
		assertEquals(View.GONE, add.getVisibility());
		String names = shadowOf(form(goods)).getLastLoadedUrl();
		row.getChildAt(0).performClick();
		assertEquals(5, row.getChildCount());
		assertEquals(View.VISIBLE, add.getVisibility());
		// Tapping a picture removes it and its name from the form. For
		// refreshImg('n1,n2,n3,n4,n5'), the expected URL is refreshImg('n2,n3,n4,n5'), with the
		// first quoted name and its comma cut out.
		assertEquals(names.replaceFirst("'[^,]*,", "'"), shadowOf(form(goods)).getLastLoadedUrl());
	}

	@Test
	public void failedUploadShowsWhyAndAddComesBack() throws Exception {
		signIn("zhangsan", "123456");
		// Points the upload endpoint in the app's web config at a path the server answers with
		// 404.
		RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.APP_WEB_CONFIG, Context.MODE_PRIVATE).edit()
				.putString("mygoodsimgupload", ShopServer.BASE + "/api/none").commit();
		GoodsActivity goods = goods("add");
		pick(goods, png("0000ff"));
		until(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("上传失败：服务器返回 404", ShadowToast.getTextOfLatestToast());
		// Only the starting child is left, and the add view is back while the progress is hidden.
		assertEquals(1, ((LinearLayout) goods.findViewById(R.id.ll_image)).getChildCount());
		assertEquals(View.VISIBLE, goods.findViewById(R.id.addImageTwo).getVisibility());
		assertEquals(View.INVISIBLE, goods.findViewById(R.id.progress_wrap).getVisibility());
	}

	@Test
	public void lifeShowsPicturesByPlaceReportsErrorsAndConfirmsDelete() throws Exception {
		signIn("zhangsan", "123456");
		GoodsActivity goods = goods("edit&id=1");
		LinearLayout row = goods.findViewById(R.id.ll_image);
		String img = ShopServer.BASE + "/img/";
		// Three picture URLs in a comma list with a trailing comma. The first one cannot be
		// loaded, so only the pictures at places 2 and 3 are shown, named or_2 and or_3.
		life(goods, "receivePic", "http://127.0.0.1:1/x.png," + img + "ff0000.png," + img + "00ff00.png,");
		until(() -> row.getChildCount() == 3);
		assertEquals("javascript:refreshImg('or_2,or_3');", shadowOf(form(goods)).getLastLoadedUrl());

		// Code 0 shows the page's message and keeps the screen open.
		life(goods, "receiveResult", "{\"code\":0,\"msg\":\"请填写商品名称\"}");
		assertEquals("请填写商品名称", ShadowToast.getTextOfLatestToast());
		assertFalse(goods.isFinishing());

		life(goods, "deleteGoods");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		// The delete script runs only after the dialog is confirmed.
		assertNotEquals("javascript:delGoods();", shadowOf(form(goods)).getLastLoadedUrl());
		MainActivity list = screen(MainActivity.class);
		// The list screen's last loaded content, compared by identity below to detect a fresh
		// load.
		Object before = shadowOf(web(list)).getLastLoadDataWithBaseURL();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.run(100);
		assertEquals("javascript:delGoods();", shadowOf(form(goods)).getLastLoadedUrl());
		until(() -> shadowOf(web(list)).getLastLoadDataWithBaseURL() != before);
		assertTrue(page(list).contains("<title>商品管理</title>"));
		// No reload view means the list fetch did not fail.
		assertNull(list.findViewById(R.id.reload));

		// A second goods screen on the same Intent asks to delete and is then recreated, as on a
		// rotation. The dialog shown after recreation must still run the script on the new
		// instance.
		ActivityController<GoodsActivity> turned = Robolectric.buildActivity(GoodsActivity.class, goods.getIntent()).setup();
		life(turned.get(), "deleteGoods");
		turned.recreate();
		Launch.run(100);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launch.run(100);
		assertEquals("javascript:delGoods();", shadowOf(form(turned.get())).getLastLoadedUrl());
	}

	/**
	 * Calls a method of the form's Life JavaScript interface with at most one argument, because
	 * the lookup is by a single String parameter. It then lets 100 ms of main looper time pass, so
	 * the UI work the call posts can run.
	 */
	static void life(GoodsActivity goods, String method, String... arg) throws Exception {
		Object life = shadowOf(form(goods)).getJavascriptInterface("Life");
		life.getClass().getMethod(method, arg.length == 0 ? new Class[0] : new Class[] { String.class }).invoke(life, (Object[]) arg);
		Launch.run(100);
	}
}
