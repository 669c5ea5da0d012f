/*
 * Each binder calls the AlbumViewHolder method that matches its own type.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

public interface Binder {
    void accept(AlbumAdapter.AlbumViewHolder holder);
}
