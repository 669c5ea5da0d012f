/*
 * Holds fixed integer resource ids for one drawable and one string, in nested classes that cannot
 * be instantiated.
 */
package kr.co.sysavan.popup;

public final class ResourceIds {
  private ResourceIds() {
  }
  public static final class Drawables {
    public static final int popup_r = 0x7f070198;
    private Drawables() {
    }
  }
  public static final class Strings {
    public static final int app_name = 0x7f0e0023;
    private Strings() {
    }
  }
}
