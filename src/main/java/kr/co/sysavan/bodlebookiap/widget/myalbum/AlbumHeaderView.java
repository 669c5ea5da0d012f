/*
 * Labelled play all, or select all in select mode.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.R;

/** "Play all", or "select all" in select mode. */
public class AlbumHeaderView extends AlbumButtonView {
    public AlbumHeaderView(Context context) {
        super(context, R.string.album_play_all, R.string.album_select_all, 1);
    }
}
