/*
 * One process-wide queue of album chapter downloads. enqueue adds a chapter. startNext moves the
 * head into current, makes its folder and starts a worker, whose status callback sends progress to
 * every attached view of that chapter. On Done, finish checks the file, updates those views and
 * starts the next chapter. The views map links each bound AlbumItemView to the chapter it shows,
 * so attach and detach have to follow view binding. The fields are read and written without
 * synchronization.
 */
package kr.co.sysavan.bodlebookiap;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.widget.myalbum.AlbumItemView;
import kr.co.sysavan.sspatcher.FileHelper;

import org.greenrobot.eventbus.EventBus;

/**
 * Download queue of the album's chapter files (NPK archives): one download at a time into the
 * paid-item folder, progress shown on the attached album views.
 */
public class GiftManager {
    /**
     * Made on the first getInstance call; init must run before enqueue or finish need the context.
     */
    private static GiftManager instance;

    public static GiftManager getInstance() {
        if (instance == null) {
            instance = new GiftManager();
        }
        return instance;
    }

    /**
     * One running download: the chapter and the worker that fetches its file.
     */
    public static class DownloadTask {
        public final AlbumItem item;
        /**
         * Fully qualified because this nested class has the same simple name as the worker class
         * in this package.
         */
        public final kr.co.sysavan.bodlebookiap.DownloadTask worker;

        DownloadTask(AlbumItem item, kr.co.sysavan.bodlebookiap.DownloadTask worker) {
            this.item = item;
            this.worker = worker;
        }
    }

    private Context context;
    private boolean refreshing;
    /**
     * contains and remove compare by AlbumItem.equals, while the checks against current and
     * pendingItem use ==.
     */
    private final ArrayList<AlbumItem> queue = new ArrayList<>();
    /**
     * The one running download, or null; startNext does nothing while it is set.
     */
    private DownloadTask current;
    /** Chapter waiting for the storage permission. */
    private AlbumItem pendingItem;
    /**
     * Several views may show one chapter, which is why viewsOf scans every entry.
     */
    private final Map<AlbumItemView, AlbumItem> views = new HashMap<>();

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /** Set by the main screen when it looks for a pending download. */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
    }

    public DownloadTask getDownloadTask() {
        return current;
    }

    public boolean hasPendingDownload() {
        return pendingItem != null;
    }

    public AlbumItem getPendingAlbumItem() {
        return pendingItem;
    }

    public AlbumItem getCurrent() {
        return current == null ? null : current.item;
    }

    public DownloadTask getDownload(int bookId) {
        return current != null && current.item.bookId == bookId ? current : null;
    }

    /**
     * Queues the chapter and starts the queue when nothing runs. False when it is queued already
     * or the storage permission is missing (the chapter then waits as the pending item).
     */
    public boolean enqueue(AlbumItem item) {
        // The running chapter is matched by identity, a queued one through contains.
        if (item == null || item == getCurrent() || queue.contains(item)) {
            return false;
        }
        // Below API 23 the files go to shared external storage, which needs the permission: the
        // main screen asks for it and queues the pending chapter again once it is granted.
        if (Build.VERSION.SDK_INT < 23 && ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingItem = item;
            EventBus.getDefault().post(new MainActivity.PermissionRequestEvent(item));
            return false;
        }
        if (item == pendingItem) {
            pendingItem = null;
        }
        queue.add(item);
        startNext();
        return true;
    }

    /** Starts the queued chapter now when no other download runs. */
    public void start(AlbumItem item) {
        // Only a queued chapter moves to the head, and only while nothing runs; otherwise nothing
        // changes.
        if (current == null && queue.remove(item)) {
            queue.add(0, item);
            startNext();
        }
    }

    public void cancel(AlbumItem item) {
        queue.remove(item);
        // current is cleared and the receiver detached before cancel, so late status from the
        // worker cannot reach finish.
        if (item == getCurrent()) {
            DownloadTask task = current;
            current = null;
            task.worker.setDownloadTaskReceiver(null);
            task.worker.cancel();
            startNext();
        }
    }

    /** Drops the chapter from the queue and as the pending item. */
    public void removeItem(AlbumItem item) {
        queue.remove(item);
        if (item == pendingItem) {
            pendingItem = null;
        }
    }

    public void attach(AlbumItemView view, AlbumItem item) {
        // put replaces the chapter the view showed before, so a reused view follows its new
        // chapter.
        views.put(view, item);
    }

    public void detach(AlbumItemView view) {
        views.remove(view);
    }

    private void startNext() {
        if (current != null || queue.isEmpty()) {
            return;
        }
        // Removed from the queue first, so current and queue never hold the same chapter.
        final AlbumItem item = queue.remove(0);
        new File(FileHelper.Companion.inst().convertToExternalFilePath(AppConfig.paidItemGroup,
                item.bookData.localPath)).getParentFile().mkdirs();
        kr.co.sysavan.bodlebookiap.DownloadTask worker = new kr.co.sysavan.bodlebookiap.DownloadTask(
                String.valueOf(item.bookId), item.bookData.url, item.bookData.localPath);
        current = new DownloadTask(item, worker);
        worker.setDownloadTaskReceiver(new kr.co.sysavan.bodlebookiap.DownloadTask.IOnDownloadTaskReceiver() {
            @Override
            public void onDownloadTaskStatus(kr.co.sysavan.bodlebookiap.DownloadTask task, String key,
                    kr.co.sysavan.bodlebookiap.DownloadTask.DownloadStatus status, long receivedSize, long totalSize, String md5) {
                // Drops status from a worker that is no longer current, such as a cancelled one.
                if (current == null || current.worker != task) {
                    return;
                }
                if (status == kr.co.sysavan.bodlebookiap.DownloadTask.DownloadStatus.Done) {
                    finish(item);
                } else if (totalSize > 0) {
                    for (AlbumItemView view : viewsOf(item)) {
                        view.setUpdateProgress((int) (receivedSize * 100 / totalSize));
                    }
                }
            }
        });
        worker.execute();
    }

    private void finish(AlbumItem item) {
        // Cleared first, so the startNext call at the end can start the next chapter.
        current = null;
        // The Done status is not enough: the chapter counts as complete only if
        // checkPaidItemVersion passes.
        boolean complete = BookDataManager.getInstance().checkPaidItemVersion(item);
        item.setChecked(complete);
        if (!complete) {
            Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
        }
        for (AlbumItemView view : viewsOf(item)) {
            // View state 0 after a passing check, 4 after a failing one.
            view.setState(complete ? 0 : 4);
        }
        startNext();
    }

    private ArrayList<AlbumItemView> viewsOf(AlbumItem item) {
        ArrayList<AlbumItemView> list = new ArrayList<>();
        for (Map.Entry<AlbumItemView, AlbumItem> e : views.entrySet()) {
            if (e.getValue() == item) {
                list.add(e.getKey());
            }
        }
        return list;
    }
}
