package com.alipay.sdk.app;

import android.app.Activity;

/**
 * Stand-in for the Alipay SDK (billing): pay answers unpaid (resultStatus 6001, cancelled) unless a
 * test sets another status with setResultStatus; 9000 (paid) echoes the order as the result.
 */
public class PayTask {
	private static String resultStatus = "6001";

	public static void setResultStatus(String status) {
		resultStatus = status;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo) {
		String status = resultStatus;
		String memo = status.equals("6001") ? "用户中途取消" : "";
		String result = status.equals("9000") ? orderInfo : "";
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
	}
}
