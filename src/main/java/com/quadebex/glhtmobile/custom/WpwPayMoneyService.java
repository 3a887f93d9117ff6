/*
 * Runs an Alipay payment for a prepared order string on a worker thread and handles the outcome on
 * the thread that created the service. myWpwShopPay posts the PayTask result to mHandler as an
 * SDK_PAY_FLAG message; the handler parses it with Result, shows a toast, then opens the main
 * screen at either the caller's return URL or the configured payredirect URL plus the order
 * number, and finishes the activity.
 */
package com.quadebex.glhtmobile.custom;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.quadebex.glhtmobile.kit.ConfigProvider;
import com.quadebex.glhtmobile.kit.Result;
import com.quadebex.glhtmobile.kit.Tool;
import com.quadebex.glhtmobile.start.UiJump;

public class WpwPayMoneyService {
	
	public Activity activity;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so the service must be
	 * created on a thread that has one (normally the main thread) for handleMessage to run there.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SDK_PAY_FLAG: {
				Result resultObj = new Result((String) msg.obj);
				String resultStatus = resultObj.resultStatus;

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (TextUtils.equals(resultStatus, "9000")) {
					Tool.showToast(activity, "支付成功", Toast.LENGTH_SHORT);
					getReturn();
				} else {
					// 判断resultStatus 为非“9000”则代表可能支付失败
					// “8000”代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
					if (TextUtils.equals(resultStatus, "8000")) {
						Tool.showToast(activity, "支付结果确认中",
								Toast.LENGTH_SHORT);
					} else {
						// 其他值就可以判断为支付失败，包括用户主动取消支付，或者系统返回的错误
						Tool.showToast(activity, "请重新支付", Toast.LENGTH_SHORT);
					}
					// Only non-success outcomes honour returnUrl; a "9000" success always goes to
					// the payredirect URL through getReturn.
					if(returnUrl != null && !returnUrl.equals("")){
						getReturn2();
					}
					else {
						getReturn();
					}
				}
				break;
			}
			default:
				break;
			}
		}
		public void getReturn2(){
			UiJump.MainGo(activity, "", returnUrl);
			activity.finish();// 关闭支付界面
			
		}
	};
	String urlStr, returnUrl, out_trade_no;
	private static final int SDK_PAY_FLAG = 1;
	Context context;

	public WpwPayMoneyService(Activity activity,
			Context context) {
		this.activity = activity;
		this.context = context;
	}

	public WpwPayMoneyService(Activity activity, String out_trade_no,
			String returnUrl, String urlStr) {
		this.activity = activity;
		this.out_trade_no = out_trade_no;
		this.returnUrl = returnUrl;
		this.urlStr = urlStr;
	}

	public void myWpwShopPay() {
		Runnable payRunnable = new Runnable() {
			@Override
			public void run() {
				PayTask alipay = new PayTask(activity);
				// pay() blocks until the Alipay flow ends, which is why it runs on its own thread
				// and reports back through the handler.
				String result = alipay.pay(urlStr);
				Message msg = new Message();
				msg.what = SDK_PAY_FLAG;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		Thread payThread = new Thread(payRunnable);
		payThread.start();
	}

	public void getReturn() {
		String redirectUrl;
		// For example, a payredirect base of ".../pay?no=" and order number "123" gives
		// ".../pay?no=123"; with the two-argument constructor out_trade_no is null and the string
		// ends in "null".
		redirectUrl = ConfigProvider.getConfigUrl("payredirect") + out_trade_no;
		UiJump.MainGo(activity, "", redirectUrl);
		activity.finish();// 关闭支付界面
	}
	
	public void getReturn2(){
		UiJump.MainGo(activity, "", returnUrl);
		activity.finish();// 关闭支付界面
		
	}
}
