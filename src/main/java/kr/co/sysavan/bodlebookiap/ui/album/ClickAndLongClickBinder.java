/*
 * Carries a click listener and a long-click listener to AlbumViewHolder.bindClickAndLongClick.
 * That method installs both on the holder's single footer view through bindClick and then
 * bindLongClick.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumButtonView;

public class ClickAndLongClickBinder implements Binder {
    private AlbumButtonView.ClickListener clickListener;
    private AlbumButtonView.LongClickListener longClickListener;

    public ClickAndLongClickBinder(AlbumButtonView.ClickListener onClick, AlbumButtonView.LongClickListener onLongClick) {
        this.clickListener = onClick;
        this.longClickListener = onLongClick;
    }

    @Override
    public void accept(AlbumAdapter.AlbumViewHolder holder) {
        holder.bindClickAndLongClick(this);
    }

    public void bindClick(AlbumButtonView view) {
        view.setOnClickListener(clickListener);
    }

    /**
     * Applied to the same footer right after bindClick, so both listeners end up on one view.
     */
    public void bindLongClick(AlbumButtonView view) {
        view.setOnLongClickListener(longClickListener);
    }
}
