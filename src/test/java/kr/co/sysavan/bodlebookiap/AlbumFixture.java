/*
 * Builds in one constructor the state the album screens expect after the cover screen: a started
 * patch server holding two chapter archives and their icons, version and list files in the app's
 * files dir, book 1 marked bought, and the data singletons reset and loaded from those files.
 * installChapter then puts an archive where a download would, pump drives the main looper until a
 * condition holds, and stop clears the singletons for the next test.
 */
package kr.co.sysavan.bodlebookiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.android_npk2.NpkPacker;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.ui.AlbumPlayer;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.PatchServer;

/**
 * The album's content as the cover screen leaves it: a bought book (id 1) with chapters 101 and
 * 102 (102 with a translation), their NPK archives (song.mp4, s.jpg) and icons on the patch-server
 * stand-in, the list file
 * cached by SSPatcher and the catalog loaded.
 */
public final class AlbumFixture {
    public final PatchServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * The exact archive bytes for each chapter id; the server serves them and installChapter
     * writes them, so both copies are identical.
     */
    public final Map<Integer, byte[]> npks = new HashMap<>();

    public AlbumFixture(File root) throws Exception {
        // Reported as mounted so the code under test sees external storage as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new PatchServer(root);
        server.start();
        BodlebookApplication.applySettings();
        UiUtils.init(app);
        AnalyticsTracker.getInstance().init(app);
        // PurchaseManager's instance is cleared before init, so no manager from an earlier test
        // survives into this one.
        reset(PurchaseManager.class);
        PurchaseManager.init(app, PurchaseManager.StoreType.GoogleStoreV3);
        JSONArray chapters = new JSONArray();
        for (int id : new int[] {101, 102}) {
            File song = new File(root, id + "-song.mp4");
            // Each chapter gets an eight-second silent WAV stored as song.mp4 and the PNG stored
            // as s.jpg.
            Files.write(song.toPath(), wav());
            File shot = new File(root, id + "-s.jpg");
            Files.write(shot.toPath(), png());
            Map<String, File> entries = new HashMap<>();
            entries.put("song.mp4", song);
            entries.put("s.jpg", shot);
            File npk = new File(root, id + ".npk");
            NpkPacker.pack(npk, entries);
            byte[] bytes = Files.readAllBytes(npk.toPath());
            npks.put(id, bytes);
            // server.put returns the checksum of what it now serves; the chapter JSON below
            // carries it along with the URL and size.
            String npkMd5 = server.put("/bodlebookiap/books/" + id + ".npk", bytes);
            // The icon is the same PNG as the screenshot.
            byte[] icon = Files.readAllBytes(shot.toPath());
            String iconMd5 = server.put("/bodlebookiap/icons/" + id + ".jpg", icon);
            chapters.put(new JSONObject().put("book_id", id)
                    .put("book_img", new JSONObject().put("url", server.url("/bodlebookiap/icons/" + id + ".jpg"))
                            .put("checksum", iconMd5).put("size", icon.length))
                    .put("book_data", new JSONObject().put("url", server.url("/bodlebookiap/books/" + id + ".npk"))
                            .put("checksum", npkMd5).put("size", bytes.length)));
        }
        // Book 1 lists chapters 101 and 102 in include_book_ids; its store images point at paths
        // where nothing was put, with empty checksums.
        JSONObject book = new JSONObject().put("book_id", 1).put("book_app_id", "book1").put("book_price", "1.99")
                .put("book_price_desc", "$1.99").put("book_img_root", "").put("is_pkg_item", 0).put("item_mark", 0)
                .put("item_state", 0).put("price_state", 0).put("item_name", "Book one")
                .put("store_img", new JSONObject().put("url", server.url("/bodlebookiap/store/1.png")).put("checksum", ""))
                .put("store_bought_img", new JSONObject().put("url", server.url("/bodlebookiap/store/1b.png")).put("checksum", ""))
                .put("include_book_ids", new JSONArray().put(101).put(102));
        // Only chapter 102 has a translation entry.
        JSONObject list = new JSONObject().put("song_list", chapters).put("store_list", new JSONArray().put(book))
                .put("config", new JSONArray()).put("translation_list", new JSONArray().put(new JSONObject().put("book_id", 102)
                        .put("book_title", "Little Star").put("book_text", "Twinkle, twinkle, little star")));
        // publish returns the version document, which is written as version.json beside the list.
        String version = server.publish("/version", "/list.json", "list.json", list.toString(), 1.0, new JSONArray());
        Files.write(new File(app.getFilesDir(), "version.json").toPath(), version.getBytes(StandardCharsets.UTF_8));
        // list.json holds the list as a JSON string inside a data field, not as a nested object.
        Files.write(new File(app.getFilesDir(), "list.json").toPath(),
                new JSONObject().put("data", list.toString()).toString().getBytes(StandardCharsets.UTF_8));

        // Book 1 is marked bought before the reload and before AlbumSelection takes the sorted
        // bought ids.
        UiUtils.setBoolean("bought_item_1", true);
        // Singletons are cleared only after the files are written and before setApplication and
        // reload, so the fresh instances are set up after this content is in place.
        reset(SSPatcher.class);
        reset(SSWebLog.class);
        SSWebLog.getInstance().setDefaultInfo(app, "bodlebook_android_googlemarket", "bodlebook", "galtab");
        reset(BookDataManager.class);
        reset(GiftManager.class);
        SSPatcher.inst().setApplication(app);
        BookDataManager.getInstance().setApplication(app);
        BookDataManager.getInstance().reload(true);
        AlbumSelection.init(app, BookDataManager.getInstance().getSortedBoughtIds());
        GiftManager.getInstance().init(app);
        // EventBus throws if the same subscriber registers twice, and AlbumPlayer's instance isn't
        // reset here, so it may already be registered from an earlier fixture.
        if (!EventBus.getDefault().isRegistered(AlbumPlayer.getInstance())) {
            EventBus.getDefault().register(AlbumPlayer.getInstance());
        }
    }

    /** The chapter's archive in the paid-item folder, as a finished download leaves it. */
    public File installChapter(int id) throws Exception {
        File file = chapterFile(id);
        // The folder may not exist yet on a fresh run.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), npks.get(id));
        // setChecked(true) acts on the chapter in BookDataManager's current instance, so a later
        // reset loses it.
        BookDataManager.getInstance().getChapter(id).setChecked(true);
        return file;
    }

    public File chapterFile(int id) {
        // AppConfig.paidItemGroup and the chapter's local path together decide the location inside
        // the external files dir.
        return new File(app.getExternalFilesDir(null),
                AppConfig.paidItemGroup + "/" + BookDataManager.getInstance().getChapter(id).bookData.localPath);
    }

    /** Stops the server and drops the singletons made here, so the next test starts as a new process. */
    public void stop() throws Exception {
        // PurchaseManager is not cleared here; the next fixture clears it before its own init.
        server.stop();
        reset(SSPatcher.class);
        reset(BookDataManager.class);
        reset(GiftManager.class);
        reset(SSWebLog.class);
    }

    /**
     * Runs the main looper, moving the clock on, until done holds (IO and player threads answer
     * meanwhile); false after 15 s.
     */
    public static boolean pump(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            // Each round runs the due main-looper tasks and moves the looper clock 10 ms, then
            // sleeps 20 ms of real time for other threads. The 15 s limit is real time, so at most
            // about 750 rounds, about 7.5 s of looper time, pass.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** Eight seconds of silence as 8 kHz 16-bit mono WAV: media the player can read. */
    public static byte[] wav() {
        // 128000 bytes = 8000 samples/s x 2 bytes x 8 s; the buffer starts zeroed, so every sample
        // is silence.
        int data = 128000;
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The RIFF size 36 + data counts everything after its own 8-byte header: 44 + 128000 - 8.
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + data).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        // fmt chunk: size 16, PCM format 1, one channel, 8000 Hz, byte rate 16000 (8000 x 2),
        // block align 2, 16 bits per sample.
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(data);
        return b.array();
    }

    /** A 2x2 grey PNG (the chapter's icon and screenshot). */
    public static byte[] png() {
        return java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAADklEQVR4nGNoAAMGCAUAKg4GARWeQtcAAAAASUVORK5CYII=");
    }

    /** A fresh singleton, as in a new process. */
    private static void reset(Class<?> singleton) throws Exception {
        // Needs a static field named instance, or getDeclaredField throws NoSuchFieldException;
        // the null receiver in set works because the field is static.
        java.lang.reflect.Field f = singleton.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }
}
