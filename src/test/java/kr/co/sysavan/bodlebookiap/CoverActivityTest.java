/*
 * Runs the cover screen against a local PatchServer that StartContent fills with content. The
 * cover patches from it, reloads the book catalog and opens MainActivity. The tests cover a normal
 * start, a launch link carried from intro through cover to main's coupon dialog, the no-network
 * retry dialog, and the SKTStore phone-permission prompt, where a denial still opens main. Screens
 * are advanced with IntroActivityTest's settle and nextScreen.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import kr.co.sysavan.sscoupon.SSCouponDialog;
import kr.co.sysavan.sscoupon.SSCouponWebView;

import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.SSPatcher;
import stubs.data.StartContent;
import stubs.server.PatchServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class CoverActivityTest {
    private PatchServer server;
    private MainActivity main;

    @Before
    public void publishContent() throws Exception {
        // Each test serves from a new temporary folder, so files published by one test never reach
        // another.
        server = new PatchServer(Files.createTempDirectory("patch").toFile());
        server.start();
        StartContent.publish(server, Files.createTempDirectory("npk").toFile());
        // The patcher is pointed at this server before any screen starts, so the cover patches
        // from what StartContent just published.
        SSPatcher.inst().setVersionUrl(server.url(StartContent.VERSION_PATH));
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // Only the coupon test sets main, so only that test has a main screen to stop and a
        // catalog to reset.
        if (main != null) {
            // the next test's app starts with its own patcher, not one this main screen left patching
            StoreCatalog.stopMain(main);
            StoreCatalog.reset();
        }
    }

    @Test
    public void copiesThePredownloadPatchesFromTheServerReloadsTheCatalogThenOpensMain() throws Exception {
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        assertEquals("GoogleStoreV3 v1.0", ((TextView) cover.findViewById(R.id.tv_version)).getText().toString());

        // nextScreen runs the cover until it hands over to main, so the catalog checks below see
        // the state the cover left.
        assertEquals(MainActivity.class.getName(), IntroActivityTest.nextScreen(cover).getComponent().getClassName());
        assertNotNull(BookDataManager.getInstance().getBook(StartContent.BOOK_ID));
        assertNotNull(BookDataManager.getInstance().getChapter(StartContent.CHAPTER_IDS[1]));
        // The store image is saved under a local name made from its server URL with the product
        // prefix stripped; a non-empty file there shows it was downloaded.
        File storeImage = FileHelper2.getPrivateLocalFile2(BookDataManager.stripProductPrefix(server.url("/bodlebookiap/images/book100.png")));
        assertTrue(storeImage.length() > 0);
        // the bundled book's chapter was copied from the app into the paid-item folder
        File bundled = new File(FileHelper.getInstance().convertToExternalFilePath(AppConfig.paidItemGroup, AppConfig.tabNames[0]));
        // The copy must have the same length as the chapter file bundled in the app's raw
        // resources.
        assertEquals(new File("src/main/res/raw/bundled_chapter3.npk").length(), bundled.length());
        assertTrue(BookDataManager.getInstance().getChapter(StartContent.BUNDLED_CHAPTER_ID).isChecked());
        // first start of this version: the bundled pre-download files were copied first
        assertTrue(new File(FileHelper.getInstance().convertToLocalFilePath("gals_images_book100.png")).isFile());
    }

    @Test
    public void theLaunchLinkGoesOnThroughIntroAndCoverToTheMainScreensCouponDialog() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // skipintro skips the video; act=coupon and coupon_code=X1 must survive both screen
        // changes to reach main.
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebookiap://main?skipintro&act=coupon&coupon_code=X1"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class, IntroActivityTest.nextScreen(intro)).setup().get();
        // Each screen is built from the intent the previous one started, so the link reaches main
        // only if intro and cover pass it on.
        main = Robolectric.buildActivity(MainActivity.class, IntroActivityTest.nextScreen(cover)).setup().get();
        IntroActivityTest.settle(50);

        Dialog coupon = ShadowDialog.getLatestDialog();
        assertTrue(coupon instanceof SSCouponDialog);
        List<SSCouponWebView> pages = new ArrayList<>();
        // The coupon page is found by walking the dialog's view tree for SSCouponWebView
        // instances.
        StoreCatalog.collect(coupon.getWindow().getDecorView(), SSCouponWebView.class, pages);
        assertTrue(shadowOf(pages.get(0)).getLastLoadedUrl().contains("coupon_code=X1"));
    }

    @Test
    public void withoutNetworkItOffersRetryAndRetryPatchesOnceTheNetworkIsBack() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the cover's patch fails; the original info is kept so the retry
        // can run with it.
        shadowOf(cm).setActiveNetworkInfo(null);
        CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
        AlertDialog dialog = null;
        // Polls for up to 30 seconds of wall time, in 50 ms settle steps, until an alert that is
        // not the progress dialog appears.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && dialog == null; ) {
            IntroActivityTest.settle(50);
            AlertDialog latest = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            // the patcher's progress dialog (also an AlertDialog) comes first
            if (latest != null && !(latest instanceof ProgressDialog)) dialog = latest;
        }
        assertNotNull(dialog);
        assertEquals(cover.getString(R.string.sspatcher_fatal_failed_to_connect_to_server), shadowOf(dialog).getMessage().toString());
        // Nothing may open while the connection failure is shown.
        assertNull(shadowOf(cover).getNextStartedActivity());

        shadowOf(cm).setActiveNetworkInfo(network);
        // With the network restored, the positive button retries, and this time the cover goes on
        // to main.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), IntroActivityTest.nextScreen(cover).getComponent().getClassName());
    }

    @Test
    public void onTheStoreThatAsksForPhonePermissionsADenialStillOpensMain() throws Exception {
        // The store type is global AppConfig state, so it is saved here and restored in finally
        // for later tests.
        kr.co.sysavan.ssiap.PurchaseManager.StoreType store = AppConfig.store;
        AppConfig.store = kr.co.sysavan.ssiap.PurchaseManager.StoreType.SKTStore;
        try {
            CoverActivity cover = Robolectric.buildActivity(CoverActivity.class).setup().get();
            androidx.appcompat.app.AlertDialog ask = null;
            // Waits for the first androidx AlertDialog, the cover's prompt before asking for phone
            // permissions.
            for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && ask == null; ) {
                IntroActivityTest.settle(50);
                Dialog latest = ShadowDialog.getLatestDialog();
                if (latest instanceof androidx.appcompat.app.AlertDialog) ask = (androidx.appcompat.app.AlertDialog) latest;
            }
            assertNotNull(ask);
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            IntroActivityTest.settle(50);
            String[] asked = shadowOf(cover).getLastRequestedPermission().requestedPermissions;
            // The result is fed back with the recorded request code and two denials; main must
            // still open.
            cover.onRequestPermissionsResult(shadowOf(cover).getLastRequestedPermission().requestCode, asked,
                    new int[]{android.content.pm.PackageManager.PERMISSION_DENIED, android.content.pm.PackageManager.PERMISSION_DENIED});
            assertEquals(MainActivity.class.getName(), IntroActivityTest.nextScreen(cover).getComponent().getClassName());
        } finally {
            AppConfig.store = store;
        }
    }
}
