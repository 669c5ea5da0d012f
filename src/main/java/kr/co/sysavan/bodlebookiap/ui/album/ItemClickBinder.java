/*
 * Carries one click listener to AlbumViewHolder.bindItemClick, which sets it on the holder's
 * single header view through bindView.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumButtonView;

public class ItemClickBinder implements Binder {
    private AlbumButtonView.ClickListener clickListener;

    public ItemClickBinder(AlbumButtonView.ClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void accept(AlbumAdapter.AlbumViewHolder holder) {
        holder.bindItemClick(this);
    }

    public void bindView(AlbumButtonView view) {
        view.setOnClickListener(clickListener);
    }
}
