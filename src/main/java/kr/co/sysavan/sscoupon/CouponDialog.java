package kr.co.sysavan.sscoupon;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import d.ah;
import d.l.b.ak;

@ah(a = 1, b = {1, 4, 0}, c = {1, 0, 3}, d = "\0P\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0007\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0010\u000b\n\u0002\b\u0005\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0010\b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\u0018\0 &2\u00020\u00012\u00020\u0002:\u0001&B\u0015\u0012\u0006\u0010\u0003\u001a\u00020\u0004\u0012\u0006\u0010\u0005\u001a\u00020\u0006\u00a2\u0006\u0002\u0010\u0007J\u0012\u0010\u0019\u001a\u00020\u001a2\b\u0010\u001b\u001a\u0004\u0018\u00010\u001cH\u0014J\u0010\u0010\u001d\u001a\u00020\u001a2\u0006\u0010\u001e\u001a\u00020\u001fH\u0016J\u0018\u0010 \u001a\u00020\u00142\u0006\u0010!\u001a\u00020\"2\u0006\u0010#\u001a\u00020$H\u0016J\u0006\u0010%\u001a\u00020\u001aR\u001a\u0010\b\u001a\u00020\u0006X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\t\u0010\n\"\u0004\b\u000b\u0010\fR\u001a\u0010\r\u001a\u00020\u000eX\u0086.\u00a2\u0006\u000e\n\0\u001a\u0004\b\u000f\u0010\u0010\"\u0004\b\u0011\u0010\u0012R\u001a\u0010\u0013\u001a\u00020\u0014X\u0086\u000e\u00a2\u0006\u000e\n\0\u001a\u0004\b\u0015\u0010\u0016\"\u0004\b\u0017\u0010\u0018\u00a8\u0006'", e = {"Lkr/co/sysavan/sscoupon/SSCouponDialog;", "Landroid/app/Dialog;", "Landroid/content/DialogInterface$OnDismissListener;", "context", "Landroid/content/Context;", "config", "Lkr/co/sysavan/sscoupon/SSCouponRequestConfig;", "(Landroid/content/Context;Lkr/co/sysavan/sscoupon/SSCouponRequestConfig;)V", "couponConfig", "getCouponConfig", "()Lkr/co/sysavan/sscoupon/SSCouponRequestConfig;", "setCouponConfig", "(Lkr/co/sysavan/sscoupon/SSCouponRequestConfig;)V", "couponWebView", "Lkr/co/sysavan/sscoupon/SSCouponWebView;", "getCouponWebView", "()Lkr/co/sysavan/sscoupon/SSCouponWebView;", "setCouponWebView", "(Lkr/co/sysavan/sscoupon/SSCouponWebView;)V", "enableBackButton", "", "getEnableBackButton", "()Z", "setEnableBackButton", "(Z)V", "onCreate", "", "savedInstanceState", "Landroid/os/Bundle;", "onDismiss", "dialog", "Landroid/content/DialogInterface;", "onKeyDown", "keyCode", "", "event", "Landroid/view/KeyEvent;", "postDismiss", "Companion", "sscoupon_release"})
public final class CouponDialog extends Dialog implements DialogInterface.OnDismissListener {
    public static final CouponDialogCompanion Companion = new CouponDialogCompanion();
    private static final Handler handler = new Handler();
    private boolean enableBackButton = true;
    public SSCouponWebView couponWebView;
    private SSCouponRequestConfig couponConfig;

    public final SSCouponWebView getCouponWebView() {
        SSCouponWebView webView = this.couponWebView;
        if (webView == null) {
            ak.d("couponWebView");
        }

        return webView;
    }

    public final void setCouponWebView(SSCouponWebView couponWebView) {
        ak.g(couponWebView, "<set-?>");
        this.couponWebView = couponWebView;
    }

    public final SSCouponRequestConfig getCouponConfig() {
        return this.couponConfig;
    }

    public final void setCouponConfig(SSCouponRequestConfig couponConfig) {
        ak.g(couponConfig, "<set-?>");
        this.couponConfig = couponConfig;
    }

    public final boolean getEnableBackButton() {
        return this.enableBackButton;
    }

    public final void setEnableBackButton(boolean enableBackButton) {
        this.enableBackButton = enableBackButton;
    }

    public final void postDismiss() {
        handler.post((Runnable)(new Runnable() {
            @Override
            public final void run() {
                CouponDialog.this.dismiss();
            }
        }));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(ResourceIds.layout.sscoupon_dlg);
        View view = this.findViewById(ResourceIds.id.coupon_webview);
        ak.c(view, "findViewById(R.id.coupon_webview)");
        this.couponWebView = (SSCouponWebView)view;
        SSCouponWebView webView = this.couponWebView;
        if (webView == null) {
            ak.d("couponWebView");
        }
        webView.initializeWebView(this.couponConfig, (SSCouponWebView.OnSystemCommandListener)(new SSCouponWebView.OnSystemCommandListener() {
            @Override
            public void onCommandClose() {
                CouponDialog.this.postDismiss();
            }

            @Override
            public void onCommandEnableBackButton(boolean enable) {
                CouponDialog.this.setEnableBackButton(enable);
            }
        }));
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        ak.g(dialog, "dialog");
        CouponCallback listener;
        if ((listener = this.couponConfig.registerResultListener) != null) {
            listener.onClosed();
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        ak.g(event, "event");
        if (keyCode == 4) {
            if (this.enableBackButton) {
                this.postDismiss();
            }

            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    public CouponDialog(Context context, SSCouponRequestConfig config) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        ak.g(context, "context");
        ak.g(config, "config");
        this.setOnDismissListener((DialogInterface.OnDismissListener)this);
        this.couponConfig = config;
    }

    @ah(a = 1, b = {1, 4, 0}, c = {1, 0, 3}, d = "\0\u0012\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\b\u0086\u0003\u0018\u00002\u00020\u0001B\u0007\b\u0002\u00a2\u0006\u0002\u0010\u0002R\u000e\u0010\u0003\u001a\u00020\u0004X\u0082\u0004\u00a2\u0006\u0002\n\0\u00a8\u0006\u0005", e = {"Lkr/co/sysavan/sscoupon/SSCouponDialog$Companion;", "", "()V", "handler", "Landroid/os/Handler;", "sscoupon_release"})
    public static final class CouponDialogCompanion {
        private CouponDialogCompanion() {
        }
    }
}
