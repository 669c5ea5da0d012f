/*
 * An in-app browser screen that opens the URI it was started with in a WebView. It shows only the
 * host of the current page and offers back, forward and close buttons plus pull-to-refresh.
 * onCreate binds the views, configures the WebView and then wires refresh and navigation. Page
 * callbacks keep the spinner, the host label and the button states in step with the WebView
 * history. URLs starting with "oauth2-" go to a view intent limited to this app's own package
 * instead of loading in the page, and history survives recreation through the saved-state bundle.
 */
package kr.co.sysavan.pinkfongid

import viewhelper.WebViewHelper


import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView

import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewFeature

import com.google.android.material.appbar.MaterialToolbar

import java.net.URL

class PIDLocalWebBrowser : AppCompatActivity() {

    /**
     * These views are assigned in onCreate only after the data URI check passes, so every method
     * using them must run after that point.
     */
    private lateinit var webView: WebView
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var backButton: ImageButton
    private lateinit var forwardButton: ImageButton
    private lateinit var addressView: TextView

    private fun setupNavigationButtons() {
        backButton.setOnClickListener { goBackIfPossible(it) }
        forwardButton.setOnClickListener { goForwardIfPossible(it) }
        // Called once during setup, before any page loads, so both buttons start disabled while
        // the history is empty.
        updateNavButtons()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun goBackIfPossible(view: View) {
        if (webView.canGoBack()) {
            webView.goBack()
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun goForwardIfPossible(view: View) {
        if (webView.canGoForward()) {
            webView.goForward()
        }
    }

    private fun setupSwipeRefresh() {
        swipeRefresh.setOnRefreshListener { reloadPage() }
        // Returning true tells SwipeRefreshLayout the child can still scroll up, so a downward
        // pull scrolls the page instead of starting a refresh.
        swipeRefresh.setOnChildScrollUpCallback { parent, child ->
            canChildScrollUp(parent, child)
        }
    }

    private fun reloadPage() {
        webView.reload()
    }

    @Suppress("UNUSED_PARAMETER")
    private fun canChildScrollUp(layout: SwipeRefreshLayout, view: View?): Boolean {
        // A direction of -1 asks about upward scrolling, which is true whenever the page is not at
        // its top.
        return webView.canScrollVertically(-1)
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setupWebView() {
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.allowContentAccess = true
        settings.allowFileAccess = false
        settings.loadWithOverviewMode = true
        settings.useWideViewPort = true
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.builtInZoomControls = false
        settings.displayZoomControls = false
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // The feature check prevents calling the compat setter on a WebView that does not support
        // safe browsing.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.SAFE_BROWSING_ENABLE)) {
            WebSettingsCompat.setSafeBrowsingEnabled(settings, true)
        }

        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        // Third-party cookie acceptance is set per WebView instance, so it applies only to this
        // view.
        cookieManager.setAcceptThirdPartyCookies(webView, true)

        webView.webViewClient = object : WebViewClientCompat() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                swipeRefresh.isRefreshing = false
                showHost(url)
                updateNavButtons()
            }

            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // onProgressChanged also drives the spinner, showing it only for progress 1 to 99,
                // so progress of 0 or 100 hides it.
                swipeRefresh.isRefreshing = true
                showHost(url)
                updateNavButtons()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // Returning true stops the WebView from loading the URL. Otherwise the default
                // client decides.
                return launchOAuthIntent(url) || super.shouldOverrideUrlLoading(view, request)
            }

            // Older WebView versions call this String overload instead of the request-based one.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return launchOAuthIntent(url) || super.shouldOverrideUrlLoading(view, url)
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                swipeRefresh.isRefreshing = newProgress in 1..99
            }
        }
        // View.setOnScrollChangeListener needs API 23. On older devices the refresh layout stays
        // enabled and relies on canChildScrollUp alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener { view, scrollX, scrollY, oldScrollX, oldScrollY ->
                onWebViewScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY)
            }
        }
    }

    @Suppress("UNUSED_PARAMETER")
    private fun onWebViewScrollChanged(view: View?, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        // Pull-to-refresh is only allowed while the page is scrolled to the top
        val isOnTop = scrollY == 0
        // For example, a scrollY of 300 disables the layout until the page returns to 0.
        swipeRefresh.isEnabled = isOnTop
    }

    private fun launchOAuthIntent(url: String): Boolean {
        if (url.startsWith("oauth2-")) {
            return try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // Limiting resolution to this package means that if no activity here handles the
                // scheme, ActivityNotFoundException returns false and the WebView handles the URL
                // itself.
                intent.setPackage(packageName)
                startActivity(intent)
                true
            } catch (e: ActivityNotFoundException) {
                false
            }
        }
        return false
    }

    @Suppress("UNUSED_PARAMETER")
    private fun finishOnClick(view: View) {
        finish()
    }

    private fun showHost(url: String) {
        runCatching {
            addressView.text = URL(url).host
        }
    }

    private fun updateNavButtons() {
        val canBack = webView.canGoBack()
        val canForward = webView.canGoForward()
        backButton.isEnabled = canBack
        forwardButton.isEnabled = canForward
        // Disabled buttons are also dimmed to 40% opacity as a visual cue.
        backButton.alpha = if (canBack) 1f else 0.4f
        forwardButton.alpha = if (canForward) 1f else 0.4f
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_local_web_browser)
        val uri = intent?.data
        // Without a data URI there is nothing to show, so the activity finishes before any view
        // field is assigned.
        if (uri == null) {
            finish()
            return
        }
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val closeButton = findViewById<ImageButton>(R.id.closeButton)
        backButton = findViewById(R.id.backButton)
        forwardButton = findViewById(R.id.forwardButton)
        addressView = findViewById(R.id.addressView)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        webView = findViewById(R.id.webView)
        // setupWebView runs after this call, so its settings win wherever the two overlap.
        WebViewHelper.configure(webView, true)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        closeButton.setOnClickListener { finishOnClick(it) }

        setupWebView()
        setupSwipeRefresh()
        setupNavigationButtons()

        // The host label is filled from the intent URI so it is not empty before the first page
        // callback.
        showHost(uri.toString())
        // Restoring the saved state brings back the history, and loadUrl is skipped so the intent
        // URI does not replace the restored page.
        if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState)
            webView.url?.let { showHost(it) }
        } else {
            webView.loadUrl(uri.toString())
        }
        // Back navigation steps through the web history first and leaves the screen only when no
        // history remains.
        onBackPressedDispatcher
            .addCallback(this) {
                if (webView.canGoBack()) {
                    webView.goBack()
                    return@addCallback
                }
                // Disabling the callback before re-dispatching prevents it from catching the same
                // back press again, so the default handling finishes the activity.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // This writes the WebView history into the same bundle that onCreate passes to
        // restoreState.
        webView.saveState(outState)
    }
}
