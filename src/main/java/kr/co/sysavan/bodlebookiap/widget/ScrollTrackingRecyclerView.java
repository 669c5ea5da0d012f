/*
 * Works as a RecyclerView adapter: it keeps the list of rows and a delegate for each view type,
 * and sends creating, binding and recycling to the delegate of the row's type. setTabRow pins the
 * tab row at position 0, and clearItems puts it back after each clear; addFooter appends the
 * footer row. Scrolling of any RecyclerView this adapter is attached to is passed on to the
 * current ScrollListener.
 */
package kr.co.sysavan.bodlebookiap.widget;

import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of the tab list and their adapter: each row is shown by the delegate set for its view
 * type. Row 0 is the tab row; the list it is attached to reports its scrolling to the listener.
 */
public class ScrollTrackingRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<ListItem> items = new ArrayList<>();
    /**
     * A missing delegate makes delegates.get return null and crashes the next create, bind or
     * recycle, so every view type in items needs one before the list lays out.
     */
    private final SparseArray<ItemViewDelegate> delegates = new SparseArray<>();
    private TabRowItem tabRow;
    private ScrollListener scrollListener;

    public interface ScrollListener {
        void onScrolled(int dx, int dy);
    }

    public void setScrollListener(ScrollListener listener) {
        scrollListener = listener;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        // The listener is read at each scroll, so setScrollListener can be called before or after
        // attachment. Each attachment adds one more scroll listener to that RecyclerView.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                if (scrollListener != null) {
                    scrollListener.onScrolled(dx, dy);
                }
            }
        });
    }

    /** The tab row stays first through every clearItems. */
    public void setTabRow(TabRowItem row) {
        tabRow = row;
        setDelegate(row.getViewType(), row);
        // Each call inserts at position 0 and pushes every existing row down by one.
        items.add(0, row);
    }

    public void addFooter(ListFooterItem footer) {
        setDelegate(footer.getViewType(), footer);
        // The footer goes after the rows present at this moment, and rows added later land below
        // it. clearItems also drops it, because only the tab row is restored there.
        items.add(footer);
    }

    public void refresh() {
        // Rebinds every row, which is the way to show rows that were added or removed.
        notifyDataSetChanged();
    }

    public void setDelegate(int viewType, ItemViewDelegate delegate) {
        delegates.put(viewType, delegate);
    }

    public void addItem(ListItem item) {
        items.add(item);
    }

    /**
     * Afterwards the list holds only the tab row, or nothing when setTabRow has never been called.
     */
    public void clearItems() {
        items.clear();
        if (tabRow != null) {
            items.add(tabRow);
        }
    }

    /** Tells the list that count rows changed from position start on. */
    public void setItemRange(int start, int count) {
        // Asks the list to rebind positions start to start + count - 1. It does not announce
        // inserted or removed rows.
        notifyItemRangeChanged(start, count);
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getViewType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return delegates.get(viewType).onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The delegate is picked by the holder's view type, the type its view was created for.
        delegates.get(holder.getItemViewType()).bindViewHolder(items.get(position), holder);
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        delegates.get(holder.getItemViewType()).recycleViewHolder(holder);
    }

    public static class StoreItemViewHolder extends RecyclerView.ViewHolder {
        public StoreItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
