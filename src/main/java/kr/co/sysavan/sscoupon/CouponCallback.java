/*
 * Callback contract for a coupon web view, with hooks for closing, intercepting URLs and handling
 * coupon errors, plus string constants naming coupon error codes.
 */
package kr.co.sysavan.sscoupon;

public interface CouponCallback {
    String INVALID_COUPON_ERROR = "error_invalidcoupon";
    String EXPIRED_ERROR = "error_expired";
    String COUNT_ZERO_ERROR = "error_count0";
    String ALREADY_USED_ERROR = "error_alreadyused";

    void onClosed();

    boolean handleUrl(SSCouponWebView webView, String url, String extra);

    boolean handleError(SSCouponWebView webView, SSCouponManager.SSCoupon coupon, String error);
}
