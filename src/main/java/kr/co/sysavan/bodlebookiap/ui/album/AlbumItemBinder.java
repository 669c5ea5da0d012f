/*
 * Binds one AlbumItem to a pooled AlbumItemView. bind attaches the view to the download manager,
 * points the slot's listener at the item, and loads the icon from disk or through FileDownloader.
 * It then sets the view state from select mode, the checked flag and download progress.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import kr.co.sysavan.bodlebookiap.FileDownloader;
import kr.co.sysavan.bodlebookiap.GiftManager;
import kr.co.sysavan.bodlebookiap.PlaybackState;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;

public class AlbumItemBinder implements Binder {
    private AlbumItem item;

    public AlbumItemBinder(AlbumItem item) {
        this.item = item;
    }

    @Override
    public void accept(AlbumAdapter.AlbumViewHolder holder) {
        holder.bindAlbumItem(this);
    }

    public void bind(AlbumItemView view, GiftManager downloads, AlbumItemView.ClickListener listener) {
        downloads.attach(view, item);
        listener.setItem(item);
        view.setAlbumItemViewClickListener(listener);

        if (item.isDownloaded()) {
            view.setIconImageUri("file://" + item.getImagePath());
        } else {
            FileDownloader.getInstance().download(item, view);
        }

        // The state is chosen in priority order: select mode first, then checked (0). Any other
        // item gets 4 with its progress and is raised to 3 only if it is the current download.
        if (PlaybackState.getInstance().isReady()) {
            // 1: selected, 2: not selected
            int state = AlbumSelection.contains(item.bookId)
                    ? 1
                    : 2;
            view.setState(state);
        } else if (item.isChecked()) {
            view.setState(0);
        } else {
            view.setState(4);
            long totalSize = item.bookData.size;
            GiftManager.DownloadTask task = GiftManager.getInstance().getDownload(item.bookId);
            if (task != null) {
                long downloadSize = task.worker.getDownloadedAmount();
                // The percentage is computed in float: 3,000,000 of 12,000,000 bytes gives 25. A
                // totalSize of 0 makes the quotient NaN or infinite, which the cast turns into 0
                // or Integer.MAX_VALUE.
                view.setUpdateProgress((int) (downloadSize / (float) totalSize * 100));
            }
            if (downloads.getCurrent() != item) {
                return;
            }

            // only the item being downloaded now shows the downloading state
            view.setState(3);
        }
    }
}
