package com.amap.api.services.help;

/** Stand-in for the AMap search SDK: one input tip, a place name and its district. */
public class Tip {
	private final String name, district;

	Tip(String name, String district) {
		this.name = name;
		this.district = district;
	}

	public String getName() {
		return name;
	}

	public String getDistrict() {
		return district;
	}
}
