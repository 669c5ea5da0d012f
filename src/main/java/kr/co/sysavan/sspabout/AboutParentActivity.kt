/*
 * Shows a web page in a full-screen WebView and sets it up from the starting intent in one of two
 * ways. When the "type" extra is "new", a title image is picked from the "title" and "lang" extras
 * and the "url" extra loads unchanged. Otherwise the network is checked first, and the device
 * language is added to the URL as a query parameter. The WebView's timers follow the activity's
 * pause and resume, and it is destroyed with the activity, while AboutWebClient hands links that
 * are not http or https to other apps.
 */
package kr.co.sysavan.sspabout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.Toast
import java.util.Locale

open class AboutParentActivity : Activity() {
    enum class TitleType { TO_PARENT, HELP, NOTICE, PRIVACY, TERMS }

    /**
     * Only the "new" launch mode sets this; any title other than "privacy" or "terms" maps to
     * NOTICE.
     */
    private var titleType: TitleType = TitleType.TO_PARENT
    /**
     * Holds the URL last given to the WebView; stays empty when no URL extra arrives or the
     * network check fails.
     */
    var mainUrl = ""

    /**
     * Only "ko" selects Korean images; any other code, such as "en" or "fr", gets the English set.
     * TO_PARENT, HELP and NOTICE all share the notice image. The title bar and back button images
     * are replaced the same way in every case.
     */
    private fun setTitleType(tt: TitleType, lang: String) {
        val res: Int
        if (lang == "ko") {
            res = when (tt) {
                TitleType.PRIVACY -> R.drawable.about_title_privacy_ko
                TitleType.TERMS -> R.drawable.about_title_terms_ko
                else -> R.drawable.about_title_notice_ko
            }
        } else {
            res = when (tt) {
                TitleType.PRIVACY -> R.drawable.about_title_privacy_en
                TitleType.TERMS -> R.drawable.about_title_terms_en
                else -> R.drawable.about_title_notice_en
            }
        }

        val imageTitle = findViewById<ImageView>(R.id.about_title)
        imageTitle.setImageResource(res)

        val imageTitleBar = findViewById<ImageView>(R.id.about_title_bar)
        imageTitleBar.setImageResource(R.drawable.about_title_bar_new)

        val imageBtnBack = findViewById<ImageView>(R.id.about_btn_back)
        imageBtnBack.setImageResource(R.drawable.about_btn_close_new)
    }

    /**
     * True for Wi-Fi, and for mobile only when its subtype is known; no active network or any
     * other network type gives false.
     */
    private fun checkNetworkAvailable(): Boolean {
        val connManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        val telManager = getSystemService(TELEPHONY_SERVICE) as TelephonyManager
        val info = connManager.activeNetworkInfo ?: return false
        val type = info.type
        val subtype = info.subtype
        return type == ConnectivityManager.TYPE_WIFI ||
                (type == ConnectivityManager.TYPE_MOBILE && subtype != TelephonyManager.NETWORK_TYPE_UNKNOWN)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.about_parent)

        val webView = findViewById<WebView>(R.id.about_web)
        webView.webViewClient = AboutWebClient()
        webView.settings.javaScriptEnabled = true
        webView.settings.loadWithOverviewMode = true
        webView.settings.useWideViewPort = true
        // With LOAD_NO_CACHE, every load goes to the network instead of reusing cached copies.
        webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        val intent = intent
        if (intent != null) {
            val type = intent.getStringExtra("type")
            if (type != null && type == "new") {
                val paramTitle = intent.getStringExtra("title")
                titleType = when (paramTitle) {
                    "privacy" -> TitleType.PRIVACY
                    "terms" -> TitleType.TERMS
                    else -> TitleType.NOTICE
                }

                val paramLang = intent.getStringExtra("lang")
                // Falls back to the device language when the intent has no "lang" extra.
                val language = paramLang ?: Locale.getDefault().language

                setTitleType(titleType, language)

                val paramUrl = intent.getStringExtra("url")
                if (paramUrl != null) {
                    mainUrl = paramUrl
                    webView.loadUrl(mainUrl)
                }
            } else {
                val extras = intent.extras
                if (extras != null) {
                    // Without a network this path shows a toast and loads nothing, leaving the
                    // WebView blank.
                    if (!checkNetworkAvailable()) {
                        Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show()
                    } else {
                        val paramUrl = extras.getString("url")
                        if (paramUrl != null) {
                            mainUrl = paramUrl
                            val language = Locale.getDefault().language
                            // Example with device language "ko": "page" becomes
                            // "page?language=ko", and "page?a=1" becomes "page?a=1&language=ko". A
                            // query that already has "language=" is left unchanged.
                            if (mainUrl.contains("?")) {
                                if (!mainUrl.contains("language=")) {
                                    mainUrl = "$mainUrl&language=$language"
                                }
                            } else {
                                mainUrl = "$mainUrl?language=$language"
                            }
                            webView.loadUrl(mainUrl)
                        }
                    }
                }
            }
        }

        // In the second launch mode setTitleType is never called, so this button keeps the image
        // from the layout.
        findViewById<View>(R.id.about_btn_back).setOnClickListener { finish() }
    }

    override fun onDestroy() {
        findViewById<WebView>(R.id.about_web)?.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // pauseTimers is global to the process and pauses JavaScript timers for every WebView, not
        // only this one; onResume undoes it.
        findViewById<WebView>(R.id.about_web)?.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        findViewById<WebView>(R.id.about_web)?.resumeTimers()
        super.onResume()
    }

    private inner class AboutWebClient : WebViewClient() {
        /**
         * Returning true means the URL was handled here, and false lets the WebView load it
         * itself. http and https links always stay in the WebView.
         */
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            if (!url.startsWith("http://") && !url.startsWith("https://")) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                intent.addCategory(Intent.CATEGORY_BROWSABLE)
                intent.putExtra("com.android.browser.application_id", packageName)
                // sms and mailto open a compose screen and tel opens the dialer without calling. A
                // missing app is ignored and still returns true, so the WebView never tries these
                // schemes.
                if (url.startsWith("sms:")) {
                    try {
                        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                    } catch (ee: ActivityNotFoundException) {
                    }
                } else if (url.startsWith("tel:")) {
                    try {
                        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
                    } catch (ee: ActivityNotFoundException) {
                    }
                } else if (url.startsWith("mailto:")) {
                    try {
                        startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse(url)))
                    } catch (ee: ActivityNotFoundException) {
                    }
                } else {
                    // Any other scheme tries the browsable VIEW intent built above; if no app can
                    // take it, false lets the WebView attempt the load.
                    try {
                        startActivity(intent)
                    } catch (ee: ActivityNotFoundException) {
                        return false
                    }
                }
                return true
            }
            return false
        }
    }
}
