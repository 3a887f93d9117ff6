/*
 * Checks navigation among the five footer tabs of TabMainActivity, the header's more menu, the
 * home header buttons and the push notice screen. current reads the activity shown inside the tab
 * host. started taps a view and returns the next activity the application was asked to start, so
 * intents are checked without being run. Each expected page is named by a config key and looked up
 * through ConfigProvider.
 */
package com.quadebex.glhtmobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.unit.Header;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class TabTest extends AppTest {

	static Activity current(TabMainActivity tabs) {
		return tabs.getLocalActivityManager().getCurrentActivity();
	}

	static Intent started(View root, int id) throws Exception {
		Launch.run(1000);
		root.findViewById(id).performClick();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void tabsShowTheirPagesAndTheFooterFollows() throws Exception {
		// For each tab index: the config key of its page and the headerType its screen gets.
		String[][] tab = { { "mapphomepage", "home" }, { "attention", "lable" }, { "activity", "lable" },
				{ "goodscart", "lable" }, { "usercenter", "lable2" } };
		// Footer icons by tab index. Only the selected tab shows the clicked version.
		int[] plain = { R.drawable.footer_home, R.drawable.footer_follow, R.drawable.footer_activity, R.drawable.footer_cart, R.drawable.footer_mine };
		int[] clicked = { R.drawable.footer_home_clicked, R.drawable.footer_follow_clicked, R.drawable.footer_activity_clicked,
				R.drawable.footer_cart_clicked, R.drawable.footer_mine_clicked };
		int pages = server.received("page").size();
		// Opens on tab 3. The loop starts with that tab and then visits each tab once.
		TabMainActivity tabs = open(TabMainActivity.class, new Intent().putExtra("tabindex", 3));
		TabWidget footer = tabs.findViewById(android.R.id.tabs);
		assertEquals(5, footer.getTabCount());
		for (int i : new int[] { 3, 0, 4, 1, 2 }) {
			footer.getChildTabViewAt(i).performClick();
			Activity main = current(tabs);
			until(() -> !page(main).isEmpty());
			// Each tab page is loaded with its config url as the history url.
			assertEquals(ConfigProvider.getConfigUrl(tab[i][0]), shadowOf(web(main)).getLastLoadDataWithBaseURL().historyUrl);
			assertEquals(tab[i][1], main.getIntent().getStringExtra("headerType"));
			for (int j = 0; j < 5; j++) {
				ImageView icon = (ImageView) footer.getChildTabViewAt(j);
				assertEquals(j == i ? clicked[j] : plain[j], shadowOf(icon.getDrawable()).getCreatedFromResId());
			}
			// The first page request after opening is for /cart, the tab the screen opened on.
			if (i == 3) assertEquals("/cart", server.received("page").get(pages).get("path"));
		}
	}

	@Test
	public void moreMenuOpensEachTabAndHomeHeaderButtonsOpenTheirPages() throws Exception {
		MainActivity page = pageScreen(server.BASE + "/attention", "default");
		Header.moreMenu = null; // as the earlier screens' onPause does
		int[] items = { R.id.more_home, R.id.more_attention, R.id.more_activity, R.id.more_goodscart, R.id.more_usercenter };
		for (int i = 0; i < 5; i++) {
			page.findViewById(R.id.more_default).performClick();
			// Menu item i opens TabMainActivity on tab index i and finishes the page that showed
			// the menu.
			Intent tabs = started(Header.moreMenu.getContentView(), items[i]);
			assertEquals(TabMainActivity.class.getName(), tabs.getComponent().getClassName());
			assertEquals(i, tabs.getIntExtra("tabindex", -1));
			assertTrue(page.isFinishing());
		}
		MapActivity map = open(MapActivity.class, new Intent()); // the page's menu is still built
		map.findViewById(R.id.more_default).performClick();
		started(Header.moreMenu.getContentView(), R.id.more_home);
		assertTrue(map.isFinishing());
		// The home tab's activity holds the home header.
		Activity home = current(open(TabMainActivity.class, new Intent()));
		int[] buttons = { R.id.home_more, R.id.lable_message, R.id.header_search_textView };
		// want[i] holds the config key and headerType expected for buttons[i].
		String[][] want = { { "htcategory", "default" }, { "usermessage", "default" }, { "searchurl", "search" } };
		for (int i = 0; i < 3; i++) {
			Intent next = started(home.findViewById(R.id.header_home), buttons[i]);
			assertEquals(ConfigProvider.getConfigUrl(want[i][0]), next.getStringExtra("url"));
			assertEquals(want[i][1], next.getStringExtra("headerType"));
		}
	}

	@Test
	public void pushNoticeOpensItsPageOrTheTabs() throws Exception {
		String url = server.BASE + "/goods/detail?id=2";
		NoticeActivity notice = open(NoticeActivity.class, new Intent().putExtra("strUrl", url));
		// A notice with a url finishes at once and starts a page with the lable header.
		assertTrue(notice.isFinishing());
		Intent next = shadowOf(notice).getNextStartedActivity();
		assertEquals("lable", next.getStringExtra("headerType"));
		MainActivity page = open(MainActivity.class, next);
		until(() -> page(page).contains("海南香蕉"));
		assertTrue(page.findViewById(R.id.header_lable).isShown());
		// Without a url, the notice opens the tabs instead.
		notice = open(NoticeActivity.class, new Intent());
		assertEquals(TabMainActivity.class.getName(), shadowOf(notice).getNextStartedActivity().getComponent().getClassName());
	}
}
