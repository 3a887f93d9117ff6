/*
 * Base screen that holds the page Header, reads string extras with a fallback, and, when enabled,
 * closes on a rightward swipe that starts at the left edge. All touch tracking happens in
 * dispatchTouchEvent before child views see the event.
 */
package com.quadebex.glhtmobile.custom;

import android.app.Activity;
import android.view.MotionEvent;

import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.unit.Header;

/**
 * 各界面的基类：页头、Intent 参数、从左边缘右滑关闭
 */
public class BaseActivity extends Activity {
	protected Header header;

	/**
	 * Off by default; subclasses turn it on with setSwipeBackEnable.
	 */
	private boolean swipeBackEnable = false;
	private boolean swiping = false;
	private float downX;
	private float downY;

	/**
	 * Intent 中的字符串参数，没有时返回 defaultValue
	 */
	public String args(String key, String defaultValue) {
		String value = getIntent().getStringExtra(key);
		return value == null ? defaultValue : value;
	}

	public void setSwipeBackEnable(boolean enable) {
		swipeBackEnable = enable;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (swipeBackEnable) {
			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// 只跟踪从左边缘开始的滑动
				swiping = ev.getX() < Tool.dp2px(this, 20);
				downX = ev.getX();
				downY = ev.getY();
				break;
			case MotionEvent.ACTION_UP:
				float dx = ev.getX() - downX;
				// Closes only when a tracked swipe moved right by more than 100 dp and further
				// than it moved vertically; for example, down at 10 dp and up at 130 dp with 30 dp
				// of vertical drift closes the screen.
				if (swiping && dx > Tool.dp2px(this, 100)
						&& dx > Math.abs(ev.getY() - downY)) {
					swiping = false;
					finish();
					// Consuming the up event keeps child views from receiving it while the screen
					// is finishing.
					return true;
				}
				swiping = false;
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
