package kr.co.sysavan.bodlebookiap;

/**
 * Screen metrics and UI scales, stored by AppInitializer at start. Width is the long side and
 * height the short side; scale is taken against a 1024x768 base and imageScale against 2048.
 */
public class AppConfig2 {
	public static int screenWidth;
	public static int screenHeight;
	public static float xScale = 1f;
	public static float scale = 1f;
	public static float imageScale = 1f;
	public static String deviceKey;
}
