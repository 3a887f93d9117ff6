/*
 * Each instance keeps its own last-click time, so one listener shared by several views throttles
 * them all together.
 */
package com.quadebex.glhtmobile.kit;

import android.view.View;

/**
 * 防止重复点击：距上一次有效点击不足一秒的点击被忽略
 */
public abstract class NoDoubleClickListener implements View.OnClickListener {

	private static final int MIN_CLICK_DELAY_TIME = 1000;
	private long lastClickTime = 0;

	@Override
	public void onClick(View v) {
		long currentTime = System.currentTimeMillis();
		// Clicks at 0 ms and 1000 ms both pass; a click at 999 ms is dropped.
		if (currentTime - lastClickTime >= MIN_CLICK_DELAY_TIME) {
			lastClickTime = currentTime;
			onNoDoubleClick(v);
		}
	}

	public abstract void onNoDoubleClick(View v);
}
