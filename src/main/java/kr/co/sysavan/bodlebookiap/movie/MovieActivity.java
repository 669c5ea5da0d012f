package kr.co.sysavan.bodlebookiap.movie;

import kotlin.jvm.internal.Intrinsics;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelLazy;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelStore;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.Tracks;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.util.Util;
import com.halib.haad.HaadConfig;
import com.halib.haad.HaadCtrl;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.Reflection;

import java.util.HashMap;

import kr.co.sysavan.SSPowerManager;
import kr.co.sysavan.bodlebookiap.ApiModels;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.Constants;
import kr.co.sysavan.bodlebookiap.LocalWebServer;
import kr.co.sysavan.bodlebookiap.NanoHTTPD;
import kr.co.sysavan.bodlebookiap.PlayMovieInfo;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.TransitionActivity;
import kr.co.sysavan.bodlebookiap.UiUtils;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.databinding.ActivityMovieBinding;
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

public final class MovieActivity extends TransitionActivity implements ControlBarHost {

    public static final String TAG = "MovieActivity";

    public static final String ScreenshotFileName = "s.jpg";

    public static final String MovieFileName = "song.mp4";

    private static Handler handler = new Handler();
    public static final Companion Companion = new Companion(null);

    private static final SSOneThreadExecutor movieThreadExecutor = new SSOneThreadExecutor();

    private final Lazy movieViewModelLazy;

    private final Lazy bindingLazy;

    private final Lazy exoPlayerLazy;

    private boolean needToShowAd;

    private final Lazy powerManagerLazy;

    private boolean screenShotVisible;
    private HaadCtrl haadCtrl;

    private boolean shouldAutoPlay;

    private long currPosition;

    private PlayMovieInfo playMovieInfo;

    private Runnable removeScreenShot;

    private LoadState loadState;
    private HashMap viewCache;

    private ControlBar controlBar;

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public enum LoadState {
        Undefined,
        Ready,
        LoadScreenshot,
        LoadMovie,
        Play
    }

    private final MoviePlaybackViewModel getMovieViewModel() {
        return (MoviePlaybackViewModel) this.movieViewModelLazy.getValue();
    }

    private final ActivityMovieBinding getBinding() {
        return (ActivityMovieBinding) this.bindingLazy.getValue();
    }

    public final ExoPlayer getExoPlayer() {
        return (ExoPlayer) this.exoPlayerLazy.getValue();
    }

    private final SSPowerManager getPowerManager() {
        return (SSPowerManager) this.powerManagerLazy.getValue();
    }

    public final PlayMovieInfo getPlayMovieInfo() {
        return this.playMovieInfo;
    }

    public final void setPlayMovieInfo(PlayMovieInfo playMovieInfo) {
        Intrinsics.checkNotNullParameter(playMovieInfo, "<set-?>");
        this.playMovieInfo = playMovieInfo;
    }

    public final LoadState getLoadState() {
        return this.loadState;
    }

    public final void setLoadState(LoadState loadState) {
        Intrinsics.checkNotNullParameter(loadState, "<set-?>");
        this.loadState = loadState;
    }

    private final void restoreSavedPosition() {
        if (this.currPosition == 0) {
            return;
        }
        try {
            seekTo(this.currPosition);
        } catch (IllegalStateException ignored) {
        } finally {
            this.currPosition = 0L;
        }
    }

    public final void seekTo(long positionMs) {
        getExoPlayer().seekTo(positionMs);
    }

    private final void initializePlayList() {
        getBinding().moviePlayerView.onResume();
        getMovieViewModel().createMovieList(this.playMovieInfo);
        getMovieViewModel().getPlayStatus().observe((LifecycleOwner) this, (Observer) new Observer<MoviePlaybackViewModel.PlayStatus>() {
            @Override
            public final void onChanged(MoviePlaybackViewModel.PlayStatus playStatus) {
                if (playStatus instanceof MoviePlaybackViewModel.PlayStatus.ReadyToStart) {
                    MovieActivity.startPlayerOf(MovieActivity.this, ((MoviePlaybackViewModel.PlayStatus.ReadyToStart) playStatus).getMediaSource());
                } else if (playStatus instanceof MoviePlaybackViewModel.PlayStatus.Error) {
                    UiUtils.showToast(MovieActivity.this.getString(R.string.can_not_play_song));
                    MovieActivity.this.finish();
                }
            }
        });
    }

    private final void stopPlayer() {
        this.loadState = LoadState.Undefined;
        ExoPlayer exoPlayer = getExoPlayer();
        this.shouldAutoPlay = false;
        this.currPosition = exoPlayer.getCurrentPosition();
        exoPlayer.stop();
        getMovieViewModel().getPlayStatus().removeObservers((LifecycleOwner) this);
        getPowerManager().release();
        LocalWebServer.inst().stopWebServer();
        getBinding().moviePlayerView.onPause();
    }

    private final void releasePlayer() {
        getExoPlayer().release();
    }

    private final void startPlayer(MediaSource mediaSource) {
        getExoPlayer().prepare(mediaSource);
        getExoPlayer().setPlayWhenReady(false);
        prepareScreenshot(false);
    }

    public final void requestFinish() {
        finish();
    }

    public final boolean requestNext() {
        if (this.loadState != LoadState.Play && this.loadState != LoadState.LoadScreenshot) {
            return false;
        }
        if (getExoPlayer().getRepeatMode() == 1) {
            getExoPlayer().setRepeatMode(2);
            if (getExoPlayer().getNextMediaItemIndex() > -1) {
                this.playMovieInfo.setPlayIdx(getExoPlayer().getNextMediaItemIndex());
            }
            getExoPlayer().setRepeatMode(1);
        } else if (getExoPlayer().getNextMediaItemIndex() > -1) {
            this.playMovieInfo.setPlayIdx(getExoPlayer().getNextMediaItemIndex());
        }
        getExoPlayer().seekToDefaultPosition(this.playMovieInfo.getPlayIdx());
        prepareScreenshot(false);
        return true;
    }

    public final boolean requestPrev() {
        if (this.loadState != LoadState.Play && this.loadState != LoadState.LoadScreenshot) {
            return false;
        }
        if (getExoPlayer().getRepeatMode() == 1) {
            getExoPlayer().setRepeatMode(2);
            if (getExoPlayer().getPreviousMediaItemIndex() > -1) {
                this.playMovieInfo.setPlayIdx(getExoPlayer().getPreviousMediaItemIndex());
            }
            getExoPlayer().setRepeatMode(1);
        } else if (getExoPlayer().getPreviousMediaItemIndex() > -1) {
            this.playMovieInfo.setPlayIdx(getExoPlayer().getPreviousMediaItemIndex());
        }
        getExoPlayer().seekToDefaultPosition(this.playMovieInfo.getPlayIdx());
        prepareScreenshot(false);
        return true;
    }

    public final boolean requestRepeat() {
        getExoPlayer().setRepeatMode(getExoPlayer().getRepeatMode() == 1 ? 2 : 1);
        return true;
    }

    public final boolean requestShuffle() {
        getExoPlayer().setShuffleModeEnabled(!getExoPlayer().getShuffleModeEnabled());
        return true;
    }

    public final void requestPause() {
        if (this.loadState == LoadState.Play) {
            getExoPlayer().setPlayWhenReady(false);
            ControlBar controlBar = this.controlBar;
            if (controlBar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("controlBar");
            }
            controlBar.refreshPlayPause();
        }
    }

    public final void requestPlay() {
        if (this.loadState == LoadState.LoadScreenshot) {
            loadMovie();
            return;
        }
        getExoPlayer().setPlayWhenReady(true);
        ControlBar controlBar = this.controlBar;
        if (controlBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controlBar");
        }
        controlBar.refreshPlayPause();
    }

    private final void prepareScreenshot(boolean isPause) {
        boolean pauseFirst = isPause && this.loadState == LoadState.Play;
        if (this.loadState != LoadState.Undefined && this.loadState != LoadState.Play && this.loadState != LoadState.LoadScreenshot) {
            return;
        }
        this.loadState = LoadState.Ready;
        if (pauseFirst) {
            getExoPlayer().setPlayWhenReady(false);
        }
        if (this.playMovieInfo.getPlayIdx() != getExoPlayer().getCurrentMediaItemIndex()) {
            this.playMovieInfo.setPlayIdx(getExoPlayer().getCurrentMediaItemIndex());
        }
        AlbumItem currentItem = this.playMovieInfo.getCurrentItem();
        String screenshotUrl = LocalWebServer.inst().convertToStreamFileUrl(currentItem.bookData.localPath, ScreenshotFileName);
        try {
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("event", "mp");
            jSONObject.put("book_name", currentItem.bookData.localPath);
            jSONObject.put("time", SSWebLog.Companion.getStringTime());
            SSWebLog webLog = SSWebLog.Companion.getInstance();
            String logText = jSONObject.toString();
            Intrinsics.checkNotNullExpressionValue(logText, "jo.toString()");
            webLog.addLog(logText);
        } catch (JSONException ignored) {
        }
        LiteFileDownloadManager liteFileDownloadManager = new LiteFileDownloadManager();
        liteFileDownloadManager.setConfig(screenshotUrl, 10000, 10000);
        liteFileDownloadManager.setOnDownloadCompleteListener(new LiteFileDownloadManager.OnDownloadCompleteListener() {
            @Override
            public void onComplete(int statusCode, boolean succeeded, boolean timedOut) {
                Logger.info(MovieActivity.TAG, "image load complete");
                boolean atStart = MovieActivity.getCurrPosition(MovieActivity.this) == 0;
                if (!timedOut && succeeded && succeeded && statusCode == 200 && MovieActivity.this.getLoadState() == MovieActivity.LoadState.Ready) {
                    MovieActivity.this.setLoadState(MovieActivity.LoadState.LoadScreenshot);
                }
                if (atStart) {
                    final AlbumItem currentItem2 = MovieActivity.this.getPlayMovieInfo().getCurrentItem();
                    final ApiModels.StringPair stringPair = BookDataManager.getInstance().translations.get(currentItem2.bookId);
                    AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                    alphaAnimation.setDuration(500L);
                    alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            Intrinsics.checkNotNullParameter(animation, "animation");
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                            Intrinsics.checkNotNullParameter(animation, "animation");
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            Intrinsics.checkNotNullParameter(animation, "animation");
                            if (stringPair != null) {
                                MovieActivity.getControlBar(MovieActivity.this).showTranslationShowOrPlayDialog(stringPair);
                            } else {
                                MovieActivity.this.loadMovie();
                            }
                        }
                    });
                    MovieActivity.getActivityBinding(MovieActivity.this).screenshotView.startAnimation(alphaAnimation);
                    if (stringPair != null) {
                        MovieActivity.getControlBar(MovieActivity.this).setDownAniCompleteTop(true);
                        MovieActivity.getControlBar(MovieActivity.this).setDownAniCompleteBottom(true);
                        MovieActivity.getControlBar(MovieActivity.this).playAnimationBottom(ControlBar.AniMode.FromHideToShow, false);
                        MovieActivity.getControlBar(MovieActivity.this).playAnimationTop(ControlBar.AniMode.FromShowToHide, false);
                        return;
                    }
                    MovieActivity.getControlBar(MovieActivity.this).playAnimationBottom(ControlBar.AniMode.FromHideToShow, true);
                    MovieActivity.getControlBar(MovieActivity.this).playAnimationTop(ControlBar.AniMode.FromHideToShow, true);
                    return;
                }
                MovieActivity.this.loadMovie();
            }
        });
        liteFileDownloadManager.startDownload();
    }

    public final void loadMovie() {
        try {
            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (MovieActivity.this.getLoadState() == MovieActivity.LoadState.Play) {
                        return;
                    }
                    if (MovieActivity.this.getLoadState() == MovieActivity.LoadState.LoadScreenshot && MovieActivity.isScreenShotVisible(MovieActivity.this)) {
                        MovieActivity movieActivity = MovieActivity.this;
                        movieActivity.runOnUiThread(MovieActivity.getRemoveScreenShot(movieActivity));
                    }
                    AlbumItem currentItem = MovieActivity.this.getPlayMovieInfo().getCurrentItem();
                    LocalWebServer.inst().convertToStreamFileUrl(currentItem.bookData.localPath, MovieActivity.MovieFileName);
                    MovieActivity.this.getExoPlayer().setPlayWhenReady(true);
                    MovieActivity.getControlBar(MovieActivity.this).refreshPlayPause();
                    MovieActivity.getControlBar(MovieActivity.this).startAutoRefreshPlayTime();
                    MovieActivity.this.setLoadState(MovieActivity.LoadState.Play);
                    MovieActivity.this.restoreSavedPosition();
                }
            }, 200L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            View findViewById = findViewById(id);
            this.viewCache.put(Integer.valueOf(id), findViewById);
            return findViewById;
        }
        return view;
    }

    @Override
    public void clearViewCache() {
        HashMap hashMap = this.viewCache;
        if (hashMap != null) {
            hashMap.clear();
        }
    }

    @Override
    public void onBackPressed() {
        ControlBar controlBar = this.controlBar;
        if (controlBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controlBar");
        }
        if (controlBar.isControllerLocked()) {
            ControlBar controlBar2 = this.controlBar;
            if (controlBar2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("controlBar");
            }
            controlBar2.playAnimationBottom(ControlBar.AniMode.FromHideToShow, true);
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        long startPosition;
        super.onCreate(bundle);
        ActivityMovieBinding binding = getBinding();
        Intrinsics.checkNotNullExpressionValue(binding, "binding");
        setContentView(binding.getRoot());
        ActivityMovieBinding binding2 = getBinding();
        binding2.setMovieViewModel(getMovieViewModel());
        PlayerView playerView = binding2.moviePlayerView;
        playerView.requestFocus();
        playerView.setResizeMode(3);
        playerView.setPlayer((Player) getExoPlayer());
        if (this.needToShowAd) {
            HaadConfig.getInstance().put("admob_tagForChildDirectedTreatment", true);
            ActivityMovieBinding binding3 = getBinding();
            Intrinsics.checkNotNullExpressionValue(binding3, "binding");
            View root = binding3.getRoot();
            Intrinsics.checkNotNullExpressionValue(root, "binding.root");
            RelativeLayout relativeLayout = (RelativeLayout) root.findViewById(R.id.ad_cpc);
            Intrinsics.checkNotNullExpressionValue(relativeLayout, "binding.root.ad_cpc");
            ViewGroup.LayoutParams layoutParams = relativeLayout.getLayoutParams();
            LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(layoutParams);
            Activity activity = this;
            ActivityMovieBinding binding4 = getBinding();
            Intrinsics.checkNotNullExpressionValue(binding4, "binding");
            View root2 = binding4.getRoot();
            Intrinsics.checkNotNullExpressionValue(root2, "binding.root");
            this.haadCtrl = new HaadCtrl(activity, (RelativeLayout) root2.findViewById(R.id.ad_cpc));
            HaadCtrl haadCtrl = this.haadCtrl;
            if (haadCtrl != null) {
                haadCtrl.startBanner();
            }
            ActivityMovieBinding binding5 = getBinding();
            Intrinsics.checkNotNullExpressionValue(binding5, "binding");
            View root3 = binding5.getRoot();
            Intrinsics.checkNotNullExpressionValue(root3, "binding.root");
            RelativeLayout relativeLayout2 = (RelativeLayout) root3.findViewById(R.id.ad_cpc);
            Intrinsics.checkNotNullExpressionValue(relativeLayout2, "binding.root.ad_cpc");
            relativeLayout2.setLayoutParams(layoutParams2);
        }
        if (bundle == null) {
            PlayMovieInfo playMovieInfo = new PlayMovieInfo(getIntent().getStringExtra("playmovieinfo"));
            this.playMovieInfo = playMovieInfo;
            startPosition = 0;
        } else {
            PlayMovieInfo playMovieInfo2 = new PlayMovieInfo(bundle.getString("playmovieinfo"));
            this.playMovieInfo = playMovieInfo2;
            startPosition = bundle.getLong("currPosition");
        }
        this.currPosition = startPosition;
        this.controlBar = new ControlBar(this);
        AnalyticsTracker.getInstance().setCurrentScreen(this, "Video", "MovieActivity");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releasePlayer();
        HaadCtrl haadCtrl = this.haadCtrl;
        if (haadCtrl != null) {
            haadCtrl.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent e) {
        Intrinsics.checkNotNullParameter(e, "e");
        if (keyCode == 82) {
            ControlBar controlBar = this.controlBar;
            if (controlBar == null) {
                Intrinsics.throwUninitializedPropertyAccessException("controlBar");
            }
            if (controlBar.isControllerLocked()) {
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
            stopPlayer();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Window window = getWindow();
        Intrinsics.checkNotNullExpressionValue(window, "window");
        UiUtils.setFullScreen(window.getDecorView());
        getPowerManager().acquire();
        if (Util.SDK_INT <= 23) {
            NanoHTTPD.OnHTTPDStartListener playbackCallback = new NanoHTTPD.OnHTTPDStartListener() {
                @Override
                public void onStart() {
                    MovieActivity.getHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            MovieActivity.this.initializePlayList();
                        }
                    });
                }
            };
            FileHelper fileHelper = FileHelper.Companion.getInstance();
            String storagePath = AppConfig.paidItemGroup;
            Intrinsics.checkNotNullExpressionValue(storagePath, "AppConfig.paidItemGroup");
            LocalWebServer.inst().startWebServer(LocalWebServer.Companion.getDefaultPort(), fileHelper.convertToExternalFilePath(storagePath, ""), playbackCallback);
        }
        HaadCtrl haadCtrl = this.haadCtrl;
        if (haadCtrl != null) {
            haadCtrl.relay_onResume(this);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        super.onSaveInstanceState(outState);
        outState.putString("playmovieinfo", this.playMovieInfo.getJSONString());
        outState.putLong("currPosition", this.currPosition);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (Util.SDK_INT > 23) {
            NanoHTTPD.OnHTTPDStartListener playbackCallback = new NanoHTTPD.OnHTTPDStartListener() {
                @Override
                public void onStart() {
                    MovieActivity.getHandler().post(new Runnable() {
                        @Override
                        public final void run() {
                            MovieActivity.this.initializePlayList();
                        }
                    });
                }
            };
            FileHelper fileHelper = FileHelper.Companion.getInstance();
            String storagePath = AppConfig.paidItemGroup;
            Intrinsics.checkNotNullExpressionValue(storagePath, "AppConfig.paidItemGroup");
            LocalWebServer.inst().startWebServer(LocalWebServer.Companion.getDefaultPort(), fileHelper.convertToExternalFilePath(storagePath, ""), playbackCallback);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (Util.SDK_INT > 23) {
            stopPlayer();
        }
    }

    public MovieActivity() {
        final class ViewModelFactoryInitializer extends Lambda implements Function0 {
            ViewModelFactoryInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                return b();
            }

            public final ViewModelProvider.Factory b() {
                return (ViewModelProvider.Factory) InjectorUtils.INSTANCE.provideMovieViewModelFactory((Context) MovieActivity.this);
            }
        }
        Function0<ViewModelProvider.Factory> factoryProducer = (Function0<ViewModelProvider.Factory>) new ViewModelFactoryInitializer();
        this.movieViewModelLazy = (Lazy) new ViewModelLazy<>(Reflection.getOrCreateKotlinClass(MoviePlaybackViewModel.class), (Function0<ViewModelStore>) new ViewModelStoreProvider(this), factoryProducer);
        final class BindingInitializer extends Lambda implements Function0 {
            BindingInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                return b();
            }

            public final ActivityMovieBinding b() {
                return ActivityMovieBinding.inflate(MovieActivity.this.getLayoutInflater());
            }
        }
        this.bindingLazy = LazyKt.lazy((Function0) new BindingInitializer());
        this.shouldAutoPlay = true;
        final class ExoPlayerInitializer extends Lambda implements Function0 {
            ExoPlayerInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                return b();
            }

            public final ExoPlayer b() {
                AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
                DefaultTrackSelector trackSelector = new DefaultTrackSelector((Context) MovieActivity.this, (ExoTrackSelection.Factory) trackSelectionFactory);
                DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory((Context) MovieActivity.this).setExtensionRendererMode(2);
                Intrinsics.checkNotNullExpressionValue(renderersFactory, "DefaultRenderersFactory(\u2026ION_RENDERER_MODE_PREFER)");
                ExoPlayer player = new ExoPlayer.Builder((Context) MovieActivity.this, (RenderersFactory) renderersFactory).setTrackSelector((TrackSelector) trackSelector).build();
                player.setRepeatMode(2);
                player.addListener((Player.Listener) new Player.Listener() {
                    @Override
                    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
                        Intrinsics.checkNotNullParameter(playbackParameters, "playbackParameters");
                    }

                    @Override
                    public void onPlayerError(PlaybackException error) {
                        Intrinsics.checkNotNullParameter(error, "error");
                        UiUtils.showToast(MovieActivity.this.getString(R.string.can_not_play_song));
                        MovieActivity.this.finish();
                    }

                    @Override
                    public void onTracksChanged(Tracks tracks) {
                        Intrinsics.checkNotNullParameter(tracks, "tracks");
                        MovieActivity.this.prepareScreenshot(false);
                    }

                    @Override
                    public void onIsLoadingChanged(boolean isLoading) {
                    }

                    @Override
                    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
                    }

                    @Override
                    public void onRepeatModeChanged(int repeatMode) {
                    }

                    @Override
                    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
                    }

                    @Override
                    public void onPositionDiscontinuity(int reason) {
                    }
                });
                return player;
            }
        }
        this.exoPlayerLazy = LazyKt.lazy((Function0) new ExoPlayerInitializer());
        // Ads are shown only when nothing has been purchased
        this.needToShowAd = Constants.AdsEnabled && PurchaseManager.Companion.getInstance().getPurchasedItems().size() == 0;
        final class PowerManagerInitializer extends Lambda implements Function0 {
            PowerManagerInitializer() {
                super(0);
            }

            @Override
            public Object invoke() {
                return b();
            }

            public final SSPowerManager b() {
                return new SSPowerManager((Activity) MovieActivity.this);
            }
        }
        this.powerManagerLazy = LazyKt.lazy((Function0) new PowerManagerInitializer());
        this.playMovieInfo = new PlayMovieInfo();
        this.loadState = LoadState.Undefined;
        this.removeScreenShot = new Runnable() {
            @Override
            public void run() {
                try {
                    if (!MovieActivity.this.isFinishing()) {
                        if (MovieActivity.isScreenShotVisible(MovieActivity.this)) {
                            MovieActivity.setScreenShotVisible(MovieActivity.this, false);
                            AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                            alphaAnimation.setDuration(300L);
                            alphaAnimation.setFillEnabled(true);
                            alphaAnimation.setFillAfter(true);
                            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                    Intrinsics.checkNotNullParameter(animation, "animation");
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                    Intrinsics.checkNotNullParameter(animation, "animation");
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    Intrinsics.checkNotNullParameter(animation, "animation");
                                    ImageView imageView = MovieActivity.getActivityBinding(MovieActivity.this).screenshotView;
                                    Intrinsics.checkNotNullExpressionValue(imageView, "binding.screenshotView");
                                    imageView.setVisibility(4);
                                    MovieActivity.getActivityBinding(MovieActivity.this).screenshotView.setImageResource(android.R.color.transparent);
                                }
                            });
                            MovieActivity.getActivityBinding(MovieActivity.this).screenshotView.startAnimation(alphaAnimation);
                            return;
                        }
                        MovieActivity.getHandler().postDelayed(this, 300L);
                    }
                } catch (Exception ignored) {
                }
            }
        };
    }

    public static final Handler getHandler() {
        return handler;
    }

    public static final void setHandler(Handler newHandler) {
        handler = newHandler;
    }

    public static final long getCurrPosition(MovieActivity movieActivity) {
        return movieActivity.currPosition;
    }

    public static final void setCurrPosition(MovieActivity movieActivity, long position) {
        movieActivity.currPosition = position;
    }

    public static final void startPlayerOf(MovieActivity movieActivity, MediaSource mediaSource) {
        movieActivity.startPlayer(mediaSource);
    }

    public static final void setRemoveScreenShot(MovieActivity movieActivity, Runnable runnable) {
        movieActivity.removeScreenShot = runnable;
    }

    public static final void setControlBar(MovieActivity movieActivity, ControlBar controlBar) {
        movieActivity.controlBar = controlBar;
    }

    public static final void setScreenShotVisible(MovieActivity movieActivity, boolean visible) {
        movieActivity.screenShotVisible = visible;
    }

    public static final ControlBar getControlBar(MovieActivity movieActivity) {
        ControlBar controlBar = movieActivity.controlBar;
        if (controlBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("controlBar");
        }
        return controlBar;
    }

    public static final ActivityMovieBinding getActivityBinding(MovieActivity movieActivity) {
        return movieActivity.getBinding();
    }

    public static final boolean isScreenShotVisible(MovieActivity movieActivity) {
        return movieActivity.screenShotVisible;
    }

    public static final Runnable getRemoveScreenShot(MovieActivity movieActivity) {
        return movieActivity.removeScreenShot;
    }

    public static final void initializePlayListOf(MovieActivity movieActivity) {
        movieActivity.initializePlayList();
    }

    public static final void restoreSavedPositionOf(MovieActivity movieActivity) {
        movieActivity.restoreSavedPosition();
    }
}
