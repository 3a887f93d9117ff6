/*
 * getError returns the same text passed to the constructor, which is also the exception message.
 */
package com.quadebex.glhtmobile.custom;

/**
 * 请求失败时抛出，getError() 为给用户看的提示信息
 */
public class WpwException extends Exception {

	private String error;

	public WpwException(String error) {
		super(error);
		this.error = error;
	}

	public String getError() {
		return error;
	}
}
