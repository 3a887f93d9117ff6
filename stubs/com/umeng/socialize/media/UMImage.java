package com.umeng.socialize.media;

import android.content.Context;

/** Stand-in for the Umeng share SDK: a shared image, kept as its URL. */
public class UMImage {
	private final String url;

	public UMImage(Context context, String url) {
		this.url = url;
	}

	public String toUrl() {
		return url;
	}
}
