/*
 * Carries one click listener to AlbumViewHolder.bindViewClick, which sets it on the holder's
 * single banner view after applying select mode and the all-bought mark.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumButtonView;

public class ViewClickBinder implements Binder {
    private AlbumButtonView.ClickListener clickListener;

    public ViewClickBinder(AlbumButtonView.ClickListener listener) {
        this.clickListener = listener;
    }

    @Override
    public void accept(AlbumAdapter.AlbumViewHolder holder) {
        holder.bindViewClick(this);
    }

    public void bindView(AlbumButtonView view) {
        view.setOnClickListener(clickListener);
    }
}
