/*
 * Plain holder for three device identifier strings, an integer type and an edition string; it has
 * only getters and setters, with no checking or storage of its own.
 */
package com.quadebex.glhtmobile.custom;

/**
 * 版本变更日志
 */
public class RelegationLogBean {
	private String imei;
	private String iccid;
	private String mac;
	private int type;
	private String edition;

	public String getImei() {
		return imei;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public String getIccid() {
		return iccid;
	}

	public void setIccid(String iccid) {
		this.iccid = iccid;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getEdition() {
		return edition;
	}

	public void setEdition(String edition) {
		this.edition = edition;
	}
}
