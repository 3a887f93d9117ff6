package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK (billing): WeChat is not installed unless a test sets it; sendReq
 * answers unpaid (errCode -2, unless a test sets another code) by starting the app's
 * <package>.wxapi.WXPayEntryActivity with the code in the Intent, where handleIntent hands it on.
 */
public class WXAPIFactory {
	private static final String EXTRA_ERR_CODE = "wxapi_err_code";
	private static boolean wxAppInstalled = false;
	private static int payErrCode = -2;

	public static void setWXAppInstalled(boolean installed) {
		wxAppInstalled = installed;
	}

	public static void setPayErrCode(int errCode) {
		payErrCode = errCode;
	}

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return wxAppInstalled;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				Intent intent = new Intent();
				intent.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
				intent.putExtra(EXTRA_ERR_CODE, payErrCode);
				context.startActivity(intent);
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (!intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, payErrCode);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
