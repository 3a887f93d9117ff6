package com.umeng.socialize.bean;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Stand-in for the Umeng share SDK: the platforms offered, in the order their handlers were added. */
public class SocializeConfig {
	private static final SocializeConfig config = new SocializeConfig();
	private final Set<SHARE_MEDIA> platforms = new LinkedHashSet<SHARE_MEDIA>();

	public static SocializeConfig getSocializeConfig() {
		return config;
	}

	public void addPlatform(SHARE_MEDIA platform) {
		platforms.add(platform);
	}

	public void removePlatform(SHARE_MEDIA platform) {
		platforms.remove(platform);
	}

	public List<SHARE_MEDIA> getPlatforms() {
		return new ArrayList<SHARE_MEDIA>(platforms);
	}
}
