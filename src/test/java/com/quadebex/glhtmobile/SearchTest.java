/*
 * Covers the search headers of MainActivity: the suggestion box on the search page, the in-shop
 * search opened from a shop page, which keys and texts start a search, and the clear icon. next
 * waits for a different MainActivity whose page has loaded. Each action that leaves a screen is
 * therefore followed by next before the new screen is read. box picks the text field inside a
 * header: searchText_auto for the in-shop header auto_searchresult, and searchText for the others.
 * Search terms arrive in the new screen's url extra, trimmed and URL-encoded.
 */
package com.quadebex.glhtmobile;

import static android.view.WindowManager.LayoutParams.*;
import static android.view.inputmethod.EditorInfo.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.quadebex.glhtmobile.kit.ConfigProvider;

import org.junit.Test;

public class SearchTest extends AppTest {

	static MainActivity next(MainActivity from) throws Exception {
		// A new screen counts only once its page text is no longer empty, so its contents can be
		// read.
		until(() -> screen(MainActivity.class) != from && !page(screen(MainActivity.class)).isEmpty());
		return screen(MainActivity.class);
	}

	static String url(MainActivity act) {
		return act.getIntent().getStringExtra("url");
	}

	static AutoCompleteTextView box(MainActivity act, int header) {
		return act.findViewById(header).findViewById(header == R.id.auto_searchresult ? R.id.searchText_auto : R.id.searchText);
	}

	static MainActivity searchScreen() throws Exception {
		// The home page's search text opens the search page.
		MainActivity home = pageScreen(ConfigProvider.getConfigUrl("mapphomepage"), "home");
		home.findViewById(R.id.header_search_textView).performClick();
		return next(home);
	}

	@Test
	public void searchHeaderSuggestsAndOpensResults() throws Exception {
		MainActivity search = searchScreen();
		AutoCompleteTextView box = box(search, R.id.header_search);
		box.setText("苹果");
		// Suggestions arrive asynchronously, so the test waits for the adapter to fill.
		until(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0);
		assertEquals("红富士苹果", box.getAdapter().getItem(0));
		// Builds the row view of item 0 and passes it as the clicked view, with a null parent, as
		// a tap on the first suggestion.
		box.getOnItemClickListener().onItemClick(null, box.getAdapter().getView(0, null, new FrameLayout(search)), 0, 0);
		MainActivity found = next(search);
		// Opening results finishes the search screen.
		assertTrue(search.isFinishing());
		// The chosen suggestion follows the searchgoods prefix, percent-encoded as UTF-8.
		assertEquals(ConfigProvider.getConfigUrl("searchgoods") + "%E7%BA%A2%E5%AF%8C%E5%A3%AB%E8%8B%B9%E6%9E%9C", url(found));
		assertEquals("goods", found.getIntent().getStringExtra("searchType"));
		assertEquals("红富士苹果", box(found, R.id.header_search).getText().toString());
		assertTrue(page(found).contains("红富士苹果 ¥12.80"));
	}

	@Test
	public void searchHeaderSkipsBlankTextAndOtherKeys() throws Exception {
		MainActivity search = searchScreen();
		AutoCompleteTextView box = box(search, R.id.header_search);
		box.setText("苹果");
		// Waiting for exactly one suggestion first means the drop to zero below shows that
		// clearing the text cleared the list.
		until(() -> box.getAdapter() != null && box.getAdapter().getCount() == 1);
		box.setText("");
		until(() -> box.getAdapter().getCount() == 0);
		box.setText("  ");
		search.findViewById(R.id.search_btn).performClick();
		box.setText("a b");
		box.onEditorAction(IME_ACTION_DONE);
		Launch.run(300);
		// Neither blank text with the search button nor the DONE key opened a new screen.
		assertFalse(search.isFinishing());
		box.onEditorAction(IME_ACTION_SEARCH);
		// Only the SEARCH key starts the search. The space is encoded as '+'.
		assertEquals(ConfigProvider.getConfigUrl("searchgoods") + "a+b", url(next(search)));
	}

	@Test
	public void inShopSearchFromShopPage() throws Exception {
		MainActivity shop = pageScreen(server.BASE + "/store?id=1001&newActivity=1", "default");
		assertEquals("张三水果店", ((TextView) shop.findViewById(R.id.title)).getText().toString());
		// On a shop page the title text is set but hidden, and the shop search is shown in its
		// place.
		assertFalse(shop.findViewById(R.id.title).isShown());
		shop.findViewById(R.id.shop_search_ly).performClick();
		MainActivity inShop = next(shop);
		// In-shop search starts from storesearchtransfer followed by the shop id.
		assertEquals(ConfigProvider.getConfigUrl("storesearchtransfer") + "1001", url(inShop));
		box(inShop, R.id.auto_searchresult).setText(" 香蕉 ");
		inShop.findViewById(R.id.header_search_auto).performClick();
		MainActivity result = next(inShop);
		// Leading and trailing spaces are dropped and the shop id is appended as &id=1001.
		assertEquals(ConfigProvider.getConfigUrl("storesearchresults") + "%E9%A6%99%E8%95%89&id=1001", url(result));
		assertEquals("香蕉", box(result, R.id.auto_searchresult).getText().toString());
		assertTrue(page(result).contains("海南香蕉"));
	}

	@Test
	public void shopHeaderOnlyForShopTitlesAndInShopSearchKeepsShop() throws Exception {
		MainActivity goods = pageScreen(server.BASE + "/goods/detail?id=2", "default");
		// A goods page shows its title and hides the shop search.
		assertTrue(goods.findViewById(R.id.title).isShown());
		assertFalse(goods.findViewById(R.id.shop_search_ly).isShown());
		// Opens in-shop search directly from the extras a shop page would pass.
		MainActivity inShop = open(MainActivity.class, new Intent().putExtra("headerType", "inShopSearch")
				.putExtra("shopid", "1003").putExtra("url", ConfigProvider.getConfigUrl("storesearchtransfer") + "1003"));
		AutoCompleteTextView box = box(inShop, R.id.auto_searchresult);
		Launch.run(200);
		assertTrue(box.hasFocus());
		// The mask compares only the state bits of softInputMode: the keyboard is asked to show.
		assertEquals(SOFT_INPUT_STATE_VISIBLE, inShop.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_STATE);
		box.setText("  ");
		box.onEditorAction(IME_ACTION_SEARCH);
		Launch.run(300);
		// Blank text does not search here either.
		assertFalse(inShop.isFinishing());
		box.setText("油");
		box.onEditorAction(IME_ACTION_SEARCH);
		MainActivity result = next(inShop);
		// The results screen keeps the keyboard hidden.
		assertEquals(SOFT_INPUT_STATE_ALWAYS_HIDDEN, result.getWindow().getAttributes().softInputMode & SOFT_INPUT_MASK_STATE);
		assertTrue(page(result).contains("花生油"));
		box(result, R.id.auto_searchresult).setText("米");
		result.findViewById(R.id.header_search_auto).performClick();
		// A further search from the results keeps shop 1003.
		assertEquals(ConfigProvider.getConfigUrl("storesearchresults") + "%E7%B1%B3&id=1003", url(next(result)));
	}

	@Test
	public void clearBoxesShowClearIconForTextAndEmptyTheBox() throws Exception {
		MainActivity shop = pageScreen(server.BASE + "/store?id=1001&newActivity=1", "default");
		// Runs the same checks on the search page's header and on the shop page's default header.
		for (MainActivity act : new MainActivity[] { searchScreen(), shop }) {
			int header = act == shop ? R.id.header_default : R.id.header_search;
			AutoCompleteTextView box = box(act, header);
			View clear = act.findViewById(header).findViewById(R.id.clearImg), scan = act.findViewById(header).findViewById(R.id.searchImg);
			// When the box is empty, the scan icon is visible on the search header and gone on the
			// shop header.
			int scanShown = act == shop ? View.GONE : View.VISIBLE;
			box.setText("苹");
			assertEquals(View.VISIBLE, clear.getVisibility());
			assertEquals(View.GONE, scan.getVisibility());
			// Blank text counts as empty: the clear icon hides and the scan icon returns to its
			// empty-box state.
			box.setText("  ");
			assertEquals(View.GONE, clear.getVisibility());
			assertEquals(scanShown, scan.getVisibility());
			box.setText("苹");
			clear.performClick();
			assertEquals("", box.getText().toString());
			assertEquals(View.GONE, clear.getVisibility());
			assertEquals(scanShown, scan.getVisibility());
		}
	}
}
