/*
 * Sets up the coupon page's WebView from a request and turns the page's navigations into calls to
 * the app. initializeWebView must run before any navigation, since it stores the request and the
 * command listener that the client reads. Without a command listener, the close and back-button
 * answers are dropped. Without a register listener, only the coupon store sees register answers.
 */
package kr.co.sysavan.sscoupon;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The coupon page's web view. It opens the page at the request's url with the request's query
 * parameters, and reads the page's answers, which come as sscoupon: links:
 * <ul>
 * <li>sscoupon://register?code=..&amp;coupon_code=..&amp;item_id=.. : the register result; a coupon
 * with its item is stored with SSCouponManager and handed to the register listener's handleError
 * with the code;</li>
 * <li>sscoupon://close : the page is done;</li>
 * <li>sscoupon://backbutton?enable=true|false : whether the back key may close the page.</li>
 * </ul>
 * Other links that are not http(s) go to the register listener's handleUrl.
 */
public class SSCouponWebView extends WebView {
    public static final String SCHEME = "sscoupon";

    private SSCouponRequestConfig config;
    private OnSystemCommandListener commandListener;

    public interface OnSystemCommandListener {
        void onCommandClose();

        void onCommandEnableBackButton(boolean enable);
    }

    public SSCouponWebView(Context context) {
        super(context);
    }

    public SSCouponWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void initializeWebView(SSCouponRequestConfig config, OnSystemCommandListener listener) {
        this.config = config;
        this.commandListener = listener;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        // Only the exact string "true" enables it; a missing or other value leaves both overview
        // mode and the wide viewport off.
        boolean overview = "true".equals(config.get(SSCouponRequestConfig.OVERVIEWMODE_KEY));
        settings.setLoadWithOverviewMode(overview);
        settings.setUseWideViewPort(overview);
        // The request's agent either replaces the default one or is appended after a space, so the
        // page can still see the device's own agent.
        if ("true".equals(config.get(SSCouponRequestConfig.OVERWRITEUSERAGENT_KEY))) {
            settings.setUserAgentString(SSCouponRequestConfig.USER_AGENT);
        } else {
            settings.setUserAgentString(settings.getUserAgentString() + " " + SSCouponRequestConfig.USER_AGENT);
        }
        // The client is installed before loadUrl, so even the first page's links are intercepted.
        setWebViewClient(new CouponWebViewClient());
        loadUrl(config.get(SSCouponRequestConfig.URL_KEY) + "?" + config.makeURLParameters(getContext()));
    }

    /** Always true: sscoupon: links are the page's words to the app, never pages to open. */
    private boolean handlePageAnswer(Uri uri) {
        String command = uri.getHost() == null ? "" : uri.getHost();
        switch (command) {
            case "register":
                onRegisterResult(uri.getQueryParameter("code"), uri.getQueryParameter("coupon_code"), uri.getQueryParameter("item_id"));
                return true;
            case "close":
                if (commandListener != null) {
                    commandListener.onCommandClose();
                }
                return true;
            case "backbutton":
                if (commandListener != null) {
                    // Only the exact value "false" disables the back key; a missing value, or one
                    // like enable=0, enables it.
                    commandListener.onCommandEnableBackButton(!"false".equals(uri.getQueryParameter("enable")));
                }
                return true;
            // Unknown commands are still consumed, so the WebView never tries to open an sscoupon
            // link.
            default:
                return true;
        }
    }

    private void onRegisterResult(String code, String couponCode, String itemId) {
        // Without a coupon and its item there is nothing to store; the page shows the error itself.
        if (couponCode == null || couponCode.isEmpty() || itemId == null || itemId.isEmpty()) {
            return;
        }
        SSCouponManager.SSCoupon coupon = new SSCouponManager.SSCoupon(couponCode, itemId, System.currentTimeMillis());
        // Stored before the listener runs, so the coupon is kept even when no listener is set.
        SSCouponManager.addCoupon(coupon);
        CouponCallback listener = config.registerResultListener;
        if (listener != null) {
            listener.handleError(this, coupon, code);
        }
    }

    private class CouponWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Uri uri = Uri.parse(url);
            if (SCHEME.equals(uri.getScheme())) {
                return handlePageAnswer(uri);
            }
            // Web links stay inside this view; returning false lets the WebView load them itself.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                return false;
            }
            CouponCallback listener = config.registerResultListener;
            // The extra parameter is read only from hierarchical URIs, since getQueryParameter
            // throws on opaque ones such as mailto:a@b. With no listener, the result is false and
            // the WebView tries the link itself.
            return listener != null && listener.handleUrl(SSCouponWebView.this, url, uri.isHierarchical() ? uri.getQueryParameter("extra") : null);
        }
    }
}
