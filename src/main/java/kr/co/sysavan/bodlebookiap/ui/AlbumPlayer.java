/*
 * Starts movie playback for either all selected albums or a single item. Each event posted through
 * EventBus reaches an onEvent subscriber, which calls the event's apply. apply logs analytics and
 * then calls playAll, which passes page -1, or playItem, which passes the item's bookId; both end
 * in playMovie. playMovie removes any pending gift album item and builds a play list from the
 * sorted selection. Only when building the list succeeds does it count a play and launch the movie
 * activity with the list as a JSON extra. The instance receives events only while it is registered
 * with EventBus.
 */
package kr.co.sysavan.bodlebookiap.ui;

import android.content.Context;
import android.content.Intent;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.GiftManager;
import kr.co.sysavan.bodlebookiap.PlayMovieInfo;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.movie.MovieActivity;
import kr.co.sysavan.bodlebookiap.movie.MovieWithAdActivity;

import org.greenrobot.eventbus.Subscribe;

/**
 * Singleton class for launching a movie.  The event classes handle
 * single song vs all songs.
 *
 * This class is _not_ packaged as an Activity---the Activities
 * launched by this class are in its own classes.
 */
public class AlbumPlayer {
    private static AlbumPlayer instance;

    public static AlbumPlayer getInstance() {
        if (instance == null) {
            instance = new AlbumPlayer();
        }
        return instance;
    }

    private void playAll(Context context) {
        playMovie(context, -1);
    }

    private void playItem(Context context, AlbumItem item) {
        playMovie(context, item.bookId);
    }

    public void playMovie(Context context, int pageNumber) {
        // Any pending gift album item is removed before playback, whether or not a movie then
        // starts.
        AlbumItem item = GiftManager.getInstance().getPendingAlbumItem();
        if (item != null) {
            GiftManager.getInstance().removeItem(item);
        }
        Intent it;
        PlayMovieInfo info = new PlayMovieInfo();
        if (info.makePlayList(pageNumber, AlbumSelection.getSortedSelected(), false)) {
            AnalyticsTracker.getInstance().logScreenView("Video");
            // Debug builds launch MovieWithAdActivity and all other builds launch MovieActivity.
            if (!AppConfig.debugEnabled) {
                it = new Intent(context, MovieActivity.class);
            } else {
                it = new Intent(context, MovieWithAdActivity.class);
            }
            it.putExtra("playmovieinfo", info.getJSONString());
            // If the movie activity is already in the task, the activities above it are closed
            // instead of stacking another copy.
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The play count rises only when an activity is actually started.
            BookDataManager.getInstance().incrementPlayCount();
            context.startActivity(it);
        }
    }

    @Subscribe
    public void onEvent(PlayAllEvent e) {
        // The outer class can call the nested event's private apply.
        e.apply(this);
    }

    @Subscribe
    public void onEvent(PlaySingleItemEvent e) {
        e.apply(this);
    }

    public static class PlaySingleItemEvent {
        private Context context;
        private AlbumItem item;
        public PlaySingleItemEvent(Context context, AlbumItem item) {
            this.context = context;
            this.item = item;
        }

        private void apply(AlbumPlayer albumPlayer) {
            AnalyticsTracker.getInstance().logMyAlbumEvent("play_single_item");
            albumPlayer.playItem(context, item);
        }
    }

    public static class PlayAllEvent {
        private Context context;
        public PlayAllEvent(Context context) {
            this.context = context;
        }

        private void apply(AlbumPlayer albumPlayer) {
            AnalyticsTracker.getInstance().logMyAlbumEvent("play_all");
            albumPlayer.playAll(context);
        }
    }
}
