/*
 * Answers whether a chapter id is in the user's album by delegating to AlbumSelection.contains.
 */
package kr.co.sysavan.bodlebookiap.album;

import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;

/**
 * Which chapter ids belong to the user's album (the chapters chosen in My Album).
 */
public class AlbumIds {
    public static boolean isAlbumId(int id) {
        return AlbumSelection.contains(id);
    }
}
