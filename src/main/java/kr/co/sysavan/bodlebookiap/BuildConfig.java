package kr.co.sysavan.bodlebookiap;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.co.sysavan.bodlebookiap";
    public static final String BUILD_TYPE = "release";
}
