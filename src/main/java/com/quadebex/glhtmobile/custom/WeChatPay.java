/*
 * Wraps a WeChat SDK payment: the constructor registers the app id with the IWXAPI and keeps the
 * server-supplied order fields, pay() copies them into a PayReq and sends it to the WeChat app,
 * and the static getReturn methods later open the main screen at a redirect URL and close the
 * payment screen. The paying activity and return URL are held in static fields, so the most
 * recently constructed instance decides where getReturn and getReturn2 go.
 */
package com.quadebex.glhtmobile.custom;

import android.app.Activity;

import com.quadebex.glhtmobile.start.UiJump;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WeChatPay {
	private IWXAPI api;
	private PayReq req;
	private static String APP_ID;
	public static String success_url, fail_url;
	private String appid, noncestr, wxpackage, partnerid, prepayid, timestamp, sign;
	private static Activity payActivity;
	private static String returnUrl;
	public WeChatPay(Activity activity, String _appid, String _noncestr, String _package, String _partnerid, String _prepayid,
			String _timestamp, String _sign, String _return_url) {
		APP_ID = _appid;
		payActivity = activity;
		appid = _appid;
		noncestr = _noncestr;
		wxpackage = _package;
		partnerid = _partnerid;
		prepayid = _prepayid;
		timestamp = _timestamp;
		sign = _sign;
		returnUrl = _return_url;
		api = WXAPIFactory.createWXAPI(activity, APP_ID);
		api.registerApp(_appid);
		req = new PayReq();
	}
	public boolean isWXInstalled(){
		return api.isWXAppInstalled();
	}
	public void pay() {
		req.appId = appid;
		req.partnerId = partnerid;
		req.prepayId = prepayid;
		req.nonceStr = noncestr;
		req.timeStamp = timestamp;
		req.packageValue = wxpackage;
		req.sign = sign;

		api.sendReq(req);
	}
	public boolean isWeixinAvilible() {
		return api.isWXAppInstalled();
	}

	public static void getReturn(Activity activity, String redirectUrl) {
		UiJump.MainGo(activity, "", redirectUrl);
		payActivity.finish();// 关闭支付界面
		activity.finish();
	}
	public static void getReturn2(Activity activity,String redirectUrl){
		// A non-empty return URL from the constructor wins over the redirectUrl argument.
		if(returnUrl != null && !returnUrl.equals("")){
			UiJump.MainGo(activity, "", returnUrl);
			payActivity.finish();// 关闭支付界面
		}else{
			UiJump.MainGo(activity, "", redirectUrl);
			if(payActivity != null){
				payActivity.finish();// 关闭支付界面
			}
		}
		activity.finish();
	}
}
