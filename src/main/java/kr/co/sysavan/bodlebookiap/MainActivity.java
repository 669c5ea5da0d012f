/*
 * Runs the main screen: a list whose pages are switched by tabs, a settings panel opened and
 * closed by a MotionLayout transition, and a queue of startup prompts. onCreate binds and themes
 * the views, sets up the tabs, reads the launch intent, starts the music and calls startup, which
 * fills pendingTasks and calls continueStartup. continueStartup posts to the UI handler and runs
 * the head of the queue only while dialogOpen is false. Each prompt sets dialogOpen when it shows,
 * and its dismiss, cancel or close path clears the flag and calls continueStartup again, so the
 * prompts run one at a time in queue order. Launch links and coupons pass through the static
 * LaunchExtras fields, and touches are swallowed while timerActive is set.
 */
package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import kr.co.sysavan.SoundPlayer;
import kr.co.sysavan.bodlebookiap.appitem.AppItem;
import kr.co.sysavan.bodlebookiap.alarm.MonthlyAlarmScheduler;
import kr.co.sysavan.bodlebookiap.gift.GiftDialog;
import kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber;
import kr.co.sysavan.bodlebookiap.promotion.PromotionPolicy;
import kr.co.sysavan.bodlebookiap.sharegift.ShareGiftManager;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.gift.GiftSchedule;
import kr.co.sysavan.bodlebookiap.promotion.PromotionDisplayer;
import kr.co.sysavan.bodlebookiap.promotion.PromotionInfo;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager;
import kr.co.sysavan.bodlebookiap.ui.album.AlbumAdapter;
import kr.co.sysavan.bodlebookiap.ui.album.SectionBarAdapter;
import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sscoupon.SSCouponRequestConfig;
import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.FileHelper2;
import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.sspatcher.popup.ImagePopupView;

import np.dcc.protect.EntryPoint;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main screen: the tab list, the settings panel and the startup prompts. A dialog shown here
 * sets dialogOpen, and its dismiss paths clear it and call continueStartup.
 */
public class MainActivity extends Activity {

    /**
     * Request code of the storage permission request; onRequestPermissionsResult ignores results
     * that carry any other code.
     */
    private static final int DEFAULT_REQUEST_CODE = 0;
    private static final int PREVIEW_CODE = 1;

    private static final UriMatcher URI_MATCHER;
    static {
        // Binds the native implementations of this class's methods (a stand-in binds nothing now).
        EntryPoint.stub(20);
        // A root of NO_MATCH makes match return -1 for any link that was not added.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("main", "store/preview", PREVIEW_CODE);
    }

    private static final String TAG = "MainActivity";
    /** Below this many free bytes on external storage, startup warns that it is full. */
    private static final long MIN_FREE_STORAGE = 30L * 1024 * 1024;
    /** How long touches are ignored after the screen comes back. */
    private static final long TOUCH_GUARD_MS = 500;


    /**
     * The update confirm dialog's cancel button and the permission-denied dialog's button use this
     * listener, and those dialogs' back key uses cancelListener. Both clear dialogOpen and resume
     * the startup queue.
     */
    DialogInterface.OnClickListener confirmClickListener = (dialog, which) -> MainActivity.this.onPromptCancelled(dialog, which);
    DialogInterface.OnCancelListener cancelListener = dialog -> MainActivity.this.onDialogDismissed(dialog);
    /**
     * Set on the "more gifts tomorrow" prompt, so closing it resumes the queue.
     */
    private DialogInterface.OnDismissListener dismissListener = dialog -> MainActivity.this.onGiftDialogDismissed(dialog);
    /**
     * Runs showTomorrowGiftPrompt when a gift dialog closes; that method checks for unclaimed
     * gifts before letting startup go on.
     */
    DialogInterface.OnDismissListener giftDismissListener = dialog -> MainActivity.this.showTomorrowGiftPrompt(dialog);

    /**
     * dialogOpen is set right after show, so a continueStartup task that is already posted finds
     * it set and waits for the dialog to close.
     */
    private void showDialog(AlertDialog dialog) {
        dialog.show();
        this.dialogOpen = true;
    }

    /**
     * The shared music player is started in onCreate, paused in onPause and resumed in onResume.
     */
    private void startPlayback() {
        BackgroundMusic.getInstance().play(this);
    }

    private void stopPlayback() {
        BackgroundMusic.getInstance().pause();
    }

    private void resumePlayback() {
        BackgroundMusic.getInstance().resume();
    }

    /**
     * Registers the delegates of the album rows on the shared list (the other pages register
     * theirs when they bind), then shows the tab of the current mode (My Album when none is
     * chosen yet).
     */
    private void setupTabs() {
        // Delegates for keys 1 and 2 are set here once. The adapter then hands the rows of those
        // keys to them.
        trackingRecyclerView.setDelegate(1, new AlbumAdapter());
        trackingRecyclerView.setDelegate(2, new SectionBarAdapter());
        // atEnd is true while the panel is open, so the settings button closes an open panel and
        // opens a closed one.
        View.OnClickListener settingsClick = v -> setDialogActive(!atEnd);
        promoHelper = new MainTabController(trackingRecyclerView, this, settingsClick);
        int mode = PlaybackState.getInstance().getMode();
        // A mode outside 0 to TAB_COUNT − 1 falls back to My Album. For example, a mode of -1
        // fails isTabEnabled.
        promoHelper.selectTab(this, isTabEnabled() ? mode : MainTabController.TAB_MY_ALBUM, false);
    }

    /** Marks every page to reload and shows the current tab again. */
    private void refreshTabs() {
        for (int i = 0; i < MainTabController.TAB_COUNT; i++) {
            PlaybackState.getInstance().setFlag(i);
        }
        promoHelper.selectTab(this, PlaybackState.getInstance().getMode(), false);
    }

    private boolean isTabEnabled() {
        int mode = PlaybackState.getInstance().getMode();
        // Valid modes are 0 through TAB_COUNT − 1.
        return mode >= 0 && mode < MainTabController.TAB_COUNT;
    }

    private void setSwipeEnabled(boolean enabled) {
        // Swiping is turned off while the event popup shows, so the settings panel cannot be
        // dragged over it.
        motionLayout.setInteractionEnabled(enabled);
    }

    /**
     * Opens or closes the settings panel from code. TimeTracker.enabled tells the transition
     * listener that this move is no settings tap.
     */
    private void setDialogActive(boolean active) {
        // The flag is set before the transition starts, so the listener sees it when the move
        // begins.
        TimeTracker.enabled = true;
        if (active) {
            motionLayout.transitionToEnd();
        } else {
            motionLayout.transitionToStart();
        }
    }

    /**
     * Calls onAppForeground when one of the app's screens starts after all of them had stopped.
     */
    private void setOnActivityActivatedInterface() {
        getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // started holds the app's screens that are currently started. inBackground is set only
            // when the last one stops for a reason other than a configuration change, so a
            // rotation does not count as a return.
            private final HashSet<Activity> started = new HashSet<>();
            private boolean inBackground = false;

            @Override
            public void onActivityStarted(Activity activity) {
                // The check runs before the add. For example, when the only started screen stops,
                // the set is empty and inBackground is true; the next screen to start sees both
                // and calls onAppForeground once.
                if (started.isEmpty() && inBackground) {
                    inBackground = false;
                    onAppForeground();
                }
                started.add(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // remove returns false for a screen that started before this callback was
                // registered, so such a screen never sets inBackground.
                if (started.remove(activity) && started.isEmpty() && !activity.isChangingConfigurations()) {
                    inBackground = true;
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Each MainActivity instance registers its own callback in onCreate and removes it
                // when that instance is destroyed, so no callback outlives its activity.
                if (activity == MainActivity.this) {
                    getApplication().unregisterActivityLifecycleCallbacks(this);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });
    }

    private void setupScrollListener(ScrollTrackingRecyclerView rv) {
        rv.setScrollListener(new TopButtonScrollListener(this));
    }

    private void bindViews() {
        noticeButton = findViewById(R.id.notice_button);
        registrationButton = findViewById(R.id.registration_button);
        restoreButton = findViewById(R.id.restore_button);
        bannerLayout = findViewById(R.id.banner_layout);
        motionLayout = findViewById(R.id.settings_motion);
        recyclerView = findViewById(R.id.main_list);
        topButton = findViewById(R.id.top_button);
        // Despite its name, this object is the list's adapter and is not a view. It is attached to
        // recyclerView with a vertical linear layout.
        trackingRecyclerView = new ScrollTrackingRecyclerView();
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(trackingRecyclerView);
    }

    private void initViews() {
        noticeButton.setOnClickListener(v -> lambdaOnNoticeClick(this, v));
        restoreButton.setOnClickListener(v -> lambdaOnRestoreClick(this, v));
        registrationButton.setOnClickListener(v -> lambdaOnBalloonClick(this, v));
        topButton.setOnClickListener(new TopButtonClickListener(this));
        ImageView top = findViewById(R.id.top_background);
        top.setOnClickListener(new TopBackgroundClickListener(this));
        motionLayout.setTransitionListener(new SettingsTransitionListener(this));

        ThemeResources theme = ThemeResources.getInstance();
        theme.applyBackgroundColor(findViewById(R.id.main_root));
        theme.loadTopBackground(top);
        theme.loadBottomBackground(findViewById(R.id.bottom_background));
        ImageView menu = findViewById(R.id.menu_background);
        theme.loadMenuBackground(menu);
        // Theme heights are multiplied by AppConfig.scale and truncated to whole pixels. For
        // example, 120 × 1.5 gives 180.
        top.getLayoutParams().height = (int) (theme.getTopHeight() * AppConfig.scale);
        menu.getLayoutParams().height = (int) (theme.getMenuHeight() * AppConfig.scale);
        ViewScaler.scaleViewTree(AppConfig.scale, motionLayout, false);
        // The top button starts hidden; the scroll listener and refreshTopButton show it once the
        // list has scrolled.
        setTopButtonVisible(false);
    }

    private void setTopButtonVisible(boolean visible) {
        topButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    // Lets the scroll listener reach the private method.
    static void callSetTopButtonVisible(MainActivity activity, boolean visible) {
        activity.setTopButtonVisible(visible);
    }

    private void onNoticeClick(View v) {
        try {
            // A JSONException only skips the log entry; the sound still plays and the notice
            // screen still opens.
            JSONObject json = new JSONObject();
            json.put("event", "go_notice");
            json.put("time", SSWebLog.getStringTime());
            SSWebLog.getInstance().addLog(json.toString());
        } catch (JSONException e) {
        }
        SoundPlayer.getInstance().play(R.raw.balloon);
        Intent intent = new Intent(this, AboutActivity.class);
        // AboutActivity receives the notice page's URL under the "url" extra.
        intent.putExtra("url", AppConfig.getNoticeUrl());
        startActivity(intent);
    }

    private ScrollTrackingRecyclerView trackingRecyclerView;

    private ImageButton noticeButton;
    private ImageButton registrationButton;
    private ImageButton restoreButton;
    private RelativeLayout bannerLayout;
    private MotionLayout motionLayout;
    RecyclerView recyclerView;
    View topButton;
    /** The patcher's image event popup while it shows. */
    private View eventPopup;
    private final ArrayList<Runnable> pendingTasks = new ArrayList<>();
    MainTabController promoHelper;
    private AlbumItem pendingItem;
    boolean timerActive = false;
    private boolean dismissPending = false;
    private boolean dismissed = false;
    boolean atEnd = false;
    private int pendingIndex = -1;
    Handler handler = new Handler();
    private int selectedIndex = -1;
    boolean dialogOpen = false;


    private void showConfirmDialog(String message) {
        // Confirm opens the app store but leaves dialogOpen set, so startup resumes only through
        // the cancel button or the back key.
        DialogInterface.OnClickListener listener = (di, i) -> {
            MainActivity.onPromptConfirmed(di, i);
        };
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, listener)
                .setNegativeButton(R.string.cancel, confirmClickListener)
                .setOnCancelListener(cancelListener)
                .show();
        dialogOpen = true;
    }

    private static void onPromptConfirmed(DialogInterface di, int i) {
        SSPatcher.inst().moveToAppStore();

    }

    private static void checkPendingDownload() {
        // The pending album item is enqueued only when no download task exists and a pending
        // download is recorded. The toast shows only when enqueue reports that it accepted the
        // item.
        GiftManager.getInstance().setRefreshing(true);
        if (GiftManager.getInstance().getDownloadTask() == null
                && GiftManager.getInstance().hasPendingDownload()) {
            AlbumItem item = GiftManager.getInstance().getPendingAlbumItem();
            if (GiftManager.getInstance().enqueue(item)) {
                UiUtils.showToast(R.string.download_data);
            }
        }
    }

    private static void doNothing(View v) {
    }

    /**
     * Shows the event's image over the screen, dimming the rest: its ok area opens the event's
     * URL, its close area and the back key close it. Without its image, startup goes on.
     */
    private void showImagePopup(SSPatcher.Event event) {
        // A null view means the event has no image; the popup is skipped and the queue moves on.
        ImagePopupView popupView = SSPatcher.inst().createImagePopupView(event);
        if (popupView == null) {
            continueStartup();
            return;
        }
        if (event.dialog.imageOk != null) {
            popupView.addClickArea(event.dialog.imageOk, v -> lambdaOpenUrl(this, event, event.url, v));
        }
        if (event.dialog.imageClose != null) {
            popupView.addClickArea(event.dialog.imageClose, new ImagePopupCloseListener(this, event));
        }
        RelativeLayout popup = new RelativeLayout(this);
        // An alpha of 175 out of 255 dims the screen behind the image to about 69 % black.
        popup.setBackgroundColor(Color.argb(175, 0, 0, 0));
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) popupView.getLayoutParams();
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        popup.addView(popupView, params);
        // The no-op click listener makes the full-screen overlay consume taps, so the views below
        // it get none.
        popup.setOnClickListener(MainActivity::lambdaDoNothing);
        // The overlay must be focusable in touch mode and hold focus, or its key listener would
        // not receive the back key.
        popup.setFocusableInTouchMode(true);
        popup.setOnKeyListener((v, keyCode, keyEvent) -> lambdaOnBackKey(this, event, v, keyCode, keyEvent));
        addContentView(popup, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        popup.requestFocus();
        eventPopup = popup;
        setSwipeEnabled(false);
        // The queue stays paused until the ok area, the close area or the back key clears
        // dialogOpen.
        dialogOpen = true;
        event.onShow();
    }

    // Lets the startup runnable reach the private method.
    static void callShowImagePopup(MainActivity activity, SSPatcher.Event event) {
        activity.showImagePopup(event);
    }

    private boolean onBackKey(SSPatcher.Event event, View v, int keyCode, KeyEvent keyEvent) {
        // Only handles a back key press. The release and other keys fall through as unhandled.
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_DOWN) {
            return false;
        }
        event.onClose();
        dismissOverlay();
        this.dialogOpen = false;
        this.continueStartup();
        return true;
    }

    private void openUrl(SSPatcher.Event event, String url, View v) {
        // The popup is closed and the queue resumed before the link is opened. If no app can open
        // the link, startActivity throws; the exception is printed and startup has already gone
        // on.
        event.onClickOk();
        dismissOverlay();
        this.dialogOpen = false;
        this.continueStartup();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Removes the event popup. */
    final void dismissOverlay() {
        if (eventPopup != null) {
            ((ViewGroup) eventPopup.getParent()).removeView(eventPopup);
            eventPopup = null;
        }
        setSwipeEnabled(true);
    }

    /** Shows the promotion the remote config names, or goes on with startup. */
    void checkPromotion() {
        PromotionPolicy policy = new PromotionPolicy(BookDataManager.getInstance().getRemoteConfig());
        if (policy.isEnabled()) {
            dismissed = true;
            // The policy is also the displayer. showPromotion sets dialogOpen, and its dismiss
            // callback clears dialogOpen and dismissed before resuming the queue.
            lambdaShowPromotion(this, policy, policy.getInfo());
        } else {
            continueStartup();
        }
    }

    /**
     * Opens what the launch link asked for (the package preview of the book in its "id"
     * parameter), once, then goes on with startup.
     */
    final void showNextPrompt() {
        // pendingUrl must be non-null here, because Uri.parse throws on null; onNewIntent queues
        // this method only when the field is set.
        Uri uri = Uri.parse(LaunchExtras.pendingUrl);
        // The field is cleared before the preview opens, so each launch link is handled once.
        LaunchExtras.pendingUrl = null;
        String id = uri.getQueryParameter("id");
        // id must be one or more digits. For example, "?id=42" opens preview 42, while "?id=abc"
        // or a missing id opens nothing, and startup goes on either way.
        if (URI_MATCHER.match(uri) == PREVIEW_CODE && id != null && id.matches("\\d+")) {
            PackagePreviewActivity.start(this, Integer.parseInt(id));
        }
        continueStartup();
    }

    private void loadRecommend() {
        RecommendManager recommendManager = RecommendManager.getInstance();
        recommendManager.setContext(this);
        recommendManager.setResultCallback(event -> lambdaHandleStoreAction(this, event));
        // queueRecommend receives the queue itself; the outcomes of the recommend popup arrive
        // through handleStoreAction.
        recommendManager.queueRecommend(this, pendingTasks);
    }

    /**
     * Queues the prompt for missing or full external storage; with usable storage, a download
     * left pending is started.
     */
    private void checkDownloads() {
        File dir = getExternalFilesDir(null);
        // getExternalFilesDir can return null when storage is unavailable, so a null directory
        // counts as missing storage. The missing-storage check runs before the free-space check.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || dir == null) {
            pendingTasks.add(new StorageMissingPrompt(this));
        } else if (dir.getUsableSpace() < MIN_FREE_STORAGE) {
            pendingTasks.add(new StorageFullPrompt(this));
        } else {
            // Posted, so the pending download starts after startup has finished building the
            // queue.
            postUi(MainActivity::lambdaCheckPendingDownload);
        }
    }

    /** Shows the top button while the list is scrolled away from its start. */
    public void refreshTopButton() {
        // Any scroll offset above 0 pixels shows the button; only the very top hides it.
        setTopButtonVisible(recyclerView.computeVerticalScrollOffset() > 0);
    }

    /**
     * Queues the startup prompts whose condition holds, in order, and shows the first. Each one
     * shows after the one before it has closed.
     */
    public void startup() {
        // Cleared first, so calling startup again does not queue the same prompts twice.
        pendingTasks.clear();
        BookDataManager.getInstance().registerStoreItems();
        SSPatcher.NetworkMode network = SSPatcher.inst().getNetworkMode();
        if (network == SSPatcher.NetworkMode.None || network == SSPatcher.NetworkMode.Airplane) {
            pendingTasks.add(new NoNetworkPrompt(this));
        }
        checkDownloads();
        if (GiftDialog.hasPendingGift()) {
            pendingTasks.add(new GiftPrompt(this));
        }
        if (BookDataManager.getInstance().shouldShowReview()) {
            // Marked when the prompt is queued, not when it is shown, so the review prompt is not
            // queued again even if an earlier prompt ends the queue.
            BookDataManager.getInstance().markReviewed();
            pendingTasks.add(new ReviewPrompt(this));
        }
        ShareGiftManager.handleGiftIntent(this);
        if (ShareGiftManager.claimKakaoGifts(this)) {
            pendingTasks.add(new ChatGiftPrompt(this));
        }
        ShareGiftManager.claimShareGifts(this);
        if (LaunchExtras.pendingCouponConfig != null) {
            pendingTasks.add(new CouponLinkPrompt(this));
        }
        // These two tasks are always queued. Each one resumes the queue itself when it has nothing
        // to show.
        pendingTasks.add(new EventPopupPrompt(this));
        pendingTasks.add(this::checkPromotion);
        loadRecommend();
        SSPatcher.VersionConfig version = SSPatcher.inst().getVersionConfig();
        // An update is offered only when the remote app version is higher than this build's
        // versionNumber. A forced update gets the exit dialog; any other update gets the confirm
        // dialog.
        if (version != null && version.appInfoVer > AppConfig.versionNumber) {
            String notice = version.appInfoNotice;
            if (version.appInfoForceUpdate) {
                pendingTasks.add(() -> lambdaShowExitDialog(this, notice));
            } else {
                pendingTasks.add(() -> lambdaShowConfirmDialog(this, notice));
            }
        }
        if (isRestorable()) {
            // Queued last, so the silent purchase restore runs after the prompts before it have
            // closed.
            pendingTasks.add(new RestoreRefreshTask(this));
        }
        // Runs the first queued task; each later task runs from the close path of the one before
        // it.
        continueStartup();
    }

    /**
     * Restores the purchases from the store. fromNetwork true (the silent refresh of startup)
     * ends without a message; false (the restore button) shows the result.
     */
    public void refreshAll(boolean fromNetwork) {
        PurchaseManager.getInstance().restoreAllFromMarket(new RestoreCallback(this, fromNetwork));
    }

    /** A restore needs a store and a network. */
    private boolean isRestorable() {
        SSPatcher.NetworkMode network = SSPatcher.inst().getNetworkMode();
        // A null AppConfig.store means no store to restore from.
        return AppConfig.store != null && network != SSPatcher.NetworkMode.None
                && network != SSPatcher.NetworkMode.Airplane;
    }

    private void onRestoreClick(View v) {
        try {
            JSONObject json = new JSONObject();
            json.put("event", "restore_btn");
            json.put("time", SSWebLog.getStringTime());
            SSWebLog.getInstance().addLog(json.toString());
        } catch (JSONException e) {
        }
        SoundPlayer.getInstance().play(R.raw.balloon);
        refreshAll(false);
        // The settings panel closes once the restore has been requested.
        setDialogActive(false);
    }

    /** The app came back to the foreground: show the current data. */
    public void onAppForeground() {
        // Every page is marked for reload before the banner and top button are updated.
        refreshTabs();
        updateBanner();
        refreshTopButton();
    }

    /**
     * Runs the next queued prompt on the UI thread unless a dialog is still open. A second call
     * before that dialog shows finds dialogOpen set and does nothing.
     */
    protected void continueStartup() {
        // The check runs when the posted task executes, not when it is posted, so it sees any
        // dialog that opened in between.
        postUi(() -> {
            if (!dialogOpen && hasPendingTask()) {
                // remove(0) takes the oldest task, which keeps the prompts in the order startup
                // queued them.
                pendingTasks.remove(0).run();
            }
        });
    }

    private void showExitDialog(String message) {
        // Both confirm and cancel end the app: confirm first opens the store, then the task moves
        // back, the activity finishes and the process is killed. A forced update therefore never
        // lets startup go on.
        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which) {
                SSPatcher.inst().moveToAppStore();
                MainActivity.this.moveTaskToBack(true);
                MainActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        };
        DialogInterface.OnCancelListener c = new DialogInterface.OnCancelListener(){

            public void onCancel(DialogInterface dialog) {
                MainActivity.this.moveTaskToBack(true);
                MainActivity.this.finish();
                android.os.Process.killProcess(android.os.Process.myPid());
            }

        };
        // Because the dialog is cancelable, back or an outside tap runs the cancel listener, which
        // quits the app.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setCancelable(true)
                .setOnCancelListener(c)
                .setPositiveButton(R.string.confirm, o)
                .show();

    }

    private void onDialogDismissed(DialogInterface di) {
        dialogOpen = false;
        continueStartup();
    }

    private void onPromptCancelled(DialogInterface di, int i) {
        dialogOpen = false;
        continueStartup();
    }

    /** Shows the coming-soon banner of the catalog, if it has one. */
    private void updateBanner() {
        // Old views are removed on every call, because onResume and onAppForeground call this
        // repeatedly and would otherwise stack images.
        bannerLayout.removeAllViews();
        AppItem banner = BookDataManager.getInstance().comingSoonBanner;
        // A missing banner, image or local path hides the banner area.
        if (banner == null || banner.image == null || banner.image.localPath == null) {
            bannerLayout.setVisibility(View.GONE);
            return;
        }
        ImageView image = new ImageView(this);
        bannerLayout.addView(image, new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        String path = FileHelper2.getPrivateLocalFile2(banner.image.localPath).getAbsolutePath();
        ImageLoader.getInstance().displayImage("file://" + path, image);
        bannerLayout.setVisibility(View.VISIBLE);
    }

    private void onBalloonClick(View v) {
        SoundPlayer.getInstance().play(R.raw.balloon);
        onBalloonAction();
    }

    /** Opens the coupon dialog; a coupon that grants a book brings the user to My Album. */
    private void onBalloonAction() {
        SSCouponRequestConfig config = new SSCouponRequestConfig();
        // CouponGrantCallback receives the registration result; per the method's comment, a coupon
        // that grants a book switches to My Album.
        config.setRegisterResultListener(new CouponGrantCallback(this));
        SSCouponManager.startSSCouponDialog(this, config);
    }

    private void onGiftDialogDismissed(DialogInterface di) {
        this.dialogOpen = false;
        continueStartup();
    }

    private void showTomorrowGiftPrompt(DialogInterface dialog) {
        this.dialogOpen = false;
        // Only the "zh" and "ja" languages can get the tomorrow prompt; any other language resumes
        // startup at once.
        if (AppConfig.language.equals("zh") || AppConfig.language.equals("ja")) {
            boolean allClaimed = true;
            // The scan stops at the first unclaimed gift.
            Iterator<GiftSchedule> iterator = BookDataManager.getInstance().gifts.iterator();

            while (iterator.hasNext()) {
                GiftSchedule gift = iterator.next();
                if (!gift.isClaimed()) {
                    allClaimed = false;
                    break;
                }
            }

            if (!allClaimed) {
                // If either string resource is empty, no prompt is shown and continueStartup is
                // not called on this path. The button only closes the prompt: its dismiss
                // listener resumes startup, once.
                if (!this.getString(R.string.more_gift_tomorrow).isEmpty() && !this.getString(R.string.more_gift_tomorrow_yes).isEmpty()) {
                    AlertDialog prompt = (new AlertDialog.Builder(this)).setMessage(this.getString(R.string.more_gift_tomorrow)).setPositiveButton(this.getString(R.string.more_gift_tomorrow_yes), null).create();
                    prompt.setOnDismissListener(this.dismissListener);
                    prompt.show();
                }
            } else {
                this.continueStartup();
            }
        } else {
            this.continueStartup();
        }

    }

    /**
     * Each static lambda... method only forwards to the matching instance method of the given
     * activity.
     */
    private static void lambdaHandleStoreAction(MainActivity activity, RecommendManager.RecommendEvent event) {
        activity.handleStoreAction(event);
    }

    private static void lambdaOnNoticeClick(MainActivity activity, View view) {
        activity.onNoticeClick(view);
    }

    private static void lambdaOnBalloonClick(MainActivity activity, View view) {
        activity.onBalloonClick(view);
    }

    private static void lambdaShowExitDialog(MainActivity activity, String message) {
        activity.showExitDialog(message);
    }

    private static void lambdaShowPromotion(MainActivity activity, PromotionDisplayer displayer, PromotionInfo info) {
        activity.showPromotion(displayer, info);
    }

    private static void lambdaShowConfirmDialog(MainActivity activity, String message) {
        activity.showConfirmDialog(message);
    }

    private static void lambdaOnRestoreClick(MainActivity activity, View view) {
        activity.onRestoreClick(view);
    }

    private static boolean lambdaOnBackKey(MainActivity activity, SSPatcher.Event event, View view, int keyCode, KeyEvent keyEvent) {
        return activity.onBackKey(event, view, keyCode, keyEvent);
    }

    private static void lambdaOpenUrl(MainActivity activity, SSPatcher.Event event, String url, View view) {
        activity.openUrl(event, url, view);
    }

    private static void lambdaCheckPendingDownload() {
        checkPendingDownload();
    }

    private static void lambdaDoNothing(View view) {
        doNothing(view);
    }

    private static void lambdaShowDialog(MainActivity activity, AlertDialog dialog) {
        activity.showDialog(dialog);
    }

    private void handleStoreAction(RecommendManager.RecommendEvent event) {
        // The key is read once and attached to whichever event is logged.
        String key = RecommendManager.getInstance().getTodayRecommendKey();
        switch (event) {
            case RECOMMEND_SHOW:
                AnalyticsTracker.getInstance().logTodayRecommendPopupShown(key);
                break;
            case RECOMMEND_CLICK:
                AnalyticsTracker.getInstance().logTodayRecommendPopupClick(key);
                break;
            case RECOMMEND_CANCEL:
                AnalyticsTracker.getInstance().logTodayRecommendPopupCancel(key);
                // Cancel, kidslock failure and going to the store end the recommend popup and
                // resume the queue. Show, click and kidslock success only log.
                refreshRecommend();
                break;
            case KIDSLOCK_SHOW:
                AnalyticsTracker.getInstance().logTodayRecommendKidslockShow(key);
                break;
            case KIDSLOCK_SUCCESS:
                AnalyticsTracker.getInstance().logTodayRecommendKidslockSuccess(key);
                break;
            case KIDSLOCK_FAIL:
                AnalyticsTracker.getInstance().logTodayRecommendKidslockFail(key);
                refreshRecommend();
                break;
            case GO_STORE:
                AnalyticsTracker.getInstance().logTodayRecommendGoStore(key);
                refreshRecommend();
                break;
        }
    }

    private boolean hasPendingTask() {
        return !pendingTasks.isEmpty();
    }

    private void showPromotion(PromotionDisplayer displayer, PromotionInfo info) {
        displayer.show(this, info, (dialog) -> {
            this.onDismissWithReset(dialog);
        });
        this.dialogOpen = true;
    }

    private void onDismissWithReset(DialogInterface dialog) {
        this.dialogOpen = false;
        this.dismissed = false;
        this.continueStartup();
    }

    public static class PermissionRequestEvent {
        /**
         * PermissionRequestEvent is posted on the EventBus; onEvent hands it to this activity,
         * which asks for the storage permission on behalf of the item it carries.
         */
        private AlbumItem item;

        public PermissionRequestEvent(AlbumItem item) {
            this.item = item;
        }

        private void requestStoragePermission(MainActivity activity) {
            // The item is stored before the request, so onRequestPermissionsResult knows what to
            // download once the user answers.
            activity.pendingItem = this.item;
            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    DEFAULT_REQUEST_CODE);
        }
    }

    public void hideTopButton() {
        setTopButtonVisible(false);
    }

    protected void postUi(Runnable task) {
        // The handler is created when the activity is built on the main thread, so posted tasks
        // run on the UI thread in the order they were posted.
        handler.post(task);
    }

    /** The today-recommend popup has ended: startup goes on. */
    public void refreshRecommend() {
        dialogOpen = false;
        continueStartup();
    }

    /**
     * Back closes the settings panel when it is open; otherwise its release leaves the screen.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // With the panel open, back only closes it, and the release that follows is ignored.
        if (atEnd) {
            setDialogActive(false);
        } else {
            // Only a press handled here arms the release. A back release without a matching press
            // on this screen does nothing.
            dismissPending = true;
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }
        if (dismissPending) {
            dismissPending = false;
            finish();
        }
        return true;
    }

    /** Leaving the screen moves the "come back" local pushes to 7 and 14 days from now. */
    @Override
    protected void onPause() {
        super.onPause();
        // Music stops, elapsed time is recorded, and the local pushes and monthly alarms are
        // rescheduled whenever the screen is left.
        stopPlayback();
        TimeTracker.trackElapsed();
        BookDataManager.getInstance().scheduleLocalPushes();
        MonthlyAlarmScheduler.scheduleMonthlyAlarms(this);
    }

    /** Touches are ignored for a moment after the screen comes back (TouchGuardTimer). */
    @Override
    protected void onResume() {
        super.onResume();
        // Set again on each resume, so the patcher works with this screen after others have been
        // shown.
        SSPatcher.inst().setParentActivity(this);
        UiUtils.applyImmersiveMode(getWindow().getDecorView());
        // Set before the timer starts; dispatchTouchEvent swallows every touch while it is true.
        timerActive = true;
        new TouchGuardTimer(this, TOUCH_GUARD_MS, TOUCH_GUARD_MS).start();
        resumePlayback();
        TimeTracker.trackElapsed();
        updateBanner();
    }

    @Subscribe
    public void onEvent(PermissionRequestEvent event) {
        event.requestStoragePermission(this);
    }

    /**
     * With the storage permission granted, the item that asked for it is downloaded; without it,
     * a message says why it is not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results with another request code, or with no item waiting, are ignored.
        if (requestCode != DEFAULT_REQUEST_CODE || pendingItem == null) {
            return;
        }
        // An empty result array, which comes from an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (GiftManager.getInstance().enqueue(pendingItem)) {
                UiUtils.showToast(R.string.download_data);
            }
        } else {
            // Shown through showDialog, which sets dialogOpen; both the button and cancelling
            // resume the startup queue.
            lambdaShowDialog(this, new AlertDialog.Builder(this)
                    .setMessage(R.string.storage_permission_denied)
                    .setPositiveButton(R.string.confirm, confirmClickListener)
                    .setOnCancelListener(cancelListener)
                    .create());
        }
        // Cleared on both outcomes, so one grant downloads the item only once.
        pendingItem = null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (timerActive) {
            // Returning true consumes the touch without passing it to any view.
            return true;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Keeps what the launch intent asks for: a deep link to the package preview and a coupon.
     * Once startup has ended, they are shown at once.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Idle means no dialog is open and nothing is queued. If startup is still running, the
        // link only updates LaunchExtras here and nothing is queued.
        boolean idle = !dialogOpen && !hasPendingTask();
        readLaunchIntent(intent);
        if (idle) {
            if (LaunchExtras.pendingCouponConfig != null) {
                pendingTasks.add(new CouponLinkPrompt(this));
            }
            if (LaunchExtras.pendingUrl != null) {
                pendingTasks.add(this::showNextPrompt);
            }
            continueStartup();
        }
    }

    private void readLaunchIntent(Intent intent) {
        Uri data = intent.getData();
        // Only preview links are kept; any other link leaves an earlier pendingUrl as it was.
        if (data != null && URI_MATCHER.match(data) == PREVIEW_CODE) {
            LaunchExtras.pendingUrl = data.toString();
        }
        SSCouponRequestConfig coupon = SSCouponManager.INSTANCE.getCouponRequestConfigFromIntent(intent);
        // An intent without a coupon keeps the coupon that was read earlier.
        if (coupon != null) {
            LaunchExtras.pendingCouponConfig = coupon;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Immersive mode is applied again whenever the window gets focus back, for example
            // after a dialog closes.
            UiUtils.applyImmersiveMode(getWindow().getDecorView());
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter is refreshed after a configuration change, because this activity handles the
        // change itself instead of being recreated.
        trackingRecyclerView.refresh();
    }

    @Override
    protected void onDestroy() {
        // Undoes the EventBus registration made in onCreate, along with the tab controller's
        // registration.
        EventBus.getDefault().unregister(this);
        EventBus.getDefault().unregister(promoHelper);
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        SSPatcher.inst().setParentActivity(this);
        EventBus.getDefault().register(this);
        StoreEventSubscriber.getInstance().register(this);
        bindViews();
        initViews();
        setupTabs();
        setupScrollListener(trackingRecyclerView);
        setOnActivityActivatedInterface();
        updateBanner();
        // Read before startup, so a coupon in the launch intent is already set when startup checks
        // for CouponLinkPrompt.
        readLaunchIntent(getIntent());
        startPlayback();
        // Called last, after the views and tabs exist, because the prompts it queues show over
        // them.
        startup();
    }
}
