/*
 * Keeps the selected book ids in a static set and stores them in the MyAlbumInfo preferences as a
 * JSON array string, under a key chosen by content mode. init must run first. It stores the
 * context, loads, seeds the set with all given ids when nothing is saved, and saves. load replaces
 * the in-memory set with the saved state, while the mutators change memory only until save is
 * called.
 */
package kr.co.sysavan.bodlebookiap.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.co.sysavan.bodlebookiap.AppConfig;

import org.json.JSONArray;
import org.json.JSONException;

public class AlbumSelection {
    private static Set<Integer> selectedIds;
    private static final String PREFS_NAME = "MyAlbumInfo";
    /**
     * The key is fixed when the class initializes, so a later contentMode change does not switch
     * keys.
     */
    private static final String PREF_KEY = AppConfig.contentMode == AppConfig.ContentMode.SongMode ? "selected_song" : "selected_tale";
    private static Context appContext;

    public static void init(Context context, List<Integer> bookIds) {
        appContext = context;
        load();
        // An empty set covers both "never saved" and "saved empty", so at init an empty selection
        // always refills with all ids.
        if (selectedIds.isEmpty()) {
            selectedIds.addAll(bookIds);
        }
        save();
    }

    public static void load() {
        selectedIds = new HashSet<>();
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String info = prefs.getString(PREF_KEY, "[]");
        // The default "[]" is skipped, which leaves the set empty.
        if (!TextUtils.isEmpty(info) && !info.equals("[]")) {
            try {
                JSONArray array = new JSONArray(info);
                int size = array.length();
                for (int i=0; i < size; i++) {
                    selectedIds.add(array.getInt(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public static void add(int bookId) {
        selectedIds.add(bookId);
    }

    public static void addAll(Collection<? extends Integer> bookIds) {
        // This is the only mutator that tolerates a call before load; the others use selectedIds
        // directly.
        if (selectedIds == null) {
            return;
        }
        selectedIds.addAll(bookIds);
    }

    public static boolean containsAll(List<Integer> bookIds) {
        return selectedIds.containsAll(bookIds);
    }

    public static List<Integer> difference(List<Integer> local) {
        // The copy keeps local's order and any duplicates. For example, [3,1,2] minus {1} gives
        // [3,2].
        List<Integer> result = new ArrayList<>(local);
        result.removeAll(selectedIds);
        return result;
    }

    public static void remove(int bookId) {
        selectedIds.remove(bookId);
    }

    public static void clear() {
        selectedIds.clear();
    }

    public static boolean contains(int bookId) {
        return selectedIds.contains(bookId);
    }

    public static List<Integer> getSortedSelected() {
        ArrayList<Integer> sorted = new ArrayList<>(selectedIds);
        Collections.sort(sorted);
        return sorted;
    }

    public static void save() {
        SharedPreferences prefs = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String info = "[]";
        // A null or empty set is saved as "[]", which load reads back as empty.
        if (selectedIds != null && selectedIds.size() != 0) {
            JSONArray array = new JSONArray();
            for (Integer bookId : selectedIds) {
                // HashSet order is unspecified, so the stored array order varies; readers sort
                // through getSortedSelected.
                array.put(bookId.intValue());
            }
            info = array.toString();
        }

        // apply updates the in-memory preferences at once and writes to disk in the background.
        prefs.edit().putString(PREF_KEY, info).apply();
    }
}
