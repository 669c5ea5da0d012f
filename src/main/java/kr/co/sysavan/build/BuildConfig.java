package kr.co.sysavan.build;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.sysavan.bodlebookiap_us";
  public static final String BUILD_TYPE = "release";
}
