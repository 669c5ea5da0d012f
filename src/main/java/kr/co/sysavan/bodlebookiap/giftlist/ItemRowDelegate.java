/*
 * Creates and fills the gift list's RecyclerView rows. onCreateViewHolder wraps a new ItemsRowView
 * in a GiftListViewHolder. bindViewHolder passes the ItemRow to that holder's bindRow, which
 * empties the row, resets the pool counters and hands the holder to ItemRow.bindTo. addBook and
 * fillEmpty each take the next pooled view, set it up and add it to the row. A tap on a bound item
 * plays the button sound and posts a StoreItemAction with its book on the default EventBus.
 */
package kr.co.sysavan.bodlebookiap.giftlist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import kr.co.sysavan.SoundPlayer;
import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.widget.ItemViewDelegate;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.store.PackageItemView;
import kr.co.sysavan.bodlebookiap.widget.store.SingleItemView;

import org.greenrobot.eventbus.EventBus;

/**
 * Binds ItemRow entries to an ItemsRowView. Only ItemRow items may reach this delegate, because of
 * the casts below.
 */
public class ItemRowDelegate implements ItemViewDelegate {

    public GiftListViewHolder newViewHolder(ViewGroup parent, int viewType) {
        return new GiftListViewHolder(new ItemsRowView(parent.getContext()));
    }

    /**
     * Nothing is released when a holder is recycled; the next bindRow clears the row and refills
     * it.
     */
    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {

    }

    @Override
    public void bindViewHolder(ListItem listItem, RecyclerView.ViewHolder holder) {
        ItemRow row = (ItemRow) listItem;
        GiftListViewHolder viewHolder = (GiftListViewHolder) holder;
        viewHolder.bindRow(row);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returns the holder type that bindViewHolder casts to, so every row of this delegate can
        // be bound.
        return newViewHolder(parent, viewType);
    }

    /**
     * One instance per item slot; since it is reused across binds, a click always acts on the book
     * set most recently.
     */
    private static class ItemClickListener implements View.OnClickListener {

        private Book book;

        public void setBook(Book book) {
            this.book = book;
        }

        @Override
        public void onClick(View v) {
            SoundPlayer.getInstance().play(R.raw.mainbutton);
            EventBus.getDefault().post(new StoreEventSubscriber.StoreItemAction(v.getContext(), book));
        }

    }

    /**
     * Reuses fixed pools of 2 package views, 4 single views and 4 listeners across binds. Single
     * items plus empty placeholders must never exceed 4 per row. Example: one package leaves 2
     * empty slots, which use single views 0 and 1.
     */
    protected static class GiftListViewHolder extends RecyclerView.ViewHolder {

        private ItemsRowView rowView;

        private PackageItemView[] packageViews = new PackageItemView[2];
        /**
         * Next free package view; a third package in one row would index past the 2-entry array
         * and throw.
         */
        private int packageIndex = 0;

        private SingleItemView[] singleViews = new SingleItemView[4];
        private int singleIndex = 0;

        private ItemClickListener[] clickListeners = new ItemClickListener[4];
        private int clickIndex = 0;

        private static int sCounter = 0;

        public GiftListViewHolder(View view) {
            super(view);
            // MATCH_PARENT width makes each row span the list, while its height wraps its items.
            view.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));

            rowView = (ItemsRowView) view;

            Context context = view.getContext();

            packageViews[0] = new PackageItemView(context);
            packageViews[1] = new PackageItemView(context);

            singleViews[0] = new SingleItemView(context);
            singleViews[1] = new SingleItemView(context);
            singleViews[2] = new SingleItemView(context);
            singleViews[3] = new SingleItemView(context);

            // Package and single views draw from the same 4 listeners through clickIndex, so a row
            // holds at most 4 tappable items.
            for (int i = 0; i < clickListeners.length; ++i) {
                clickListeners[i] = new ItemClickListener();
            }
        }

        private void bindPackageView(PackageItemView view, Book book) {
            String priceText;
            // A free book shows the localized free label; a priced one shows priceDesc, which
            // single views always show.
            if (book.free) {
                priceText = view.getContext().getString(R.string.free);
            } else {
                priceText = book.priceDesc;
            }
            view.setPriceText(priceText);
            view.setStoreImage("file://" + book.getStoreImagePath());

            // Empty or null text hides the badge and clears it, so a reused view never keeps the
            // previous book's badge.
            if (!TextUtils.isEmpty(book.featureText)) {
                view.setFeatureText(true, book.featureText);
            } else {
                view.setFeatureText(false, null);
            }

            if (!TextUtils.isEmpty(book.discountText)) {
                view.setDiscountText(true, book.discountText);
            } else {
                view.setDiscountText(false, null);
            }

            // Each bound item uses its own listener. The listener is reused, so a rebind replaces
            // its book.
            ItemClickListener listener = clickListeners[clickIndex++];
            listener.setBook(book);
            view.setOnClickListener(listener);
            rowView.addItem(view);
        }

        private void bindSingleView(SingleItemView view, Book book) {
            view.setPriceText(book.priceDesc);
            view.setStoreImage(book.getStoreImagePath());
            ItemClickListener listener = clickListeners[clickIndex++];
            listener.setBook(book);
            view.setOnClickListener(listener);
            // Set again on every bind because fillEmpty may have left this pooled view invisible
            // and disabled in an earlier one.
            view.setVisibility(View.VISIBLE);
            view.setEnabled(true);
            rowView.addItem(view);
        }

        public void addBook(Book item) {
            // This test differs from the one in ItemRow. A free non-package item counts as 2 slots
            // there but is bound here as one single view.
            if (AppConfig.contentMode != AppConfig.ContentMode.SongMode && item.packageFlag <= 0) {
                // Reached outside SongMode when packageFlag is 0 or less, e.g. packageFlag 0 in
                // any other mode.
                bindSingleView(singleViews[singleIndex++], item);
            } else {
                // Every SongMode book lands here, as does any book with packageFlag above 0; two
                // per row at most.
                bindPackageView(packageViews[packageIndex++], item);
            }
        }

        public void bindRow(ItemRow row) {
            // Removes the previous children before the pooled views are added again.
            rowView.clearItems();

            // Resetting before bindTo makes each bind start from the first pooled view; otherwise
            // it would run on from the last bind and overrun the arrays.
            packageIndex = 0;
            singleIndex = 0;
            clickIndex = 0;

            row.bindTo(this);

        }

        /**
         * Placeholders are INVISIBLE rather than GONE, so they keep their space in the row. They
         * are disabled so they cannot be tapped.
         */
        public void fillEmpty(int remainingSlots) {
            // Placeholders take the single views after the real singles because they share
            // singleIndex; remainingSlots of 0 or less adds nothing.
            for (int i = 0; i < remainingSlots; ++i) {
                SingleItemView view = singleViews[singleIndex++];
                view.setVisibility(View.INVISIBLE);
                view.setEnabled(false);
                rowView.addItem(view);
            }
        }
    }
}
