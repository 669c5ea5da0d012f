/*
 * Shows one square image per AlbumItem and highlights the row at selectedPosition. A chapter
 * already saved is drawn from its image path; any other is requested from FileDownloader, and its
 * row is redrawn when the download reports back. A tap moves the highlight to the tapped row
 * before its item goes to the listener. Both setters redraw every row, so the highlight and the
 * list always match after a change.
 */
package kr.co.sysavan.bodlebookiap.widget.store;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.FileDownloader;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;

/**
 * The chapter icons of a package preview (a chapter image not yet on the device is downloaded); the
 * selected one is marked, a tap reports its chapter.
 */
public class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(AlbumItem albumItem);
    }

    private final List<AlbumItem> items = new ArrayList<>();
    /**
     * Starts on the first row and is never checked against the list size, so a position past the
     * end highlights nothing.
     */
    private int selectedPosition = 0;
    private OnItemClickListener listener;

    public void setItems(List<AlbumItem> albumItems) {
        items.clear();
        items.addAll(albumItems);
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    /** null when there is no chapter at this position. */
    public AlbumItem getItem(int position) {
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    /** The position of this chapter, -1 when it is not listed. */
    public int indexOf(AlbumItem item) {
        return items.indexOf(item);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ImageView icon = new ImageView(parent.getContext());
        // Each row is a fixed 160 by 160 pixel square with 8 pixels of padding on every side,
        // leaving 144 by 144 for the image.
        icon.setLayoutParams(new RecyclerView.LayoutParams(160, 160));
        icon.setPadding(8, 8, 8, 8);
        // An anonymous subclass is needed because RecyclerView.ViewHolder is abstract; the row
        // needs no extra fields.
        return new RecyclerView.ViewHolder(icon) {};
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        final AlbumItem item = items.get(position);
        ImageView icon = (ImageView) holder.itemView;
        if (item.isDownloaded()) {
            icon.setImageDrawable(Drawable.createFromPath(item.getImagePath()));
        } else {
            // The chapter's image is fetched as the album fetches it; the icon shows once it is saved.
            icon.setImageDrawable(null);
            FileDownloader.getInstance().download(item, new FileDownloader.DownloadListener() {
                @Override
                public void onDownloadComplete(AlbumItem ddi) {
                    // setItems may have replaced the list while the download ran, so only a
                    // chapter still listed is redrawn, at its current index.
                    if (ddi != null && ddi.isDownloaded() && items.contains(ddi)) {
                        notifyItemChanged(items.indexOf(ddi));
                    }
                }
            });
        }
        // Set on every bind because a recycled view keeps the colour of the row it last showed.
        icon.setBackgroundColor(position == selectedPosition ? Color.YELLOW : Color.TRANSPARENT);
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the holder's current position rather than the bound one, so the highlight
                // lands on the right row even if rows moved since binding.
                setSelectedPosition(holder.getBindingAdapterPosition());
                if (listener != null) {
                    listener.onItemClick(item);
                }
            }
        });
    }
}
