/*
 * Builds the store list: an optional debug message item, then rows of items packed in the order
 * BookDataManager.getBooks returns them. A shared cursor, nextIndex, moves forward across buildRow
 * calls; reload resets it and the list, then rebuilds. bind registers the row delegates by view
 * type and hands every built item to the recycler view.
 */
package kr.co.sysavan.bodlebookiap.giftlist;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.ListPresenter;
import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;
import kr.co.sysavan.ssiap.PurchaseManager;

public class StoreListProvider implements ListPresenter {

    private List<ListItem> items = new ArrayList<ListItem>();
    private int nextIndex = 0;

    public StoreListProvider(Context context) {
        reload(context);
    }

    private ItemRow buildRow(List<Book> items, int limit) {
        ItemRow row = new ItemRow();
        // Items in state 2 and bought items are consumed without taking a slot.
        while (!row.isFull() && nextIndex < limit) {
            Book item = items.get(nextIndex++);
            if (item.itemState == 2) continue;  // disable 시 미출력

            if (item.bought) {
                continue;
            }

            // An item that does not fit starts the next row.
            if (!row.addItem(item)) {
                // Stepping the cursor back makes the refused item the first item of the next row.
                // An empty row accepts any item, since no item costs more than two of its four
                // slots.
                nextIndex--;
                break;
            }
        }
        return row;
    }

    private void addItems(Context context) {
        // The debug message appears only when debugging is enabled and no purchases are pending.
        if (AppConfig.debugEnabled && PurchaseManager.getInstance().getPendingList().size() == 0) {
            items.add(new GiftListItem(context.getResources().getString(R.string.ad_message), 0));
        }

        List<Book> eligibleItems = BookDataManager.getInstance().getBooks();
        final int limit = eligibleItems.size();
        // Each buildRow call consumes at least one item, so this loop always ends. A row can come
        // back empty only when skipped items fill the tail, and such rows are dropped.
        while (nextIndex < limit) {
            ItemRow row = buildRow(eligibleItems, limit);
            if (!row.isEmpty()) {
                items.add(row);
            }
        }
    }

    @Override
    public void reload(Context context) {
        items.clear();
        nextIndex = 0;
        addItems(context);
    }

    @Override
    public void bind(ScrollTrackingRecyclerView recyclerView) {
        if (items == null || recyclerView == null) {
            return;
        }
        // View type 3 matches ItemRow.getViewType.
        recyclerView.setDelegate(3, new ItemRowDelegate());  // ItemRow
        recyclerView.setDelegate(8, new GiftListItemDelegate());  // GiftListItem

        for (ListItem item : items) {
            recyclerView.addItem(item);
        }

        recyclerView.setItemRange(1, items.size());

    }

}
