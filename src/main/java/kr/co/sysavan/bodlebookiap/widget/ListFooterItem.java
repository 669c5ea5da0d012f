/*
 * Acts as both the list's last row and that row's own delegate, with view type 5. It draws
 * nothing: a blank view of height main_footer_height that lets the content above scroll past the
 * menu bar. There is nothing to bind or release.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.R;

/**
 * The last row of the tab list: empty space, so the last page row can scroll clear of the menu
 * bar.
 */
public class ListFooterItem implements ListItem, ItemViewDelegate {
    @Override
    public int getViewType() {
        return 5;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = new View(parent.getContext());
        // The height comes from a dimension resource, read through the parent's resources.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                parent.getResources().getDimensionPixelSize(R.dimen.main_footer_height)));
        return new RecyclerView.ViewHolder(view) { };
    }

    @Override
    public void bindViewHolder(ListItem data, RecyclerView.ViewHolder holder) {
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {
    }
}
