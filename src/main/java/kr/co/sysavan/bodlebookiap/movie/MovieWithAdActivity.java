package kr.co.sysavan.bodlebookiap.movie;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.halib.haad.HaadConfig;
import com.halib.haad.HaadCtrl;

import java.util.HashMap;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Metadata;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Reflection;

import kr.co.sysavan.SSPowerManager;
import kr.co.sysavan.bodlebookiap.ApiModels;
import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.Constants;
import kr.co.sysavan.bodlebookiap.LocalWebServer;
import kr.co.sysavan.bodlebookiap.NanoHTTPD;
import kr.co.sysavan.bodlebookiap.PlayMovieInfo;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.TransitionActivity;
import kr.co.sysavan.bodlebookiap.UiUtils;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.databinding.ActivityMovieWithAdBinding;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.utilities.InjectorUtils;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.FileHelper;
import kr.co.sysavan.sspatcher.LiteFileDownloadManager;
import kr.co.sysavan.sspatcher.Logger;
import kr.co.sysavan.sspatcher.SSOneThreadExecutor;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

@Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0\u0082\u0001\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\0\n\u0002\u0010\t\n\0\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0010\b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0014\n\u0002\u0018\u0002\n\u0002\b\u0004\u0018\0 T2\u00020\u0001:\u0002TUB\u0005\u00a2\u0006\u0002\u0010\u0002J\b\u00100\u001a\u000201H\u0002J\u0012\u00102\u001a\u0002012\b\b\u0002\u00103\u001a\u00020 H\u0002J\b\u00104\u001a\u000201H\u0016J\u0012\u00105\u001a\u0002012\b\u00106\u001a\u0004\u0018\u000107H\u0014J\b\u00108\u001a\u000201H\u0014J\u0018\u00109\u001a\u00020 2\u0006\u0010:\u001a\u00020;2\u0006\u0010<\u001a\u00020=H\u0016J\b\u0010>\u001a\u000201H\u0014J\b\u0010?\u001a\u000201H\u0014J\u0010\u0010@\u001a\u0002012\u0006\u0010A\u001a\u000207H\u0014J\b\u0010B\u001a\u000201H\u0014J\b\u0010C\u001a\u000201H\u0014J\u0006\u0010D\u001a\u000201J\b\u0010E\u001a\u000201H\u0002J\u0006\u0010F\u001a\u000201J\u0006\u0010G\u001a\u00020 J\u0006\u0010H\u001a\u000201J\u0006\u0010I\u001a\u000201J\u0006\u0010J\u001a\u00020 J\u0006\u0010K\u001a\u00020 J\u0006\u0010L\u001a\u00020 J\u000e\u0010M\u001a\u0002012\u0006\u0010N\u001a\u00020\fJ\b\u0010O\u001a\u000201H\u0002J\u0010\u0010P\u001a\u0002012\u0006\u0010Q\u001a\u00020RH\u0002J\b\u0010S\u001a\u000201H\u0002R\u001b\u0010\u0003\u001a\u00020\u00048BX\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u0007\u0010\b\u001a\u0004\b\u0005\u0010\u0006R\u000e\u0010\t\u001a\u00020\nX\u0082.\u00a2\u0006\u0002\n\0R\u000e\u0010\u000b\u001a\u00020\fX\u0082\u000e\u00a2\u0006\u0002\n\0R\u001b\u0010\r\u001a\u00020\u000e8FX\u0086\u0084\u0002\u00a2\u0006\f\n\u0004\b\u0011\u0010\b\u001a\u0004\b\u000f\u0010\u0010R\u0010\u0010\u0012\u001a\u0004\u0018\u00010\u0013X\u0082\u000e\u00a2\u0006\u0002\n\0R\u001a\u0010\u0014\u001a\u00020\u0015X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0016\u0010\u0017\"\u0004\b\u0018\u0010\u0019R\u001b\u0010\u001a\u001a\u00020\u001b8BX\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u001e\u0010\b\u001a\u0004\b\u001c\u0010\u001dR\u000e\u0010\u001f\u001a\u00020 X\u0082\u000e\u00a2\u0006\u0002\n\0R\u001a\u0010!\u001a\u00020\"X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b#\u0010$\"\u0004\b%\u0010&R\u001b\u0010'\u001a\u00020(8BX\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b+\u0010\b\u001a\u0004\b)\u0010*R\u000e\u0010,\u001a\u00020-X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010.\u001a\u00020 X\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010/\u001a\u00020 X\u0082\u000e\u00a2\u0006\u0002\n\0\u00a8\u0006V", d2 = {"Lkr/co/sysavan/bodlebookiap/movie/MovieWithAdActivity;", "Lkr/co/sysavan/bodlebookiap/TransitionActivity;", "()V", "binding", "Lkr/co/sysavan/bodlebookiap/databinding/ActivityMovieWithAdBinding;", "getBinding", "()Lkr/co/sysavan/bodlebookiap/databinding/ActivityMovieWithAdBinding;", "binding$delegate", "Lkotlin/Lazy;", "controlBar", "Lkr/co/sysavan/bodlebookiap/movie/ControlBarWithAd;", "currPosition", "", "exoPlayer", "Lcom/google/android/exoplayer2/SimpleExoPlayer;", "getExoPlayer", "()Lcom/google/android/exoplayer2/SimpleExoPlayer;", "exoPlayer$delegate", "haadCtrl", "Lcom/halib/haad/HaadCtrl;", "loadState", "Lkr/co/sysavan/bodlebookiap/movie/MovieWithAdActivity$LoadState;", "getLoadState", "()Lkr/co/sysavan/bodlebookiap/movie/MovieWithAdActivity$LoadState;", "setLoadState", "(Lkr/co/sysavan/bodlebookiap/movie/MovieWithAdActivity$LoadState;)V", "movieViewModel", "Lkr/co/sysavan/bodlebookiap/movie/MovieViewModel;", "getMovieViewModel", "()Lkr/co/sysavan/bodlebookiap/movie/MovieViewModel;", "movieViewModel$delegate", "needToShowAd", "", "playMovieInfo", "Lkr/co/sysavan/bodlebookiap/PlayMovieInfo;", "getPlayMovieInfo", "()Lkr/co/sysavan/bodlebookiap/PlayMovieInfo;", "setPlayMovieInfo", "(Lkr/co/sysavan/bodlebookiap/PlayMovieInfo;)V", "powerManager", "Lkr/co/sysavan/SSPowerManager;", "getPowerManager", "()Lkr/co/sysavan/SSPowerManager;", "powerManager$delegate", "removeScreenShot", "Ljava/lang/Runnable;", "screenShotVisible", "shouldAutoPlay", "initializePlayList", "", "loadMovie", "isPause", "onBackPressed", "onCreate", "savedInstanceState", "Landroid/os/Bundle;", "onDestroy", "onKeyDown", "keyCode", "", "e", "Landroid/view/KeyEvent;", "onPause", "onResume", "onSaveInstanceState", "outState", "onStart", "onStop", "playMovie", "releasePlayer", "requestFinish", "requestNext", "requestPause", "requestPlay", "requestPrev", "requestRepeat", "requestShuffle", "seekTo", "positionMs", "seekToPrevPos", "startPlayer", "mediaSource", "Lcom/google/android/exoplayer2/source/MediaSource;", "stopPlayer", "Companion", "LoadState", "bodlebookiap_release"})
public final class MovieWithAdActivity extends TransitionActivity implements ControlBarHost {
    public static final String TAG = "MovieWithAdActivity";
    public static final String EntityImageName = "s.jpg";
    public static final String EntityMovieName = "song.mp4";
    public static final Companion companion = new MovieWithAdActivity.Companion((DefaultConstructorMarker) null);
    private static Handler handler = new Handler();
    private static final SSOneThreadExecutor movieThreadExecutor = new SSOneThreadExecutor();
    private long currPosition;
    private boolean screenShotVisible;
    private HaadCtrl haadCtrl;
    private HashMap viewCache;
    private final Lazy movieViewModelDelegate;
    private final Lazy bindingDelegate;
    private ControlBarWithAd controlBar;
    private boolean shouldAutoPlay;
    private final Lazy exoPlayerDelegate;
    private boolean needToShowAd;
    private final Lazy powerManagerDelegate;
    private PlayMovieInfo playMovieInfo;
    private LoadState loadState;
    private Runnable removeScreenShot;

    public MovieWithAdActivity() {
        Function0<ViewModelProvider.Factory> factoryProducer = new Function0<ViewModelProvider.Factory>() {
            @Override
            public ViewModelProvider.Factory invoke() {
                return InjectorUtils.INSTANCE.provideMovieViewModelFactory(MovieWithAdActivity.this);
            }
        };
        this.movieViewModelDelegate = new ViewModelLazy(Reflection.getOrCreateKotlinClass(MoviePlaybackViewModel.class), new ViewModelStoreProvider(this), factoryProducer);
        this.bindingDelegate = LazyKt.lazy(new Function0<ActivityMovieWithAdBinding>() {
            @Override
            public ActivityMovieWithAdBinding invoke() {
                return ActivityMovieWithAdBinding.inflate(MovieWithAdActivity.this.getLayoutInflater());
            }
        });
        this.shouldAutoPlay = true;
        this.exoPlayerDelegate = LazyKt.lazy(new Function0<SimpleExoPlayer>() {
            @Override
            public SimpleExoPlayer invoke() {
                AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                DefaultTrackSelector trackSelector = new DefaultTrackSelector(MovieWithAdActivity.this, trackSelectionFactory);
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(MovieWithAdActivity.this).setExtensionRendererMode(2);
                SimpleExoPlayer player = new SimpleExoPlayer.Builder(MovieWithAdActivity.this, renderersFactory).setTrackSelector(trackSelector).build();
                player.setRepeatMode(2);
                player.addListener(new Player.Listener() {
                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        UiUtils.showToast(MovieWithAdActivity.this.getString(R.string.can_not_play_song));
                        MovieWithAdActivity.this.finish();
                    }

                    @Override
                    public void onTracksChanged(Tracks tracks) {
                        MovieWithAdActivity.this.loadScreenshot(false);
                    }

                    @Override
                    public void onIsLoadingChanged(boolean value) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean value, int state) {
                    }

                    @Override
                    public void onRepeatModeChanged(int value) {
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean value) {
                    }

                    @Override
                    public void onPositionDiscontinuity(int value) {
                    }
                });
                return player;
            }
        });
        this.needToShowAd = Constants.AdsEnabled && PurchaseManager.Companion.getInstance().getPurchasedItems().size() == 0;
        this.powerManagerDelegate = LazyKt.lazy(new Function0<SSPowerManager>() {
            @Override
            public SSPowerManager invoke() {
                return new SSPowerManager(MovieWithAdActivity.this);
            }
        });
        this.playMovieInfo = new PlayMovieInfo();
        this.loadState = LoadState.Undefined;
        this.removeScreenShot = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!MovieWithAdActivity.this.isFinishing()) {
                        if (MovieWithAdActivity.this.screenShotVisible) {
                            MovieWithAdActivity.this.screenShotVisible = false;
                            AlphaAnimation animation = new AlphaAnimation(1.0F, 0.0F);
                            animation.setDuration(300L);
                            animation.setFillEnabled(true);
                            animation.setFillAfter(true);
                            animation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    ImageView screenshot = MovieWithAdActivity.this.getBinding().activityMovie.screenshotView;
                                    screenshot.setVisibility(4);
                                    MovieWithAdActivity.this.getBinding().activityMovie.screenshotView
                                            .setImageResource(android.R.color.transparent);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }
                            });
                            MovieWithAdActivity.this.getBinding().activityMovie.screenshotView.startAnimation(animation);
                        } else {
                            // try again until the screenshot is shown
                            handler.postDelayed(this, 300L);
                        }
                    }
                } catch (Exception e) {
                }
            }
        };
    }

    public static final ControlBarWithAd getControlBar(MovieWithAdActivity activity) {
        return activity.controlBar;
    }

    private final MoviePlaybackViewModel getMovieViewModel() {
        return (MoviePlaybackViewModel) this.movieViewModelDelegate.getValue();
    }

    private final ActivityMovieWithAdBinding getBinding() {
        return (ActivityMovieWithAdBinding) this.bindingDelegate.getValue();
    }

    private final SSPowerManager getPowerManager() {
        return (SSPowerManager) this.powerManagerDelegate.getValue();
    }

    private final void resumeFromSavedPosition() {
        long position = this.currPosition;
        if (position != 0L) {
            try {
                this.seekTo(position);
            } catch (IllegalStateException e) {
                // ignored
            } finally {
                this.currPosition = 0L;
            }
        }

        this.currPosition = 0L;
    }

    private final void observeMovieState() {
        this.getBinding().activityMovie.moviePlayerView.onResume();
        this.getMovieViewModel().createMovieList(this.playMovieInfo);
        this.getMovieViewModel().getPlayStatus().observe(this, new Observer<MoviePlaybackViewModel.PlayStatus>() {
            @Override
            public void onChanged(MoviePlaybackViewModel.PlayStatus playStatus) {
                if (playStatus instanceof MoviePlaybackViewModel.PlayStatus.ReadyToStart) {
                    MovieWithAdActivity.this.startPlayer(((MoviePlaybackViewModel.PlayStatus.ReadyToStart) playStatus).getMediaSource());
                } else if (playStatus instanceof MoviePlaybackViewModel.PlayStatus.Error) {
                    UiUtils.showToast(MovieWithAdActivity.this.getString(R.string.can_not_play_song));
                    MovieWithAdActivity.this.finish();
                }

            }
        });
    }

    private final void stopPlayer() {
        this.loadState = MovieWithAdActivity.LoadState.Undefined;
        SimpleExoPlayer player = this.getExoPlayer();
        this.shouldAutoPlay = false;
        this.currPosition = player.getCurrentPosition();
        player.stop();
        this.getMovieViewModel().getPlayStatus().removeObservers(this);
        this.getPowerManager().release();
        LocalWebServer.inst().stopWebServer();
        this.getBinding().activityMovie.moviePlayerView.onPause();
    }

    private final void releasePlayer() {
        SimpleExoPlayer player = this.getExoPlayer();
        player.release();
    }

    private final void startPlayer(MediaSource mediaSource) {
        this.getExoPlayer().prepare(mediaSource);
        this.getExoPlayer().setPlayWhenReady(false);
        this.loadScreenshot(false);
    }

    private final void loadScreenshot(boolean playAfterLoad) {
        boolean pausePlayer = playAfterLoad;
        pausePlayer &= this.loadState == MovieWithAdActivity.LoadState.Play;
        if (this.loadState == MovieWithAdActivity.LoadState.Undefined || this.loadState == MovieWithAdActivity.LoadState.Play || this.loadState == MovieWithAdActivity.LoadState.LoadScreenshot) {
            this.loadState = MovieWithAdActivity.LoadState.Ready;
            if (pausePlayer) {
                this.getExoPlayer().setPlayWhenReady(false);
            }

            if (this.playMovieInfo.getPlayIdx() != this.getExoPlayer().getCurrentMediaItemIndex()) {
                this.playMovieInfo.setPlayIdx(this.getExoPlayer().getCurrentMediaItemIndex());
            }

            AlbumItem albumPlay = this.playMovieInfo.getCurrentItem();
            LocalWebServer localWebServer = LocalWebServer.inst();
            String imgUrl = localWebServer.convertToStreamFileUrl(albumPlay.bookData.localPath, EntityImageName);

            try {
                JSONObject log = new JSONObject();
                log.put("event", "mp");
                log.put("book_name", albumPlay.bookData.localPath);
                String time = SSWebLog.Companion.getStringTime();
                log.put("time", time);
                SSWebLog webLog = SSWebLog.Companion.getInstance();
                String logText = log.toString();
                webLog.addLog(logText);
            } catch (JSONException e) {
            }

            LiteFileDownloadManager downloadManager = new LiteFileDownloadManager();
            downloadManager.setConfig(imgUrl, 10000, 10000);
            downloadManager.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
                @Override
                public void onComplete(int resCode, boolean success, boolean timedOut) {
                    Logger.log("MovieWithAdActivity", "image load complete");
                    boolean noSavedPosition = MovieWithAdActivity.this.currPosition == 0L;
                    if (!timedOut && success && resCode == 200 && MovieWithAdActivity.this.getLoadState() == MovieWithAdActivity.LoadState.Ready) {
                        MovieWithAdActivity.this.setLoadState(MovieWithAdActivity.LoadState.LoadScreenshot);
                    }

                    if (noSavedPosition) {
                        AlbumItem albumPlay = MovieWithAdActivity.this.getPlayMovieInfo().getCurrentItem();
                        final ApiModels.StringPair translation = BookDataManager.getInstance().translations.get(albumPlay.bookId);
                        AlphaAnimation fadeIn = new AlphaAnimation(0.0F, 1.0F);
                        fadeIn.setDuration(500L);
                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationEnd(Animation animation) {
                                if (translation != null) {
                                    MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).showTranslationShowOrPlayDialog(translation);
                                } else {
                                    MovieWithAdActivity.this.playMovie();
                                }

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationStart(Animation animation) {
                            }
                        });
                        MovieWithAdActivity.this.getBinding().activityMovie.screenshotView.startAnimation(fadeIn);
                        if (translation != null) {
                            MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).setDownAniCompleteTop(true);
                            MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).setDownAniCompleteBottom(true);
                            MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).playAnimationBottom(ControlBarWithAd.AniMode.FromHideToShow, false);
                            MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).playAnimationTop(ControlBarWithAd.AniMode.FromShowToHide, false);
                        } else {
                            MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).playAnimationBottom(ControlBarWithAd.AniMode.FromHideToShow, true);
                            MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).playAnimationTop(ControlBarWithAd.AniMode.FromHideToShow, true);
                        }
                    } else {
                        MovieWithAdActivity.this.playMovie();
                    }

                }
            });
            downloadManager.startDownload();
        }
    }

    public final void playMovie() {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (MovieWithAdActivity.this.getLoadState() == MovieWithAdActivity.LoadState.Play) {
                        return;
                    }

                    if (MovieWithAdActivity.this.getLoadState() == MovieWithAdActivity.LoadState.LoadScreenshot && MovieWithAdActivity.this.screenShotVisible) {
                        MovieWithAdActivity activity = MovieWithAdActivity.this;
                        activity.runOnUiThread(activity.removeScreenShot);
                    }

                    AlbumItem albumPlay = MovieWithAdActivity.this.getPlayMovieInfo().getCurrentItem();
                    LocalWebServer localWebServer = LocalWebServer.inst();
                    localWebServer.convertToStreamFileUrl(albumPlay.bookData.localPath, "song.mp4");
                    MovieWithAdActivity.this.getExoPlayer().setPlayWhenReady(true);
                    MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).refreshPlayPause();
                    MovieWithAdActivity.getControlBar(MovieWithAdActivity.this).startAutoRefreshPlayTime();
                    MovieWithAdActivity.this.setLoadState(MovieWithAdActivity.LoadState.Play);
                    MovieWithAdActivity.this.resumeFromSavedPosition();
                }
            }, 200L);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public final void seekTo(long positionMs) {
        this.getExoPlayer().seekTo(positionMs);
    }

    public final void setLoadState(LoadState loadState) {
        this.loadState = loadState;
    }

    public final void setPlayMovieInfo(PlayMovieInfo playMovieInfo) {
        this.playMovieInfo = playMovieInfo;
    }

    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = findViewById(id);
            this.viewCache.put(id, view);
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        HashMap cache = this.viewCache;
        if (cache != null) {
            cache.clear();
        }
    }

    @Override
    public void onBackPressed() {
        if (this.controlBar.isControllerLocked()) {
            this.controlBar.playAnimationBottom(ControlBarWithAd.AniMode.FromHideToShow, true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(this.getBinding().getRoot());
        ActivityMovieWithAdBinding binding = this.getBinding();
        binding.setMovieViewModel(this.getMovieViewModel());
        PlayerView playerView = binding.activityMovie.moviePlayerView;
        playerView.requestFocus();
        playerView.setResizeMode(3);
        playerView.setPlayer(this.getExoPlayer());
        if (this.needToShowAd) {
            HaadConfig.getInstance().put("admob_tagForChildDirectedTreatment", true);
            RelativeLayout adLayout = (RelativeLayout) this.getBinding().getRoot().findViewById(R.id.ad_cpc);
            ViewGroup.LayoutParams layoutParams = adLayout.getLayoutParams();
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(layoutParams);
            this.haadCtrl = new HaadCtrl(this, (RelativeLayout) this.getBinding().getRoot().findViewById(R.id.ad_cpc));
            if (this.haadCtrl != null) {
                this.haadCtrl.startBanner();
            }
            RelativeLayout bannerLayout = (RelativeLayout) this.getBinding().getRoot().findViewById(R.id.ad_cpc);
            bannerLayout.setLayoutParams(params);
        }
        long position;
        if (savedInstanceState == null) {
            this.playMovieInfo = new PlayMovieInfo(this.getIntent().getStringExtra("playmovieinfo"));
            position = 0L;
        } else {
            this.playMovieInfo = new PlayMovieInfo(savedInstanceState.getString("playmovieinfo"));
            position = savedInstanceState.getLong("currPosition");
        }
        this.currPosition = position;
        this.controlBar = new ControlBarWithAd(this);
        AnalyticsTracker.getInstance().setCurrentScreen(this, "Video", "MovieWithAdActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.releasePlayer();
        if (this.haadCtrl != null) {
            this.haadCtrl.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        if (keyCode == 82) {
            if (this.controlBar.isControllerLocked()) {
                return true;
            }
        } else if (keyCode == 4) {
            AnalyticsTracker.getInstance().logPlayerControlbarTap("home_key_back");
        }
        return super.onKeyDown(keyCode, e);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            this.stopPlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        UiUtils.hideSystemUi(this.getWindow().getDecorView());
        this.getPowerManager().acquire();
        if (Util.SDK_INT <= 23) {
            NanoHTTPD.OnHTTPDStartListener listener = new NanoHTTPD.OnHTTPDStartListener() {
                @Override
                public void onStart() {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            MovieWithAdActivity.this.observeMovieState();
                        }
                    });
                }
            };
            String rootPath = FileHelper.Companion.getInstance().convertToExternalFilePath(AppConfig.paidItemGroup, "");
            LocalWebServer.inst().startWebServer(LocalWebServer.Companion.getDefaultPort(), rootPath, listener);
        }
        if (this.haadCtrl != null) {
            this.haadCtrl.relay_onResume(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("playmovieinfo", this.playMovieInfo.getJSONString());
        outState.putLong("currPosition", this.currPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            NanoHTTPD.OnHTTPDStartListener listener = new NanoHTTPD.OnHTTPDStartListener() {
                @Override
                public void onStart() {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            MovieWithAdActivity.this.observeMovieState();
                        }
                    });
                }
            };
            String rootPath = FileHelper.Companion.getInstance().convertToExternalFilePath(AppConfig.paidItemGroup, "");
            LocalWebServer.inst().startWebServer(LocalWebServer.Companion.getDefaultPort(), rootPath, listener);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            this.stopPlayer();
        }
    }

    public final SimpleExoPlayer getExoPlayer() {
        return (SimpleExoPlayer) this.exoPlayerDelegate.getValue();
    }

    public final PlayMovieInfo getPlayMovieInfo() {
        return this.playMovieInfo;
    }

    public final LoadState getLoadState() {
        return this.loadState;
    }

    public final boolean requestRepeat() {
        SimpleExoPlayer player = this.getExoPlayer();
        int repeatMode;
        if (player.getRepeatMode() != 1) {
            repeatMode = 1;
        } else {
            repeatMode = 2;
        }

        player.setRepeatMode(repeatMode);
        return true;
    }

    public final boolean requestShuffle() {
        SimpleExoPlayer player = this.getExoPlayer();
        player.setShuffleModeEnabled(this.getExoPlayer().getShuffleModeEnabled() ^ true);
        return true;
    }

    public final boolean requestPrev() {
        if (this.loadState == MovieWithAdActivity.LoadState.Play || this.loadState == MovieWithAdActivity.LoadState.LoadScreenshot) {
            if (this.getExoPlayer().getRepeatMode() == 1) {
                this.getExoPlayer().setRepeatMode(2);
                if (this.getExoPlayer().getPreviousMediaItemIndex() > -1) {
                    this.playMovieInfo.setPlayIdx(this.getExoPlayer().getPreviousMediaItemIndex());
                }

                this.getExoPlayer().setRepeatMode(1);
            } else if (this.getExoPlayer().getPreviousMediaItemIndex() > -1) {
                this.playMovieInfo.setPlayIdx(this.getExoPlayer().getPreviousMediaItemIndex());
            }

            this.getExoPlayer().seekToDefaultPosition(this.playMovieInfo.getPlayIdx());
            this.loadScreenshot(false);
            return true;
        } else {
            return false;
        }
    }

    public final void requestFinish() {
        this.finish();
    }

    public final void requestPlay() {
        if (this.loadState == MovieWithAdActivity.LoadState.LoadScreenshot) {
            this.playMovie();
        } else {
            this.getExoPlayer().setPlayWhenReady(true);
            ControlBarWithAd controlBar = this.controlBar;
            controlBar.refreshPlayPause();
        }

    }

    public final void requestPause() {
        if (this.loadState == MovieWithAdActivity.LoadState.Play) {
            this.getExoPlayer().setPlayWhenReady(false);
            ControlBarWithAd controlBar = this.controlBar;
            controlBar.refreshPlayPause();
        }

    }

    public final boolean requestNext() {
        if (this.loadState == MovieWithAdActivity.LoadState.Play || this.loadState == MovieWithAdActivity.LoadState.LoadScreenshot) {
            if (this.getExoPlayer().getRepeatMode() == 1) {
                this.getExoPlayer().setRepeatMode(2);
                if (this.getExoPlayer().getNextMediaItemIndex() > -1) {
                    this.playMovieInfo.setPlayIdx(this.getExoPlayer().getNextMediaItemIndex());
                }

                this.getExoPlayer().setRepeatMode(1);
            } else if (this.getExoPlayer().getNextMediaItemIndex() > -1) {
                this.playMovieInfo.setPlayIdx(this.getExoPlayer().getNextMediaItemIndex());
            }

            this.getExoPlayer().seekToDefaultPosition(this.playMovieInfo.getPlayIdx());
            this.loadScreenshot(false);
            return true;
        } else {
            return false;
        }
    }

    @Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0 \n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0010\u000e\n\u0002\b\u0003\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0005\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0006\u001a\u00020\u0004X\u0086T\u00a2\u0006\u0002\n\0R\u000e\u0010\u0007\u001a\u00020\bX\u0082\u000e\u00a2\u0006\u0002\n\0R\u000e\u0010\t\u001a\u00020\nX\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u000b",
            d2 = {"Lkr/co/sysavan/bodlebookiap/movie/MovieWithAdActivity$Companion;", "", "()V", "EntityImageName", "", "EntityMovieName", "TAG", "handler", "Landroid/os/Handler;", "movieThreadExecutor", "Lkr/co/sysavan/sspatcher/SSOneThreadExecutor;", "bodlebookiap_release"}
    )
    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker $constructor_marker) {
            this();
        }
    }

    @Metadata(k = 1, mv = {1, 4, 0}, bv = {1, 0, 3}, d1 = "\0\f\n\u0002\u0018\u0002\n\u0002\u0010\u0010\n\u0002\b\u0007\b\u0086\u0001\u0018\u00002\b\u0012\u0004\u0012\u00020\u00000\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002j\u0002\b\u0003j\u0002\b\u0004j\u0002\b\u0005j\u0002\b\u0006j\u0002\b\u0007\u00a8\u0006\b",
            d2 = {"Lkr/co/sysavan/bodlebookiap/movie/MovieWithAdActivity$LoadState;", "", "(Ljava/lang/String;I)V", "Undefined", "Ready", "LoadScreenshot", "LoadMovie", "Play", "bodlebookiap_release"}
    )
    public static enum LoadState {
        Undefined,
        Ready,
        LoadScreenshot,
        LoadMovie,
        Play;

        private LoadState() {
        }
    }
}
