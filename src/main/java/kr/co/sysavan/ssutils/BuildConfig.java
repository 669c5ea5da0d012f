package kr.co.sysavan.ssutils;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "kr.co.sysavan.ssutils";
    public static final String BUILD_TYPE = "release";
}
