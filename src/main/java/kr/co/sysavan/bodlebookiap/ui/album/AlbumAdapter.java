/*
 * Builds album list rows out of pooled views. Each ListItem is a BinderList whose binders call
 * back into AlbumViewHolder through Binder.accept, and each callback takes or creates a view, sets
 * it up and appends it to the row. Album item views and their DownloadClickListeners come from
 * fixed pools of five per holder, handed out by indices that bindBinderList resets before each
 * bind. The banner, header, footer and illustration views are created once per holder and reused.
 * A static selectMode flag, read from PlaybackState at the start of every bind, is shared by all
 * holders; in that mode DownloadClickListener toggles selection, and otherwise it starts or
 * cancels a download through GiftManager or posts a play event on EventBus.
 */
package kr.co.sysavan.bodlebookiap.ui.album;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;

import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.ClickChangeImageView;
import kr.co.sysavan.bodlebookiap.GiftManager;
import kr.co.sysavan.bodlebookiap.PlaybackState;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.UiUtils;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.ui.AlbumPlayer;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.bodlebookiap.widget.ItemViewDelegate;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.ItemsRowView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumBannerView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumFooterView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumHeaderView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumIllustrationView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.sspatcher.SSPatcher;

/**
 * Creates and binds the rows of the album list.
 */
public class AlbumAdapter implements ItemViewDelegate {
    /**
     * Pool size per holder. It matches BinderList's cap of five binders, so one bind can take at
     * most five item views and five listeners.
     */
    private static final int VIEW_POOL_SIZE = 5;

    /**
     * Ignores viewType: every row is a full-width ItemsRowView inside an AlbumViewHolder, which
     * allocates its pools up front.
     */
    public AlbumViewHolder createAlbumViewHolder(ViewGroup parent, int viewType) {
        ItemsRowView view = new ItemsRowView(parent.getContext());
        AlbumViewHolder holder = new AlbumViewHolder(view);
        return holder;
    }

    /**
     * The cast assumes the holder came from createAlbumViewHolder.
     */
    @Override
    public void recycleViewHolder(RecyclerView.ViewHolder holder) {
        ((AlbumViewHolder) holder).recycle();
    }

    /**
     * data must be a BinderList, because any other ListItem fails the cast.
     */
    @Override
    public void bindViewHolder(ListItem data, RecyclerView.ViewHolder holder) {
        ((AlbumViewHolder) holder).bindBinderList((BinderList) data);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createAlbumViewHolder(parent, viewType);
    }

    public static class AlbumViewHolder extends RecyclerView.ViewHolder {
        /**
         * Static, so one value is shared by every holder. bindBinderList overwrites it on each
         * bind, and the banner, header and footer copy it during that bind.
         */
        private static boolean selectMode;

        private ItemsRowView rowView;

        /**
         * Static and shared; the constructor reassigns it from the same getInstance call.
         */
        private static GiftManager downloads = GiftManager.getInstance();

        private ClickChangeImageView illustrationView;

        private int illustrationIndex = 0;
        private AlbumIllustrationView[] illustrationViews = new AlbumIllustrationView[2];

        /**
         * Next free item slot. bindAlbumItem, bindAlpha and bindShareItem each take one, and only
         * bindBinderList resets it, so those calls together must stay within five per bind.
         */
        private int albumViewIndex = 0;
        private AlbumItemView[] albumViews = new AlbumItemView[VIEW_POOL_SIZE];

        private AlbumFooterView footerView;

        private AlbumHeaderView headerView;

        /**
         * Advances only in bindAlbumItem, so listener slot n need not match item slot n. For
         * example, with an alpha binder first, the album item gets view slot 1 but listener slot
         * 0.
         */
        private int clickListenerIndex = 0;
        private DownloadClickListener[] clickListeners =
                new DownloadClickListener[VIEW_POOL_SIZE];

        private AlbumBannerView bannerView;

        public AlbumViewHolder(View itemView) {
            super(itemView);

            itemView.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            rowView = (ItemsRowView) itemView;
            downloads = GiftManager.getInstance();

            Context context = itemView.getContext();
            // All item views and listeners are allocated here, so binding never creates item views
            // and reuses the same instances.
            for (int i = 0; i < VIEW_POOL_SIZE; i++) {
                albumViews[i] = new AlbumItemView(context);
                clickListeners[i] = new DownloadClickListener();
            }

            illustrationViews[0] = new AlbumIllustrationView(context);
            illustrationViews[1] = new AlbumIllustrationView(context);
        }

        private AlbumItemView nextAlbumItemView() {
            // Post-increment returns the current slot and then advances; it is valid only while
            // the index is below five.
            return albumViews[albumViewIndex++];
        }

        private DownloadClickListener nextClickListener() {
            return clickListeners[clickListenerIndex++];
        }

        private AlbumIllustrationView nextIllustrationView() {
            return illustrationViews[illustrationIndex++];
        }

        /**
         * Detaches the pooled album item views from the download manager.
         */
        public void recycle() {
            // Every slot is detached, including slots the last bind left unused, which undoes each
            // attach made by bindAlbumItem.
            for (AlbumItemView view : albumViews) {
                GiftManager.getInstance().detach(view);
            }
        }

        /**
         * Binds the banner view and its click listener.
         * @param binder click binder
         */
        public void bindViewClick(ViewClickBinder binder) {
            if (bannerView == null) {
                bannerView = new AlbumBannerView(itemView.getContext());
            }

            bannerView.setSelectMode(selectMode);
            // Nothing here clears the all-bought mark, so once set it stays on this holder's
            // banner for later binds.
            if (BookDataManager.getInstance().isAllRequiredBought()) {
                // all books bought
                bannerView.markAllBought();
            }
            binder.bindView(bannerView);
            rowView.addItem(bannerView);
        }

        /**
         * Binds one album item to the next pooled item view.
         * @param binder album item binder
         */
        public void bindAlbumItem(AlbumItemBinder binder) {
            // AlbumItemBinder.bind attaches this view to the shared download manager; recycle
            // later detaches it.
            AlbumItemView itemView = nextAlbumItemView();
            binder.bind(itemView, downloads, nextClickListener());
            rowView.addItem(itemView);
        }

        /**
         * Resets the row and binds every binder in the list.
         * @param album binders of this row
         */
        public void bindBinderList(BinderList album) {
            // A null list leaves the row and the pool indices as the previous bind left them.
            if (album == null) {
                return;
            }

            // Clearing the row and zeroing all three indices makes each bind start from slot 0 of
            // every pool.
            rowView.clearItems();
            albumViewIndex = 0;
            illustrationIndex = 0;
            clickListenerIndex = 0;

            // Read once before any binder runs, so every view in this row sees the same mode.
            selectMode = PlaybackState.getInstance().isReady();
            album.bindAll(this);
        }

        /**
         * Illustration view; its images are set only once.
         * @param binder illustration binder
         */
        public void bindIllustration(IllustrationBinder binder) {
            // Only the first IllustrationBinder bound to this holder sets the images and size;
            // later ones, whatever their variant, reuse that view unchanged.
            if (illustrationView == null) {
                illustrationView = new ClickChangeImageView(rowView.getContext());
                binder.bindImages(illustrationView);
            }
            rowView.addItem(illustrationView);
        }

        public void bindAlpha(AlphaBinder binder) {
            // Takes an item slot but no listener slot and does not attach the view to GiftManager.
            // A listener that an earlier bind set on this pooled view is not replaced here.
            AlbumItemView view = nextAlbumItemView();
            view.setState(5);
            view.setIconAlpha(binder.getAlpha());
            rowView.addItem(view);
        }

        /**
         * Header view with a click listener.
         * @param binder click listener binder
         */
        public void bindItemClick(ItemClickBinder binder) {
            // Created once per holder like the banner; select mode is applied again on each bind.
            if (headerView == null) {
                headerView = new AlbumHeaderView(itemView.getContext());
            }

            headerView.setSelectMode(selectMode);
            binder.bindView(headerView);
            rowView.addItem(headerView);
        }

        /**
         * Footer view with click and long click listeners.
         * @param binder click/longclick listener binder
         */
        public void bindClickAndLongClick(ClickAndLongClickBinder binder) {
            if (footerView == null) {
                footerView = new AlbumFooterView(itemView.getContext());
            }
            footerView.setSelectMode(selectMode);
            binder.bindClick(footerView);
            binder.bindLongClick(footerView);
            rowView.addItem(footerView);
        }

        /**
         * Binds a shared gift item.
         * @param binder share item binder
         */
        public void bindShareItem(ShareItemBinder binder) {
            // Takes an item slot but no listener slot, because ShareItemBinder installs its own
            // click listener.
            AlbumItemView view = nextAlbumItemView();
            binder.bindView(view);
            rowView.addItem(view);
        }

        /**
         * There is one instance per pool slot. setItem rebinds it on every bindAlbumItem, so a
         * click acts on the item that was last bound to that slot.
         */
        private static class DownloadClickListener implements AlbumItemView.ClickListener {
            private AlbumItem item;

            @Override
            public void setItem(AlbumItem item) {
                this.item = item;
            }

            @Override
            public void onItemClick(AlbumItemView view) {
                if (item == null) {
                    return;
                }

                // Select mode takes priority, and a tap only toggles AlbumSelection and the view
                // state. For example, tapping book 7 while it is already selected removes it and
                // shows state 2.
                if (PlaybackState.getInstance().isReady()) {
                    boolean select = !AlbumSelection.contains(item.bookId);
                    // 1: selected, 2: not selected
                    view.setState(select
                        ? 1
                        : 2);
                    int bookId = item.bookId;
                    if (select) {
                        AlbumSelection.add(bookId);
                    } else {
                        AlbumSelection.remove(bookId);
                    }
                    return;
                }
                // For an unchecked item, the current download is cancelled first, whichever item
                // was tapped.
                if (!item.isChecked()) {
                    final GiftManager giftManager = GiftManager.getInstance();
                    AlbumItem current = giftManager.getCurrent();

                    if (current != null) {
                        // cancel current downloading task
                        giftManager.cancel(current);
                    }

                    int nextStatus;
                    // Tapping the item that was downloading leaves it cancelled and shows state 4,
                    // the state AlbumItemBinder gives an unchecked item that is not current.
                    if (current == item) {
                        // was current downloading
                        Toast.makeText(view.getContext(),
                                R.string.download_data_hold, Toast.LENGTH_SHORT).show();
                        nextStatus = 4;
                    } else {

                        // On 3G the new download waits for confirmation. The earlier cancel has
                        // already happened whichever button is chosen, and the state changes only
                        // in the positive callback.
                        if (UiUtils.getNetworkType() == SSPatcher.NetworkMode.ThreeG) {
                            new AlertDialog.Builder(view.getContext())
                                .setMessage(R.string.threeg_download_alert)
                                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // If enqueue returns false, nothing starts and the
                                            // view keeps its state.
                                            if (giftManager.enqueue(item)) {

                                                giftManager.start(item);
                                                Toast.makeText(view.getContext(), R.string.download_data,
                                                        Toast.LENGTH_SHORT).show();
                                                view.setState(3);
                                            }
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    })
                                    .show();
                            return;
                        }

                        if (!giftManager.enqueue(item)) {
                            return;
                        }

                        // start download
                        giftManager.start(item);
                        Toast.makeText(view.getContext(), R.string.download_data, Toast.LENGTH_SHORT).show();
                        nextStatus = 3;
                    }

                    view.setState(nextStatus);
                } else {
                    // single

                    AnalyticsTracker.getInstance()
                        .logAlbumIconTap("singlesong");
                    // Checked items are played instead of downloaded. The tap is logged, and a
                    // PlaySingleItemEvent with the view's context is posted on the default
                    // EventBus.
                    EventBus.getDefault().post(new AlbumPlayer.PlaySingleItemEvent(view.getContext(), item));
                }
            }
        }
    }

}
