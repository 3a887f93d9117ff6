/*
 * Builds one share panel for a title, text, image URL and target link, then opens it over the
 * given activity. The constructor only stores the values; nothing reaches the social SDK until
 * show() runs. show() first drops four platforms from the panel and sets a default text and image.
 * It then registers handlers for QQ, QQ Zone, email, WeChat and WeChat Moments, gives each chat
 * platform its own content object, and finally opens the panel.
 */
package com.quadebex.glhtmobile.kit;

import android.app.Activity;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.media.QQShareContent;
import com.umeng.socialize.media.QZoneShareContent;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.sso.EmailHandler;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.UMQQSsoHandler;
import com.umeng.socialize.weixin.controller.UMWXHandler;
import com.umeng.socialize.weixin.media.CircleShareContent;
import com.umeng.socialize.weixin.media.WeiXinShareContent;

/*
 * 社区分享
 */
public class SocialShare {

	private Activity myactivity;
	private String mytitle;
	private String mycontent;
	private String myimgurl;
	private String mytargeturl;
	/**
	 * Every SocialShare instance asks the factory for the service under the same descriptor
	 * string, and show() configures it step by step.
	 */
	final UMSocialService mController = UMServiceFactory
			.getUMSocialService("com.umeng.share");

	/**
	 * The values are stored as given with no checks, so null or empty strings only take effect
	 * later, when show() builds the share contents.
	 */
	public SocialShare(Activity activity, String title, String content,
			String imgurl, String targeturl) {
		myactivity = activity;
		mytitle = title;
		mycontent = content;
		myimgurl = imgurl;
		mytargeturl = targeturl;
	}

	public void show() {
		// These platforms are removed from the service config before the panel opens, so they are
		// left out of the choices it offers.
		mController.getConfig().removePlatform(SHARE_MEDIA.DOUBAN);
		mController.getConfig().removePlatform(SHARE_MEDIA.LAIWANG);
		mController.getConfig().removePlatform(SHARE_MEDIA.YIXIN);
		mController.getConfig().removePlatform(SHARE_MEDIA.YIXIN_CIRCLE);
		// 设置默认分享内容
		UMImage shareImage = new UMImage(myactivity, myimgurl);
		// The default text adds the target link after the content, separated by a space, so the
		// link is still in the text when only the default content is used.
		mController.setShareContent(mycontent + " " + mytargeturl);
		// The same UMImage object is reused below as the image of every platform-specific content.
		mController.setShareMedia(shareImage);
		// QQ
		String appId = "YOUR_QQ_APP_ID";
		String appKey = "YOUR_QQ_APP_KEY";
		// 添加QQ支持, 并且设置QQ分享内容的target url
		UMQQSsoHandler qqSsoHandler = new UMQQSsoHandler(myactivity, appId,
				appKey);
		// The QQ and QQ Zone handlers are built from the same appId and appKey pair.
		qqSsoHandler.addToSocialSDK();
		// 设置分享内容
		QQShareContent qqShareContent = new QQShareContent();
		qqShareContent.setTitle(mytitle);
		qqShareContent.setShareContent(mycontent);
		qqShareContent.setShareImage(shareImage);
		qqShareContent.setTargetUrl(mytargeturl);
		// Each setShareMedia call passes a content object of a different platform type, so the QQ,
		// QQ Zone, WeChat and Moments contents are all set on the service.
		mController.setShareMedia(qqShareContent);
		// 添加qq空间
		// 支持qq空间的sso功能
		QZoneSsoHandler qZoneSsoHandler = new QZoneSsoHandler(myactivity, appId,
				appKey);
		qZoneSsoHandler.addToSocialSDK();
		QZoneShareContent qzone = new QZoneShareContent();
		qzone.setTitle(mytitle);
		qzone.setShareContent(mycontent);
		qzone.setShareImage(shareImage);
		qzone.setTargetUrl(mytargeturl);
		mController.setShareMedia(qzone);
		// 邮件分享
		EmailHandler emailHandler = new EmailHandler();
		emailHandler.addToSocialSDK();

		// 微信分享
		String weixinAppId = "YOUR_WEIXIN_APP_ID";
		// 添加微信平台
		UMWXHandler wxHandler = new UMWXHandler(myactivity, weixinAppId);
		wxHandler.addToSocialSDK();

		// 添加微信朋友圈
		UMWXHandler wxCircleHandler = new UMWXHandler(myactivity, weixinAppId);
		// Both WeChat handlers use the same app id; setToCircle(true) makes this second one the
		// Moments target instead of the friend chat.
		wxCircleHandler.setToCircle(true);
		wxCircleHandler.addToSocialSDK();
		// 设置微信好友分享内容
		WeiXinShareContent weixinContent = new WeiXinShareContent();
		// 设置分享文字
		weixinContent.setTitle(mytitle);
		weixinContent.setShareImage(shareImage);
		// 设置分享内容
		weixinContent.setShareContent(mycontent);
		// 设置分享内容跳转URL
		weixinContent.setTargetUrl(mytargeturl);
		mController.setShareMedia(weixinContent);

		// 设置朋友圈分享的内容
		CircleShareContent circleMedia = new CircleShareContent();
		circleMedia.setTitle(mytitle);
		circleMedia.setShareContent(mycontent);
		circleMedia.setShareImage(shareImage);
		circleMedia.setTargetUrl(mytargeturl);
		mController.setShareMedia(circleMedia);
		// 微信分享 结束
		mController.openShare(myactivity, false);// 打开分享面板
	}
}
