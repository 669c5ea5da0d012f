package kr.co.sysavan.sscoupon;

public final class BuildConfig {

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "kr.co.sysavan.sscoupon";
    public static final String BUILD_TYPE = "release";
}
