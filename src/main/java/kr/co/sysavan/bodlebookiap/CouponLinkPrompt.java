/*
 * Startup step that shows the coupon dialog the launch intent asked for. It takes the pending
 * config, attaches a callback, starts the dialog and sets dialogOpen. The callback posts a grant
 * for each book found and, when the dialog closes, clears dialogOpen and calls continueStartup,
 * which is what moves startup past this step.
 */
package kr.co.sysavan.bodlebookiap;

import android.util.Log;

import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber;
import kr.co.sysavan.sscoupon.CouponCallback;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sscoupon.SSCouponRequestConfig;
import kr.co.sysavan.sscoupon.SSCouponWebView;
import kr.co.sysavan.sspatcher.Logger;

import org.greenrobot.eventbus.EventBus;

class CouponLinkPrompt implements Runnable {

    final MainActivity activity;

    CouponLinkPrompt(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The pending config is consumed once: the field is cleared before use. It must be
        // non-null when this runs, or the next call throws.
        SSCouponRequestConfig config = LaunchExtras.pendingCouponConfig;
        LaunchExtras.pendingCouponConfig = null;
        config.setRegisterResultListener(new CouponCallback() {
            // Fresh for each run, so a grant from an earlier coupon dialog never carries over to
            // this one.
            boolean rewardGranted = false;

            @Override
            public void onClosed() {
                // A tab switch happens only if a book was granted during this dialog. Startup
                // resumes on every close.
                if (rewardGranted) {
                    // Unlike CouponGrantCallback, the tab switch is posted only here, never from
                    // handleError.
                    EventBus.getDefault().post(new MainTabController.TabSwitchEvent(activity, 0));
                }
                // Cleared before continueStartup, so the next step runs with no dialog marked
                // open.
                activity.dialogOpen = false;
                activity.continueStartup();
            }

            @Override
            public boolean handleUrl(SSCouponWebView webView, String url, String payload) {
                return false;
            }

            @Override
            public boolean handleError(SSCouponWebView webView, SSCouponManager.SSCoupon coupon, String errorCode) {
                // itemID must parse as an int, or NumberFormatException is thrown. An unknown id
                // is only logged.
                int id = Integer.parseInt(coupon.itemID);
                Book book = BookDataManager.getInstance().getBook(id);
                if (book != null) {
                    // A found book goes to the patcher's logger with its item name; the unknown-id
                    // case goes to android.util.Log.
                    Logger.info("MainActivity", "added coupongift " + book.getItemName());
                    EventBus.getDefault().post(new StoreEventSubscriber.GrantAction(book));
                    rewardGranted = true;
                } else {
                    Log.e("MainActivity", "Error! Invalid Store Item id");
                }
                return false;
            }
        });
        SSCouponManager.startSSCouponDialog(activity, config);
        // The flag is set after the dialog starts. onClosed is what clears it.
        activity.dialogOpen = true;
    }
}
