/*
 * A full-width button that uses the same label in both modes, so the select mode never changes its
 * text.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;

import kr.co.sysavan.bodlebookiap.R;

/** The add-songs banner (goes to the store tab). */
public class AlbumBannerView extends AlbumButtonView {
    public AlbumBannerView(Context context) {
        super(context, R.string.album_add_songs, R.string.album_add_songs, 1);
    }

    /** Every book is bought: nothing is left to add. */
    public void markAllBought() {
        // A later setSelectMode call puts album_add_songs back, because both of its labels are
        // that text.
        setText(R.string.album_all_bought);
    }
}
