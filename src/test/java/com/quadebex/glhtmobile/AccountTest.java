package com.quadebex.glhtmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.quadebex.glhtmobile.custom.AccountBean;
import com.quadebex.glhtmobile.custom.AccountDBTask;
import com.quadebex.glhtmobile.custom.OAuthTask;
import com.quadebex.glhtmobile.custom.SignOutTask;
import com.quadebex.glhtmobile.custom.UserSPTask;
import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.MyAsyncTask;
import com.quadebex.glhtmobile.kit.MySQLiteHelper;
import com.quadebex.glhtmobile.unit.LifeInterfaceWebView;
import com.quadebex.glhtmobile.unit.ToastDialog;

import cn.jpush.android.api.JPushInterface;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/**
	 * The JPush registration id of the test application, the key under which server records push
	 * registrations.
	 */
	private static String regid() {
		return JPushInterface.getRegistrationID(RuntimeEnvironment.getApplication());
	}

	/**
	 * Waits until the tab host's current child is a MainActivity with a loaded page, since both
	 * appear asynchronously.
	 */
	private static MainActivity userTab(TabMainActivity tabs) throws Exception {
		until(() -> tabs.getLocalActivityManager().getCurrentActivity() instanceof MainActivity
				&& !page(tabs.getLocalActivityManager().getCurrentActivity()).isEmpty());
		return (MainActivity) tabs.getLocalActivityManager().getCurrentActivity();
	}

	/**
	 * Waits for a TabMainActivity other than old, which means one started later; passing null
	 * accepts any tab host.
	 */
	private static TabMainActivity newTabs(TabMainActivity old) throws Exception {
		until(() -> screen(TabMainActivity.class) != old);
		return screen(TabMainActivity.class);
	}

	/**
	 * Returns the message only for a ToastDialog still showing, so null means the latest dialog
	 * was dismissed or is of another kind.
	 */
	private static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof ToastDialog && d.isShowing() ? ((TextView) d.findViewById(R.id.toast_message)).getText().toString() : null;
	}

	/**
	 * Overwrites one key in the web-config SharedPreferences; the tests use it to point a request
	 * at an unreachable address or at another endpoint.
	 */
	private static void config(String key, String url) {
		RuntimeEnvironment.getApplication().getSharedPreferences(AppConstants.APP_WEB_CONFIG, Context.MODE_PRIVATE).edit()
				.putString(key, url).commit();
	}

	@After
	public void resetTab() {
		TabMainActivity.isMainTab = false;
	}

	/**
	 * Starting as a guest on tab 4, the login link opens a new page screen whose OpenLogin link
	 * signs zhangsan in. The account, shop name, main-domain token cookie and push registration
	 * (alias, user id 1001, status 1) must then match, and a new tab host must greet the user.
	 */
	@Test
	public void signInFromUserTab() throws Exception {
		TabMainActivity tabs = open(TabMainActivity.class, new Intent().putExtra("tabindex", 4));
		MainActivity mine = userTab(tabs);
		assertTrue(page(mine).contains("游客"));
		tap(mine, ConfigProvider.getConfigUrl("login") + "?newActivity=1");
		until(() -> screen(MainActivity.class) != null && !page(screen(MainActivity.class)).isEmpty());
		MainActivity login = screen(MainActivity.class);
		tap(login, "wpw://OpenLogin?uname=zhangsan&pwd=123456&uri=");
		// The login screen finishes only after the sign-in request completes, never synchronously
		// on the tap.
		assertFalse(login.isFinishing());
		until(() -> login.isFinishing());

		AccountBean acc = AccountDBTask.getAccountBean();
		assertEquals("zhangsan", server.userOf(acc.getAccessToken()));
		assertFalse(acc.getExpiryDate().isEmpty());
		assertEquals("1001", acc.getUser().getUserId());
		assertEquals("张三水果店", UserSPTask.getUserBean().getShopname());
		assertTrue(CookieManager.getInstance().getCookie(ConfigProvider.getConfigUrl("maindomain")).contains("token=" + acc.getAccessToken()));
		until(() -> server.pushRegistration(regid()) != null);
		Map<String, String> push = server.pushRegistration(regid());
		assertEquals("Android_zhangsan_glht", push.get("alias"));
		assertEquals("1001", push.get("userid"));
		assertEquals("1", push.get("userstatus"));
		assertTrue(login.isFinishing());
		assertTrue(page(userTab(newTabs(tabs))).contains("您好，zhangsan"));
		until(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	/**
	 * Each kind of refusal must leave the user signed out and the login screen open: wrong
	 * password, unknown user, empty password, a refused connection and a request that times out.
	 */
	@Test
	public void signInRefusals() throws Exception {
		MainActivity login = pageScreen(ConfigProvider.getConfigUrl("login"), "default");
		tap(login, "wpw://OpenLogin?uname=zhangsan&pwd=654321&uri=");
		until(() -> "密码错误".equals(dialogText()));
		ShadowDialog.getLatestDialog().findViewById(R.id.toast_positive).performClick();
		assertNull(dialogText());
		Launch.run(600);
		tap(login, "wpw://OpenLogin?uname=%E8%B5%B5%E5%85%AD&pwd=123456&uri=");
		until(() -> "用户不存在".equals(dialogText()));
		// The percent-encoded uname must reach the server decoded.
		assertEquals("赵六", server.received("logindo").get(server.received("logindo").size() - 1).get("username"));
		int calls = server.received("logindo").size();
		Dialog last = ShadowDialog.getLatestDialog();
		Launch.run(600);
		// An empty password is rejected before any request, so the logindo count and the latest
		// dialog both stay unchanged.
		tap(login, "wpw://OpenLogin?uname=zhangsan&pwd=&uri=");
		Launch.run(600);
		assertEquals(calls, server.received("logindo").size());
		assertSame(last, ShadowDialog.getLatestDialog());
		config("logindo", "http://127.0.0.1:1/");
		tap(login, "wpw://OpenLogin?uname=zhangsan&pwd=123456&uri=");
		until(() -> "网络连接失败，请检查网络".equals(dialogText()));
		Launch.run(600);
		// Pointing logindo at the photo upload endpoint is expected to produce the timeout message
		// instead of the connection failure.
		config("logindo", ConfigProvider.getConfigUrl("memberuploadphoto"));
		tap(login, "wpw://OpenLogin?uname=zhangsan&pwd=123456&uri=");
		until(() -> "网络连接超时，请稍后再试".equals(dialogText()));
		assertFalse(login.isFinishing());
		assertNull(AccountDBTask.getAccountBean());
	}

	/**
	 * OpenLogout must invalidate the token on the server, clear the stored account and user id,
	 * reopen the tab host on tab 4 as a guest, and set push status 0 while keeping the alias.
	 */
	@Test
	public void signOutByLogoutLink() throws Exception {
		signIn("zhangsan", "123456");
		String token = AccountDBTask.getAccountBean().getAccessToken();
		TabMainActivity tabs = open(TabMainActivity.class, new Intent().putExtra("tabindex", 4));
		tap(userTab(tabs), "wpw://OpenLogout");
		TabMainActivity after = newTabs(tabs);
		assertNull(server.userOf(token));
		assertNull(AccountDBTask.getAccountBean());
		assertEquals("", UserSPTask.getUserBean().getUserId());
		assertEquals(4, after.getIntent().getIntExtra("tabindex", 0));
		until(() -> "0".equals(server.pushRegistration(regid()).get("userstatus")));
		assertEquals("Android_zhangsan_glht", server.pushRegistration(regid()).get("alias"));
		assertTrue(page(userTab(after)).contains("游客"));
	}

	/**
	 * OpenBdLogout from a user-centre page must sign lisi out, keep user id 1002 with push status
	 * 0, finish the page and open a tab host with the search header.
	 */
	@Test
	public void signOutByBdLogoutLink() throws Exception {
		signIn("lisi", "abc123");
		String token = AccountDBTask.getAccountBean().getAccessToken();
		MainActivity mine = pageScreen(ConfigProvider.getConfigUrl("usercenter"), "lable2");
		tap(mine, "wpw://OpenBdLogout");
		until(() -> server.userOf(token) == null && AccountDBTask.getAccountBean() == null);
		assertEquals("", UserSPTask.getUserBean().getUserName());
		until(() -> "0".equals(server.pushRegistration(regid()).get("userstatus")));
		assertEquals("1002", server.pushRegistration(regid()).get("userid"));
		assertTrue(mine.isFinishing());
		assertEquals("search", newTabs(null).getIntent().getStringExtra("headerType"));
	}

	/**
	 * Calling oAuth on the page's Life interface must replace a locally edited shop name with the
	 * server's value, and the request must send the current token.
	 */
	@Test
	public void lifeOAuthRefreshesUser() throws Exception {
		signIn("zhangsan", "123456");
		AccountBean acc = AccountDBTask.getAccountBean();
		acc.getUser().setShopname("旧店");
		AccountDBTask.addOrUpdateAccount(acc);
		UserSPTask.addOrUpdateUser(acc.getUser());
		int calls = server.received("userinfo").size();
		MainActivity mine = pageScreen(ConfigProvider.getConfigUrl("usercenter"), "lable2");
		((LifeInterfaceWebView) shadowOf(web(mine)).getJavascriptInterface("Life")).oAuth();
		until(() -> "张三水果店".equals(AccountDBTask.getAccountBean().getUser().getShopname()));
		assertEquals("张三水果店", UserSPTask.getUserBean().getShopname());
		assertEquals(acc.getAccessToken(), server.received("userinfo").get(calls).get("token"));
		// With a token the server no longer accepts, OAuthTask must leave the stored user data
		// unchanged.
		acc.setAccessToken("stale");
		AccountDBTask.addOrUpdateAccount(acc);
		new OAuthTask().executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR).get();
		assertEquals("张三水果店", UserSPTask.getUserBean().getShopname());
		assertEquals("zhangsan", AccountDBTask.getAccountBean().getUser().getUserName());
	}

	/**
	 * A sign-in from a separate login screen reloads the open home page once and keeps the same
	 * tab host. A second sign-in as the same user replaces the token but leaves one user row.
	 * Switching to lisi clears the shop name and moves the push user id to 1002.
	 */
	@Test
	public void signInElsewhereReloadsOpenPagesAndUpdatesAccount() throws Exception {
		TabMainActivity tabs = open(TabMainActivity.class, new Intent());
		MainActivity home = userTab(tabs);
		int reloads = shadowOf(web(home)).getReloadInvocations();
		MainActivity login = signIn("zhangsan", "123456");
		String first = AccountDBTask.getAccountBean().getAccessToken();
		assertTrue(login.isFinishing());
		assertSame(tabs, screen(TabMainActivity.class));
		assertEquals(reloads + 1, shadowOf(web(home)).getReloadInvocations());
		signIn("zhangsan", "123456");
		assertNotEquals(first, AccountDBTask.getAccountBean().getAccessToken());
		assertEquals(1, new MySQLiteHelper(RuntimeEnvironment.getApplication(), AppConstants.SQLITE_DB_NAME, null, 1)
				.getReadableDatabase().query(AppConstants.DB_TABLE_USER, null, null, null, null, null, null).getCount());
		signIn("lisi", "abc123");
		assertEquals("lisi", server.userOf(AccountDBTask.getAccountBean().getAccessToken()));
		assertEquals("", UserSPTask.getUserBean().getShopname());
		until(() -> "1002".equals(server.pushRegistration(regid()).get("userid")));
	}

	/**
	 * Failed logouts keep the account. An unreachable logout URL shows the onFailure toast and
	 * leaves the screen open. After the config is reloaded, a stale token lets the BdLogout
	 * request run while the token and push status 1 stay as they were.
	 */
	@Test
	public void signOutRefusedKeepsAccount() throws Exception {
		signIn("zhangsan", "123456");
		config("userloginout", "http://127.0.0.1:1/");
		MainActivity mine = pageScreen(ConfigProvider.getConfigUrl("usercenter"), "lable2");
		tap(mine, "wpw://OpenLogout");
		until(() -> "onFailure".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(mine.isFinishing());
		ConfigProvider.initApiUrl();
		AccountBean acc = AccountDBTask.getAccountBean();
		acc.setAccessToken("stale");
		AccountDBTask.addOrUpdateAccount(acc);
		int calls = server.received("userloginout").size();
		Launch.run(600);
		tap(mine, "wpw://OpenBdLogout");
		until(() -> server.received("userloginout").size() > calls && screen(TabMainActivity.class) != null);
		Launch.run(300);
		assertEquals("stale", AccountDBTask.getAccountBean().getAccessToken());
		assertEquals("1", server.pushRegistration(regid()).get("userstatus"));
		config("userloginout", ConfigProvider.getConfigUrl("login"));
		// Run directly against the login URL, SignOutTask must return null as its first element
		// and keep the stored token.
		assertNull(new SignOutTask(mine).executeOnExecutor(MyAsyncTask.THREAD_POOL_EXECUTOR).get()[0]);
		assertEquals("stale", AccountDBTask.getAccountBean().getAccessToken());
	}
}
