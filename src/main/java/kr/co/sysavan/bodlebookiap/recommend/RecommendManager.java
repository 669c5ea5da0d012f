/*
 * Decides when to show the store recommendation popup, shows the today and purchase popups, and
 * turns their outcome into RecommendEvent reports. A caller sets a ResultCallback, then
 * queueRecommend checks shouldShowRecommend and adds a Runnable that shows TodayRecommendDialog;
 * its show listener reports RECOMMEND_SHOW and pushes the next show a day ahead. Both dialogs
 * close through clickListener, which on an image tap either opens KidsLockDialog when the remote
 * flag is enabled or goes straight to openStore. fetchRemoteConfig asynchronously replaces the
 * image keys both dialogs read, and the context field holds the context most recently passed in.
 */
package kr.co.sysavan.bodlebookiap.recommend;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.ArrayList;
import java.util.Calendar;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.UiUtils;
import kr.co.sysavan.bodlebookiap.analytics.AnalyticsTracker;
import kr.co.sysavan.bodlebookiap.dialog.KidsLockDialog;
import kr.co.sysavan.ssutils.StoreUtils;

public class RecommendManager {

    private static final String TAG = "c";
    private static final String TODAY_KEY = "today_recommend";
    private static final String PURCHASE_KEY_BASE = "purchase_recommend";

    private static final String PACKAGE_NAME = "kr.co.sysavan.pinkfongtv.ko_android_googlemarket";
    private static final String STORE_ID = "sysavan-pinkfongtv-ko";
    private static RecommendManager instance;
    /**
     * Stores the epoch-millisecond time after which the popup may show again.
     */
    private static final String SHOW_TIME_KEY = "ptv_recommend_show_time";
    private Context context;
    /**
     * Defaults used until a successful fetchRemoteConfig replaces them.
     */
    private String todayRecommendKey = TODAY_KEY + "_1";
    private String purchaseRecommendKey = PURCHASE_KEY_BASE + "_1";
    private FirebaseRemoteConfig remoteConfig;
    public enum RecommendEvent {
        RECOMMEND_SHOW,
        RECOMMEND_CLICK,
        RECOMMEND_CANCEL,
        KIDSLOCK_SHOW,
        KIDSLOCK_SUCCESS,
        KIDSLOCK_FAIL,
        GO_STORE,
    }

    public interface ResultCallback {
        void onResult(RecommendEvent event);
    }

    /**
     * Lazily creates the shared instance on first call.
     */
    public static RecommendManager getInstance() {
        if (instance == null) {
            instance = new RecommendManager();
        }
        return instance;
    }

    private void saveShowTime(long value) {
        UiUtils.putLong(SHOW_TIME_KEY, value);
    }

    private boolean isStoreInstalled() {
        return StoreUtils.isInstalled(PACKAGE_NAME, STORE_ID);
    }

    private long loadShowTime() {
        return UiUtils.getLong(SHOW_TIME_KEY, 0L);
    }

    /**
     * The next show time is one calendar day from now; e.g. shown at 10:00 means eligible again
     * after 10:00 tomorrow. Calendar handles month and year rollover.
     */
    private void scheduleNextShow() {
        long currentTime = System.currentTimeMillis();
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(currentTime);
        cal.add(Calendar.DAY_OF_YEAR, 1);
        saveShowTime(cal.getTimeInMillis());
    }

    public void setContext(Context context) { this.context = context; }

    /**
     * 오늘 스토어 설치 추천 팝업 큐에 저장
     */
    public void queueRecommend(Context context, ArrayList<Runnable> dialogQueue) {
        // Nothing is queued when the popup is not due, so the caller's queue is left unchanged.
        if (!RecommendManager.getInstance().shouldShowRecommend()) {
            return;
        }

        this.context = context;
        // The dialog is built now but shown only when the caller runs the queued Runnable; the
        // stored context is later used for KidsLockDialog.
        TodayRecommendDialog dialog = new TodayRecommendDialog(this.context, clickListener);
        dialogQueue.add(new Runnable() {
            @Override
            public void run() {
                dialog.setOnShowListener(recommendShowListener);
                dialog.show();
            }
        });
    }

    /**
     * Must be set before any dialog shows; every listener below calls it without a null check.
     */
    private ResultCallback resultCallback;
    public void setResultCallback(ResultCallback cb) { resultCallback = cb; }

    private DialogInterface.OnShowListener recommendShowListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            resultCallback.onResult(RecommendEvent.RECOMMEND_SHOW);
            // Rescheduling happens on show, not on click, so merely seeing the popup starts the
            // one-day wait.
            scheduleNextShow();
        }
    };

    /**
     * Used for the purchase popup: it reports the show but leaves the daily schedule untouched.
     */
    private DialogInterface.OnShowListener recommendShownListener = new DialogInterface.OnShowListener() {
        @Override
        public void onShow(DialogInterface dialog) {
            resultCallback.onResult(RecommendEvent.RECOMMEND_SHOW);
        }
    };


    private KidsLockDialog.Listener kidsLockListener = new KidsLockDialog.Listener() {
        @Override
        public void onResult(boolean result) {
            if (result) {
                resultCallback.onResult(RecommendEvent.KIDSLOCK_SUCCESS);
                openStore();
            } else {
                resultCallback.onResult(RecommendEvent.KIDSLOCK_FAIL);
            }
        }
    };

    private ToggleListener clickListener = new ToggleListener() {
        @Override
        public void onToggle(boolean isAccept) {
            if (isAccept) {
                resultCallback.onResult(RecommendEvent.RECOMMEND_CLICK);
                // Event order is RECOMMEND_CLICK then KIDSLOCK_SHOW; the store opens only after
                // the lock reports success through kidsLockListener.
                if (isEnabled("kidslock_recommend")) {
                    new KidsLockDialog(context, kidsLockListener).show();
                    resultCallback.onResult(RecommendEvent.KIDSLOCK_SHOW);
                } else {
                    openStore();
                }
            } else {
                resultCallback.onResult(RecommendEvent.RECOMMEND_CANCEL);
            }
        }
    };

    public void setTodayRecommendKey(String key) {
        todayRecommendKey = key;
    }

    public Context getContext() { return this.context; }
    public String getTodayRecommendKey() { return this.todayRecommendKey; }

    public String getPurchaseRecommendKey() { return this.purchaseRecommendKey; }

    private void openStore() {
        // 0. 상태 업데이트
        resultCallback.onResult(RecommendEvent.GO_STORE);
        // 1. 스토어 오픈
        StoreUtils.openStore(PACKAGE_NAME, PACKAGE_NAME);
    }

    /**
     * 핫셋팅 추천 팝업 동작 여부 조회
     * @return true: enabled, false: disabled
     */
    public boolean isEnabled(String key) {
        // Reads BookDataManager's remote config, not the Firebase instance held in this class.
        String result = BookDataManager.getInstance().getRemoteConfig().getString(key);
        if (result == null) {
            result = "false";
        }
        // Anything other than "false" in any letter case counts as enabled, e.g. "true" or "1";
        // null becomes "false" and disables.
        return !result.equalsIgnoreCase("false");
    }

    public void fetchRemoteConfig() {
        // In seconds, so Firebase fetches from the server at most once an hour and otherwise
        // serves cached values.
        long cacheExpiration = 3600;

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(cacheExpiration)
                .build();

        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setConfigSettings(configSettings);
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        // Completion arrives asynchronously; popups built before it read the previous keys, and on
        // failure the keys stay as they were.
        remoteConfig.fetchAndActivate()
                .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                    @Override
                    public void onComplete(Task<Boolean> task) {
                        if (task.isSuccessful()) {
                            todayRecommendKey = remoteConfig.getString("today_recommend");
                            purchaseRecommendKey = remoteConfig.getString("purchase_recommend");
                            AnalyticsTracker.getInstance().logRemoteFetch(true);
                        } else {
                            AnalyticsTracker.getInstance().logRemoteFetch(false);
                        }
                    }
                });
    }

    /**
     * Shows at once, bypassing shouldShowRecommend and the dialog queue.
     */
    public void showPurchaseRecommend(Context context) {
        this.context = context;
        PurchaseRecommendDialog dialog = new PurchaseRecommendDialog(this.context, clickListener);
        dialog.setOnShowListener(recommendShownListener);
        dialog.show();
    }

    public boolean shouldShowRecommend() {
        if (isStoreInstalled()) {
            return false;
        }

        long current = System.currentTimeMillis();
        long saved = loadShowTime();

        // The first call only records a show time two hours ahead (7,200,000 ms) and returns
        // false, so the popup never appears on the first check.
        if (saved == 0) {
            long nextShowTime = current + AlarmManager.INTERVAL_HOUR * 2;
            saveShowTime(nextShowTime);
            return false;
        }

        // Due strictly after the saved time; while the store app is installed it never shows.
        return current > saved;
    }
}
