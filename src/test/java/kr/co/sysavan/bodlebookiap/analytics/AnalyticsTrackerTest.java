/*
 * Verifies that AnalyticsTracker forwards events to Firebase Analytics and sends purchase rows to
 * the web log. A Robolectric shadow replaces FirebaseAnalytics.logEvent and records each event as
 * a string. instrumentedPackages makes the Firebase class shadowable. setUp builds a GiftsFixture,
 * drains its startup work, clears the recorded events, then starts a local WebLogServer and points
 * SSWebLog at it. tearDown stops the server before the fixture.
 */
package kr.co.sysavan.bodlebookiap.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.GiftsFixture;
import kr.co.sysavan.sspatcher.SSWebLog;

import stubs.server.WebLogServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnalyticsTrackerTest.RecordingAnalytics.class,
        instrumentedPackages = "com.google.firebase.analytics")
public class AnalyticsTrackerTest {
    /** Records what reaches Firebase Analytics. */
    @Implements(FirebaseAnalytics.class)
    public static class RecordingAnalytics {
        /**
         * Static, so every FirebaseAnalytics instance records into one list; setUp clears it, and
         * tests read it directly.
         */
        static final List<String> events = new ArrayList<>();

        @Implementation
        public void logEvent(String name, Bundle params) {
            // Each event becomes "name {json}". A null Bundle gives just the name. For example,
            // logTopTap("song") is recorded as top_tap {"name":"song"}.
            events.add(name + (params == null ? "" : " " + new JSONObject(bundleMap(params))));
        }

        private static java.util.Map<String, Object> bundleMap(Bundle b) {
            // TreeMap sorts the keys, so the JSON text has a fixed order, which the exact-string
            // assertions depend on.
            java.util.Map<String, Object> m = new java.util.TreeMap<>();
            for (String k : b.keySet()) m.put(k, b.get(k));
            return m;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GiftsFixture fx;
    private WebLogServer webLogServer;

    @Before
    public void setUp() throws Exception {
        fx = new GiftsFixture(tmp.getRoot());
        GiftsFixture.pump(() -> true); // the start's remote-config fetch reports
        // Cleared after the pump, so events logged during startup don't appear in the assertions.
        RecordingAnalytics.events.clear();
        webLogServer = new WebLogServer();
        webLogServer.start();
        SSWebLog.getInstance().setDefaultInfo(fx.app, "bodlebookiap_android_googlemarket", "bodlebookiap", "galtab");
        SSWebLog.getInstance().setServerUrl(webLogServer.url());
    }

    @After
    public void tearDown() throws Exception {
        webLogServer.stop();
        fx.stop();
    }

    /** Sink events (screen views, ga_event) and direct events reach Firebase; dropped before init. */
    @Test
    public void eventsReachFirebaseOnlyAfterInit() throws Exception {
        // Resets the singleton to its uninitialised state, so the tap below happens before init
        // and must be dropped.
        GiftsFixture.reset(AnalyticsTracker.class);
        AnalyticsTracker.getInstance().logMainMenuTap(1);
        assertTrue(RecordingAnalytics.events.isEmpty());

        AnalyticsTracker.getInstance().init(fx.app);
        AnalyticsTracker.getInstance().logMainMenuTap(2);
        AnalyticsTracker.getInstance().logStoreEvent("buy", "book5");
        AnalyticsTracker.getInstance().logTopTap("song");

        // Only the three calls made after init appear. Menu tap 2 shows up as a view_item for the
        // Main-store screen, and the store event becomes a ga_event in category Store.
        assertEquals(List.of(
                "view_item {\"item_category\":\"screen\",\"item_name\":\"Main-store\"}",
                "ga_event {\"action\":\"buy\",\"category\":\"Store\",\"label\":\"book5\"}",
                "top_tap {\"name\":\"song\"}"), RecordingAnalytics.events);
    }

    /** Purchase info goes to the web log, one row per book. */
    @Test
    public void purchaseInfoReachesTheWebLog() throws Exception {
        // A paid book whose price string contains a thousands comma; price_state is set to 3.
        JSONObject paid = fx.book(7, 0, 11).put("book_price", "1,200").put("price_state", 3);
        fx.load(new JSONArray().put(paid), new JSONArray());

        AnalyticsTracker.getInstance().logPurchaseInfo(new ArrayList<>(BookDataManager.getInstance().getBooks()));

        // The web log is sent asynchronously, so the test pumps until the server has received
        // exactly one row.
        assertTrue(GiftsFixture.pump(() -> webLogServer.rows().size() == 1));
        JSONObject row = webLogServer.rows().get(0);
        assertEquals("purchase_info", row.getString("event"));
        assertEquals(0, row.getInt("item_num"));
    }
}
