package kr.co.sysavan.sscoupon

/** Listener for the coupon page's "already used" check, kept by SSCouponRequestConfig; nothing calls it yet. */
interface SSCouponCheckAlreadyUsedResultListener
