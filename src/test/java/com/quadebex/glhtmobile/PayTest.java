/*
 * Drives order payment end to end on a signed-in user's order. orderScreen opens a goods page,
 * taps order creation and waits for the order page to hold an AliPay link. link and no pull the
 * pay link and its trade number out of the page HTML. pay taps a link and returns the url extra of
 * the MainActivity that replaces the order screen. Each test sets the result that PayTask or
 * WXAPIFactory will report, then checks which page opens and which toast shows.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.alipay.sdk.app.PayTask;
import com.quadebex.glhtmobile.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.ShopServer;

public class PayTest extends AppTest {
	/**
	 * Prefix of the order page. The page expected after most payments is ORDER followed by the
	 * trade number that no() extracts.
	 */
	static final String ORDER = ShopServer.BASE + "/order/view?out_trade_no=";

	@After
	public void reset() {
		// Puts back the static payment settings the tests change: status "6001", no WeChat app and
		// error code -2. This keeps one test's setting from carrying into the next.
		PayTask.setResultStatus("6001");
		WXAPIFactory.setWXAppInstalled(false);
		WXAPIFactory.setPayErrCode(-2);
	}

	static MainActivity orderScreen() throws Exception {
		signIn("zhangsan", "123456");
		MainActivity detail = pageScreen(ShopServer.BASE + "/goods/detail?id=1", "default");
		Launch.run(600);
		tap(detail, ShopServer.BASE + "/order/create?id=1");
		// link() needs this link to be present in the page HTML.
		until(() -> page(detail).contains("wpw://AliPay"));
		return detail;
	}

	static String link(Activity act, String scheme) {
		Matcher m = Pattern.compile("href=\"(" + Pattern.quote(scheme) + "[^\"]*)\"").matcher(page(act));
		assertTrue(m.find());
		return m.group(1);
	}

	static String no(String link) {
		// Accepts two forms of link: out_trade_no=A1 gives A1, and prepayid=wx42 gives 42 with the
		// wx prefix dropped. Group 1 is null when only the second alternative matched.
		Matcher m = Pattern.compile("out_trade_no=(\\w+)|prepayid=wx(\\w+)").matcher(link);
		assertTrue(m.find());
		return m.group(1) != null ? m.group(1) : m.group(2);
	}

	/** Taps the link on the payment screen and returns the url of the page it then opens. */
	static String pay(MainActivity act, String link) throws Exception {
		// Records the screen count so the wait below can tell that a new screen has been added.
		int n = Launch.screens.size();
		Launch.run(600);
		tap(act, link);
		// The order screen finishes and a new screen appears. The last MainActivity is then the
		// page chosen after the payment.
		until(() -> act.isFinishing() && Launch.screens.size() > n);
		return screen(MainActivity.class).getIntent().getStringExtra("url");
	}

	@Test
	public void aliPayUnpaidAsksToPayAgainAndShowsOrder() throws Exception {
		MainActivity order = orderScreen();
		String link = link(order, "wpw://AliPay?");
		assertEquals(ORDER + no(link), pay(order, link));
		// The pay-again toast is the one expected under the status left by reset.
		assertEquals("请重新支付", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aliPayResults() throws Exception {
		MainActivity order = orderScreen();
		String link = link(order, "wpw://AliPay?");
		String no = no(link);
		PayTask.setResultStatus("9000");
		// Replaces the iu (return page) parameter with the absolute, URL-encoded BASE +
		// "/home?x=1", so it can be told apart from the order page.
		String other = link.replaceAll("iu=[^&]*", "iu=" + enc("/home?x=1"));
		// With status "9000" the iu page is not used and the order page opens.
		assertEquals(ORDER + no, pay(order, other));
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

		PayTask.setResultStatus("8000");
		// A fresh order screen is needed because pay() leaves the previous one finishing.
		order = pageScreen(ORDER + no, "default");
		// With "8000" the link's iu page opens instead of the order page.
		assertEquals(ShopServer.BASE + "/home?x=1", pay(order, other));
		assertEquals("支付结果确认中", ShadowToast.getTextOfLatestToast());

		PayTask.setResultStatus("4000");
		order = pageScreen(ORDER + no, "default");
		// With "4000" and an empty iu, the order page opens.
		assertEquals(ORDER + no, pay(order, link.replaceAll("iu=[^&]*", "iu=")));
		assertEquals("请重新支付", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void weChatAbsentSaysSoAndClosesLoading() throws Exception {
		MainActivity order = orderScreen();
		// Keeps the current dialog so the test can check that tapping showed a new loading dialog
		// and then closed it.
		Dialog before = ShadowDialog.getLatestDialog();
		Launch.run(600);
		tap(order, link(order, "wpw://WxPay?"));
		assertEquals("未安装微信客户端", ShadowToast.getTextOfLatestToast());
		assertNotSame(before, ShadowDialog.getLatestDialog());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// When WeChat is missing, the order screen stays open.
		assertFalse(order.isFinishing());
	}

	@Test
	public void weChatResults() throws Exception {
		WXAPIFactory.setWXAppInstalled(true);
		MainActivity order = orderScreen();
		// Gives success_url and fail_url distinct encoded pages, /ok and /no, so each error code's
		// target can be identified.
		String link = link(order, "wpw://WxPay?").replaceAll("success_url=[^&]*", "success_url=" + enc("/ok"))
				.replaceAll("fail_url=[^&]*", "fail_url=" + enc("/no"));
		String no = no(link);
		// unpaid (-2): the link's return page (iu) wins over fail_url
		assertEquals(ORDER + no, pay(order, link));
		// The WeChat entry screen closes once it has handed on the result.
		assertTrue(screen(WXPayEntryActivity.class).isFinishing());
		WXAPIFactory.setPayErrCode(0);
		order = pageScreen(ORDER + no, "default");
		// Error code 0 leads to success_url.
		assertEquals(ShopServer.BASE + "/ok", pay(order, link));
		WXAPIFactory.setPayErrCode(-1);
		order = pageScreen(ORDER + no, "default");
		// Error code -1 with an empty iu leads to fail_url.
		assertEquals(ShopServer.BASE + "/no", pay(order, link.replaceAll("iu=[^&]*", "iu=")));
	}

	static String enc(String path) throws Exception {
		// Absolute url in UTF-8 form encoding, as the link parameters carry it.
		return URLEncoder.encode(ShopServer.BASE + path, "UTF-8");
	}
}
