/*
 * Turns a coupon result into EventBus posts. handleError looks up the coupon's item id as a book,
 * posts a grant if one is found and always posts a switch to tab 0; onClosed posts that switch
 * once more after a grant.
 */
package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.bodlebookiap.giftlist.StoreEventSubscriber;
import kr.co.sysavan.sscoupon.CouponCallback;
import kr.co.sysavan.sscoupon.SSCouponManager;
import kr.co.sysavan.sscoupon.SSCouponWebView;

import org.greenrobot.eventbus.EventBus;

/**
 * A coupon callback that returns the user to tab 0 after a book is granted.
 */
class CouponGrantCallback implements CouponCallback {

    final MainActivity activity;

    /**
     * Only handleError sets it and nothing resets it, so after one grant every later close of this
     * instance switches tabs.
     */
    boolean rewardGranted;

    CouponGrantCallback(MainActivity activity) {
        this.activity = activity;
        rewardGranted = false;
    }

    @Override
    public void onClosed() {
        // Switches tab on close only if handleError found a matching book.
        if (rewardGranted) {
            // After a grant the tab 0 switch is thus posted twice, once from handleError and once
            // here.
            EventBus.getDefault().post(new MainTabController.TabSwitchEvent(activity, 0));
        }
    }

    @Override
    public boolean handleUrl(SSCouponWebView webView, String url, String payload) {
        return false;
    }

    @Override
    public boolean handleError(SSCouponWebView webView, SSCouponManager.SSCoupon coupon, String errorCode) {
        // itemID must be numeric, or Integer.parseInt throws NumberFormatException. An unknown id
        // posts no gift.
        int id = Integer.parseInt(coupon.itemID);
        Book book = BookDataManager.getInstance().getBook(id);
        if (book != null) {
            EventBus.getDefault().post(new StoreEventSubscriber.GrantAction(book));
            rewardGranted = true;
        }
        // Switches to tab 0 on every call, whether or not a book was found.
        EventBus.getDefault().post(new MainTabController.TabSwitchEvent(activity, 0));
        return false;
    }
}
