/*
 * Carries one alpha value to AlbumViewHolder.bindAlpha, which applies it to a pooled item view set
 * to state 5.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

public class AlphaBinder implements Binder {
    private int alpha;

    public AlphaBinder(int alpha) {
        this.alpha = alpha;
    }

    public int getAlpha() {
        return alpha;
    }

    @Override
    public void accept(AlbumAdapter.AlbumViewHolder holder) {
        holder.bindAlpha(this);
    }
}
