package kr.co.sysavan.bodlebookiap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Iterator;

import kr.co.sysavan.SoundPlayer;
import kr.co.sysavan.bodlebookiap.ui.AlbumItem;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.gift.GiftSchedule;
import kr.co.sysavan.bodlebookiap.promotion.PromotionDisplayer;
import kr.co.sysavan.bodlebookiap.promotion.PromotionInfo;
import kr.co.sysavan.bodlebookiap.recommend.RecommendManager;
import kr.co.sysavan.bodlebookiap.widget.ScrollTrackingRecyclerView;
import kr.co.sysavan.sspatcher.Patcher;
import kr.co.sysavan.sspatcher.SSWebLog;

import np.dcc.protect.EntryPoint;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle callbacks and most UI work are native. Dialog shown here sets dialogOpen, and its
 * dismiss paths clear it and call continueStartup.
 */
public class MainActivity extends Activity {

    private static final int DEFAULT_REQUEST_CODE = 0;
    private static final int PREVIEW_CODE = 1;

    private static final UriMatcher URI_MATCHER;
    static {
        // Binds the native implementations of this class's methods.
        EntryPoint.stub(20);
        // A URI with authority "main" and path "store/preview" matches as PREVIEW_CODE. Any other
        // URI gives UriMatcher.NO_MATCH.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI("main", "store/preview", PREVIEW_CODE);
    }

    private static final String TAG = "MainActivity";


    /**
     * Shared by many single-button dialogs: pressing the button clears dialogOpen and resumes
     * startup.
     */
    DialogInterface.OnClickListener confirmClickListener = (dialog, which) -> MainActivity.this.onPromptCancelled(dialog, which);
    /**
     * Cancelling with back or an outside touch resumes startup the same way as the button does.
     */
    DialogInterface.OnCancelListener cancelListener = dialog -> MainActivity.this.onDialogDismissed(dialog);
    private DialogInterface.OnDismissListener dismissListener = dialog -> MainActivity.this.onGiftDialogDismissed(dialog);
    /**
     * After the gift dialog closes, this may show the tomorrow-gift prompt instead of resuming
     * startup right away.
     */
    DialogInterface.OnDismissListener giftDismissListener = dialog -> MainActivity.this.showTomorrowGiftPrompt(dialog);

    /**
     * The flag is set after show(), so a listener fired during show() cannot be overwritten by it.
     */
    private void showDialog(AlertDialog dialog) {
        dialog.show();
        this.dialogOpen = true;
    }

    private native void startPlayback();
    private native void stopPlayback();
    private native void resumePlayback();
    private native void setupTabs();
    private native void refreshTabs();
    private native boolean isTabEnabled();

    private native void setSwipeEnabled(boolean enabled);
    private native void setDialogActive(boolean active);
    private native void setOnActivityActivatedInterface();
    private native void setupScrollListener(ScrollTrackingRecyclerView rv);

    private native void bindViews();
    private native void initViews();
    private native void setOverlayVisible(boolean visible);

    // Lets the scroll listener reach the private native method.
    static void callSetOverlayVisible(MainActivity activity, boolean visible) {
        activity.setOverlayVisible(visible);
    }

    /**
     * A failed log entry is ignored. The notice page still opens.
     */
    private void onNoticeClick(View v) {
        try {
            JSONObject json = new JSONObject();
            json.put("event", "go_notice");
            json.put("time", SSWebLog.getStringTime());
            SSWebLog.getInstance().addLog(json.toString());
        } catch (JSONException e) {
        }
        SoundPlayer.getInstance().play(R.raw.balloon);
        Intent intent = new Intent(this, AboutActivity.class);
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
    View overlay;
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


    /**
     * Confirm opens the app store. Cancel and back both clear dialogOpen and resume startup.
     */
    private void showConfirmDialog(String message) {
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

    /**
     * Confirm does not clear dialogOpen or call continueStartup.
     */
    private static void onPromptConfirmed(DialogInterface di, int i) {
        Patcher.getInstance().moveToAppStore();

    }

    /**
     * A download is queued only when none is running and one is pending. The toast shows only if
     * queueing succeeded.
     */
    private static void checkPendingDownload() {
        GiftManager.getInstance().setRefreshing(true);
        if (GiftManager.getInstance().getDownloadTask() == null
                && GiftManager.getInstance().hasPendingDownload()) {
            AlbumItem item = GiftManager.getInstance().getPendingAlbum();
            if (GiftManager.getInstance().queueDownload(item)) {
                ToastHelper.show(R.string.download_data);
            }
        }
    }

    private static void doNothing(View v) {
    }

    private native void showImagePopup(Patcher.Event event);

    // Lets the startup runnable reach the private native method.
    static void callShowImagePopup(MainActivity activity, Patcher.Event event) {
        activity.showImagePopup(event);
    }

    private boolean onBackKey(Patcher.Event event, View v, int keyCode, KeyEvent keyEvent) {
        // Only handles a back key press (KEYCODE_BACK 4, ACTION_DOWN 0). The release and other
        // keys fall through as unhandled.
        if (keyCode != 4 || keyEvent.getAction() != 0) {
            return false;
        }
        event.onClose();
        dismissOverlay();
        this.dialogOpen = false;
        this.continueStartup();
        return true;
    }

    /**
     * The popup is reported and closed before the browser launch is tried. A failed launch, such
     * as no activity for the URI, is printed and swallowed.
     */
    private void openUrl(Patcher.Event event, String url, View v) {
        event.onClickOk();
        dismissOverlay();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    final native void dismissOverlay();

    native void checkPromotion();

    final native void showNextPrompt();

    private native void loadRecommend();

    private native void checkDownloads();

    public native void refreshOverlay();

    public native void startup();

    public native void refreshAll(boolean fromNetwork);

    private native boolean isRestorable();

    /**
     * Refreshes with fromNetwork false and then turns the dialog state off.
     */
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
        setDialogActive(false);
    }

    public native void onAppForeground();

    protected native void continueStartup();

    /**
     * Both confirm and cancel end the whole process. Confirm opens the app store first.
     */
    private void showExitDialog(String message) {
        DialogInterface.OnClickListener o = new DialogInterface.OnClickListener(){

            public void onClick(DialogInterface dialog, int which) {
                Patcher.getInstance().moveToAppStore();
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

    private native void updateBanner();

    private void onBalloonClick(View v) {
        SoundPlayer.getInstance().play(R.raw.balloon);
        onBalloonAction();
    }

    private native void onBalloonAction();

    private void onGiftDialogDismissed(DialogInterface di) {
        this.dialogOpen = false;
        continueStartup();
    }

    /**
     * The follow-up prompt appears only for the "zh" and "ja" languages, and only while some gift
     * is still unclaimed. Otherwise startup resumes here.
     */
    private void showTomorrowGiftPrompt(DialogInterface dialog) {
        this.dialogOpen = false;
        if (AppConfig.language.equals("zh") || AppConfig.language.equals("ja")) {
            boolean allClaimed = true;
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
                // not called on this path.
                if (!this.getString(R.string.more_gift_tomorrow).isEmpty() && !this.getString(R.string.more_gift_tomorrow_yes).isEmpty()) {
                    AlertDialog prompt = (new AlertDialog.Builder(this)).setMessage(this.getString(R.string.more_gift_tomorrow)).setPositiveButton(this.getString(R.string.more_gift_tomorrow_yes), this.confirmClickListener).create();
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
     * Static forwarders that let callers outside the class reach private instance methods.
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

    private static boolean lambdaOnBackKey(MainActivity activity, Patcher.Event event, View view, int keyCode, KeyEvent keyEvent) {
        return activity.onBackKey(event, view, keyCode, keyEvent);
    }

    private static void lambdaOpenUrl(MainActivity activity, Patcher.Event event, String url, View view) {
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

    /**
     * Every event is logged with today's recommend key. A cancel, a failed kids lock and a store
     * visit also refresh the recommendation.
     */
    private void handleStoreAction(RecommendManager.RecommendEvent event) {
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

    private native boolean hasPendingTask();

    /**
     * On dismiss, the dismissed flag is also reset, along with dialogOpen.
     */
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
        private AlbumItem item;

        public PermissionRequestEvent(AlbumItem item) {
            this.item = item;
        }

        /**
         * The item is stored on the activity before the request, so it is already set when the
         * permission result arrives.
         */
        private void requestStoragePermission(MainActivity activity) {
            activity.pendingItem = this.item;
            activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    DEFAULT_REQUEST_CODE);
        }
    }

    native public void hideOverlay();

    protected native void postUi(Runnable task);

    public native void refreshRecommend();

    @Override
    public native boolean onKeyDown(int keyCode, KeyEvent event);

    @Override
    public native boolean onKeyUp(int keyCode, KeyEvent event);

    @Override
    protected native void onPause();

    @Override
    protected native void onResume();

    @Subscribe
    public native void onEvent(PermissionRequestEvent event);

    @Override
    public native void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    @Override
    public native boolean dispatchTouchEvent(MotionEvent event);

    @Override
    public native void onNewIntent(Intent intent);

    @Override
    public native void onWindowFocusChanged(boolean hasFocus);

    @Override
    public native void onConfigurationChanged(Configuration newConfig);

    @Override
    public native void onCreate(Bundle savedInstanceState);
}
