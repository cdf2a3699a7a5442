package com.norvovo.beantest;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final boolean CLOUD_RELEASE = true;
    public static final String APPLICATION_ID = "com.norvovo.beantest";
    public static final String VERSION_NAME = "1.0.0";
    public static final int VERSION_CODE = 100;
}
