package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK: a request sent to WeChat (see PayReq). */
public abstract class BaseReq {
}
