/*
 * Supplies rows of decorative section bars. Each holder fills its row with twelve identical bar
 * images when it is created, so binding and recycling do nothing and the ListItem passed in is
 * ignored.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.widget.ItemViewDelegate;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class SectionBarAdapter implements ItemViewDelegate {
    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {
    }

    @Override
    public void bindViewHolder(ListItem data, RecyclerView.ViewHolder holder) {
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SectionBarViewHolder((new ItemsRowView(parent.getContext())));
    }

    public static class SectionBarViewHolder extends RecyclerView.ViewHolder {

        public SectionBarViewHolder(View itemView) {
            super(itemView);
            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            ItemsRowView view = (ItemsRowView) itemView;
            // Bars are added only here, and nothing later adds or removes them, so every row shows
            // exactly twelve.
            for (int i = 0; i < 12; i++) {
                view.addItem(createBar(itemView.getContext()));
            }
        }

        private View createBar(Context context) {
            ImageView view = new ImageView(itemView.getContext());
            view.setImageResource(R.drawable.album_section);
            // Each bar is scale*72 wide and scale*8 high, for example 108 by 12 at scale 1.5; the
            // casts drop any fraction.
            view.setLayoutParams(new FrameLayout.LayoutParams(
                    (int) (AppConfig.scale * (6 + 66)), (int) (AppConfig.scale * 8)));
            return view;
        }
    }
}
