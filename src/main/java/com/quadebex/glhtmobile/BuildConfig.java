package com.quadebex.glhtmobile;

public final class BuildConfig {
  public static final boolean DEBUG = false;
}
