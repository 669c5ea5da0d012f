package kr.co.sysavan.android_npk2;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "kr.co.sysavan.android_npk2";
  public static final String BUILD_TYPE = "release";
}
