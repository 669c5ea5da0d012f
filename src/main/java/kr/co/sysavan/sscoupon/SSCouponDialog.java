/*
 * Shows the coupon page in a full-screen translucent dialog instead of an activity. The
 * constructor takes the request and makes the dialog its own dismiss listener. onCreate inflates
 * the layout and starts the web view with that request; the page's commands either post a dismiss
 * or switch the back key. Every dismissal, whether by the page, the back key or anything else,
 * ends in onDismiss, which tells the request's register listener that the page closed.
 */
package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import kotlin.jvm.internal.Intrinsics;

public final class SSCouponDialog extends Dialog implements DialogInterface.OnDismissListener {
    public static final SSCouponDialogCompanion Companion = new SSCouponDialogCompanion();
    /**
     * Shared by all dialogs. It is created on the thread that first loads the class, and its posts
     * run on that thread's looper.
     */
    private static final Handler handler = new Handler();
    private boolean enableBackButton = true;
    /**
     * Assigned in onCreate; reading it through the getter before then throws.
     */
    public SSCouponWebView couponWebView;
    private SSCouponRequestConfig couponConfig;

    public final SSCouponWebView getCouponWebView() {
        SSCouponWebView webView = this.couponWebView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("couponWebView");
        }

        return webView;
    }

    public final void setCouponWebView(SSCouponWebView couponWebView) {
        Intrinsics.checkNotNullParameter(couponWebView, "<set-?>");
        this.couponWebView = couponWebView;
    }

    public final SSCouponRequestConfig getCouponConfig() {
        return this.couponConfig;
    }

    public final void setCouponConfig(SSCouponRequestConfig couponConfig) {
        Intrinsics.checkNotNullParameter(couponConfig, "<set-?>");
        this.couponConfig = couponConfig;
    }

    public final boolean getEnableBackButton() {
        return this.enableBackButton;
    }

    public final void setEnableBackButton(boolean enableBackButton) {
        this.enableBackButton = enableBackButton;
    }

    /**
     * Posting defers the dismiss past the current callback, so a page command or key event
     * finishes before the dialog and its web view go away.
     */
    public final void postDismiss() {
        handler.post((Runnable)(new Runnable() {
            @Override
            public final void run() {
                SSCouponDialog.this.dismiss();
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.sscoupon_dlg);
        View view = this.findViewById(R.id.coupon_webview);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.coupon_webview)");
        this.couponWebView = (SSCouponWebView)view;
        SSCouponWebView webView = this.couponWebView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("couponWebView");
        }
        webView.initializeWebView(this.couponConfig, (SSCouponWebView.OnSystemCommandListener)(new SSCouponWebView.OnSystemCommandListener() {
            @Override
            public void onCommandClose() {
                SSCouponDialog.this.postDismiss();
            }

            @Override
            public void onCommandEnableBackButton(boolean enable) {
                SSCouponDialog.this.setEnableBackButton(enable);
            }
        }));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Intrinsics.checkNotNullParameter(dialog, "dialog");
        CouponCallback listener;
        // The listener is optional; when it is set, onClosed fires on each dismissal.
        if ((listener = this.couponConfig.registerResultListener) != null) {
            listener.onClosed();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Intrinsics.checkNotNullParameter(event, "event");
        // 4 is the back key. It is always consumed, so when the page has disabled the back button
        // the key does nothing at all.
        if (keyCode == 4) {
            if (this.enableBackButton) {
                this.postDismiss();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public SSCouponDialog(Context context, SSCouponRequestConfig config) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(config, "config");
        this.setOnDismissListener((DialogInterface.OnDismissListener)this);
        // The request must be in place before show(), because onCreate hands it to the web view.
        this.couponConfig = config;
    }

    public static final class SSCouponDialogCompanion {
        private SSCouponDialogCompanion() {
        }
    }
}
