/*
 * Sets both focus flags together, so the page takes focus from keys and from touch alike.
 */
package viewhelper

import android.webkit.WebView

/** Common WebView setup of the in-app screens. */
object WebViewHelper {
    /** Lets the page take focus, so its text fields accept input. */
    fun configure(webView: WebView, focusable: Boolean) {
        webView.isFocusable = focusable
        webView.isFocusableInTouchMode = focusable
    }
}
