package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK: WeChat's answer; errCode 0 = done, -2 = cancelled (unpaid). */
public class BaseResp {
	public int errCode;
}
