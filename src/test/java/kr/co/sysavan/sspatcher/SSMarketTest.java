/*
 * Checks how the app opens store pages. moveToAppStore on a configured SSPatcher starts a VIEW
 * intent on the market details URI for the app's own package with an empty referrer.
 * SSMarket.launchMarket, when only a browser handles https links, falls back to the store's web
 * page for the given package and reports success.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSMarketTest {
    @Test
    public void moveToAppStoreOpensThePlayStorePageOfTheApp() throws Exception {
        // A fresh SSPatcher, so configuration left by another test cannot change the URI.
        Pump.reset(SSPatcher.class);
        Application app = RuntimeEnvironment.getApplication();
        SSPatcher patcher = SSPatcher.inst();
        patcher.setApplication(app);
        // This configuration name selects the Google market, which gives the market details URI
        // checked below.
        patcher.setConfigWithVariant("bodlebook_android_googlemarket", "", "galtab");

        patcher.moveToAppStore();

        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market://details?id=" + app.getPackageName() + "&referrer=", intent.getDataString());
    }

    @Test
    public void withoutTheStoreAppTheStoreWebPageOpens() {
        Application app = RuntimeEnvironment.getApplication();
        // With activity checking on, starting an intent that no activity resolves fails, so the
        // market-scheme intent cannot be handled and the fallback runs.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // The filter matches https VIEW intents only, so the browser resolves the web page but not
        // the market scheme.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);

        assertTrue(SSMarket.INSTANCE.launchMarket(app, SSMarket.Market.AMAZON, "kr.co.sysavan.bodlebookiap", true, true));

        // The web page URL carries the package name as its p parameter.
        assertEquals("https://www.amazon.com/gp/mas/dl/android?p=kr.co.sysavan.bodlebookiap",
                shadowOf(app).getNextStartedActivity().getDataString());
    }
}
