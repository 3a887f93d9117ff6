/*
 * Exposes the app's custom message permission name as a constant.
 */
package com.quadebex.glhtmobile;

public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.quadebex.glhtmobile.permission.JPUSH_MESSAGE";
  }
}
