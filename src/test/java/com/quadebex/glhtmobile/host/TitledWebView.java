package com.quadebex.glhtmobile.host;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Host: Robolectric's WebView never reads a page. As on a device, its title is the page's
 * &lt;title&gt; (flags and all; the URL when it has none), and once a page is shown the
 * WebChromeClient hears the title and progress 100.
 */
@Implements(WebView.class)
public class TitledWebView extends ShadowWebView {
	@RealObject WebView real;

	@Implementation
	protected void loadDataWithBaseURL(String base, String data, String type, String enc, String url) {
		super.loadDataWithBaseURL(base, data, type, enc, url);
		new Handler(Looper.getMainLooper()).post(() -> {
			WebChromeClient c = getWebChromeClient();
			if (c == null) return;
			c.onReceivedTitle(real, getTitle());
			c.onProgressChanged(real, 100);
		});
	}

	@Implementation
	protected String getTitle() {
		LoadDataWithBaseURL page = getLastLoadDataWithBaseURL();
		Matcher t = Pattern.compile("<title>(.*?)</title>").matcher(page == null || page.data == null ? "" : page.data);
		return t.find() ? t.group(1) : super.getTitle();
	}
}
