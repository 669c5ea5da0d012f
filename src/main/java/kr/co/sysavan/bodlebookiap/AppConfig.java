/*
 * Holds process-wide settings as static fields that other code sets at start and reads throughout
 * the app, with no synchronization. getServerUrl returns a non-empty override when one is set,
 * else the default, and getNoticeUrl appends noticeFileName to a fixed base.
 */
package kr.co.sysavan.bodlebookiap;

import android.text.TextUtils;

import kr.co.sysavan.ssiap.PurchaseManager;

public class AppConfig {
	public static final String QUERY_URL = "http://nerv.example/q.php";
	public static String defaultServerUrl = "";
	private static String serverUrlOverride = null;
	public static boolean debugEnabled = false;
	public static String extraText = "";
	public static String extraInfo = "";
	public static final String EMPTY = "";
	/**
	 * BookDataManager.buildProductId switches on this value, so it must be one of the four stores
	 * handled there before any product id is built.
	 */
	public static PurchaseManager.StoreType store;
	public static String productPrefix = EMPTY;
	/**
	 * SongMode makes the loaders read the song lists; any other value, NotDefine included, makes
	 * them read the tale lists.
	 */
	public static ContentMode contentMode = ContentMode.NotDefine;
	public static String region = EMPTY;
	public static boolean includePaidItems = false;
	public static String paidItemGroup = EMPTY;
	public static int[] itemIds;
	public static int[] giftIds = {};
	public static String[] tabNames = {};
	public static String customValue = null;
	public static String customInfo = null;
	public static boolean featureEnabled = false;
	public static boolean optionEnabled = false;
	public static boolean extraEnabled = false;
	public static boolean settingEnabled = false;
	public static String noticeFileName = "";
	public static String pendingTitle = "";
	public static String lastResponse;
	public static String displayMode = "normal";
	/**
	 * Screen metrics and UI scales, stored by AppInitializer at start. Width is the long side and
	 * height the short side; scale is taken against a 1024x768 base and imageScale against 2048.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static float xScale = 1f;
	public static float scale = 1f;
	public static float imageScale = 1f;
	public static String deviceKey;
	public static String  bookAppIdKey = "book_app_id";
	public static String market = EMPTY;
	public static int iapOption;
	public static String appId = EMPTY;
	public static String couponKey = EMPTY;
	public static int cacheOption;
	public static double versionNumber;
	public static String appName = EMPTY;
	public static String language = EMPTY;
	public static String countryCode = EMPTY;
	public static boolean introVideoDisabled = false;

	public static boolean isIntroVideoDisabled() {
		return introVideoDisabled;
	}
	
	public enum ContentMode{
		NotDefine,
		SongMode,
		StoryMode
	}
	
	public final static String EULA_KEY = "eula";
	public final static String PREF_NAME = "bodlebookiap_pref";
	
	/**
	 * When the store list loads, a book whose priceRatio exceeds this limit by more than 0.0001
	 * gets itemState 2; with 1.0, a ratio of 1.00005 stays unchanged and 1.001 is marked.
	 */
	public static double priceRatioLimit = 1.0;
	
	public static String getNoticeUrl() {
		return "http://fs.example/notices/" + noticeFileName;
	}
	
	public static void setServerUrlOverride(String url) {
		serverUrlOverride = url;
	}
	
	public static String getServerUrl() {
	  // An empty override counts as unset, so both null and "" fall back to defaultServerUrl.
	  if (TextUtils.isEmpty(serverUrlOverride)) {
	    return defaultServerUrl;
	  }
	  return serverUrlOverride;
	}
}
