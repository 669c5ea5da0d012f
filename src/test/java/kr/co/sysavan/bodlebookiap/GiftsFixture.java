/*
 * Prepares the catalog a test reads. The constructor starts the server. load publishes the
 * caller's books and config rows with chapters 11 to 14, writes the version and list files into
 * the app's files folder, and rebuilds the SSPatcher and BookDataManager singletons from them.
 * stop undoes this at the end of each test.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Application;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.sspatcher.Pump;
import kr.co.sysavan.sspatcher.SSPatcher;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import stubs.server.PatchServer;

/**
 * On the started app (BodlebookApplication), a catalog as the cover screen leaves it: the list file
 * cached by SSPatcher (served by the patch server stand-in, chapter icons included) and
 * BookDataManager loaded from it. Books are {@link #book}s; chapters 11..14 exist.
 */
public final class GiftsFixture {
    public final Application app = RuntimeEnvironment.getApplication();
    public final PatchServer server;

    public GiftsFixture(File root) throws Exception {
        server = new PatchServer(root);
        server.start();
    }

    /** A store book of the given chapters; giftDay > 0 makes it the gift of that day. */
    public JSONObject book(int id, int giftDay, int... chapters) throws Exception {
        // The store and bought images share one object pointing at /bodlebookiap/store/<id>.png
        // with checksum "0". For example, book(7, 0, 11, 12) gives book_app_id "book7",
        // giftdownload 0 and include_book_ids [11,12].
        JSONObject img = new JSONObject().put("url", server.url("/bodlebookiap/store/" + id + ".png")).put("checksum", "0");
        return new JSONObject().put("book_id", id).put("book_app_id", "book" + id).put("book_price", "0")
                .put("book_price_desc", "Free").put("book_img_root", "").put("is_pkg_item", 0).put("item_mark", 0)
                .put("item_state", 1).put("price_state", 0).put("item_name", "Book " + id)
                .put("store_img", img).put("store_bought_img", img).put("giftdownload", giftDay)
                .put("include_book_ids", new JSONArray(chapters));
    }

    /** Publishes the list (books, chapters 11..14, config rows), caches it and reloads the catalog. */
    public void load(JSONArray books, JSONArray config) throws Exception {
        JSONArray chapters = new JSONArray();
        // Every chapter gets the same icon file, read from a path relative to the working
        // directory.
        byte[] icon = Files.readAllBytes(new File("stubs/data/start/chapter1.png").toPath());
        for (int id = 11; id <= 14; id++) {
            String path = "/bodlebookiap/icons/" + id + ".png";
            // The value put returns is recorded as the icon's checksum, with its true size. The
            // npk entries only carry checksum "0" and size 1.
            String md5 = server.put(path, icon);
            chapters.put(new JSONObject().put("book_id", id)
                    .put("book_img", new JSONObject().put("url", server.url(path)).put("checksum", md5).put("size", icon.length))
                    .put("book_data", new JSONObject().put("url", server.url("/bodlebookiap/npk/" + id + ".npk"))
                            .put("checksum", "0").put("size", 1)));
        }
        String list = new JSONObject().put("store_list", books).put("song_list", chapters).put("config", config).toString();
        // The version text publish returns is written beside the list, as if SSPatcher had cached
        // both.
        String version = server.publish("/version", "/list.json", "list.json", list, 1.0, new JSONArray());
        Files.write(new File(app.getFilesDir(), "version.json").toPath(), version.getBytes(StandardCharsets.UTF_8));
        // The cached list file wraps the list JSON as a string under "data".
        Files.write(new File(app.getFilesDir(), "list.json").toPath(),
                new JSONObject().put("data", list).toString().getBytes(StandardCharsets.UTF_8));
        // Both singletons are reset before setApplication and reload, so the catalog comes from
        // these files and not from an earlier test's state.
        reset(SSPatcher.class);
        reset(BookDataManager.class);
        SSPatcher.inst().setApplication(app);
        BookDataManager.getInstance().setApplication(app);
        BookDataManager.getInstance().reload(true);
        // The album selection starts from the reloaded catalog's bought ids, in the order
        // getSortedBoughtIds gives.
        AlbumSelection.init(app, BookDataManager.getInstance().getSortedBoughtIds());
    }

    /** A config row of the list ("k", "v"; kind "file" for a file entry). */
    public static JSONObject config(String key, String value, String kind) throws Exception {
        JSONObject row = new JSONObject().put("k", key).put("v", value);
        // Without a kind, the row has no "vt" key at all.
        return kind != null ? row.put("vt", kind) : row;
    }

    /** Stops the server and leaves no catalog or album selection to the next test's app. */
    public void stop() throws Exception {
        server.stop();
        AlbumSelection.clear();
        reset(BookDataManager.class);
        reset(SSPatcher.class);
    }

    /** Runs the main looper until done holds (IO threads answer meanwhile); false after 15 s. */
    public static boolean pump(BooleanSupplier done) throws InterruptedException {
        return Pump.until(done);
    }

    public static void reset(Class<?> singleton) throws Exception {
        Pump.reset(singleton);
    }
}
