package com.amap.api.services.core;

/** Stand-in for the AMap search SDK: a failed search request. */
public class AMapException extends Exception {
}
