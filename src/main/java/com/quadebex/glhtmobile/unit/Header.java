/*
 * Wires the title bar of a BaseActivity: the constructor calls setType, which picks one header
 * layout by a type string, stores its views in a Units holder and attaches click, editor and text
 * listeners. Search input goes through proformSearch and searchToMainActivity, or through
 * InShopKeywordSearch; each builds a URL-encoded search URL, starts MainActivity with it plus
 * headerType and keyword extras, and finishes the current activity. In the "search" header every
 * text change calls associationFunction, which fetches suggestions over HTTP and installs them as
 * the dropdown adapter. Header buttons and the items of a shared static bottom-navigation popup
 * all route through MoreMenuListener.
 */
package com.quadebex.glhtmobile.unit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.quadebex.glhtmobile.MainActivity;
import com.quadebex.glhtmobile.R;
import com.quadebex.glhtmobile.custom.BaseActivity;
import com.quadebex.glhtmobile.custom.WpwWebView;
import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.NoDoubleClickListener;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.start.HttpUtil;
import com.quadebex.glhtmobile.start.UiJump;
import com.quadebex.glhtmobile.zxing.CaptureActivity;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class Header {
	private PopupWindow catMenu;
	private MyProgressDialog progressDialog;
	private WpwWebView wWebview;
	private String type = "default";
	Units units = new Units();
	/**
	 * Read once at construction and never reassigned here, so searchToMainActivity's comparison
	 * picks "goods" as long as getConfigUrl returns equal strings for the same key.
	 */
	private String searchUrl = ConfigProvider.getConfigUrl("searchgoods");
	/**
	 * Static: the popup is kept until a Header of another activity opens the menu, which builds it
	 * again so its items act on that activity.
	 */
	public static PopupWindow moreMenu;// 声明一弹出框对象;
	/**
	 * One handler for the header buttons and the popup items, switched on the clicked view's id;
	 * ids not listed do nothing.
	 */
	private View.OnClickListener MoreMenuListener = new NoDoubleClickListener() {
		public void onNoDoubleClick(View v) {
			Intent intent = new Intent();
			switch (v.getId()) {
			case R.id.home_more:// 分类弹出框
				// The static WpwWebView.isUserWebView flag is set before each navigation; only the
				// scan case sets it to false.
				WpwWebView.isUserWebView = true;
				UiJump.MainGo(activity, "default",
						ConfigProvider.getConfigUrl("htcategory"));
				break;
			case R.id.home_scan_image:// 扫一扫弹出框
				WpwWebView.isUserWebView = false;
				Intent startScan = new Intent(activity, CaptureActivity.class);
				// Request code 0, so the scan result comes back through this activity's
				// onActivityResult.
				activity.startActivityForResult(startScan, 0);
				break;
			case R.id.lable_message:// 消息弹出框
				WpwWebView.isUserWebView = true;
				UiJump.MainGo(activity, "default",
						ConfigProvider.getConfigUrl("usermessage"));
				// After the message page opens, the message button's background is swapped to the
				// news_none drawable.
				units.scanning.setBackgroundResource(R.drawable.news_none);
				break;
			case R.id.header_search_textView:// 首页搜索框
				WpwWebView.isUserWebView = true;
				UiJump.MainGo(activity, "search",
						ConfigProvider.getConfigUrl("searchurl"));
				break;
			case R.id.more_home:// 底部首页
				// The five bottom-navigation cases are the same except for the tab index (home 0,
				// attention 1, activity 2, cart 3, user 4): finish every activity in
				// AppConstants.m_MainActivity, open the tab screen with the empty intent made
				// above, then finish this activity too.
				for (int i = 0; i < AppConstants.m_MainActivity.size(); i++) {
					AppConstants.m_MainActivity.get(i).finish();
				}
				UiJump.TabMainHeaderGo(activity, intent, "default", 0);
				activity.finish();
				break;
			case R.id.more_attention:// 底部关注
				for (int i = 0; i < AppConstants.m_MainActivity.size(); i++) {
					AppConstants.m_MainActivity.get(i).finish();
				}
				UiJump.TabMainHeaderGo(activity, intent, "default", 1);
				activity.finish();
				break;
			case R.id.more_activity:// 底部动态
				for (int i = 0; i < AppConstants.m_MainActivity.size(); i++) {
					AppConstants.m_MainActivity.get(i).finish();
				}
				UiJump.TabMainHeaderGo(activity, intent, "default", 2);
				activity.finish();
				break;
			case R.id.more_goodscart:// 底部购物车
				for (int i = 0; i < AppConstants.m_MainActivity.size(); i++) {
					AppConstants.m_MainActivity.get(i).finish();
				}
				UiJump.TabMainHeaderGo(activity, intent, "default", 3);
				activity.finish();
				break;
			case R.id.more_usercenter:// 底部用户
				for (int i = 0; i < AppConstants.m_MainActivity.size(); i++) {
					AppConstants.m_MainActivity.get(i).finish();
				}
				UiJump.TabMainHeaderGo(activity, intent, "default", 4);
				activity.finish();
				break;
			}
		}
	};
	BaseActivity activity;
	private String str = "";

	/**
	 * Call only after the activity's content view is set, because setType looks views up with
	 * findViewById and dereferences units.header.
	 */
	public Header(BaseActivity act, String headerType) {
		this.activity = act;
		setType(headerType);
	}

	public static boolean Home_search = false;

	/**
	 * Does nothing for header types that never look up a title view, such as "home" and the
	 * in-shop search types.
	 */
	public void setTitle(String title) {
		if (units.title != null) {
			units.title.setText(title);
		}
	}

	@SuppressLint("NewApi")
	public void setType(String headerType) {
		// "default" matches none of the branches in the chain below, so that chain's final else
		// also runs for this type and reassigns header, backer, title and scanning, with scanning
		// becoming the home_scanning view.
		if (headerType.equals("default")) {
			units.header = (LinearLayout) activity
					.findViewById(R.id.header_default);
			units.backer = (ImageButton) units.header
					.findViewById(R.id.backer);
			units.title = (TextView) units.header.findViewById(R.id.title);
			units.scanning = (ImageButton) units.header
					.findViewById(R.id.more_default);
			if (units.backer != null) {
				units.backer.setOnClickListener(new Back());
			}
			if (units.cat != null) {
				units.cat.setOnClickListener(MoreMenuListener);
			}
			if (units.scanning != null) {
				units.scanning.setOnClickListener(new ToggleMore());
			}
		}
		// Any type not matched by this chain falls back to the header_default layout in the final
		// else.
		if (headerType.equals("lable")) {
			units.header = (LinearLayout) activity
					.findViewById(R.id.header_lable);
			units.title = (TextView) units.header
					.findViewById(R.id.title_lable);

		} else if (headerType.equals("lable2")) {
			units.header = (LinearLayout) activity
					.findViewById(R.id.header_lable);
			units.title = (TextView) units.header
					.findViewById(R.id.title_lable);
			units.scanning = (ImageButton) units.header
					.findViewById(R.id.lable_message);
			// The message button is made visible and wired only for "lable2"; plain "lable" gets
			// just a title.
			units.scanning.setVisibility(View.VISIBLE);
			units.scanning.setOnClickListener(MoreMenuListener);

		} else if (headerType.equals("home")) {
			// The "home" header has no back button or title; its message, scan, category and
			// search-box views all go to MoreMenuListener.
			units.header = (LinearLayout) activity
					.findViewById(R.id.header_home);
			units.scanning = (ImageButton) units.header
					.findViewById(R.id.lable_message);
			units.scannings = (ImageView) units.header
					.findViewById(R.id.home_scan_image);
			units.scanning.setOnClickListener(MoreMenuListener);
			units.scannings.setOnClickListener(MoreMenuListener);
			ImageButton catButton = (ImageButton) units.header
					.findViewById(R.id.home_more);
			catButton.setOnClickListener(MoreMenuListener);

			View search_text = units.header
					.findViewById(R.id.header_search_textView);
			search_text.setOnClickListener(MoreMenuListener);
		} else if (headerType.equals("inShopSearch")
				|| headerType.equals("inShopSearchResult")) {
			// Both in-shop types share the auto_searchresult layout; the entry screen focuses the
			// field and shows the keyboard, while the result screen keeps the keyboard hidden.
			units.header = (LinearLayout) activity
					.findViewById(R.id.auto_searchresult);
			units.backer = (ImageButton) units.header
					.findViewById(R.id.backer_auto);
			units.scanning = (ImageButton) units.header
					.findViewById(R.id.more_default_auto);
			units.autoCompleteTextView = (AutoCompleteTextView) units.header
					.findViewById(R.id.searchText_auto);

			if (units.scanning != null) {
				units.scanning.setOnClickListener(new ToggleMore());
			}
			if (headerType.equals("inShopSearch")) {
				// Posting defers requestFocus until the view is attached and laid out.
				units.autoCompleteTextView.post(new Runnable() {
					@Override
					public void run() {
						units.autoCompleteTextView.requestFocus();
					}
				});
				activity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			} else {
				activity.getWindow().setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			}
			// Read once here and captured by both listeners, so every search from this header
			// stays in the same shop.
			final String shopid = activity.args("shopid", "");

			units.header.findViewById(R.id.header_search_auto)
					.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							InShopKeywordSearch(units.autoCompleteTextView,shopid);
						}
					});

			units.autoCompleteTextView
					.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView v, int actionId,
								KeyEvent event) {
							boolean flag = false;
							// Returning true consumes the IME search action; other actions fall
							// back to default handling.
							if (actionId == EditorInfo.IME_ACTION_SEARCH) {
								InShopKeywordSearch(units.autoCompleteTextView,shopid);
								flag = true;
							}
							return flag;
						}
					});
			// The previous in-shop keyword is prefilled with the cursor at its end, so the result
			// screen shows the query it came from.
			String keyword = activity.args("keyword", "");
			if (keyword != null) {
				units.autoCompleteTextView.setText(keyword);
				units.autoCompleteTextView.setSelection(keyword.length());
			}

		} else if (headerType.equals("search")) {
			units.header = (LinearLayout) activity
					.findViewById(R.id.header_search);
			units.backer = (ImageButton) units.header
					.findViewById(R.id.backer);
			units.title = (TextView) units.header
					.findViewById(R.id.title_search);
			TextView search_btn = (TextView) units.header
					.findViewById(R.id.search_btn);
			AutoCompleteTextView autoCompleteTextView=(AutoCompleteTextView) units.header.findViewById(R.id.searchText);
			// Each text change sends one suggestion request through associationFunction.
			autoCompleteTextView.addTextChangedListener(new MyTextWatcher(autoCompleteTextView));
			search_btn.setOnClickListener(new SearchListener());
			autoCompleteTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId,
						KeyEvent event) {
					boolean flag = false;
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						proformSearch();
						flag = true;
					}
					return flag;
				}
			});

			// setText also fires MyTextWatcher, so a prefilled hot keyword triggers one suggestion
			// request right away.
			String hotKeyword = activity.args("keyword", "");
			if (!hotKeyword.equals("")) {
				autoCompleteTextView.setText(hotKeyword);
				autoCompleteTextView.clearFocus();
			}
			if (units.backer != null) {
				units.backer.setOnClickListener(new Back());
			}
		} else {
			units.header = (LinearLayout) activity
					.findViewById(R.id.header_default);
			units.backer = (ImageButton) units.header
					.findViewById(R.id.backer);
			units.title = (TextView) units.header.findViewById(R.id.title);
			units.scanning = (ImageButton) units.header
					.findViewById(R.id.home_scanning);
		}

		// Common tail for every type: the chosen header becomes visible, and a fresh Back listener
		// replaces any set earlier.
		if (units.header != null) {
			units.header.setVisibility(View.VISIBLE);
		}
		if (units.backer != null) {
			units.backer.setOnClickListener(new Back());
		}

	}

	/*
	 * search_btn 的点击事件监听类
	 */
	class SearchListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			proformSearch();
		}
	}

	/*
	 * 搜索请求
	 */
	private void proformSearch() {
		// Looks up searchText inside units.header, so this works only for the "search" type, whose
		// layout holds that view.
		AutoCompleteTextView editText = (AutoCompleteTextView) units.header
				.findViewById(R.id.searchText);
		String str = editText.getText().toString();
		searchToMainActivity(str);
	}

	private void searchToMainActivity(String str) {
		// Input rejected by Tool.isEmptyString is ignored; unlike the in-shop search, the text is
		// not trimmed.
		if (!Tool.isEmptyString(str)) {
			Intent intent = new Intent();
			intent.setClass(activity, MainActivity.class);
			intent.putExtra("headerType", "search");
			// The one-argument encode uses the platform's default charset; for example "red shoes"
			// becomes "red+shoes", giving the url searchUrl + "red+shoes".
			String encodeStr = URLEncoder.encode(str);
			String url = searchUrl + encodeStr;// 传到MainActivity的url
			intent.putExtra("url", url);
			// searchType depends on which configured URL searchUrl equals; if none match, the
			// extra is left out.
			if (searchUrl.equals(ConfigProvider.getConfigUrl("searchgoods"))) {
				intent.putExtra("searchType", "goods");
			} else if (searchUrl.equals(ConfigProvider
					.getConfigUrl("searchenshop"))) {
				intent.putExtra("searchType", "enshop");
			} else if (searchUrl.equals(ConfigProvider
					.getConfigUrl("searchengoods"))) {
				intent.putExtra("searchType", "engoods");
			}
			intent.putExtra("keyword", str);
			activity.startActivity(intent);
			// Finishing replaces the search screen with the result screen.
			activity.finish();
		}
	}

	/*
	 * 搜索返回键的点击事件监听类 退出到先前的主界面
	 */
	class Back implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The keyboard is hidden using the clicked view's window token before the activity
			// closes.
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0); // 强制隐藏键盘

			activity.finish();
		}
	}

	/*
	 * 更多按钮的点击事件监听类 弹出底部导航菜单
	 */
	class ToggleMore implements View.OnClickListener {
		@SuppressLint("NewApi")
		@Override
		public void onClick(View v) {
			// The popup is built again when another activity's Header built it; show calls of the
			// same activity reuse it.
			if (moreMenu == null || moreMenu.getContentView().getContext() != activity) {
				// 声明弹出框的布局文件
				LayoutInflater inflater = (LayoutInflater) activity
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated with a null parent, so the popup's own WRAP_CONTENT size is the one
				// that applies.
				LinearLayout catView = (LinearLayout) inflater.inflate(
						R.layout.more, null);

				// 声明弹出框
				moreMenu = new PopupWindow(catView, LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);

				// 设置获得的焦点
				moreMenu.setFocusable(true);

				// 设置触摸其他部分是,弹出框关闭
				moreMenu.setOutsideTouchable(true);

				// 声明一背景图片
				moreMenu.setBackgroundDrawable(new BitmapDrawable());

				TextView home = (TextView) catView.findViewById(R.id.more_home);
				TextView attention = (TextView) catView
						.findViewById(R.id.more_attention);
				// This local TextView shadows the Header field, so inside this block "activity"
				// means the menu item, not the BaseActivity.
				TextView activity = (TextView) catView
						.findViewById(R.id.more_activity);
				TextView goodscart = (TextView) catView
						.findViewById(R.id.more_goodscart);
				TextView usercenter = (TextView) catView
						.findViewById(R.id.more_usercenter);

				// 为弹出框的选项添加触发事件
				home.setOnClickListener(MoreMenuListener);
				attention.setOnClickListener(MoreMenuListener);
				activity.setOnClickListener(MoreMenuListener);
				goodscart.setOnClickListener(MoreMenuListener);
				usercenter.setOnClickListener(MoreMenuListener);
			}
			// 设置弹出框的位置 参数：相对于指定的View组件的位置（上下左右），还有X,Y坐标；
			moreMenu.showAsDropDown(v, 0, -18);
		}
	}

	/**
	 * Holds the views found by setType; any field a header type does not look up stays null, and
	 * inshopSearch is set only by changeShopHeader.
	 */
	class Units {
		ImageButton backer;
		TextView title;
		ImageButton scanning;
		ImageView scannings;
		LinearLayout header;
		TextView cat;
		LinearLayout inshopSearch;
		AutoCompleteTextView autoCompleteTextView;
	}
	/*
	 * 联想
	 */
	private void associationFunction(
			final AutoCompleteTextView editText, String mKeyWord) {
		// mKeyWord is added as the keyword request parameter only when it is non-null.
		RequestParams params = new RequestParams();// 请求参数对象

		if (mKeyWord != null) {
			params.put("keyword", mKeyWord);
		}
		HttpUtil.get(ConfigProvider.getConfigUrl("mapphomepage")
				+ "/search/getkeyword?keyword=", params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode,
							org.apache.http.Header[] headers, byte[] datas) {

						List<String> keyData = new ArrayList<String>();
						try {
							// An empty JSON array "[]" is skipped, so the adapter below is built
							// on an empty list and clears earlier suggestions; a reply like
							// ["tea","teapot"] gives two rows.
							String jsonKeyword = new String(datas, "UTF-8");
							if (!jsonKeyword.equals("[]")) {
								JSONArray jsonArra = new JSONArray(jsonKeyword);
								keyData.clear();
								for (int i = 0; i < jsonArra.length(); i++) {
									keyData.add(jsonArra.getString(i));
								}
							}

							// A new adapter using the route_input row layout is built for every
							// reply.
							ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(
									activity, R.layout.route_input,
									keyData);
							editText.setAdapter(mAdapter);
							mAdapter.notifyDataSetChanged();

							editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {

								public void onItemClick(AdapterView<?> parent,
										View view, int position,
										long id) {
									// The tapped row's text is read from its search_item_textview,
									// trimmed, and searched at once, skipping the search button.
									TextView tx_itemText = (TextView) view
											.findViewById(R.id.search_item_textview);
									String keyword = tx_itemText.getText()
											.toString().trim();
									searchToMainActivity(keyword);
								}
							});

						} catch (Exception e) {
							// A reply that is not valid UTF-8 JSON is only logged, and the earlier
							// suggestions stay in place.
							e.printStackTrace();
						}

					}

					// A failed request is ignored, and the dropdown keeps its last suggestions.
					@Override
					public void onFailure(int statusCode,
							org.apache.http.Header[] headers, byte[] responseBody,
							Throwable error) {

					}
				});

	}
/*
 * 改变店铺头部的搜索框
 */
	public void changeShopHeader(final String shopid) {

		// Needs a header with a title and a shop_search_ly view; it hides the title and shows a
		// tappable in-shop search entry that opens MainActivity as "inShopSearch" with the
		// storesearchtransfer URL plus shopid.
		units.inshopSearch = (LinearLayout) units.header
				.findViewById(R.id.shop_search_ly);
		units.title.setVisibility(View.GONE);
		units.inshopSearch.setVisibility(View.VISIBLE);
		units.inshopSearch.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				UiJump.MainGoHaveId(
						activity,
						"inShopSearch",
						ConfigProvider.getConfigUrl("storesearchtransfer")
								+ shopid, MainActivity.class, shopid);
			}
		});
	}
/*
 * 店内搜索请求
 */
	private void InShopKeywordSearch(
			AutoCompleteTextView editText, String shopid) {
		// For example, keyword "tea cup" and shopid "42" give storesearchresults +
		// "tea+cup&id=42"; keyword and shopid are passed along so the result header can prefill
		// them and keep searching the same shop.
		String keyword = editText.getText().toString().trim();
		if (!Tool.isEmptyString(keyword)) {
			Intent intent = new Intent();
			intent.setClass(activity, MainActivity.class);
			intent.putExtra("headerType", "inShopSearchResult");

			String encodeKeyword = URLEncoder.encode(keyword);

			String url = ConfigProvider.getConfigUrl("storesearchresults")
					+ encodeKeyword + "&id=" + shopid;
			intent.putExtra("url", url);
			intent.putExtra("keyword", keyword);
			intent.putExtra("shopid", shopid);
			activity.startActivity(intent);
			activity.finish();
		}

	}
	class MyTextWatcher implements TextWatcher {
		AutoCompleteTextView editText;
		private MyTextWatcher(AutoCompleteTextView editText){
			this.editText=editText;
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {// 输入变化时请求联想词
			// The text is trimmed before it is sent, so edits that only add spaces still send a
			// request with the same keyword.
			String mKeyWord = s.toString().trim();
			associationFunction(editText, mKeyWord);

		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

}
