package com.umeng.socialize.sso;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;

/** Stand-in for the Umeng share SDK: a platform handler; addToSocialSDK offers its platform. */
public class UMSsoHandler {
	protected SHARE_MEDIA platform;

	protected UMSsoHandler(SHARE_MEDIA platform) {
		this.platform = platform;
	}

	public void addToSocialSDK() {
		SocializeConfig.getSocializeConfig().addPlatform(platform);
	}
}
