/*
 * Packs store items into one list row of four slots. addItem charges each item a slot cost, and
 * bindTo hands the accepted items to a view holder, then pads the unused slots.
 */
package kr.co.sysavan.bodlebookiap.giftlist;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.widget.ListItem;

public class ItemRow implements ListItem {

    private static final int MAX_SLOTS = 4;

    private Book[] items = new Book[MAX_SLOTS];
    private int itemCount = 0;
    private int usedSlots = 0;

    @Override
    public int getViewType() {
        // Matches the delegate that StoreListProvider registers for view type 3.
        return 3;
    }

    /**
     * Items are refused once the row has no room left for them; false tells the caller so.
     */
    public boolean addItem(Book item) {
        if (itemCount >= items.length) {
            return false;
        } else if (usedSlots >= MAX_SLOTS) {
            return false;
        }

        // A plain paid item outside SongMode costs one slot. A package, a free item, or any item
        // in SongMode costs two.
        int point = 1;

        if (AppConfig.contentMode != AppConfig.ContentMode.SongMode && item.packageFlag <= 0 && !item.free) {
            point = 1;
        } else {
            point = 2;

        }
        // Example: with 3 slots used, a two-slot item would make 5, which is more than 4, so it is
        // refused and the row keeps its current contents.
        if (usedSlots + point > MAX_SLOTS) {
            return false;
        }

        items[itemCount++] = item;
        usedSlots += point;
        return true;
    }

    public void bindTo(ItemRowDelegate.GiftListViewHolder builder) {
        for (int i = 0; i < itemCount; ++i) {
            builder.addBook(items[i]);
        }
        // Asks for one filler per unused slot; for example, two two-slot items leave 0 and one
        // one-slot item leaves 3.
        builder.fillEmpty(MAX_SLOTS - usedSlots);
    }

    public boolean isEmpty() {
        return usedSlots == 0;
    }

    public boolean isFull() {
        return usedSlots >= MAX_SLOTS;
    }
}
