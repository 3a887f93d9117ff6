package com.umeng.socialize.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.BaseShareContent;
import com.umeng.socialize.media.UMImage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Umeng share SDK's service: openShare lists the platforms added in a plain
 * dialog and hands the chosen one's title, text and URLs to Android's ACTION_SEND (e-mail:
 * ACTION_SENDTO mailto:).
 */
public class UMSocialService {
	private String shareContent = "";
	private UMImage shareImage;
	private final Map<SHARE_MEDIA, BaseShareContent> contents = new HashMap<SHARE_MEDIA, BaseShareContent>();

	public SocializeConfig getConfig() {
		return SocializeConfig.getSocializeConfig();
	}

	public void setShareContent(String content) {
		shareContent = content;
	}

	public void setShareMedia(UMImage image) {
		shareImage = image;
	}

	public void setShareMedia(BaseShareContent content) {
		contents.put(content.getPlatform(), content);
	}

	public void openShare(final Activity activity, boolean isDirectShare) {
		final List<SHARE_MEDIA> platforms = getConfig().getPlatforms();
		String[] names = new String[platforms.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = platforms.get(i).label;
		}
		new AlertDialog.Builder(activity).setTitle("分享到")
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						share(activity, platforms.get(which));
					}
				}).show();
	}

	private void share(Activity activity, SHARE_MEDIA platform) {
		BaseShareContent content = contents.get(platform);
		String title = "";
		String text = shareContent;
		UMImage image = shareImage;
		if (content != null) {
			title = content.getTitle();
			text = content.getShareContent() + " " + content.getTargetUrl();
			image = content.getShareImage();
		}
		if (image != null) {
			text += " " + image.toUrl();
		}
		Intent intent;
		if (platform == SHARE_MEDIA.EMAIL) {
			intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		} else {
			intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
		}
		intent.putExtra(Intent.EXTRA_SUBJECT, title);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(intent);
	}
}
