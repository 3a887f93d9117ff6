/*
 * Numeric codes for an expired access token and an invalid session.
 */
package com.quadebex.glhtmobile.kit;

public class ErrorCode {
	//过期的访问令牌
	public static final int EXPIRED_TOKEN = 10001;
	//非法的会话
	public static final int INVALID_TOKEN = 10002;
}
