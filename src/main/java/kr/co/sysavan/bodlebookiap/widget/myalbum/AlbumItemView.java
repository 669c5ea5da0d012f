/*
 * Builds one album cell in code, with layers stacked in a FrameLayout: the icon, a share band
 * along the top, a centred state label and a progress bar along the bottom. setState maps the six
 * states onto these layers, and icons are loaded from local files, including when FileDownloader
 * reports a finished download. Clicks go to the ClickListener the caller sets.
 */
package kr.co.sysavan.bodlebookiap.widget.myalbum;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import kr.co.sysavan.bodlebookiap.FileDownloader;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;

/**
 * One chapter tile of the album. States: 0 ready to play, 1 selected, 2 not selected, 3
 * downloading, 4 to download, 5 empty cell.
 */
public class AlbumItemView extends FrameLayout implements FileDownloader.DownloadListener {
    public interface ClickListener {
        void setItem(AlbumItem item);

        void onItemClick(AlbumItemView view);
    }

    /**
     * Indexed by state number; a 0 entry means an empty label. A state outside 0 to 5 throws
     * ArrayIndexOutOfBoundsException in setState.
     */
    private static final int[] STATE_TEXTS = {
            0, R.string.album_state_selected, R.string.album_state_unselected,
            R.string.album_state_downloading, R.string.album_state_download, 0};

    private final ImageView icon;
    private final ImageView band;
    private final TextView label;
    private final ProgressBar progress;
    /**
     * Stays null until setAlbumItemViewClickListener is called; clicks before that are ignored.
     */
    private ClickListener clickListener;

    public AlbumItemView(Context context) {
        super(context);
        int cell = getResources().getDimensionPixelSize(R.dimen.album_cell_size);
        setLayoutParams(new LinearLayout.LayoutParams(cell, cell));
        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(icon, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        band = new ImageView(context);
        band.setVisibility(GONE);
        // The band is a quarter of the cell high, so a 120 px cell gives a 30 px band.
        addView(band, new LayoutParams(LayoutParams.MATCH_PARENT, cell / 4, Gravity.TOP));
        label = new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(getResources().getColor(R.color.album_state_text, null));
        addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        addView(progress, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(AlbumItemView.this);
                }
            }
        });
        // Must come after setOnClickListener, which makes the view clickable again; state 5 leaves
        // a new cell empty and not clickable.
        setState(5);
    }

    public void setAlbumItemViewClickListener(ClickListener listener) {
        this.clickListener = listener;
    }

    /** Shows the icon file of a file:// uri. */
    public void setIconImageUri(String uri) {
        // BitmapFactory.decodeFile returns null for a file it can't read, which clears the icon.
        icon.setImageBitmap(BitmapFactory.decodeFile(Uri.parse(uri).getPath()));
    }

    public void setState(int state) {
        // Every state change hides the band, so setShareBandVisible(true) has to come after
        // setState.
        setShareBandVisible(false);
        // For example, state 2 dims the icon to half opacity, shows the unselected text on a
        // transparent background, hides the progress bar and keeps the cell clickable.
        icon.setAlpha(state == 2 ? 0.5f : 1f);
        if (state == 5) {
            // Only state 5 replaces the icon, so the other states keep the picture that was last
            // set.
            icon.setImageResource(R.drawable.album_empty_cell);
        }
        label.setText(STATE_TEXTS[state] == 0 ? "" : getResources().getString(STATE_TEXTS[state]));
        label.setBackgroundResource(state == 1 ? R.color.album_selected : android.R.color.transparent);
        // The bar shows both while downloading and before the download starts, in states 3 and 4.
        progress.setVisibility(state == 3 || state == 4 ? VISIBLE : GONE);
        setClickable(state != 5);
    }

    public void setUpdateProgress(int percent) {
        progress.setProgress(percent);
    }

    public void setIconAlpha(int alpha) {
        // Takes 0 to 255 and sets the image alpha, which combines with the view alpha that
        // setState gives the icon.
        icon.setImageAlpha(alpha);
    }

    public void setShareBandResource(int resId) {
        band.setImageResource(resId);
    }

    public void setShareBandVisible(boolean visible) {
        band.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The chapter's icon arrived from FileDownloader (null when the server refused it). */
    @Override
    public void onDownloadComplete(AlbumItem item) {
        if (item != null && item.isDownloaded()) {
            // The prefix is added only because setIconImageUri expects a uri, which it turns back
            // into the plain path.
            setIconImageUri("file://" + item.getImagePath());
        }
    }
}
