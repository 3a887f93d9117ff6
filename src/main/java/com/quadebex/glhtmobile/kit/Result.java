/*
 * Reads only resultStatus: the text between "resultStatus={" and the next "};", or the last "}"
 * when no "};" follows.
 */
package com.quadebex.glhtmobile.kit;

/**
 * 支付宝返回结果：resultStatus={..};memo={..};result={..}
 */
public class Result {
	public String resultStatus;

	public Result(String rawResult) {
		resultStatus = getValue(rawResult, "resultStatus");
	}

	private static String getValue(String rawResult, String key) {
		String prefix = key + "={";
		int start = rawResult.indexOf(prefix);
		if (start == -1) {
			return null;
		}
		start += prefix.length();
		// For "resultStatus={abc};memo={}" the value runs from just after the brace to the "};"
		// and comes out as "abc".
		int end = rawResult.indexOf("};", start);
		if (end == -1) {
			end = rawResult.lastIndexOf("}");
		}
		return rawResult.substring(start, end);
	}
}
