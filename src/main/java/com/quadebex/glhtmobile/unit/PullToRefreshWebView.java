/*
 * Stacks a hidden text header above a WebView and turns a downward drag that starts with the page
 * at its top into a reload. onInterceptTouchEvent records the start point and takes over once the
 * finger moves down past the touch slop. onTouchEvent then drives the header and the reload.
 * Pulling stays off until setPullToRefreshEnabled(true).
 */
package com.quadebex.glhtmobile.unit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 下拉刷新的网页：允许下拉时，网页在顶部往下拉过一段距离后松开即重新加载
 */
public class PullToRefreshWebView extends LinearLayout {
	private WebView webView;
	private TextView headerText;
	private boolean pullEnabled = false;
	private float startY;
	private int touchSlop;
	private float pullDistance;

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp converted to pixels: on a screen with density 2.0, a release must land more than
		// 120 px below the start to reload.
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;
		headerText = new TextView(context);
		headerText.setGravity(Gravity.CENTER);
		headerText.setVisibility(GONE);
		addView(headerText, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT));
		webView = new WebView(context);
		addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
	}

	public WebView getRefreshableView() {
		return webView;
	}

	public void setPullToRefreshEnabled(boolean enabled) {
		pullEnabled = enabled;
	}

	public void onRefreshComplete() {
		headerText.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pullEnabled) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			startY = ev.getY();
		}
		// 网页已在顶部又往下拉：由本控件接手
		return ev.getAction() == MotionEvent.ACTION_MOVE
				&& webView.getScrollY() == 0 && ev.getY() - startY > touchSlop;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pullEnabled) {
			return false;
		}
		// Computed before the switch, so on ACTION_DOWN it uses the old startY; the value is only
		// read for MOVE and UP.
		float pulled = ev.getY() - startY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (webView.getScrollY() == 0 && pulled > touchSlop) {
				headerText.setText(pulled > pullDistance ? "松开刷新" : "下拉刷新");
				headerText.setVisibility(VISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
			// A short pull, or a page that has scrolled in the meantime, just hides the header;
			// after a reload the header keeps its refreshing text until onRefreshComplete.
			if (webView.getScrollY() == 0 && pulled > pullDistance) {
				headerText.setText("正在刷新...");
				webView.reload();
			} else {
				headerText.setVisibility(GONE);
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			headerText.setVisibility(GONE);
			break;
		}
		return true;
	}
}
