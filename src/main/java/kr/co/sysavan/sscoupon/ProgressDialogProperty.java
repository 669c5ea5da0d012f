/*
 * A Kotlin mutable property reference bound to an SSCouponWebView's progressDlg. Both get and set
 * forward to SSCouponWebView's static getProgressDlg and setProgressDlg, and set casts its value
 * to ProgressDialog.
 */
package kr.co.sysavan.sscoupon;

import android.app.ProgressDialog;

import kotlin.jvm.internal.MutablePropertyReference0Impl;

final class ProgressDialogProperty extends MutablePropertyReference0Impl {
    ProgressDialogProperty(SSCouponWebView webView) {
        super(webView, SSCouponWebView.class, "progressDlg", "getProgressDlg()Landroid/app/ProgressDialog;", 0);
    }

    @Override
    public Object get() {
        return SSCouponWebView.getProgressDlg((SSCouponWebView)this.b);
    }

    @Override
    public void set(Object value) {
        SSCouponWebView.setProgressDlg((SSCouponWebView)this.b, (ProgressDialog)value);
    }
}
