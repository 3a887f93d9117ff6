package com.umeng.socialize.bean;

/** Stand-in for the Umeng share SDK: the platforms, each with the name the share chooser shows. */
public enum SHARE_MEDIA {
	QQ("QQ"), QZONE("QQ空间"), EMAIL("邮件"), WEIXIN("微信"), WEIXIN_CIRCLE("微信朋友圈"),
	DOUBAN("豆瓣"), LAIWANG("来往"), YIXIN("易信"), YIXIN_CIRCLE("易信朋友圈");

	public final String label;

	SHARE_MEDIA(String label) {
		this.label = label;
	}
}
