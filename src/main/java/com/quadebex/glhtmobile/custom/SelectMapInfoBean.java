/*
 * Two-field holder read by MyAdapter: history is the main text of a row and district appears
 * beneath it.
 */
package com.quadebex.glhtmobile.custom;

/**
 * 地址搜索的历史记录：地址与所在区域
 */
public class SelectMapInfoBean {
	private String history;
	private String district;

	public String getHistory() {
		return history;
	}

	public void setHistory(String history) {
		this.history = history;
	}

	public String getDistrict() {
		return district;
	}

	public void setDistrict(String district) {
		this.district = district;
	}
}
