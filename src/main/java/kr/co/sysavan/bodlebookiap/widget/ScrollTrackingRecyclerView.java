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
 * type.
 */
public class ScrollTrackingRecyclerView extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final List<ListItem> items = new ArrayList<>();
    private final SparseArray<ItemViewDelegate> delegates = new SparseArray<>();

    public void setDelegate(int viewType, ItemViewDelegate delegate) {
        delegates.put(viewType, delegate);
    }

    public void addItem(ListItem item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** Tells the list that count rows changed from position start on. */
    public void setItemRange(int start, int count) {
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
