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
 * (book 100) holding two chapters (1 and 2), each chapter an NPK archive (song.mp4 + s.jpg), the
 * images the list names, and the list and version files, made from the files in stubs/data/start.
 * URLs carry the app's product prefix ("bodlebookiap"), which the app strips to name local files.
 */
public final class StartContent {
    /** The version file the app asks for: /version/&lt;app id&gt;_&lt;variant&gt;. */
    public static final String VERSION_PATH = "/version/bodlebookiap_galtab";
    public static final int BOOK_ID = 100;
    public static final int[] CHAPTER_IDS = {1, 2};

    private StartContent() {
    }

    /** Puts the content on server (archives are packed in work); returns the list data. */
    public static String publish(PatchServer server, File work) throws IOException {
        File src = new File("stubs/data/start");
        try {
            JSONArray chapters = new JSONArray();
            for (int id : CHAPTER_IDS) {
                Map<String, File> entities = new LinkedHashMap<>();
                entities.put("song.mp4", new File(src, "song.mp4"));
                entities.put("s.jpg", new File(src, "chapter" + id + ".png"));
                File npk = new File(work, "chapter" + id + ".npk");
                NpkPacker.pack(npk, entities);
                chapters.put(new JSONObject().put("book_id", id)
                        .put("book_img", file(server, "images/chapter" + id + ".png", new File(src, "chapter" + id + ".png")))
                        .put("book_data", file(server, "npk/chapter" + id + ".npk", npk)));
            }
            JSONObject book = new JSONObject().put("book_id", BOOK_ID)
                    .put("book_app_id", "bodlebookiap_book" + BOOK_ID)
                    .put("book_price", "0").put("book_price_desc", "Free")
                    .put("book_img_root", "").put("is_pkg_item", 1).put("item_mark", 0)
                    .put("item_state", 1).put("price_state", 0).put("item_name", "Songs 1")
                    .put("include_country", "[]").put("exclude_country", "[]")
                    .put("store_img", file(server, "images/book" + BOOK_ID + ".png", new File(src, "book" + BOOK_ID + ".png")))
                    .put("store_bought_img", file(server, "images/book" + BOOK_ID + "_bought.png", new File(src, "book" + BOOK_ID + "_bought.png")))
                    .put("include_book_ids", new JSONArray(CHAPTER_IDS));
            String list = new JSONObject()
                    .put("store_list", new JSONArray().put(book))
                    .put("song_list", chapters)
                    .toString();
            server.publish(VERSION_PATH, "/bodlebookiap/list.json", "list.json", list, 1.0, new JSONArray());
            return list;
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject file(PatchServer server, String path, File from) throws IOException, JSONException {
        byte[] content = Files.readAllBytes(from.toPath());
        String md5 = server.put("/bodlebookiap/" + path, content);
        return new JSONObject().put("url", server.url("/bodlebookiap/" + path)).put("checksum", md5)
                .put("size", content.length);
    }
}
