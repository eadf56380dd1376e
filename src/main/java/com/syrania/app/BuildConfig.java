package com.syrania.app;

public final class BuildConfig {
    public static final String APPLICATION_ID = "com.syrania.app";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 160;
    public static final String VERSION_NAME = "0.42.1-subscription-ui";
}
