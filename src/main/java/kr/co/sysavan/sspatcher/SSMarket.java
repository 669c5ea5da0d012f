/*
 * Chooses an app store for the running app and opens the app's product page there. findMarket
 * looks for the store in three places, in order: the manifest's "market" meta-data, then the CMS
 * id from SSPatcher, then the package name. If none of them names a store, it returns GOOGLEPLAY;
 * the substring matching for the last two is done by findMarketFromCMSID. launchMarket then sends
 * each Market to one private launcher, which builds a store URI, starts an activity and returns
 * false instead of throwing; on failure it can fall back to a web page. UTMParams builds the
 * referrer query that only the GOOGLEPLAY launcher appends.
 */
package kr.co.sysavan.sspatcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

public final class SSMarket {
    /**
     * Flag bits added to every intent this class starts, store apps and web pages alike.
     */
    private static final int DEFAULT_LAUNCH_INTENT_FLAG = 805306368;
    public static final SSMarket INSTANCE = new SSMarket();
    private static final String MarketCmsName_UNKNOWN = "unknown";
    private static final String TAG = "ssmarket";

    private SSMarket() {
    }
    
    @org.jetbrains.annotations.NotNull()
    public static final java.lang.String getMarketCmsName(@org.jetbrains.annotations.Nullable()
    kr.co.sysavan.sspatcher.SSMarket.Market market) {
        // A null market gives "unknown" instead of failing, so callers can log or send the name
        // without a null check.
        return market != null ? market.getMarketCmsName() : MarketCmsName_UNKNOWN;
    }
    
    private final boolean launchMarketGooglePlay(android.content.Context c, java.lang.String appId, boolean forUpdate, kr.co.sysavan.sspatcher.SSMarket.UTMParams utmParams) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            intent.setData(Uri.parse("market://details?id=" + appId + "&referrer="
                    + Uri.encode(UTMParams.Companion.getAsReferrerValue(c, utmParams))));
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }
    
    /**
     * Opens the product page through the samsungapps scheme, setting only data and no action. Any
     * failure to resolve or start the intent is logged and returns false.
     */
    private final boolean launchMarketSamsungStore(android.content.Context c, java.lang.String appId, boolean forUpdate) {
        try {
            Intent intent = new Intent();
            intent.setData(Uri.parse("samsungapps://ProductDetail/" + appId));
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }
    
    /**
     * Returns false on any exception, so launchMarket's web fallback, which has a page for AMAZON,
     * can take over.
     */
    private final boolean launchMarketAmazonStore(android.content.Context c, java.lang.String appId, boolean forUpdate) {
        try {
            Intent intent = new Intent();
            // a dotted id is a package name, otherwise an ASIN
            intent.setData(appId.contains(".")
                    ? Uri.parse("amzn://apps/android?p=" + appId) : Uri.parse("amzn://apps/android?asin=" + appId));
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }
    
    private final boolean launchMarketXiaomiStore(android.content.Context c, java.lang.String appId, boolean forUpdate) {
        try {
            Intent intent = new Intent();
            intent.setClassName("com.xiaomi.market", "com.xiaomi.market.ui.AppDetailActivity");
            intent.setData(Uri.parse("market://details?id=" + appId));
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }
    
    private final boolean launchMarketBaiduStore(android.content.Context c, java.lang.String appId, boolean forUpdate) {
        try {
            Intent intent = new Intent();
            // Same pattern as the XIAOMI launcher with another component. openWebMarket has no
            // page for BAIDU, so a failure here ends as false in launchMarket.
            intent.setClassName("com.baidu.appsearch", "com.baidu.appsearch.UrlHandlerActivity");
            intent.setData(Uri.parse("market://details?id=" + appId));
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }
    
    private final boolean launchMarketQihoo360Store(android.content.Context c, java.lang.String appId, boolean forUpdate) {
        try {
            Intent intent = new Intent();
            // Same explicit-component pattern. A failure ends as false, because openWebMarket has
            // no page for QIHOO360 either.
            intent.setClassName("com.qihoo.appstore", "com.qihoo.appstore.activities.SearchDistributionActivity");
            intent.setData(Uri.parse("market://details?id=" + appId));
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return false;
        }
    }
    
    /**
     * Opens the store's web page; only Google Play and Amazon have one.
     */
    private final boolean openWebMarket(android.content.Context c, kr.co.sysavan.sspatcher.SSMarket.Market market, java.lang.String appId) {
        String url;
        switch (market) {
            case GOOGLEPLAY:
                url = "https://market.android.com/details?id=" + appId;
                break;
            case AMAZON:
                if (appId.contains(".")) {
                    url = "https://www.amazon.com/gp/mas/dl/android?p=" + appId;
                    break;
                }
                url = "https://www.amazon.com/gp/mas/dl/android?asin=" + appId;
                break;
            default:
                url = "";
                break;
        }
        // An empty URL marks a store without a web page, so no intent is started and the caller
        // gets false.
        if (url.length() == 0) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(DEFAULT_LAUNCH_INTENT_FLAG);
            c.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "", e);
            return false;
        }
    }
    
    @org.jetbrains.annotations.Nullable()
    public final kr.co.sysavan.sspatcher.SSMarket.Market findMarketFromPackageName(@org.jetbrains.annotations.NotNull()
    java.lang.String pkgName) {
        // Package names go through the same substring rules as CMS ids. For example,
        // "kr.co.sysavan.foo_android_googlemarket" yields GOOGLEPLAY from its "_googlemarket"
        // part.
        return findMarketFromCMSID(pkgName);
    }
    
    @org.jetbrains.annotations.Nullable()
    public static final kr.co.sysavan.sspatcher.SSMarket.Market findMarketFromCMSID(@org.jetbrains.annotations.NotNull()
    java.lang.String cmsId) {
        String lowerId = cmsId.toLowerCase(Locale.US);
        // prefer an exact "_<name>" suffix-style match before a plain substring match
        for (Market market : Market.values()) {
            // Within each pass, the first match in declaration order wins. For example,
            // "game_ssapps_v2" contains "_ssapps" and gives SAMSUNG in this pass, while
            // "ssappsgame" has no underscore before the name and matches only in the second pass.
            if (lowerId.contains("_" + getMarketCmsName(market))) {
                return market;
            }
        }
        for (Market market : Market.values()) {
            if (lowerId.contains(getMarketCmsName(market))) {
                return market;
            }
        }
        // Null when no cms name occurs anywhere in the id; an empty id also gives null.
        return null;
    }
    
    @org.jetbrains.annotations.NotNull()
    public final kr.co.sysavan.sspatcher.SSMarket.Market findMarket(@org.jetbrains.annotations.NotNull()
    android.content.Context context) {
        try {
            // GET_META_DATA is needed for applicationInfo.metaData to be filled. A
            // NameNotFoundException or any other failure here is swallowed, and the lookup moves
            // on to the CMS id.
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = applicationInfo.metaData;
            if (metaData != null) {
                // A missing key gives "", which equals no cms name, so the lookup continues. The
                // comparison ignores case, so "SSApps" selects SAMSUNG.
                String marketName = metaData.getString("market", "");
                for (Market market : Market.values()) {
                    if (marketName.equalsIgnoreCase(getMarketCmsName(market))) {
                        return market;
                    }
                }
            }
        } catch (Exception e) {
            // fall back to the CMS id and the package name
        }
        // A non-empty CMS id is matched by substring. An empty one, or one that matches nothing,
        // leads on to the package name.
        String cmsId = SSPatcher.inst().getCMSID();
        if (cmsId.length() > 0) {
            Market market = findMarketFromCMSID(cmsId);
            if (market != null) {
                return market;
            }
        }
        Market market = findMarketFromPackageName(context);
        // GOOGLEPLAY is the final default, so this method never returns null even when every
        // source fails.
        return market == null ? Market.GOOGLEPLAY : market;
    }
    
    @org.jetbrains.annotations.Nullable()
    public final kr.co.sysavan.sspatcher.SSMarket.Market findMarketFromPackageName(@org.jetbrains.annotations.NotNull()
    android.content.Context context) {
        return findMarketFromPackageName(context.getPackageName());
    }
    
    public final boolean launchMarket(@org.jetbrains.annotations.NotNull()
    android.content.Context c, @org.jetbrains.annotations.NotNull()
    kr.co.sysavan.sspatcher.SSMarket.Market market, @org.jetbrains.annotations.NotNull()
    java.lang.String appId, boolean forUpdate, boolean openWebIfFailed) {
        // Delegates with no UTM parameters, so a GOOGLEPLAY launch carries an empty referrer.
        return launchMarket(c, market, appId, forUpdate, openWebIfFailed, null);
    }
    
    public final boolean launchMarket(@org.jetbrains.annotations.NotNull()
    android.content.Context c, @org.jetbrains.annotations.NotNull()
    kr.co.sysavan.sspatcher.SSMarket.Market market, @org.jetbrains.annotations.NotNull()
    java.lang.String appId, boolean forUpdate, boolean openWebIfFailed, @org.jetbrains.annotations.Nullable()
    kr.co.sysavan.sspatcher.SSMarket.UTMParams utmParams) {
        boolean launched;
        // Each launcher catches its own exceptions, so every declared Market ends here as true or
        // false without throwing.
        switch (market) {
            case GOOGLEPLAY:
                launched = launchMarketGooglePlay(c, appId, forUpdate, utmParams);
                break;
            case SAMSUNG:
                launched = launchMarketSamsungStore(c, appId, forUpdate);
                break;
            case AMAZON:
                launched = launchMarketAmazonStore(c, appId, forUpdate);
                break;
            case XIAOMI:
                launched = launchMarketXiaomiStore(c, appId, forUpdate);
                break;
            case BAIDU:
                launched = launchMarketBaiduStore(c, appId, forUpdate);
                break;
            case QIHOO360:
                launched = launchMarketQihoo360Store(c, appId, forUpdate);
                break;
            case UNKNOWN:
                // There is no store for UNKNOWN and no web page in openWebMarket, so this case
                // always ends as false.
                launched = false;
                break;
            default:
                throw new kotlin.NoWhenBranchMatchedException();
        }
        // The web page is tried only after a failed app launch, and only when openWebIfFailed is
        // set. Only GOOGLEPLAY and AMAZON can succeed through it; the other stores stay false.
        return !launched && openWebIfFailed ? openWebMarket(c, market, appId) : launched;
    }
    
    /**
     * Declaration order sets the match priority in findMarketFromCMSID and findMarket.
     */
    public static enum Market {
        GOOGLEPLAY("googlemarket"),
        SAMSUNG("ssapps"),
        AMAZON("amazon"),
        XIAOMI("xiaomi"),
        BAIDU("baidusoft"),
        QIHOO360("qihoo360"),
        UNKNOWN("unkown");
        @org.jetbrains.annotations.NotNull()
        private final java.lang.String marketCmsName;
        
        Market(java.lang.String marketCmsName) {
            this.marketCmsName = marketCmsName;
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String getMarketCmsName() {
            return marketCmsName;
        }
    }
    
    /**
     * Mutable holder for UTM values, where an empty field means unset. An empty source is replaced
     * by one derived from the package name, and an empty medium or campaign is left out of the
     * referrer.
     */
    public static final class UTMParams {
        public static final kr.co.sysavan.sspatcher.SSMarket.UTMParams.Companion Companion = new Companion();
        @org.jetbrains.annotations.NotNull()
        private java.lang.String utmSource = "";
        @org.jetbrains.annotations.NotNull()
        private java.lang.String utmMedium = "";
        @org.jetbrains.annotations.NotNull()
        private java.lang.String utmCampaign = "";
        
        public UTMParams() {
            super();
        }
        
        @org.jetbrains.annotations.NotNull()
        public static final java.lang.String getUtmSourceFromPackageName(@org.jetbrains.annotations.NotNull()
        android.content.Context c) {
            return Companion.getUtmSourceFromPackageName(c);
        }
        
        @org.jetbrains.annotations.NotNull()
        public static final java.lang.String getAsReferrerValue(@org.jetbrains.annotations.NotNull()
        android.content.Context c, @org.jetbrains.annotations.Nullable()
        kr.co.sysavan.sspatcher.SSMarket.UTMParams utmParams) {
            return Companion.getAsReferrerValue(c, utmParams);
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String getUtmSource() {
            return utmSource;
        }
        
        public final void setUtmSource(@org.jetbrains.annotations.NotNull()
        java.lang.String utmSource) {
            this.utmSource = utmSource;
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String getUtmMedium() {
            return utmMedium;
        }
        
        public final void setUtmMedium(@org.jetbrains.annotations.NotNull()
        java.lang.String utmMedium) {
            this.utmMedium = utmMedium;
        }
        
        @org.jetbrains.annotations.NotNull()
        public final java.lang.String getUtmCampaign() {
            return utmCampaign;
        }
        
        public final void setUtmCampaign(@org.jetbrains.annotations.NotNull()
        java.lang.String utmCampaign) {
            this.utmCampaign = utmCampaign;
        }
        
        public static final class Companion {
            
            private Companion() {
                super();
            }
            
            @org.jetbrains.annotations.NotNull()
            public final java.lang.String getUtmSourceFromPackageName(@org.jetbrains.annotations.NotNull()
            android.content.Context c) {
                String pkgName = c.getPackageName();
                // The prefix and suffix are stripped independently, so a package outside
                // kr.co.sysavan keeps its whole name; for example, "com.example.bar" gives
                // "app_com.example.bar".
                if (pkgName.startsWith("kr.co.sysavan.")) {
                    // 14 is the length of "kr.co.sysavan.".
                    pkgName = pkgName.substring(14);
                }
                if (pkgName.endsWith("_android_googlemarket")) {
                    // 21 is the length of "_android_googlemarket". For example,
                    // "kr.co.sysavan.foo_android_googlemarket" gives "app_foo".
                    pkgName = pkgName.substring(0, pkgName.length() - 21);
                }
                return "app_" + pkgName;
            }
            
            @org.jetbrains.annotations.NotNull()
            public final java.lang.String getAsReferrerValue(@org.jetbrains.annotations.NotNull()
            android.content.Context c, @org.jetbrains.annotations.Nullable()
            kr.co.sysavan.sspatcher.SSMarket.UTMParams utmParams) {
                String referrer;
                if (utmParams != null) {
                    // utm_source is always written when params are given, and each value is
                    // URI-encoded so spaces or & inside it cannot break the key=value pairs. For
                    // example, an empty source, medium "email", an empty campaign and package
                    // "kr.co.sysavan.foo" give "utm_source=app_foo&utm_medium=email".
                    referrer = "utm_source=" + Uri.encode(utmParams.getUtmSource().length() > 0
                            ? utmParams.getUtmSource() : UTMParams.Companion.getUtmSourceFromPackageName(c));
                    if (utmParams.getUtmMedium().length() > 0) {
                        referrer = referrer + "&utm_medium=" + Uri.encode(utmParams.getUtmMedium());
                    }
                    if (utmParams.getUtmCampaign().length() > 0) {
                        referrer = referrer + "&utm_campaign=" + Uri.encode(utmParams.getUtmCampaign());
                    }
                } else {
                    // Null params give no referrer at all, not one built from the package name.
                    referrer = "";
                }
                return referrer;
            }
        }
    }
}
