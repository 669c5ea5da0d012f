package stubs.data;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import kr.co.sysavan.android_npk2.NpkPacker;
import stubs.server.PatchServer;

/**
 * Stand-in content for the patch server (the company's content server): one free song book
 * (book 100) holding two chapters (1 and 2), each chapter an NPK archive (song.mp4 + s.jpg), and
 * the book the app bundles (book 200, chapter 3: its archive is the app's raw bundled_chapter3),
 * the images the list names, and the list and version files, made from the files in
 * stubs/data/start.
 * URLs carry the app's product prefix ("bodlebookiap"), which the app strips to name local files.
 * For the Store tab: a paid book (101, chapter 4) and a paid package (102, chapters 4 and 5, with
 * preview images, and a preview clip per chapter at its archive's path with mp4 for npk); for the
 * Playground tab: one category with two apps. Its config rows (files, which the patcher downloads):
 * the preview clips (preview_video_&lt;chapter&gt;) and the today-recommendation image (today_recommend_1).
 */
public final class StartContent {
    /** The version file the app asks for: /version/&lt;app id&gt;_&lt;variant&gt;. */
    public static final String VERSION_PATH = "/version/bodlebookiap_android_googlemarket_galtab";
    public static final int BOOK_ID = 100;
    public static final int[] CHAPTER_IDS = {1, 2};
    public static final int BUNDLED_BOOK_ID = 200;
    public static final int BUNDLED_CHAPTER_ID = 3;
    public static final int[] STORE_CHAPTER_IDS = {4, 5};

    private StartContent() {
    }

    /** Puts the content on server (archives are packed in work); returns the list data. */
    public static String publish(PatchServer server, File work) throws IOException {
        File src = new File("stubs/data/start");
        try {
            JSONArray chapters = new JSONArray();
            JSONArray config = new JSONArray();
            for (int id : new int[] {1, 2, 4, 5}) {
                File image = new File(src, "chapter" + (2 - id % 2) + ".png");
                Map<String, File> entities = new LinkedHashMap<>();
                entities.put("song.mp4", new File(src, "song.mp4"));
                entities.put("s.jpg", image);
                File npk = new File(work, "chapter" + id + ".npk");
                NpkPacker.pack(npk, entities);
                chapters.put(new JSONObject().put("book_id", id)
                        .put("book_img", file(server, "images/chapter" + id + ".png", image))
                        .put("book_data", file(server, "npk/chapter" + id + ".npk", npk)));
                if (id >= STORE_CHAPTER_IDS[0]) {
                    config.put(new JSONObject().put("k", "preview_video_" + id).put("vt", "file")
                            .put("v", file(server, "mp4/chapter" + id + ".mp4", new File(src, "song.mp4")).toString()));
                }
            }
            chapters.put(new JSONObject().put("book_id", BUNDLED_CHAPTER_ID)
                    .put("book_img", file(server, "images/chapter" + BUNDLED_CHAPTER_ID + ".png", new File(src, "chapter" + BUNDLED_CHAPTER_ID + ".png")))
                    .put("book_data", file(server, "npk/chapter" + BUNDLED_CHAPTER_ID + ".npk", new File("src/main/res/raw/bundled_chapter3.npk"))));
            JSONObject bundled = book(server, src, BUNDLED_BOOK_ID, "Bundled songs", BUNDLED_CHAPTER_ID);
            JSONObject book = book(server, src, BOOK_ID, "Songs 1", CHAPTER_IDS);
            JSONObject single = book(server, src, 101, "Twinkle Songs", STORE_CHAPTER_IDS[0])
                    .put("book_price", "1.99").put("book_price_desc", "$1.99").put("is_pkg_item", 0);
            JSONObject collection = book(server, src, 102, "Song Collection", STORE_CHAPTER_IDS)
                    .put("book_price", "2.99").put("book_price_desc", "$2.99")
                    .put("dialog_feature_text", "Two songs with their videos")
                    .put("preview_elements", new JSONArray()
                            .put(file(server, "images/preview1.png", new File(src, "chapter1.png")))
                            .put(file(server, "images/preview2.png", new File(src, "chapter2.png"))));
            JSONObject tab = file(server, "images/playground_tab.png", new File(src, "book100.png"));
            JSONObject playground = new JSONObject().put("category_list", new JSONArray().put(new JSONObject()
                    .put("tab_image", tab.getString("url")).put("tab_image_checksum", tab.getString("checksum"))
                    .put("row_list", new JSONArray().put(new JSONObject().put("max_col", 4).put("app_list", new JSONArray()
                            .put(app(server, src, "Games", "kr.co.sysavan.games", "sysgames://open", 1))
                            .put(app(server, src, "Coloring", "kr.co.sysavan.coloring", "syscoloring://open", 2)))))));
            String list = new JSONObject()
                    .put("store_list", new JSONArray().put(book).put(bundled).put(single).put(collection))
                    .put("song_list", chapters)
                    .put("playground", playground)
                    .put("config", config.put(new JSONObject().put("k", "today_recommend_1").put("vt", "file")
                            .put("v", file(server, "images/today_recommend.png", new File(src, "book100.png")).toString())))
                    .toString();
            server.publish(VERSION_PATH, "/bodlebookiap/list.json", "list.json", list, 1.0, new JSONArray());
            return list;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject book(PatchServer server, File src, int id, String name, int... chapterIds) throws IOException, JSONException {
        return new JSONObject().put("book_id", id)
                .put("book_app_id", "bodlebookiap_book" + id)
                .put("book_price", "0").put("book_price_desc", "Free")
                .put("book_img_root", "").put("is_pkg_item", 1).put("item_mark", 0)
                .put("item_state", 1).put("price_state", 0).put("item_name", name)
                .put("include_country", "[]").put("exclude_country", "[]")
                .put("store_img", file(server, "images/book" + id + ".png", new File(src, "book" + (id == BUNDLED_BOOK_ID ? id : BOOK_ID) + ".png")))
                .put("store_bought_img", file(server, "images/book" + id + "_bought.png", new File(src, "book100_bought.png")))
                .put("include_book_ids", new JSONArray(chapterIds));
    }

    /** A Playground app (state 2: listed; the app marks it installed or not). */
    private static JSONObject app(PatchServer server, File src, String name, String pkg, String scheme, int image)
            throws IOException, JSONException {
        JSONObject icon = file(server, "images/app_" + name + ".png", new File(src, "chapter" + image + ".png"));
        return new JSONObject().put("app_id", pkg + "_android_googlemarket").put("bundle_identifier", pkg)
                .put("image", icon.getString("url")).put("image_checksum", icon.getString("checksum"))
                .put("name", name).put("state", 2).put("url_scheme", scheme);
    }

    private static JSONObject file(PatchServer server, String path, File from) throws IOException, JSONException {
        byte[] content = Files.readAllBytes(from.toPath());
        String md5 = server.put("/bodlebookiap/" + path, content);
        return new JSONObject().put("url", server.url("/bodlebookiap/" + path)).put("checksum", md5)
                .put("size", content.length);
    }
}
