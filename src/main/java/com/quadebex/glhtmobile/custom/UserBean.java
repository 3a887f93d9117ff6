/*
 * Holds user details filled by Gson, so each field name must match its JSON key exactly, capitals
 * included, and renaming a field breaks that mapping. The accessors use their own casing, so
 * getUserName reads username and getIsOpenEntityShop reads IsOpenEntityShop.
 */
package com.quadebex.glhtmobile.custom;

/**
 * 用户信息（由 Gson 按 userinfo 的键填充，字段名即键名）
 */
public class UserBean {
	private String username;
	private String domain;
	/**
	 * The two IsOpen fields and UserId keep capital letters to match their keys; all three hold
	 * strings, not booleans or numbers.
	 */
	private String IsOpenEntityShop;
	private String UserId;
	private String IsOpenWpMall;
	private String mobile;
	private String shopname;
	private String shopurl;

	public String getUserName() {
		return username;
	}

	public void setUserName(String username) {
		this.username = username;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getIsOpenEntityShop() {
		return IsOpenEntityShop;
	}

	public void setIsOpenEntityShop(String isOpenEntityShop) {
		IsOpenEntityShop = isOpenEntityShop;
	}

	public String getUserId() {
		return UserId;
	}

	public void setUserId(String userId) {
		UserId = userId;
	}

	public String getIsOpenWpMall() {
		return IsOpenWpMall;
	}

	public void setIsOpenWpMall(String isOpenWpMall) {
		IsOpenWpMall = isOpenWpMall;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getShopname() {
		return shopname;
	}

	public void setShopname(String shopname) {
		this.shopname = shopname;
	}

	public String getShopurl() {
		return shopurl;
	}

	public void setShopurl(String shopurl) {
		this.shopurl = shopurl;
	}
}
