/*
 * Builds a five-tab footer host in which every tab runs MainActivity with its own configured URL
 * and header type, and schedules a one-off update check one second after creation. onCreate adds
 * the tabs in a fixed order, and the change listener relies on that order for the unselected
 * icons. At the end it selects the tab given by the launching intent's "tabindex" extra. When that
 * extra is nonzero, the host's private current-tab field is overwritten by reflection around the
 * first addTab. Each tab change rewrites the static isMainTab flag and AppConstants.th_TabMainStr
 * for other code to read.
 */
package com.quadebex.glhtmobile;

import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TabHost;

import com.quadebex.glhtmobile.kit.AppConstants;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.UpdateManager;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class TabMainActivity extends ActivityGroup {

	private TabHost tabs;// 声明一个选项卡控件
	private ImageView home, shop, cart, mine, openshop;
	/**
	 * Global across instances: true only while the "openshop" tab is selected, false after
	 * selecting any of the other four ids.
	 */
	public static boolean isMainTab = false;
	private boolean isExit = false;

	private WebView wv;

	/**
	 * Repaints every footer icon on each change. The selected tab gets its clicked image, chosen
	 * by tab id, and every other tab gets its plain image, chosen by position. The casts assume
	 * ImageView indicators, as onCreate creates them.
	 */
	private TabHost.OnTabChangeListener tabChangeListener = new TabHost.OnTabChangeListener() {
		public void onTabChanged(String tabId) {
			int tabCount = tabs.getTabWidget().getTabCount();
			ImageView currentView = (ImageView) tabs.getCurrentTabView();
			for (int i = 0; i < tabCount; i++) {
				if (tabs.getCurrentTab() == i) {
					currentView.setEnabled(true);

					// 根据名字判断当前点击的哪一个tab
					if (tabId.equals("home")) {
						isMainTab = false;
						currentView
								.setImageResource(R.drawable.footer_home_clicked);
						AppConstants.th_TabMainStr = "home";
					} else if (tabId.equals("shop")) {
						isMainTab = false;
						currentView
								.setImageResource(R.drawable.footer_follow_clicked);
						AppConstants.th_TabMainStr = "shop";
					} else if (tabId.equals("cart")) {
						isMainTab = false;
						currentView
								.setImageResource(R.drawable.footer_activity_clicked);
						AppConstants.th_TabMainStr = "cart";
					} else if (tabId.equals("mine")) {
						isMainTab = false;
						currentView
								.setImageResource(R.drawable.footer_cart_clicked);
						AppConstants.th_TabMainStr = "mine";
					} else if (tabId.equals("openshop")) {
						isMainTab = true;
						currentView
								.setImageResource(R.drawable.footer_mine_clicked);
						AppConstants.th_TabMainStr = "openshop";
					}
				} else {
					// 非选中设置
					if (tabs.getTabWidget().getChildTabViewAt(i) != null) {
						ImageView nofocusImage = (ImageView) tabs
								.getTabWidget().getChildTabViewAt(i);
						// The position-to-icon mapping must match the order and images used in
						// onCreate; for example, position 1 is the "shop" tab, whose plain icon is
						// footer_follow.
						int nofocus = 0;
						switch (i) {
						case 0:
							nofocus = R.drawable.footer_home;
							break;

						case 1:
							nofocus = R.drawable.footer_follow;
							break;

						case 2:
							nofocus = R.drawable.footer_activity;
							break;

						case 3:
							nofocus = R.drawable.footer_cart;
							break;

						case 4:
							nofocus = R.drawable.footer_mine;
							break;
						default:
							break;
						}

						nofocusImage.setImageResource(nofocus);
						nofocusImage.setEnabled(true);
					}
				}
			}
		}
	};

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main_tab);

		// 软件升级开始
		Timer timer = new Timer(true);
		// Created on the UI thread, so the update check runs there even though the message comes
		// from the timer's background thread; any exception from UpdateManager is printed and
		// swallowed.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					try {
						// 软件升级任务
						UpdateManager updateManager = new UpdateManager(
								TabMainActivity.this);
						// 判断是否需要更新
						updateManager.checkVersion();
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				}
				super.handleMessage(msg);
			}
		};
		// 定义一个TimerTask(就是type=1的情况让它执行任务)
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				// The handler acts only on what == 1, and the daemon timer fires once, 1000 ms
				// after onCreate, so there is exactly one version check per creation.
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		};
		// 接下来是Timer执行
		timer.schedule(task, 1000);
		tabs = (TabHost) findViewById(R.id.tabhost_footer2);
		// setup needs the group's LocalActivityManager because each tab's content is an Intent
		// that launches an activity.
		tabs.setup(this.getLocalActivityManager());
		tabs.setOnTabChangedListener(tabChangeListener);
		// 取消当前的点击状态(因为当前默认是选中状态,restore其状态)
		if(getIntent().getIntExtra("tabindex",0) !=0){
		// Runs only for a nonzero tabindex and before any tab exists: it forces the private
		// mCurrentTab field to -2 through reflection, and if the field cannot be found or written
		// the error is printed and setup continues.
		try {
			Field  idcurrent = tabs.getClass().getDeclaredField("mCurrentTab");
			idcurrent.setAccessible(true);
			idcurrent.setInt(tabs, -2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		// 1.tab1页项
		home = new ImageView(this);
		home.setImageDrawable(getResources().getDrawable(R.drawable.footer_home));
		TabHost.TabSpec tab1 = tabs.newTabSpec("home");
		tab1.setIndicator(home);
		Intent intentHome = new Intent();
		intentHome.setClass(this, MainActivity.class);
		// Every tab starts MainActivity with isMainTab true, footerType "visiable" and a URL
		// looked up by key in ConfigProvider; only headerType and the URL key differ between tabs.
		intentHome.putExtra("isMainTab", true);
		intentHome.putExtra("headerType", "home");
		intentHome.putExtra("footerType", "visiable");
		intentHome.putExtra("url", ConfigProvider.getConfigUrl("mapphomepage"));
		tab1.setContent(intentHome);
		tabs.addTab(tab1);
		// 取消当前的点击状态(因为当前默认是选中状态,restore其状态)
		if(getIntent().getIntExtra("tabindex",0) !=0){
		// Also runs only for a nonzero tabindex, so the inner == 0 test is false here and the
		// field is set to 0, recording home as current after it is added. The final
		// setCurrentTab(tabIndex) then moves from 0 to the requested position; for example,
		// tabindex 3 selects "mine".
		try {
			Field  idcurrent = tabs.getClass().getDeclaredField("mCurrentTab");
			idcurrent.setAccessible(true);
			if(getIntent().getIntExtra("tabindex", 0) == 0) idcurrent.setInt(tabs, 1);
			else idcurrent.setInt(tabs, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		}
		// 2.tab2页项
		shop = new ImageView(this);
		shop.setImageDrawable(getResources().getDrawable(
				R.drawable.footer_follow));
		TabHost.TabSpec tab2 = tabs.newTabSpec("shop");
		tab2.setIndicator(shop);
		Intent intentShop = new Intent();
		intentShop.setClass(this, MainActivity.class);
		intentShop.putExtra("isMainTab", true);
		intentShop.putExtra("headerType", "lable");
		intentShop.putExtra("footerType", "visiable");
		intentShop.putExtra("url", ConfigProvider.getConfigUrl("attention"));
		tab2.setContent(intentShop);
		tabs.addTab(tab2);
		// 3.tab3页项
		cart = new ImageView(this);
		cart.setImageDrawable(getResources().getDrawable(
				R.drawable.footer_activity));
		TabHost.TabSpec tab3 = tabs.newTabSpec("cart");
		tab3.setIndicator(cart);
		Intent intentCart = new Intent();
		intentCart.setClass(this, MainActivity.class);
		intentCart.putExtra("isMainTab", true);
		intentCart.putExtra("headerType", "lable");
		intentCart.putExtra("footerType", "visiable");
		intentCart.putExtra("url", ConfigProvider.getConfigUrl("activity"));
		tab3.setContent(intentCart);
		tabs.addTab(tab3);
		// 4.tab4页项
		mine = new ImageView(this);
		mine.setImageDrawable(getResources()
				.getDrawable(R.drawable.footer_cart));
		TabHost.TabSpec tab4 = tabs.newTabSpec("mine");
		tab4.setIndicator(mine);
		Intent intentMine = new Intent();
		intentMine.setClass(this, MainActivity.class);
		intentMine.putExtra("isMainTab", true);
		intentMine.putExtra("headerType", "lable");
		intentMine.putExtra("footerType", "visiable");
		intentMine.putExtra("url", ConfigProvider.getConfigUrl("goodscart"));
		tab4.setContent(intentMine);
		tabs.addTab(tab4);
		// 5.tab5页项
		openshop = new ImageView(this);
		openshop.setImageDrawable(getResources().getDrawable(
				R.drawable.footer_mine));
		TabHost.TabSpec tab5 = tabs.newTabSpec("openshop");
		tab5.setIndicator(openshop);
		Intent intentOpenshop = new Intent();
		intentOpenshop.setClass(this, MainActivity.class);
		intentOpenshop.putExtra("isMainTab", true);
		intentOpenshop.putExtra("headerType", "lable2");
		intentOpenshop.putExtra("footerType", "visiable");
		intentOpenshop
				.putExtra("url", ConfigProvider.getConfigUrl("usercenter"));
		tab5.setContent(intentOpenshop);
		tabs.addTab(tab5);
		// 设置tabhost的背景图片
		Bitmap bm = BitmapFactory.decodeResource(this.getResources(),
				R.drawable.footer_tabback);
		BitmapDrawable bd = new BitmapDrawable(this.getResources(), bm);
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The footer bitmap repeats horizontally only and is drawn with dithering.
		bd.setTileModeX(Shader.TileMode.REPEAT);
		bd.setDither(true);
		// setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
		// setBackgroundDrawable, hence the NewApi suppression on onCreate.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			tabs.getTabWidget().setBackground(bd);
		} else {
			tabs.getTabWidget().setBackgroundDrawable(bd);
		}
		Intent intent = this.getIntent();
		// A missing extra reads as 0, selecting home; positions 0 to 4 are home, shop, cart, mine
		// and openshop, in the order the tabs were added.
		int tabIndex = intent.getIntExtra("tabindex", 0);
		tabs.setCurrentTab(tabIndex);
	}
}
