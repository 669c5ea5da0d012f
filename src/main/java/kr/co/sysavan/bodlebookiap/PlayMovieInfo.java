/*
 * Keeps a movie playlist of chapter ids, a current index and a play mode, writes them as JSON, and
 * rebuilds them from such JSON in the string constructor. makePlayList fills the list from a
 * chosen item and the selected album ids, keeping only chapters that BookDataManager returns and
 * that are checked, optionally shuffled. The index then steps forward or back with wrap-around,
 * and getCurrentItem resolves the id at that index to an AlbumItem.
 */
package kr.co.sysavan.bodlebookiap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kr.co.sysavan.bodlebookiap.album.AlbumIds;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PlayMovieInfo {
   public static final String TAG = "PlayMovieInfo";
   public static final int ALBUM_ITEM_ID_ALL = -1;
   public static final Companion Companion = new Companion();
   private ArrayList<Integer> itemIdsToPlay = new ArrayList<>();
   /**
    * -1 means no current item; getCurrentItem must not be called until makePlayList or setPlayIdx
    * puts the index in range.
    */
   private int playIdx = -1;
   private PlayMode playMode = PlayMode.General;

   public static final class Companion {
      private Companion() {
      }
   }

   public enum PlayMode {
      General,
      PlayAll
   }

   public PlayMovieInfo() {
      this.itemIdsToPlay = new ArrayList<>();

      try {
         // reads back the serialized default state
         JSONObject object = new JSONObject(getJSONString());
         this.playIdx = object.getInt("playindex");
         this.playMode = PlayMode.values()[object.getInt("playmode")];
         JSONArray items = object.getJSONArray("items");
         int length = items.length();
         for (int i = 0; i < length; i++) {
            this.itemIdsToPlay.add(Integer.valueOf(items.getInt(i)));
         }
      } catch (Exception e) {
         Logger.error(TAG, "", e);
      }

      // Whatever was read above, a new instance ends with an empty playlist and index -1; only the
      // play mode that was read back remains.
      this.itemIdsToPlay = new ArrayList<>();
      this.playIdx = -1;
   }

   public PlayMovieInfo(String jsonObject) {
      this.itemIdsToPlay = new ArrayList<>();

      try {
         // reads back the serialized default state
         JSONObject object = new JSONObject(getJSONString());
         this.playIdx = object.getInt("playindex");
         this.playMode = PlayMode.values()[object.getInt("playmode")];
         JSONArray items = object.getJSONArray("items");
         int length = items.length();
         for (int i = 0; i < length; i++) {
            this.itemIdsToPlay.add(Integer.valueOf(items.getInt(i)));
         }
      } catch (Exception e) {
         Logger.error(TAG, "", e);
      }

      this.itemIdsToPlay = new ArrayList<>();

      try {
         // Fields are filled in order, so if parsing fails partway the index, mode and ids read
         // before the failure remain; the raw text, or an empty string for null, is then logged as
         // an event.
         JSONObject object = new JSONObject(jsonObject);
         this.playIdx = object.getInt("playindex");
         // playmode holds the enum ordinal, so reordering PlayMode changes how stored JSON is
         // read; an ordinal outside 0..1 throws and is caught below.
         this.playMode = PlayMode.values()[object.getInt("playmode")];
         JSONArray items = object.getJSONArray("items");
         int length = items.length();
         for (int i = 0; i < length; i++) {
            this.itemIdsToPlay.add(Integer.valueOf(items.getInt(i)));
         }
      } catch (Exception e) {
         SSWebLog.Companion.getInstance().addEventLog("play_movie_info_error", "movie_info", jsonObject == null ? "" : jsonObject);
         Logger.error(TAG, "", e);
      }
   }

   public final int getPlayIdx() {
      return this.playIdx;
   }

   public final void setPlayIdx(int playIdx) {
      this.playIdx = playIdx;
   }

   /**
    * Resets the index to 0 and picks the mode: -1 plays everything selected, and any other id
    * plays in General mode. Returns whether at least one id passed the checked filter.
    */
   public final boolean makePlayList(int itemId, List<Integer> selectedAlbumIds, boolean shuffle) {
      this.playIdx = 0;
      this.playMode = itemId == ALBUM_ITEM_ID_ALL ? PlayMode.PlayAll : PlayMode.General;

      ArrayList<Integer> albumIds = new ArrayList<>();
      if (itemId != ALBUM_ITEM_ID_ALL) {
         if (!AlbumIds.isAlbumId(itemId)) {
            albumIds.add(Integer.valueOf(itemId));
         } else {
            // starts at the chosen album and wraps around the selection
            int index = selectedAlbumIds.indexOf(itemId);
            // For selected [10, 20, 30, 40] and itemId 30, index is 2, giving [30, 40] then [10,
            // 20], so albumIds becomes [30, 40, 10, 20]; itemId must be in selectedAlbumIds,
            // because an index of -1 makes subList throw.
            albumIds.addAll(selectedAlbumIds.subList(index, selectedAlbumIds.size()));
            selectedAlbumIds = selectedAlbumIds.subList(0, index);
            albumIds.addAll(selectedAlbumIds);
         }
      } else {
         albumIds.addAll(selectedAlbumIds);
      }

      this.itemIdsToPlay.clear();
      for (Integer id : albumIds) {
         // Ids whose chapter is unknown or unchecked are dropped, so the playlist can be shorter
         // than albumIds, or empty.
         AlbumItem item = BookDataManager.getInstance().getChapter(id.intValue());
         if (item != null && item.isChecked()) {
            this.itemIdsToPlay.add(id);
         }
      }

      if (shuffle) {
         Collections.shuffle(this.itemIdsToPlay);
         // In General mode the chosen item, if it made the playlist, is moved to the front after
         // shuffling, so it still plays first.
         if (this.playMode == PlayMode.General) {
            // remove gets an Integer, so it removes by value rather than by position.
            if (this.itemIdsToPlay.remove(Integer.valueOf(itemId))) {
               this.itemIdsToPlay.add(0, Integer.valueOf(itemId));
            }
         }
      }

      return this.itemIdsToPlay.size() > 0;
   }

   public final PlayMode getPlayMode() {
      return this.playMode;
   }

   /**
    * For a PlayAll list of ids 3 and 5 at index 0, this yields playindex 0, playmode 1 and items
    * [3,5]; on a JSON error it falls back to "{}".
    */
   public final String getJSONString() {
      String json;
      try {
         JSONObject object = new JSONObject();
         object.put("playindex", this.playIdx);
         object.put("playmode", this.playMode.ordinal());
         JSONArray items = new JSONArray();
         for (Integer id : this.itemIdsToPlay) {
            items.put(id.intValue());
         }
         object.put("items", items);
         json = object.toString();
      } catch (Exception e) {
         Logger.error(TAG, "", e);
         json = "{}";
      }
      return json;
   }

   public final AlbumItem getCurrentItem() {
      // Throws if playIdx is outside the list, such as -1 or any index on an empty list.
      int id = this.itemIdsToPlay.get(this.playIdx).intValue();
      AlbumItem item = BookDataManager.getInstance().getChapter(id);
      return item;
   }

   /**
    * Wraps around: at index 0 of a three-item list the index becomes 2, and getNextItem likewise
    * moves from 2 back to 0.
    */
   public final AlbumItem getPrevItem() {
      int prev = this.playIdx;
      if (prev - 1 < 0) {
         prev = this.itemIdsToPlay.size();
      }

      this.playIdx = prev - 1;
      return this.getCurrentItem();
   }

   public final AlbumItem getNextItem() {
      if (this.playIdx + 1 >= this.itemIdsToPlay.size()) {
         this.playIdx = 0;
      } else {
         this.playIdx++;
      }

      return this.getCurrentItem();
   }

   public final ArrayList<Integer> getPlayList() {
      // Returns the live list, so changes made by a caller alter this playlist.
      return this.itemIdsToPlay;
   }

   public final void setPlayPrevItem() {
      int prev = this.playIdx;
      if (prev - 1 < 0) {
         prev = this.itemIdsToPlay.size();
      }

      this.playIdx = prev - 1;
   }

   public final void setPlayNextItem() {
      if (this.playIdx + 1 >= this.itemIdsToPlay.size()) {
         this.playIdx = 0;
      } else {
         this.playIdx++;
      }
   }
}
