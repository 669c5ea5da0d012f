package kr.co.sysavan.sspermission;

public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String LIBRARY_PACKAGE_NAME = "kr.co.sysavan.sspermission";
  public static final String BUILD_TYPE = "release";
}
