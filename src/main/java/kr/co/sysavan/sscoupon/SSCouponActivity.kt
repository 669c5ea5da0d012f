/*
 * Hosts the coupon web page in a full activity. It rebuilds the request from the JSON extra, turns
 * the page's register answer into the activity result, and lets the page close itself or lock the
 * back key.
 */
package kr.co.sysavan.sscoupon

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import org.json.JSONObject

/**
 * The coupon page as an activity (SSCouponManager.startSSCouponActivity): the request comes as the JSON extra
 * "config". A coupon registered on the page is returned as RESULT_OK with extras "coupon_code" and "item_id".
 */
class SSCouponActivity : Activity() {
    private var enableBackButton = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.sscoupon_dlg)
        val config = SSCouponRequestConfig()
        // Without the extra the request keeps its defaults; a malformed extra makes the JSONObject
        // constructor throw.
        intent.getStringExtra("config")?.let { config.put(JSONObject(it)) }
        config.registerResultListener = object : CouponCallback {
            override fun onClosed() {}

            override fun handleUrl(webView: SSCouponWebView, url: String, extra: String?): Boolean = false

            override fun handleError(webView: SSCouponWebView, coupon: SSCouponManager.SSCoupon, error: String?): Boolean {
                // Each register answer overwrites the pending result, so the caller receives the
                // last coupon registered before the page closes.
                setResult(RESULT_OK, Intent().putExtra("coupon_code", coupon.couponNumber).putExtra("item_id", coupon.itemID))
                return false
            }
        }
        // Set before the page loads, so leaving without a registered coupon reports a cancel.
        setResult(RESULT_CANCELED)
        findViewById<SSCouponWebView>(R.id.coupon_webview).initializeWebView(config, object : SSCouponWebView.OnSystemCommandListener {
            override fun onCommandClose() = finish()

            override fun onCommandEnableBackButton(enable: Boolean) {
                enableBackButton = enable
            }
        })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (enableBackButton) {
            super.onBackPressed()
        }
    }
}
