/*
 * Holds one signed-in account: the access token and expiry date as plain strings, and the user
 * details in a UserBean, with no checking of any value.
 */
package com.quadebex.glhtmobile.custom;

/**
 * 账号：访问令牌、有效期与用户信息
 */
public class AccountBean {
	private String accessToken;
	private String expiryDate;
	private UserBean user;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public UserBean getUser() {
		return user;
	}

	public void setUser(UserBean user) {
		this.user = user;
	}
}
