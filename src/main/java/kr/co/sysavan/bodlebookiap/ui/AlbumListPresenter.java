/*
 * Builds the rows of the my-album grid and handles its top buttons. reload fetches the sorted
 * bought ids. createRows then makes one flat binder list: play-all, done/select, add, an
 * illustration outside song mode, share items, selected albums and fading padding. addRows cuts
 * that list into rows and adds a placeholder row followed by rows for bought but unselected ids.
 * bind pushes the rows into the recycler view and hands it to the listeners as their adapter. The
 * listeners use PlaybackState's ready flag as a selection mode and edit AlbumSelection.
 */
package kr.co.sysavan.bodlebookiap.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.MainTabController;
import kr.co.sysavan.bodlebookiap.PlaybackState;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager;
import kr.co.sysavan.bodlebookiap.ui.album.AlbumItemBinder;
import kr.co.sysavan.bodlebookiap.ui.album.AlphaBinder;
import kr.co.sysavan.bodlebookiap.ui.album.Binder;
import kr.co.sysavan.bodlebookiap.ui.album.BinderList;
import kr.co.sysavan.bodlebookiap.ui.album.ClickAndLongClickBinder;
import kr.co.sysavan.bodlebookiap.ui.album.IllustrationBinder;
import kr.co.sysavan.bodlebookiap.ui.album.ItemClickBinder;
import kr.co.sysavan.bodlebookiap.ui.album.PlaceholderViewType;
import kr.co.sysavan.bodlebookiap.ui.album.ShareItemBinder;
import kr.co.sysavan.bodlebookiap.ui.album.ViewClickBinder;
import kr.co.sysavan.bodlebookiap.widget.ListItem;
import kr.co.sysavan.bodlebookiap.widget.ListPresenter;
import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;
import kr.co.sysavan.bodlebookiap.widget.TabRowView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumButtonView;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Managing the bindings between which model object (one per RecyclerView
 * item) and which kind of view shows that model object.
 */
public class AlbumListPresenter implements ListPresenter {
    private DoneListener shareHandler;
    private SelectSongsListener selectHandler;
    private PlayAllListener playHandler;
    private AddSongsListener addHandler;

    private MainTabController callback;

    private List<ListItem> rows = new ArrayList<>();
    /**
     * These are the bought ids from the last reload. The select-all toggle and the empty-selection
     * fallback read them.
     */
    private List<Integer> ids;

    public AlbumListPresenter(Context context, MainTabController callback) {
        // This reads preferences through the context that AlbumSelection.init stores, so init must
        // have run before.
        AlbumSelection.load();
        this.callback = callback;
        playHandler = new PlayAllListener();
        shareHandler = new DoneListener();
        selectHandler = new SelectSongsListener();
        addHandler = new AddSongsListener();
        // The handlers are created first because createRows wraps them in binders.
        reload(context);
    }

    private void addRows(List<Binder> binders) {
        // rows from the selected items
        while (binders.size() > 0) {
            rows.add(buildRow(binders));
        }

        // any rows for "unselected" items
        List<Integer> unselectedIds = AlbumSelection.difference(ids);
        if (unselectedIds.size() > 0) {
            rows.add(new PlaceholderViewType());

            List<Binder> itemBinders = buildItems(unselectedIds);
            while (itemBinders.size() > 0) {
                rows.add(buildRow(itemBinders));
            }
        }
    }

    /**
     * Adds an album binder for each of the given IDs to the list of
     * Binder objects.
     * @param m the source of the chapter for each ID
     * @param binderList the list of binders being built up
     * @param ids the IDs of the items to add
     */
    private void addAlbumBinders(BookDataManager m, List<Binder> binderList, List<Integer> ids) {
        for (int id : ids) {
            binderList.add(new AlbumItemBinder(m.getChapter(id)));
        }
    }

    //1열에 넣을 view는 다섯개 까지, 그리고 일러스트 뒤에서 컷
    private BinderList buildRow(List<Binder> items) {
        BinderList binderList = new BinderList();
        for (int i = 0; i < 5 ; i++) {
            if (items.size() > 0) {
                Binder binder = items.remove(0);
                binderList.add(binder);
                if (binder instanceof IllustrationBinder) {
                    break;
                }
            } else {
                binderList.add(new AlphaBinder(0));
            }
        }
        return binderList;
    }

    // Four padding binders fading out (alpha 255, 191, 127, 63).
    private void addPadding(List<Binder> binders) {
        for (int i=0; i<4; i++) {
            binders.add(new AlphaBinder((int)((1.0f-i*0.25f)*255)));
        }
    }

    private List<Binder> buildItems(List<Integer> ids) {
        ArrayList<Binder> ret = new ArrayList<>();
        addAlbumBinders(BookDataManager.getInstance(), ret, ids);
        // Unselected albums also end in the fading padding.
        addPadding(ret);
        return ret;
    }

    @Override
    public void reload(Context context) {
        // Clearing first keeps a second reload from appending duplicate rows.
        rows.clear();
        ids = BookDataManager.getInstance().getSortedBoughtIds(); // 구매한아이템 id 다시 load
        addRows(createRows(context));
    }

    @Override
    public void bind(ScrollTrackingRecyclerView recyclerView) {
        if (rows == null || recyclerView == null) {
            return;
        }

        for (ListItem row : rows) {
            recyclerView.addItem(row);
        }

        // The recycler view serves as the adapter. Until bind runs these fields are null, so
        // play-all and select-songs clicks depend on bind having been called.
        playHandler.setAdapter(recyclerView);
        shareHandler.setRecyclerView(recyclerView);
        selectHandler.setAdapter(recyclerView);

        recyclerView.setItemRange(1, rows.size());
    }

    /**
     * Creates the binder objects we need to populate the grid, covering
     * the placeholders at the start (play all, done/select, add), the
     * share items and the binders for the albums to be displayed.
     *
     * @param context used to look up the share items
     */
    public List<Binder> createRows(Context context) {
        List<Binder> ret = new ArrayList<>();

        ret.add(new ItemClickBinder(playHandler));
        ret.add(new ClickAndLongClickBinder(shareHandler, selectHandler));
        ret.add(new ViewClickBinder(addHandler));
        // Only non-song modes get the illustration, which also closes the first row.
        if (AppConfig.contentMode != AppConfig.ContentMode.SongMode) {
            ret.add(new IllustrationBinder(2));
        }
        List<ShareGiftManager.ShareGiftItem> list = ShareGiftManager.getGiftList(context);
        for (ShareGiftManager.ShareGiftItem item : list) {
            ret.add(new ShareItemBinder(item, new ShareClickListener(item)));
        }

        // Selected albums appear in ascending id order.
        addAlbumBinders(BookDataManager.getInstance(), ret, AlbumSelection.getSortedSelected());
        addPadding(ret);
        return ret;
    }

    private class ShareClickListener implements AlbumItemView.ClickListener {
        private ShareGiftManager.ShareGiftItem item;
        public ShareClickListener(ShareGiftManager.ShareGiftItem item) {
            this.item = item;
        }

        @Override
        public void setItem(AlbumItem item) { }
        @Override
        public void onItemClick(AlbumItemView view) {
            AnalyticsTracker.getInstance().logAlbumIconTap("sharesong");
            // The cast requires the view to be hosted in an Activity.
            ShareGiftManager.showShareDialog((Activity)view.getContext(), item);
        }
    }

    private class AddSongsListener implements AlbumButtonView.ClickListener {
        @Override
        public void onClick(View view) {
            AnalyticsTracker.getInstance().logAlbumIconTap("addsongs");
            // In selection mode the add button only logs the tap.
            if (PlaybackState.getInstance().isReady()) {
                return;
            }

            AnalyticsTracker.getInstance().logMyAlbumEvent("add_more_button");
            callback.selectTab(view.getContext(), 2, false);
        }
    }

    private class DoneListener implements AlbumButtonView.ClickListener {
        private ScrollTrackingRecyclerView recyclerView;

        @Override
        public void onClick(View v) {
            // In selection mode, Done leaves the mode, saves the selection, rebuilds the rows and
            // posts a tab switch for the current mode. Outside selection mode it only posts a tab
            // request.
            if (PlaybackState.getInstance().isReady()) {
                AnalyticsTracker.getInstance().logAlbumIconTap("done");
                PlaybackState.getInstance().setReady(false);
                // An empty selection is replaced by all bought ids, so an empty set is never saved
                // here.
                if (AlbumSelection.getSortedSelected().size() == 0) {
                    AlbumSelection.addAll(ids);
                }
                AlbumSelection.save();
                // reload only rebuilds this presenter's rows; they reach the view when bind runs
                // again.
                reload(v.getContext()); // 구매한아이템 선택된 id 다시 load
                EventBus.getDefault().post(new MainTabController.TabSwitchEvent(
                        v.getContext(), PlaybackState.getInstance().getMode()
                ));
            } else {
                EventBus.getDefault().post(new TabRowView.TabRequestEvent());
            }
        }

        public void setRecyclerView(ScrollTrackingRecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }
    }

    private class SelectSongsListener implements AlbumButtonView.LongClickListener {
        private RecyclerView.Adapter<?> adapter;
        @Override
        public boolean onLongClick(View view) {
            AnalyticsTracker.getInstance().logAlbumIconTap("selectsongs");
            // Returning false leaves the long press unconsumed when the list is already in
            // selection mode.
            if (PlaybackState.getInstance().isReady()) {
                return false;
            }
            try {
                JSONObject jObj = new JSONObject();
                jObj.put("event", "choice_songs_btn");
                jObj.put("time", SSWebLog.getStringTime());
                SSWebLog.getInstance().addLog(jObj.toString());
            } catch (JSONException e) { }

            // Reloading from preferences drops any unsaved edits, so editing starts from the last
            // saved selection.
            AlbumSelection.load();
            PlaybackState.getInstance().setReady(true);
            // This redraws every item so each shows its selection state.
            adapter.notifyDataSetChanged();

            return true;
        }

        public void setAdapter(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
        }
    }

    private class PlayAllListener implements AlbumButtonView.ClickListener {
        private RecyclerView.Adapter<?> adapter;
        @Override
        public void onClick(View view) {
            // Outside selection mode this posts a play-all event to AlbumPlayer. Inside selection
            // mode it toggles select-all. With ids [1,2,3], a selection of {1} becomes {1,2,3},
            // and a second click empties it.
            if (!PlaybackState.getInstance().isReady()) {
                AnalyticsTracker.getInstance().logAlbumIconTap("playall");
                try {
                    JSONObject jObj = new JSONObject();
                    jObj.put("event", "play_all_btn");
                    jObj.put("time", SSWebLog.getStringTime());
                    SSWebLog.getInstance().addLog(jObj.toString());
                } catch (JSONException e) { }

                EventBus.getDefault().post(new AlbumPlayer.PlayAllEvent(view.getContext()));
            } else {
                AnalyticsTracker.getInstance().logAlbumIconTap("selectall");
                if (AlbumSelection.containsAll(ids)) {
                    // clear also drops selected ids that are absent from ids.
                    AlbumSelection.clear();
                } else {
                    AlbumSelection.addAll(ids);
                }
            }
            adapter.notifyDataSetChanged();
        }

        public void setAdapter(RecyclerView.Adapter<?> adapter) {
            this.adapter = adapter;
        }
    }
}
