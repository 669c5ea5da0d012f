/*
 * Robolectric tests that run MainActivity as it starts and check what the user meets on launch.
 * They cover startup prompts shown one after another, patcher event popups and store-update
 * prompts, the daily gift and promotion, coupon and deep links, the buttons, the back key, the
 * settings panel, scrolling and the tabs. setUp gives every test a new SSPatcher, Wi-Fi, mounted
 * storage and a reset playback mode. start builds the screen and drains the main looper so posted
 * startup steps run before any assertion. Tests that need patched data call patch before start.
 * tearDown unregisters the screen and its promoHelper from the EventBus and clears the static
 * LaunchExtras fields so nothing carries into the next test.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Collections;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.gift.GiftDialog;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.sscoupon.SSCouponDialog;
import kr.co.sysavan.ssiap.GoogleStoreV3;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.SSPatcher;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.PatchServer;

/** The main screen as the program starts it: startup prompts, controls and tabs. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Root directory for the files that PatchServer and GiftsFixture serve; the rule creates it
     * before each test and deletes it afterwards.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Application app;
    /**
     * Set by start, or directly in backKeyLeavesTheMainScreen; stays null in a test that never
     * builds the screen, which tearDown checks before unregistering.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // no version file or event left over from another test's patch: this app's patcher is new
        resetPatcher();
        // inst() has just created a new patcher after the reset, so the application must be bound
        // again.
        SSPatcher.inst().setApplication(app);
        // Wi-Fi is connected by default, so the network prompt only appears in a test that calls
        // setNetwork(false).
        setNetwork(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports 60000 ms of duration and no preparation delay, so the shadow
        // player can prepare any path without a real file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Clears the mode left by an earlier test, so the mode a test reads was set by its own
        // start; tabButtonsSwitchTheTabs expects TAB_MY_ALBUM right after start.
        PlaybackState.getInstance().setMode(-1);
        // what the cover screen leaves behind before it starts the main screen
        AlbumSelection.init(app, BookDataManager.getInstance().getSortedBoughtIds());
    }

    @After
    public void tearDown() {
        // EventBus keeps registered subscribers, so a screen from this test would otherwise still
        // receive events posted in later tests.
        if (activity != null) {
            EventBus.getDefault().unregister(activity);
            EventBus.getDefault().unregister(activity.promoHelper);
        }
        // These are static fields and outlive the activity, so a link left pending here would be
        // acted on by the next test's screen.
        LaunchExtras.pendingUrl = null;
        LaunchExtras.pendingCouponConfig = null;
    }

    /**
     * true installs a connected Wi-Fi NetworkInfo as the active network; false installs none at
     * all, which is how the offline case is produced.
     */
    private void setNetwork(boolean wifi) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(wifi ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * setup() takes the screen through create, start and resume; idle() then runs the tasks posted
     * to the main looper that are already due, while delayed ones need idleFor.
     */
    private MainActivity start(Intent intent) {
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Looks only at the most recent alert dialog and returns null when there is none or it is no
     * longer showing; showingDialogs catches any other dialog still open.
     */
    private String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    /**
     * Goes through every dialog shown since the test began and counts those still on screen; a
     * count of 1 proves that prompts do not stack.
     */
    private int showingDialogs() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clicks the given button (for example BUTTON_POSITIVE) on the latest alert, then idles so the
     * prompt chained after it can appear.
     */
    private void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    @Test
    public void startupPromptsShowOneAtATimeEachAfterThePreviousCloses() {
        // No network, removed storage and two play counts make three prompts due at once, so the
        // test can see them follow one another.
        setNetwork(false);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        BookDataManager.getInstance().incrementPlayCount();
        BookDataManager.getInstance().incrementPlayCount();

        start(new Intent(app, MainActivity.class));

        assertEquals(app.getString(R.string.network_not_connected), shownMessage());
        assertEquals(1, showingDialogs());
        // The storage prompt appears only after the network prompt is closed, and the count stays
        // at 1.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.external_storage_not_installed), shownMessage());
        assertEquals(1, showingDialogs());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.review_dlg_msg), shownMessage());
        // a back-key cancel closes the review prompt and startup goes on to its end
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(0, showingDialogs());
        // dialogOpen goes back to false only once the last prompt of the chain has closed.
        assertFalse(activity.dialogOpen);
    }

    /** Patches from the patch server stand-in, as the cover screen does, with this event in the version file. */
    private void patchWithEvent(PatchServer server, JSONObject dialog) throws Exception {
        // The event runs from 2020 to 2099, so it is current whenever the test runs; it carries
        // the popup description and the URL that the ok action opens.
        JSONObject event = new JSONObject()
                .put("event_id", "evt_books_1").put("start_date", "20200101000000").put("end_date", "20991231235959")
                .put("url", "https://www.example.com/promo").put("dialog", dialog)
                .put("expose", new JSONObject().put("type", "until_ok").put("value", 0));
        // Publishes the version file and an empty list, with the event as the only entry of the
        // event array.
        server.publish("/version/v", "/list/l.json", "l.json", "{}", 0.0, new JSONArray().put(event));
        patch(server);
    }

    /** Patches from the patch server stand-in in a fresh patcher, as the cover screen does. */
    private void patch(PatchServer server) throws Exception {
        // Starting from a new instance keeps earlier settings, listeners and downloaded state out
        // of this patch.
        resetPatcher();
        SSPatcher patcher = SSPatcher.inst();
        patcher.setApplication(app);
        patcher.setConfigWithVariant(AppConfig.appId, AppConfig.market, "galtab");
        patcher.setSilentMode(true);
        // The main screen does not exist yet, so a throwaway Activity acts as the patcher's
        // parent.
        patcher.setParentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        patcher.setVersionUrl(server.url("/version/v"));
        // A one-element array, so the lambda can set it although local variables it captures must
        // be effectively final.
        boolean[] patched = {false};
        patcher.setOnPatchCompleteListener(() -> patched[0] = true);
        patcher.startPatch();
        // The patch works on real threads and reports through the main looper, so each round idles
        // the looper and sleeps 20 ms; 750 rounds wait about 15 s.
        for (int i = 0; i < 750 && !patched[0]; i++) {
            idle();
            Thread.sleep(20);
        }
        // Fails the test if the patch did not finish within the wait.
        assertTrue(patched[0]);
    }

    @Test
    public void patcherEventPopupShowsAfterThePatchAndStartupGoesOnWhenItCloses() throws Exception {
        PatchServer server = new PatchServer(folder.getRoot());
        server.start();
        try {
            patchWithEvent(server, new JSONObject().put("type", "alert").put("title", "New books")
                    .put("message", "Five new stories").put("ok_btn", "Open").put("close_btn", "Close"));

            // The screen is built after the patch, so the event is already in the patcher when
            // startup looks for popups.
            start(new Intent(app, MainActivity.class));
            AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New books", shadowOf(popup).getTitle().toString());
            assertEquals(1, showingDialogs());
            // Closing the popup with its negative button ends it, and startup carries on with
            // nothing left open.
            press(DialogInterface.BUTTON_NEGATIVE);
            assertEquals(0, showingDialogs());
            assertFalse(activity.dialogOpen);
        } finally {
            server.stop();
            resetPatcher();
        }
    }

    @Test
    public void imageEventPopupShowsOverTheScreenAndItsCloseAreaResumesStartup() throws Exception {
        tapImageEventPopup(2);
    }

    @Test
    public void imageEventPopupOkAreaOpensTheEventPageAndResumesStartup() throws Exception {
        tapImageEventPopup(1);
        // The ok area opens the event's URL from the version file in a new activity.
        assertEquals("https://www.example.com/promo", shadowOf(app).getNextStartedActivity().getDataString());
    }

    /** Shows the image event popup from the patch, taps its child at index (1 the ok area, 2 the close area). */
    private void tapImageEventPopup(int area) throws Exception {
        PatchServer server = new PatchServer(folder.getRoot());
        server.start();
        try {
            // A 100 by 50 PNG is served under /evt.png; the checksum that put returns goes into
            // the event, so the patcher accepts the file it downloads.
            Bitmap image = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
            java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
            image.compress(Bitmap.CompressFormat.PNG, 100, png);
            String checksum = server.put("/evt.png", png.toByteArray());
            patchWithEvent(server, new JSONObject().put("type", "image")
                    .put("image", new JSONObject().put("localpath", "evt.png").put("checksum", checksum)
                            .put("url", server.url("/evt.png")))
                    .put("ok_rect", new JSONArray("[0,0,50,50]")).put("close_rect", new JSONArray("[50,0,50,50]")));

            start(new Intent(app, MainActivity.class));
            // The image popup is a view added to the window, not a Dialog, so ShadowDialog cannot
            // see it and the view tree is searched instead.
            android.view.ViewGroup popup = findImagePopup(activity.getWindow().getDecorView());
            assertNotNull(popup);
            assertTrue(activity.dialogOpen);
            // Child 1 is the ok area and child 2 the close area, as the javadoc above says; either
            // one must remove the popup.
            popup.getChildAt(area).performClick();
            idle();
            assertNull(findImagePopup(activity.getWindow().getDecorView()));
            assertFalse(activity.dialogOpen);
        } finally {
            server.stop();
            resetPatcher();
        }
    }

    /**
     * An earlier start left its list behind; now the version file names store version 2.0, so the
     * patch ends without a new list and the main screen starts.
     */
    private void startAfterStoreUpdate(PatchServer server, boolean forced) throws Exception {
        // The first patch, at store version 1.0, leaves the list behind as an earlier launch
        // would.
        server.publish("/version/v", "/list/l.json", "l.json", "{}", 1.0, new JSONArray());
        patch(server);
        // publish returns the version file it wrote; force_update is edited in that JSON and the
        // file is written again under the same path before the second patch.
        JSONObject version = new JSONObject(server.publish("/version/v", "/list/l.json", "l.json", "{}", 2.0, new JSONArray()));
        version.getJSONObject("app_info").put("force_update", forced ? 1 : 0);
        server.put("/version/v", version.toString().getBytes("UTF-8"));
        patch(server);
        start(new Intent(app, MainActivity.class));
    }

    @Test
    public void newerStoreVersionShowsTheUpdatePromptWhoseConfirmOpensTheStore() throws Exception {
        PatchServer server = new PatchServer(folder.getRoot());
        server.start();
        try {
            startAfterStoreUpdate(server, false);
            assertEquals("A new version is available.", shownMessage());
            assertTrue(activity.dialogOpen);
            // The confirm button must open the market page for this package, and the screen must
            // stay open because the update is optional.
            press(DialogInterface.BUTTON_POSITIVE);
            Intent store = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            // The actual URI is passed as the assertion message, so a failure shows what was
            // opened.
            assertTrue(store.getDataString(), store.getDataString().startsWith("market://details?id=" + app.getPackageName()));
            assertFalse(activity.isFinishing());
        } finally {
            server.stop();
            resetPatcher();
        }
    }

    @Test
    public void forcedUpdateShowsTheExitDialogWhoseButtonFinishesTheScreen() throws Exception {
        PatchServer server = new PatchServer(folder.getRoot());
        server.start();
        try {
            startAfterStoreUpdate(server, true);
            assertEquals("A new version is available.", shownMessage());
            // The forced prompt is shown while the screen is still running; only its button
            // finishes it.
            assertFalse(activity.isFinishing());
            press(DialogInterface.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
            resetPatcher();
        }
    }

    /**
     * Depth-first search of the view tree; returns the first ImagePopupView found, or null when no
     * popup is attached.
     */
    private static android.view.ViewGroup findImagePopup(View view) {
        if (view instanceof kr.co.sysavan.sspatcher.popup.ImagePopupView) {
            return (android.view.ViewGroup) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                android.view.ViewGroup found = findImagePopup(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A fresh patcher, as in a new process. */
    private static void resetPatcher() throws Exception {
        // Sets the private static field read by SSPatcher.inst() to null through reflection, so
        // the next inst() call builds a new patcher.
        Field instance = SSPatcher.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void dailyGiftThenThePromotionShowAndThePromotionOpensItsBook() throws Exception {
        GiftsFixture catalog = new GiftsFixture(folder.getRoot());
        try {
            // book 1 is today's gift; the remote config promotes book 5 (a new install: no album yet)
            AlbumSelection.clear();
            AlbumSelection.save();
            catalog.load(new JSONArray().put(catalog.book(1, 1, 11)).put(catalog.book(5, 0, 12)),
                    new JSONArray().put(GiftsFixture.config("promotion_store_item_id", "5", null)));
            start(new Intent(app, MainActivity.class));
            // The gift dialog comes first; the promotion alert only appears after it is dismissed,
            // so a single dialog is on screen at each step.
            Dialog gift = ShadowDialog.getLatestDialog();
            assertTrue(gift instanceof GiftDialog);
            assertEquals(1, showingDialogs());
            gift.dismiss();
            idle();

            assertEquals(app.getString(R.string.promotion_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
            assertEquals(1, showingDialogs());
            // Confirming the promotion opens the preview of the promoted book, whose id comes from
            // the promotion_store_item_id config entry.
            press(DialogInterface.BUTTON_POSITIVE);
            Intent preview = shadowOf(app).getNextStartedActivity();
            assertEquals(PackagePreviewActivity.class.getName(), preview.getComponent().getClassName());
            assertEquals(5, preview.getIntExtra("store_item_id", -1));
        } finally {
            catalog.stop();
        }
    }

    /** Runs the store screen that the main screen started, as Android would (no billing service here). */
    private void runStartedStore() {
        // Takes the store intent that the main screen started; Robolectric does not launch it, so
        // the test builds the store activity itself.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(GoogleStoreV3.class.getName(), store.getComponent().getClassName());
        // No billing service is bound here, so the store ends with its error result.
        Robolectric.buildActivity(GoogleStoreV3.class, store).setup();
        idle();
    }

    @Test
    public void nothingDueShowsNoPromptAndTheStartupRestoreEndsSilently() {
        start(new Intent(app, MainActivity.class));
        assertNull(shownMessage());
        assertEquals(0, showingDialogs());
        // the silent restore of startup, 1.5 s later: the store is unavailable, and no message says so
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        runStartedStore();
        // A restore started at startup reports its failure without any message, unlike the restore
        // button.
        assertNull(shownMessage());
    }

    @Test
    public void couponFromTheLaunchLinkOpensTheCouponDialogAndStartupGoesOnWhenItCloses() {
        // The coupon link carries act=coupon and a coupon number in its query; setClass routes the
        // VIEW intent to MainActivity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebookiap://main/coupon?act=coupon&cpnnum=A234B223C322"));
        intent.setClass(app, MainActivity.class);
        start(intent);
        Dialog coupon = ShadowDialog.getLatestDialog();
        assertTrue(coupon instanceof SSCouponDialog);
        assertTrue(activity.dialogOpen);
        coupon.dismiss();
        idle();
        assertFalse(activity.dialogOpen);
        // The pending coupon config is consumed once the dialog has been shown and closed, so it
        // will not open again.
        assertNull(LaunchExtras.pendingCouponConfig);
    }

    @Test
    public void deepLinkOpensThePackagePreviewOnceAlsoWhileRunning() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebookiap://main/store/preview?id=7"));
        intent.setClass(app, MainActivity.class);
        start(intent);
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertNotNull(preview);
        assertEquals(PackagePreviewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(7, preview.getIntExtra("store_item_id", -1));
        // The pending URL is cleared once used, and no second start follows, so the link is
        // handled only once.
        assertNull(LaunchExtras.pendingUrl);
        assertNull(shadowOf(app).getNextStartedActivity());

        // a link arriving while the main screen runs
        activity.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebookiap://main/store/preview?id=8")));
        idle();
        assertEquals(8, shadowOf(app).getNextStartedActivity().getIntExtra("store_item_id", -1));
    }

    @Test
    public void noticeButtonOpensTheNoticePage() {
        start(new Intent(app, MainActivity.class));
        activity.findViewById(R.id.notice_button).performClick();
        Intent notice = shadowOf(app).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(AppConfig.getNoticeUrl(), notice.getStringExtra("url"));
    }

    @Test
    public void restoreButtonRestoresThroughTheStoreAndShowsItsMessage() throws Exception {
        start(new Intent(app, MainActivity.class));
        activity.findViewById(R.id.restore_button).performClick();
        runStartedStore();
        // The first restore runs a store with no billing service, so the store's system error is
        // shown.
        assertEquals(app.getString(kr.co.sysavan.ssiap.R.string.ssiap_error_system), shownMessage());
        // a store that answers: the restore went through, nothing is owned
        activity.findViewById(R.id.restore_button).performClick();
        assertEquals(GoogleStoreV3.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Calls PurchaseManager's private result handler through reflection with
        // SUCCESS_BUT_NO_PURCHASED_ITEM and no items, as a store answer would arrive.
        Method answer = PurchaseManager.class.getDeclaredMethod("onStoreResult", PurchaseManager.PurchaseResult.class, Set.class);
        answer.setAccessible(true);
        answer.invoke(PurchaseManager.getInstance(), PurchaseManager.PurchaseResult.SUCCESS_BUT_NO_PURCHASED_ITEM, Collections.emptySet());
        idle();
        // A restore that succeeds with nothing owned shows the no-history message.
        assertEquals(app.getString(R.string.restore_all_success_but_nohistory), shownMessage());
    }

    @Test
    public void balloonButtonOpensTheCouponDialog() {
        start(new Intent(app, MainActivity.class));
        activity.findViewById(R.id.registration_button).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof SSCouponDialog);
    }

    @Test
    public void downloadAskingForStoragePermissionGetsTheRequestAndADenialIsExplained() throws Exception {
        start(new Intent(app, MainActivity.class));
        // A chapter with one-byte image and data entries and empty checksums, enough to build the
        // AlbumItem carried by the event.
        AlbumItem chapter = new AlbumItem(new JSONObject().put("book_id", 3)
                .put("book_img", new JSONObject().put("url", "http://cdn.example/3.png").put("checksum", "").put("size", 1))
                .put("book_data", new JSONObject().put("url", "http://cdn.example/3.npk").put("checksum", "").put("size", 1)));
        // Posting the event makes the screen ask for storage permission, and that request is what
        // the shadow activity records.
        EventBus.getDefault().post(new MainActivity.PermissionRequestEvent(chapter));
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // The denial is delivered by calling the callback directly; the screen explains it with
        // the storage_permission_denied message.
        activity.onRequestPermissionsResult(0, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(app.getString(R.string.storage_permission_denied), shownMessage());
    }

    @Test
    public void backKeyLeavesTheMainScreen() {
        // The controller is kept so the test can destroy the screen at the end.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        activity = main.get();
        idle();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Key down alone does not finish the screen; the matching key up does.
        assertFalse(activity.isFinishing());
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());

        // once destroyed, neither the screen nor its tabs take bus events any more
        main.pause().stop().destroy();
        assertFalse(EventBus.getDefault().isRegistered(activity));
        assertFalse(EventBus.getDefault().isRegistered(activity.promoHelper));
    }

    @Test
    public void settingsButtonOpensThePanelAndBackClosesItBeforeLeaving() throws Exception {
        start(new Intent(app, MainActivity.class));
        // The panel is driven by MotionLayout, which needs measured sizes, so the tree is laid out
        // before the click.
        layout();
        activity.findViewById(R.id.button_settings).performClick();
        animate();
        // atEnd is true once the settings panel has slid fully open.
        assertTrue(activity.atEnd);

        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        animate();
        // Back first closes the open panel, and the screen stays running.
        assertFalse(activity.atEnd);
        assertFalse(activity.isFinishing());
    }

    /** Draws frames for a while, as the screen would while the panel slides (MotionLayout runs on frames). */
    private void animate() throws InterruptedException {
        // 40 rounds each lay out, draw into a 1280 by 800 bitmap and move both the looper clock
        // and real time on by 20 ms, about 800 ms in all.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1280, 800, Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            layout();
            activity.getWindow().getDecorView().draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    private void layout() {
        layout(800);
    }

    /**
     * Lays the window out at an exact 1280 px width and the given height, because Robolectric does
     * not lay out views itself.
     */
    private void layout(int height) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, height);
    }

    @Test
    public void scrollingDownShowsTheTopButtonWhichScrollsBackToTheTop() {
        start(new Intent(app, MainActivity.class));
        // A window only 200 px high makes the list taller than its viewport, so it can scroll.
        layout(200);
        View top = activity.findViewById(R.id.top_button);
        assertEquals(View.GONE, top.getVisibility());

        // Scrolling down 100 px is what must make the top button visible.
        activity.recyclerView.scrollBy(0, 100);
        assertEquals(View.VISIBLE, top.getVisibility());
        top.performClick();
        // The click requests the scroll; a second layout applies it before the offset is read.
        layout(200);
        assertEquals(0, activity.recyclerView.computeVerticalScrollOffset());
    }

    @Test
    public void tabButtonsSwitchTheTabs() {
        start(new Intent(app, MainActivity.class));
        // Startup opens the My Album tab.
        assertEquals(MainTabController.TAB_MY_ALBUM, PlaybackState.getInstance().getMode());
        layout();

        activity.findViewById(R.id.button_playground).performClick();
        assertEquals(MainTabController.TAB_PLAYGROUND, PlaybackState.getInstance().getMode());
        layout();
        // Selection follows the tab, and only the current tab's button stays selected.
        assertTrue(activity.findViewById(R.id.button_playground).isSelected());

        activity.findViewById(R.id.button_store).performClick();
        assertEquals(MainTabController.TAB_OTHER, PlaybackState.getInstance().getMode());
        layout();
        assertTrue(activity.findViewById(R.id.button_store).isSelected());
        assertFalse(activity.findViewById(R.id.button_playground).isSelected());
    }
}
