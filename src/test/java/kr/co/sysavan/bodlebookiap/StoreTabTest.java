/*
 * Tests of the Store tab on a catalog published by PatchServer and synced through StoreCatalog
 * before MainActivity starts. setUp serves five chapters with icons, six store items and config
 * entries for the bundle offer, the recommendation and the kids lock; tearDown stops the screen,
 * clears PurchaseManager, stops the server and resets StoreCatalog. Tests find a tile by its first
 * text (the price), click through the confirmation alerts and build the GoogleStoreV3 screen that
 * was started. With no billing service, each paid purchase ends with ssiap_error_system and the
 * book stays unbought, while free books and restored orders are granted. The package preview, the
 * like count, the kids lock, recreation and the preview pager are covered too.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.bodlebookiap.widget.store.SingleItemView;
import kr.co.sysavan.ssiap.GoogleStoreV3;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.counter.LikeCounterServer;
import stubs.server.PatchServer;

/** A10: the Store tab on the catalog of the patch stand-in; the store itself ends unpaid here. */
@RunWith(RobolectricTestRunner.class)
public class StoreTabTest {
    /**
     * Likes recorded under this key in the like counter server are what the Collection preview is
     * expected to show as its like count.
     */
    private static final String COUNTER_KEY = "ssbooks_com_bodlebookiaptale_kr_android_googlemarket_10100";

    private PatchServer patchServer;
    private Application app;
    private Activity screen;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Tests expect a confirmation alert such as "Buy Twinkle for 1.99?" before each paid
        // purchase starts the store.
        PurchaseManager.Settings.confirmPurchase = true;
        patchServer = new PatchServer(StoreCatalog.temp());
        patchServer.start();
        // A plain activity that StoreCatalog.sync uses while the catalog is patched in.
        screen = Robolectric.buildActivity(Activity.class).setup().get();
        JSONArray chapters = new JSONArray();
        // Read from a path relative to the working directory, so the tests must run where
        // stubs/data can be found.
        byte[] icon = java.nio.file.Files.readAllBytes(new java.io.File("stubs/data/start/chapter1.png").toPath());
        for (int id = 1; id <= 5; id++) {
            JSONObject chapter = StoreCatalog.chapter(id);
            // the chapter icons are on the patch server (nothing downloads them before the preview)
            patchServer.put("/bodlebookiap/icon" + id + ".png", icon);
            chapter.getJSONObject("book_img").put("url", patchServer.url("/bodlebookiap/icon" + id + ".png"));
            chapters.put(chapter);
        }
        // The collection is the package item; its two preview_elements are the two pages that
        // previewPagerShowsThePreviewImagesAndBuysThePackage expects.
        JSONObject collection = StoreCatalog.book(10100, "Collection", "4.99", true, 1, 2, 4)
                .put("preview_elements", new JSONArray()
                        .put(new JSONObject().put("url", "http://files.example/bodlebookiap/preview1.png").put("checksum", "0"))
                        .put(new JSONObject().put("url", "http://files.example/bodlebookiap/preview2.png").put("checksum", "0")));
        // Of the six store items, the listing test expects only the first four to appear as tiles:
        // item_state 2 and an include list without this country keep the other two out.
        JSONObject catalog = new JSONObject()
                .put("song_list", chapters)
                .put("store_list", new JSONArray()
                        .put(StoreCatalog.book(10001, "Twinkle", "1.99", false, 1))
                        .put(StoreCatalog.book(10002, "Bingo", "2.99", false, 2))
                        .put(StoreCatalog.book(10003, "Free Song", "0", false, 3))
                        .put(collection)
                        .put(StoreCatalog.book(10200, "Hidden", "0.99", false, 5).put("item_state", 2))
                        // sold only in another country; the item has no exclude list
                        .put(StoreCatalog.book(10201, "Elsewhere", "0.49", false, 5).put("include_country", "[\"zz\"]")))
                .put("config", new JSONArray()
                        .put(StoreCatalog.config("prefer100_include_store_item_ids", "10002"))
                        .put(StoreCatalog.config("prefer100_prefer_store_item_id", "10100"))
                        .put(StoreCatalog.config("prefer100_discount_percent", "40%"))
                        .put(StoreCatalog.config("purchase_recommend_visible", "false"))
                        .put(StoreCatalog.config("kidslock_purchase_item", "true")));
        // The catalog must be synced before the main screen starts, so the Store tab is built from
        // it.
        StoreCatalog.sync(patchServer, screen, catalog);
        main = StoreCatalog.startMain();
    }

    @After
    public void tearDown() throws Exception {
        StoreCatalog.stopMain(main);
        PurchaseManager.cleanup();
        patchServer.stop();
        StoreCatalog.reset();
    }

    /** The store tab's tiles (visible ones) on the main screen. */
    private List<SingleItemView> showStore() {
        // The fully qualified R is needed because the imported R is the ssiap library's.
        return StoreCatalog.showTab(main, kr.co.sysavan.bodlebookiap.R.id.button_store, SingleItemView.class);
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        StoreCatalog.collect(view, type, found);
    }

    /**
     * Joins every TextView's text in tree order with a trailing '|', so the first field of the
     * result is the tile's price.
     */
    private static String texts(View view) {
        List<TextView> views = new ArrayList<>();
        collect(view, TextView.class, views);
        StringBuilder all = new StringBuilder();
        for (TextView v : views) {
            all.append(v.getText()).append('|');
        }
        return all.toString();
    }

    /**
     * Matching on price plus '|' means "$1.99" cannot match a longer text that begins the same
     * way; throws AssertionError when no tile fits.
     */
    private static SingleItemView tile(List<SingleItemView> tiles, String price) {
        for (SingleItemView tile : tiles) {
            if (texts(tile).startsWith(price + "|")) {
                return tile;
            }
        }
        throw new AssertionError("no tile " + price);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String latestMessage() {
        // Reads the latest alert's message; it throws if no alert has been shown yet.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** Confirms the purchase and runs the store screen it starts, as Android would. */
    private String confirmAndRunStore(String expectedConfirm) {
        assertEquals(expectedConfirm, latestMessage());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GoogleStoreV3.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(GoogleStoreV3.class, intent).setup();
        idle();
        return latestMessage();
    }

    @Test
    public void storeListsTheCatalogBooksWithTheirPrices() {
        List<SingleItemView> tiles = showStore();

        List<String> prices = new ArrayList<>();
        for (SingleItemView tile : tiles) {
            prices.add(texts(tile).split("\\|")[0]);
        }
        // Catalog order is kept, and the free item shows "Free" instead of a price.
        assertEquals(List.of("$1.99", "$2.99", "Free", "$4.99"), prices);
    }

    @Test
    public void freeBookIsGrantedIntoMyAlbum() {
        tile(showStore(), "Free").performClick();

        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // A free book asks for confirmation with its own message rather than the paid "Buy ... for
        // ...?" one.
        assertEquals(app.getString(kr.co.sysavan.bodlebookiap.R.string.store_buy_freeitem), latestMessage());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertTrue(BookDataManager.getInstance().getBook(10003).bought);
        // The bought list and the album hold chapter id 3, while the store item id is 10003.
        assertTrue(BookDataManager.getInstance().getSortedBoughtIds().contains(3));
        assertTrue(AlbumSelection.contains(3));
        // Granting a free book starts no store screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        // the store tab (refreshed by the grant) no longer offers it
        for (SingleItemView tile : showStore()) {
            assertFalse(texts(tile).startsWith("Free|"));
        }
    }

    @Test
    public void buyingAPaidBookEndsUnpaidWithTheStoreMessage() {
        tile(showStore(), "$1.99").performClick();

        String message = confirmAndRunStore("Buy Twinkle for 1.99?");

        assertEquals(app.getString(R.string.ssiap_error_system), message);
        assertFalse(BookDataManager.getInstance().getBook(10001).bought);
    }

    @Test
    public void withoutNetworkThePurchaseStopsAtTheMessage() {
        // Removing the active network makes the tile click show a toast and start nothing.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);

        tile(showStore(), "$1.99").performClick();

        assertEquals(app.getString(kr.co.sysavan.bodlebookiap.R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void bundleOfferShowsBothPricesAndTheDiscount() {
        // Bingo (10002) is in the prefer100 include list, so its click opens the bundle offer
        // instead of the purchase confirmation.
        tile(showStore(), "$2.99").performClick();

        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer instanceof PreferDialog);
        // The offer shows both prices without the currency sign, and the discount text is the
        // config value as given.
        assertEquals("2.99", ((TextView) offer.findViewById(kr.co.sysavan.bodlebookiap.R.id.tv_single_price)).getText().toString());
        assertEquals("4.99", ((TextView) offer.findViewById(kr.co.sysavan.bodlebookiap.R.id.tv_price_after)).getText().toString());
        assertEquals("40%", ((TextView) offer.findViewById(kr.co.sysavan.bodlebookiap.R.id.tv_discount_percent)).getText().toString());

        // buying the single book from the offer goes to the store (no second offer)
        offer.findViewById(kr.co.sysavan.bodlebookiap.R.id.btn_buy_single_item).performClick();
        assertFalse(offer.isShowing());
        assertEquals(app.getString(R.string.ssiap_error_system), confirmAndRunStore("Buy Bingo for 2.99?"));
    }

    private PackagePreviewActivity openPreview() {
        // The package tile opens PackagePreviewActivity rather than a purchase; the test builds
        // that screen from the started intent.
        tile(showStore(), "$4.99").performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(PackagePreviewActivity.class.getName(), intent.getComponent().getClassName());
        PackagePreviewActivity preview = Robolectric.buildActivity(PackagePreviewActivity.class, intent).setup().get();
        idle();
        return preview;
    }

    @Test
    public void packagePreviewShowsChaptersVideoAndLikeCountAndBuysBehindTheKidsLock() throws Exception {
        // try-with-resources closes the counter server when the test ends; the two likes come
        // before the preview opens, so its first fetch sees them.
        try (LikeCounterServer counter = LikeCounterServer.start()) {
            counter.like(COUNTER_KEY);
            counter.like(COUNTER_KEY);
            PackagePreviewActivity preview = openPreview();

            View root = preview.findViewById(android.R.id.content);
            assertTrue(texts(root).contains("Collection|$4.99|Collection with 3 songs|"));
            List<RecyclerView> lists = new ArrayList<>();
            collect(root, RecyclerView.class, lists);
            // The first RecyclerView lists the package's three chapters, and the video starts on
            // the first chapter's song1.mp4.
            assertEquals(3, lists.get(0).getAdapter().getItemCount());
            List<VideoView> videos = new ArrayList<>();
            collect(root, VideoView.class, videos);
            assertTrue(shadowOf(videos.get(0)).getVideoPath().endsWith("song1.mp4"));

            // The count arrives over the network, so StoreCatalog.pump retries the check until the
            // text reads "2 likes".
            assertTrue(StoreCatalog.pump(() -> {
                TextView likes = preview.findViewById(kr.co.sysavan.bodlebookiap.R.id.like_count);
                return likes.isShown() && "2 likes".contentEquals(likes.getText());
            }));

            // buy: the kids lock first
            List<View> buttons = new ArrayList<>();
            collect(root, android.widget.Button.class, (List) buttons);
            // The first Button in the tree is the buy button; with kidslock_purchase_item true it
            // opens the kids lock first.
            buttons.get(0).performClick();
            Dialog lock = ShadowDialog.getLatestDialog();
            assertTrue(lock instanceof kr.co.sysavan.bodlebookiap.dialog.KidsLockDialog);
            // Each of the three slots shows a digit as an image; the test reads each digit and
            // taps the number button with the same digit.
            for (int slot : new int[] {kr.co.sysavan.bodlebookiap.R.id.input_number_1, kr.co.sysavan.bodlebookiap.R.id.input_number_2, kr.co.sysavan.bodlebookiap.R.id.input_number_3}) {
                int digit = shownDigit((ImageView) lock.findViewById(slot));
                lock.findViewById(app.getResources().getIdentifier("number_" + digit, "id", app.getPackageName())).performClick();
            }
            idle();

            assertFalse(lock.isShowing());
            // A correct code closes the lock and finishes the preview, and the confirmation then
            // appears over the main screen.
            assertTrue(preview.isFinishing());
            // the preview has closed itself: the store's answer reaches the main screen
            assertEquals(app.getString(R.string.ssiap_error_system), confirmAndRunStore("Buy Collection for 4.99?"));
            assertFalse(BookDataManager.getInstance().getBook(10100).bought);
        }
    }

    @Test
    public void packagePreviewShowsTheChapterIconsOfAnUnownedPack() throws Exception {
        RecyclerView chapters = firstOf(openPreview(), RecyclerView.class);

        // Icons load asynchronously, so the list is laid out again on each try until all three
        // children have a drawable.
        assertTrue(StoreCatalog.pump(() -> {
            chapters.measure(0, 0);
            chapters.layout(0, 0, 1000, 200);
            for (int i = 0; i < chapters.getChildCount(); i++) {
                if (((ImageView) chapters.getChildAt(i)).getDrawable() == null) return false;
            }
            return chapters.getChildCount() == 3;
        }));
    }

    /**
     * Maps the slot's drawable back to its resource name and parses the part after
     * "kidslock_num_"; for example, kidslock_num_7 gives 7.
     */
    private int shownDigit(ImageView slot) {
        String name = app.getResources().getResourceEntryName(shadowOf(slot.getDrawable()).getCreatedFromResId());
        return Integer.parseInt(name.substring("kidslock_num_".length()));
    }

    @Test
    public void aWrongKidsLockCodeOrClosingItBuysNothing() {
        PackagePreviewActivity preview = openPreview();
        List<View> buttons = new ArrayList<>();
        collect(preview.findViewById(android.R.id.content), android.widget.Button.class, (List) buttons);
        buttons.get(0).performClick();
        Dialog lock = ShadowDialog.getLatestDialog();

        int first = shownDigit((ImageView) lock.findViewById(kr.co.sysavan.bodlebookiap.R.id.input_number_1));
        // (first + 1) % 10 always differs from the shown digit, for example 9 becomes 0, so the
        // code is wrong and the lock stays open.
        lock.findViewById(app.getResources().getIdentifier("number_" + ((first + 1) % 10), "id", app.getPackageName())).performClick();
        assertTrue(lock.isShowing());

        lock.findViewById(kr.co.sysavan.bodlebookiap.R.id.btn_close).performClick();
        idle();
        assertFalse(lock.isShowing());
        // Closing the lock keeps the preview open and starts no store.
        assertFalse(preview.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void theChosenChapterPlaysAgainAfterTheScreenIsRecreated() {
        tile(showStore(), "$4.99").performClick();
        org.robolectric.android.controller.ActivityController<PackagePreviewActivity> controller =
                Robolectric.buildActivity(PackagePreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        RecyclerView chapters = firstOf(controller.get(), RecyclerView.class);
        // The list is measured and laid out by hand so it has child views to click.
        chapters.measure(0, 0);
        chapters.layout(0, 0, 1000, 200);
        // Child 1 is the second chapter, whose video is song2.mp4.
        chapters.getChildAt(1).performClick();
        assertTrue(shadowOf(firstOf(controller.get(), VideoView.class)).getVideoPath().endsWith("song2.mp4"));

        // recreate destroys the screen and builds a new one; the chosen chapter must survive
        // through the saved state.
        controller.recreate();

        assertTrue(shadowOf(firstOf(controller.get(), VideoView.class)).getVideoPath().endsWith("song2.mp4"));
    }

    /**
     * Returns the first view of the type under the content view; get(0) throws when there is none.
     */
    private static <T extends View> T firstOf(Activity activity, Class<T> type) {
        List<T> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), type, found);
        return found.get(0);
    }

    @Test
    public void withoutTheCounterTheLikeCountStaysHidden() throws Exception {
        PackagePreviewActivity preview = openPreview();
        // No counter server runs here; the wait gives the failed request time to end before the
        // looper is drained.
        Thread.sleep(500);
        idle();
        assertFalse(preview.findViewById(kr.co.sysavan.bodlebookiap.R.id.like_count).isShown());
    }

    @Test
    public void previewPagerShowsThePreviewImagesAndBuysThePackage() {
        // The dialog is shown over the main screen directly, without going through a tile.
        PreviewDialog dialog = new PreviewDialog(main, BookDataManager.getInstance().getBook(10100));
        dialog.show();
        idle();

        ViewPager pager = dialog.findViewById(kr.co.sysavan.bodlebookiap.R.id.vp_preview);
        assertEquals(2, pager.getAdapter().getCount());
        ViewGroup dots = dialog.findViewById(kr.co.sysavan.bodlebookiap.R.id.ll_page_indicator);
        assertEquals(2, dots.getChildCount());
        // One dot per preview page, and the selected dot follows the current page.
        assertTrue(dots.getChildAt(0).isSelected());
        pager.setCurrentItem(1);
        assertTrue(dots.getChildAt(1).isSelected());
        assertFalse(dots.getChildAt(0).isSelected());

        dialog.findViewById(kr.co.sysavan.bodlebookiap.R.id.btn_buy).performClick();
        // The buy button closes the dialog before the purchase confirmation appears.
        assertFalse(dialog.isShowing());
        // a package bought from its preview goes to the store directly
        assertEquals(app.getString(R.string.ssiap_error_system), confirmAndRunStore("Buy Collection for 4.99?"));
    }

    @Test
    public void aPackageHoldingAnOwnedBookAsksBeforeItIsBought() {
        // Owning book 10001 first makes the package purchase show the warning about included
        // books.
        BookDataManager.getInstance().purchaseBook(BookDataManager.getInstance().getBook(10001));
        PreviewDialog dialog = new PreviewDialog(main, BookDataManager.getInstance().getBook(10100));
        dialog.show();
        idle();

        dialog.findViewById(kr.co.sysavan.bodlebookiap.R.id.btn_buy).performClick();

        assertEquals(app.getString(kr.co.sysavan.bodlebookiap.R.string.package_item_include_other_item_warning), latestMessage());
        // Nothing is started until the warning is accepted.
        assertNull(shadowOf(app).getNextStartedActivity());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(app.getString(R.string.ssiap_error_system), confirmAndRunStore("Buy Collection for 4.99?"));
    }

    @Test
    public void restoredPurchasesAreGranted() throws Exception {
        // A purchased order for item 10002 is written into the purchase database before
        // PurchaseManager is started again, so the new instance finds it there.
        new kr.co.sysavan.ssiap.db.PurchaseDatabase(app).insertOrder("order1", "bodlebookiap_googlemarket_10002",
                kr.co.sysavan.ssiap.billing.Consts.PurchaseState.PURCHASED, 1L, "", "{}", "s");
        PurchaseManager.cleanup();
        PurchaseManager.init(app, PurchaseManager.StoreType.GoogleStoreV3);

        // onRestored is called directly, as after a finished restore, so the stored order is
        // granted.
        new StoreEventSubscriber.RestoreListener(main, StoreEventSubscriber.getInstance()).onRestored();

        assertTrue(BookDataManager.getInstance().getBook(10002).bought);
        assertTrue(AlbumSelection.contains(2));
        // Only the item in the stored order is granted; book 10001 stays unbought.
        assertFalse(BookDataManager.getInstance().getBook(10001).bought);
    }
}
