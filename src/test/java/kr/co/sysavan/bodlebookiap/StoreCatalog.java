/*
 * Builds store catalogs as JSON, publishes them to a local PatchServer and puts the app into the
 * state the store tests need. sync() resets the SSPatcher, BookDataManager and SSWebLog
 * singletons, publishes the catalog under VERSION_PATH and runs a patch, pumping the main looper
 * until it completes. It then reloads BookDataManager and seeds AlbumSelection with the bought
 * ids. startMain() fakes a connected Wi-Fi network and mounted storage before building
 * MainActivity, and showTab() with collect() finds the views a tab shows. stopMain() and reset()
 * undo the EventBus registrations and the singletons, so the next test starts afresh.
 */
package kr.co.sysavan.bodlebookiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.sspatcher.Pump;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubs.server.PatchServer;

/**
 * Test data of the store area: a catalog (list file) on the patch stand-in, synced by SSPatcher and
 * loaded by BookDataManager as the cover screen does it (the manifest's Application has started the
 * app before each test).
 */
final class StoreCatalog {
    /**
     * sync() both publishes the catalog under this path and gives it to the patcher as the version
     * URL, so the two always agree.
     */
    static final String VERSION_PATH = "/version/bodlebookiap_android_googlemarket_galtab";

    /** One chapter (song_list entry) with its icon and NPK data file. */
    static JSONObject chapter(int id) throws Exception {
        // All checksums are "0". A test that needs a file actually served replaces its url with
        // one on PatchServer, as StoreTabTest does for the chapter icons.
        return new JSONObject().put("book_id", id)
                .put("book_img", new JSONObject().put("url", "http://files.example/bodlebookiap/icon" + id + ".png").put("checksum", "0").put("size", 1))
                .put("book_data", new JSONObject().put("url", "http://files.example/bodlebookiap/song" + id + ".npk").put("checksum", "0").put("size", 100));
    }

    /** One store item (store_list entry). */
    static JSONObject book(int id, String name, String price, boolean pkg, int... chapters) throws Exception {
        // The chapter ids become include_book_ids, and their count appears in dialog_feature_text.
        // For example, book(10100, "Collection", "4.99", true, 1, 2, 4) gives "Collection with 3
        // songs".
        JSONArray ids = new JSONArray();
        for (int c : chapters) {
            ids.put(c);
        }
        // A price of "0" gets the description Free, and any other price gets "$" in front, so
        // "1.99" becomes "$1.99". item_state and price_state start at 1, and callers may override
        // item_state afterwards.
        return new JSONObject().put("book_id", id).put("book_app_id", "bodlebookiap.book" + id)
                .put("book_price", price).put("book_price_desc", "0".equals(price) ? "Free" : "$" + price)
                .put("book_img_root", "").put("is_pkg_item", pkg ? 1 : 0).put("item_mark", 0)
                .put("item_state", 1).put("price_state", 1).put("item_name", name)
                .put("store_img", new JSONObject().put("url", "http://files.example/bodlebookiap/store" + id + ".png").put("checksum", "0"))
                .put("store_bought_img", new JSONObject().put("url", "http://files.example/bodlebookiap/bought" + id + ".png").put("checksum", "0"))
                .put("include_book_ids", ids)
                .put("dialog_feature_text", name + " with " + chapters.length + " songs");
    }

    /**
     * One config row, with the key under k and the value under v.
     */
    static JSONObject config(String key, String value) throws Exception {
        return new JSONObject().put("k", key).put("v", value);
    }

    /** Publishes the catalog, runs the patch from screen and loads the synced catalog. */
    static void sync(PatchServer server, Activity screen, JSONObject catalog) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The singletons are reset first, so the patch and the reload below see state built only
        // from this catalog.
        fresh(SSPatcher.class);
        fresh(BookDataManager.class);
        fresh(SSWebLog.class);
        server.publish(VERSION_PATH, "/list/list_1.json", "list_1.json", catalog.toString(), 0.0, new JSONArray());
        // A one-element array lets the completion lambda set a flag that the pump condition reads.
        final boolean[] done = {false};
        SSPatcher patcher = SSPatcher.inst();
        patcher.setApplication(app);
        patcher.setConfigWithVariant("bodlebookiap_android_googlemarket", app.getPackageName(), "galtab");
        patcher.setVersionUrl(server.url(VERSION_PATH));
        patcher.setParentActivity(screen);
        // Completion is signalled only through the listener below, and the loading is done
        // explicitly after the pump.
        patcher.setProcessDefaultOnPatchComplete(false);
        patcher.setOnPatchCompleteListener(() -> done[0] = true);
        // The listener answers true for every file it is asked about.
        patcher.setOnCheckToBeUpdatedFileListener((data, prev, list) -> true);
        patcher.startPatch();
        // If pump returns false, setup fails here with an AssertionError instead of going on to
        // load the catalog.
        if (!pump(() -> done[0])) {
            throw new AssertionError("patch did not complete");
        }
        // The reload runs only after the patch has completed, so BookDataManager reads the synced
        // list; AlbumSelection is then seeded with the bought ids it reports.
        BookDataManager.getInstance().setApplication(app);
        BookDataManager.getInstance().reload(true);
        AlbumSelection.init(app, BookDataManager.getInstance().getSortedBoughtIds());
    }

    /**
     * Starts the main screen (as the cover screen does, on Wi-Fi) and shows the tab of tabButton;
     * returns the views of type that the tab's list shows.
     */
    static <T extends View> List<T> showTab(MainActivity main, int tabButton, Class<T> type) {
        // Idling the main looper after the click lets anything the click posted run before the
        // views are read.
        main.findViewById(tabButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View root = main.getWindow().getDecorView();
        // The decor view is measured and laid out at exactly 1024x768 so that lists create their
        // child views; without a layout pass a RecyclerView has no children to collect.
        root.measure(View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(768, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1024, 768);
        List<T> found = new ArrayList<>();
        collect(root, type, found);
        // isShown() is true only when the view and all its ancestors are VISIBLE, so views in
        // hidden parts of the screen are dropped.
        found.removeIf(view -> !view.isShown());
        return found;
    }

    static MainActivity startMain() {
        Application app = RuntimeEnvironment.getApplication();
        // The active network is a connected Wi-Fi network; a test can clear it afterwards to take
        // the no-network path.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    static void stopMain(MainActivity main) {
        // All three are unregistered from the default EventBus, so a finished test's objects do
        // not receive events from the next test.
        EventBus.getDefault().unregister(main);
        EventBus.getDefault().unregister(main.promoHelper);
        EventBus.getDefault().unregister(StoreEventSubscriber.getInstance());
    }

    /**
     * The search is depth-first in child order. A matching view's children are not searched, so a
     * view of the same type nested inside a match is never collected.
     */
    static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** Drops the singletons sync() set up, so the next test's Application starts them afresh. */
    static void reset() throws Exception {
        fresh(SSPatcher.class);
        fresh(BookDataManager.class);
        fresh(SSWebLog.class);
    }

    /** Runs the main looper until done holds (other threads answer meanwhile). */
    static boolean pump(BooleanSupplier done) throws InterruptedException {
        return Pump.until(done);
    }

    /** A fresh singleton, as in a new process. */
    static void fresh(Class<?> singleton) throws Exception {
        Pump.reset(singleton);
    }

    static File temp() throws Exception {
        return java.nio.file.Files.createTempDirectory("store").toFile();
    }
}
