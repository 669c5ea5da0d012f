package kr.co.sysavan.sspabout;

public final class BuildConfig {
    public static final String APPLICATION_ID = "kr.co.sysavan.sspabout";
    public static final String BUILD_TYPE = "release";
    public static final boolean DEBUG = false;
}
