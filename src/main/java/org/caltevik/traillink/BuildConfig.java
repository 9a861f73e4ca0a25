package org.caltevik.traillink;

public final class BuildConfig {
    public static final String APPLICATION_ID = "org.caltevik.traillink";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = Boolean.parseBoolean("false");
    public static final String VERSION_NAME = "2.5.6";
    public static final int VERSION_CODE = 108;
    public static final Boolean QA_MODE = Boolean.valueOf("false");
}
