/*
 * Turns a PlayMovieInfo into one ExoPlayer playlist and reports the result through the playStatus
 * LiveData. For each chapter id it looks up the chapter in BookDataManager and gets a stream URL
 * from LocalWebServer for the movie file under the chapter's local path. Each URL becomes a
 * progressive source appended to a ConcatenatingMediaSource, and observers then get ReadyToStart
 * or Error.
 */
package kr.co.sysavan.bodlebookiap.movie;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.LocalWebServer;
import kr.co.sysavan.bodlebookiap.PlayMovieInfo;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;

/**
 * The playlist of a movie screen: one media source per chapter, each the movie entry of the
 * chapter's NPK archive served by the LocalWebServer.
 */
public class MoviePlaybackViewModel extends ViewModel {
    /**
     * Observers tell the outcomes apart with instanceof; Error carries no detail.
     */
    public static class PlayStatus {
        public static final class ReadyToStart extends PlayStatus {
            private final MediaSource mediaSource;

            public ReadyToStart(MediaSource mediaSource) {
                this.mediaSource = mediaSource;
            }

            public MediaSource getMediaSource() {
                return mediaSource;
            }
        }

        public static final class Error extends PlayStatus {
        }
    }

    private final Context context;
    private final MutableLiveData<PlayStatus> playStatus = new MutableLiveData<>();

    public MoviePlaybackViewModel(Context context) {
        // Only the application context is kept, so the view model, which can outlive its activity,
        // holds no screen.
        this.context = context.getApplicationContext();
    }

    public LiveData<PlayStatus> getPlayStatus() {
        return playStatus;
    }

    /** Builds the playlist in the order of the PlayMovieInfo; Error when a chapter is unknown or the list is empty. */
    public void createMovieList(PlayMovieInfo playMovieInfo) {
        // DefaultDataSource picks the upstream source from each URI's scheme; one factory serves
        // every chapter.
        ProgressiveMediaSource.Factory factory = new ProgressiveMediaSource.Factory(new DefaultDataSource.Factory(context));
        ConcatenatingMediaSource playlist = new ConcatenatingMediaSource();
        for (Integer id : playMovieInfo.getPlayList()) {
            AlbumItem item = BookDataManager.getInstance().getChapter(id);
            if (item == null) {
                // One unknown chapter fails the whole list and drops the sources built so far.
                // setValue must be called on the main thread, so createMovieList must be too.
                playStatus.setValue(new PlayStatus.Error());
                return;
            }
            String url = LocalWebServer.inst().convertToStreamFileUrl(item.bookData.localPath, MovieActivity.MovieFileName);
            playlist.addMediaSource(factory.createMediaSource(MediaItem.fromUri(url)));
        }
        // Example: play list [3, 7] with both chapters known gives 2 sources and ReadyToStart; an
        // empty play list gives size 0 and Error.
        playStatus.setValue(playlist.getSize() == 0 ? new PlayStatus.Error() : new PlayStatus.ReadyToStart(playlist));
    }
}
