/*
 * Lets one adapter serve many row kinds: each view type has its own delegate to create, fill and
 * release its holders.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Creates, binds and recycles the view holders of one view type of a tab's list.
 */
public interface ItemViewDelegate {
    RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

    void bindViewHolder(ListItem data, RecyclerView.ViewHolder holder);

    void recycleViewHolder(RecyclerView.ViewHolder holder);
}
