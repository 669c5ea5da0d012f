/*
 * Creates and fills gift rows for a RecyclerView. Each row is a StoreItemView wrapped in a
 * ScrollTrackingRecyclerView.StoreItemViewHolder, and binding copies a GiftListItem's title and
 * item id into that view.
 */
package kr.co.sysavan.bodlebookiap.giftlist;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.bodlebookiap.widget.ItemViewDelegate;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;
import kr.co.sysavan.bodlebookiap.widget.store.StoreItemView;

public class GiftListItemDelegate implements ItemViewDelegate {
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ScrollTrackingRecyclerView.StoreItemViewHolder(new StoreItemView(parent.getContext()));
    }

    @Override
    public void bindViewHolder(ListItem item, RecyclerView.ViewHolder holder) {
        // The cast assumes only GiftListItem objects reach this delegate; any other ListItem
        // throws ClassCastException here.
        GiftListItem giftListItem = (GiftListItem) item;
        ((StoreItemView)holder.itemView).setItem(giftListItem.getTitle(), giftListItem.getItemId());
    }

    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {

    }
}
