package kr.co.sysavan.ssiap;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.sysavan.ssiap";
  public static final String BUILD_TYPE = "release";
}
