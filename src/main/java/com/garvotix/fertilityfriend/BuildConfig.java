package com.garvotix.fertilityfriend;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.garvotix.fertilityfriend";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 5758;
    public static final String VERSION_NAME = "12.35";
}
