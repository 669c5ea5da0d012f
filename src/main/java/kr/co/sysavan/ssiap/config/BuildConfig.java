package kr.co.sysavan.ssiap.config;

public final class BuildConfig {
  public static final boolean DEBUG = false;

  public static final String APPLICATION_ID = "kr.co.sysavan.ssiap.google";

  public static final String BUILD_TYPE = "release";
}
