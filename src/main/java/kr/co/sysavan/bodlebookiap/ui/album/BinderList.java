/*
 * Holds up to five binders for one album row and replays them in insertion order against a holder.
 * Its view type is 1.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class BinderList implements ListItem {
    // max 5 binders
    private static final int MAX_SIZE = 5;

    private Binder[] binders = new Binder[MAX_SIZE];
    private int count = 0;

    @Override
    public int getViewType() {
        return 1;
    }

    public void add(Binder binder) {
        // Binders past the fifth are dropped without notice.
        if (count >= MAX_SIZE) {
            return;
        }

        binders[count++] = binder;
    }

    public void bindAll(AlbumAdapter.AlbumViewHolder holder) {
        for (Binder binder : binders) {
            if (binder != null) binder.accept(holder);
        }
    }
}
