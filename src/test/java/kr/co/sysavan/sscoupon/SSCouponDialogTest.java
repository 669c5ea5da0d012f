package kr.co.sysavan.sscoupon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kr.co.sysavan.sspatcher.SSUDID;
import kr.co.sysavan.sspatcher.SharedAppContext;
import kr.co.sysavan.stubs.CouponAndNoticeServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSCouponDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> results = new ArrayList<>();
    private CouponAndNoticeServer server;
    private boolean closed;

    @Before
    public void setUp() throws Exception {
        // Write permission and mounted external storage let the manager keep its copy in shared
        // storage, which the new-install step of the first test relies on.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new CouponAndNoticeServer().startServer();
        // Coupon A234-B223-C322 grants item 101.
        server.addCoupon("A234-B223-C322", "101");
        restart();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The app at its next start: the coupon manager reads its stores again. */
    private void restart() throws Exception {
        // key2Coupon and needSyncCoupon are private statics. Emptying the map and raising the sync
        // flag makes the next initialize load coupons again, as on a fresh start.
        Field memory = SSCouponManager.class.getDeclaredField("key2Coupon");
        memory.setAccessible(true);
        ((Map<?, ?>) memory.get(null)).clear();
        Field sync = SSCouponManager.class.getDeclaredField("needSyncCoupon");
        sync.setAccessible(true);
        sync.set(null, true);
        // one application per process in the app; each test has its own: point the manager at this one
        SharedAppContext.initialize(app);
        SSCouponManager.INSTANCE.setAppContext(SharedAppContext.getSharedInstance());
        SSCouponManager.initialize(app, "APP1", "bodlebook");
    }

    private SSCouponWebView open(String code) {
        SSCouponRequestConfig config = new SSCouponRequestConfig().setUrl(server.url("/webview/v1/")).setCouponNumber(code).setAutoRegister(true);
        config.setRegisterResultListener(new CouponCallback() {
            @Override
            public void onClosed() {
                closed = true;
            }

            @Override
            public boolean handleUrl(SSCouponWebView webView, String url, String extra) {
                // handleUrl records the URL and returns true, which claims the URL.
                results.add("url " + url);
                return true;
            }

            @Override
            public boolean handleError(SSCouponWebView webView, SSCouponManager.SSCoupon coupon, String error) {
                // The register result is also delivered here: a granted coupon records
                // "A234B223C322 101 success", as the first test expects.
                results.add(coupon.getCouponNumber() + " " + coupon.itemID + " " + error);
                return false;
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        return SSCouponManager.startSSCouponDialog(activity, config).getCouponWebView();
    }

    /** What the page does in a browser: load the URL the web view was given and follow the page's answer. */
    private void followPage(SSCouponWebView web) throws Exception {
        String page;
        // The page is fetched from the last URL the shadow web view was told to load. When there
        // is no register link, the assertion fails with the page text as its message.
        try (InputStream in = new URL(shadowOf(web).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher answer = Pattern.compile("href=\"(sscoupon://register[^\"]*)\"").matcher(page);
        assertTrue(page, answer.find());
        // The client is called directly, as the web view would call it when the link is followed.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, answer.group(1));
    }

    @Test
    public void couponRegisteredOnThePageIsGrantedStoredAndReadBackAfterARestart() throws Exception {
        // Typed in lower case with dashes; results and the stored key show the number upper-cased
        // with its dashes removed.
        SSCouponWebView web = open("a234-b223-c322");
        Uri loaded = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("APP1", loaded.getQueryParameter("app_id"));
        assertEquals(SSUDID.getSSUDID(app), loaded.getQueryParameter("device_id"));
        assertEquals("android", loaded.getQueryParameter("os"));
        // The page URL carries app id, device id and os, and no url parameter.
        assertNull(loaded.getQueryParameter("url"));

        followPage(web);

        assertEquals(List.of("A234B223C322 101 success"), results);
        // Stored in sscoupondb under sscpn1_ plus the normalized number; the item id must not
        // appear in plain text.
        String stored = app.getSharedPreferences("sscoupondb", Context.MODE_PRIVATE).getString("sscpn1_A234B223C322", "");
        assertFalse(stored.isEmpty());
        assertFalse("kept encrypted", stored.contains("101"));

        restart();
        // After a restart, the coupon is read back from the preferences by its dashed number.
        assertEquals("101", SSCouponManager.getCoupon("A234-B223-C322").itemID);

        // a new install: the preferences are gone, the copy in shared storage brings the coupon back
        app.getSharedPreferences("sscoupondb", Context.MODE_PRIVATE).edit().clear().commit();
        restart();
        assertTrue(SSCouponManager.hasCoupon("a234b223c322"));
    }

    @Test
    public void pageErrorsStoreNothingAndCommandsReachTheDialog() throws Exception {
        // An unknown code: following the page's link adds no entry to results and stores nothing.
        SSCouponWebView web = open("NOPE-0000");
        followPage(web);
        assertTrue(results.isEmpty());
        assertFalse(SSCouponManager.hasCoupon("NOPE0000"));

        // Any other scheme goes to handleUrl with the whole URL, query included.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "market://details?id=x&extra=gift");
        assertEquals(List.of("url market://details?id=x&extra=gift"), results);

        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "sscoupon://close");
        // The close runs as posted work, so the looper is idled before onClosed is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(closed);
    }
}
