package kr.co.sysavan.sspatcher;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.co.sysavan.sspatcher";
    public static final String BUILD_TYPE = "release";
}
