/*
 * A plain ImageView with no setup of its own.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.widget.ImageView;

/** An illustration cell of the story album. */
public class AlbumIllustrationView extends ImageView {
    public AlbumIllustrationView(Context context) {
        super(context);
    }
}
