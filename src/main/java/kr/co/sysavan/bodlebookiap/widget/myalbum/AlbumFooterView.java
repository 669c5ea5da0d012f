/*
 * Labelled choose songs, or done in select mode.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.R;

/** "Choose songs" (long click), or "done" in select mode. */
public class AlbumFooterView extends AlbumButtonView {
    public AlbumFooterView(Context context) {
        super(context, R.string.album_choose_songs, R.string.album_done, 1);
    }
}
