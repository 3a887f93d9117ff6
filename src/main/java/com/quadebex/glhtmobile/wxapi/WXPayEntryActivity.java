/*
 * Receives WeChat SDK results: onCreate hands the launching Intent to an IWXAPI created with the
 * app id, and the SDK reports back through onResp. An errCode of 0 calls WeChatPay.getReturn with
 * the success URL; any other code calls getReturn2 with the failure URL.
 */
package com.quadebex.glhtmobile.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.quadebex.glhtmobile.custom.WeChatPay;
import com.quadebex.glhtmobile.kit.AppConstants;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回到这里：成功打开成功页，否则打开失败页（或支付时给的返回页）
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {
	private IWXAPI api;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, AppConstants.APP_ID);
		api.handleIntent(getIntent(), this);
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == 0) {
			WeChatPay.getReturn(this, AppConstants.successUrlStr);
		} else {
			WeChatPay.getReturn2(this, AppConstants.failUrlStr);
		}
	}
}
