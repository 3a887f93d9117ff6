/*
 * Lists three request kinds: Post, Get and Get_PICTURE_FILE.
 */
package com.quadebex.glhtmobile.kit;

public enum HttpMethod {
	Post, Get, Get_PICTURE_FILE
}
