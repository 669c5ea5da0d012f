package kr.co.sysavan.sscoupon;

import android.app.ProgressDialog;

import d.ah;
import d.l.b.av;

@ah(a = 3, b = {1, 4, 0}, c = {1, 0, 3})
final class ProgressDialogProperty extends av {
    ProgressDialogProperty(SSCouponWebView webView) {
        // Name and descriptor must match SSCouponWebView.getProgressDlg, which returns
        // android.app.ProgressDialog.
        super(webView, SSCouponWebView.class, "progressDlg", "getProgressDlg()Landroid/app/ProgressDialog;", 0);
    }

    @Override
    public Object b() {
        return SSCouponWebView.getProgressDlg((SSCouponWebView)this.b);
    }

    @Override
    public void a(Object value) {
        // Non-ProgressDialog values throw ClassCastException; null passes the cast.
        SSCouponWebView.setProgressDlg((SSCouponWebView)this.b, (ProgressDialog)value);
    }
}
