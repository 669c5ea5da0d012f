package kr.co.sysavan.bodlebookiap;

import kr.co.sysavan.sscoupon.SSCouponRequestConfig;

/**
 * What the launch intent of the main screen asked for, kept until the startup queue handles it.
 */
public class LaunchExtras {
    /** A deep link (authority "main", path "store/preview") to open once startup reaches it. */
    public static String pendingUrl;

    /** A coupon request from the launch intent, shown as a coupon dialog during startup. */
    public static SSCouponRequestConfig pendingCouponConfig;
}
