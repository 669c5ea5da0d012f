/*
 * Shows web pages inside a WebView, one page for each of four tabs in a bottom bar; the page URLs
 * come from intent extras and are read only if a network is found at startup. The layout has two
 * copies of the bottom bar, one for landscape and one for portrait, and setOrientation shows one
 * and hides the other. selId carries the selected tab across rotations, so the highlight moves to
 * whichever bar is visible. Clicks from both bars go to one listener, which loads the tab's URL,
 * swaps the title image and logs a page id. AboutWebClient loads http and https links in place and
 * passes other schemes to outside apps.
 */
package kr.co.sysavan.sspabout

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Browser
import android.telephony.TelephonyManager
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import kr.co.sysavan.sspatcher.FileHelper2
import kr.co.sysavan.sspatcher.SSWebLog
import java.util.Locale

class AboutActivity : Activity() {
    /**
     * These URLs stay empty when there are no extras or the network check fails. An empty URL
     * makes its tab load nothing, but the tab still changes the title and logs its page id.
     */
    private var recommendUrl = ""
    private var noticeUrl = ""
    private var staffUrl = ""
    private var ssbooksUrl = ""

    /**
     * The id of the selected tab button. onCreate sets it, clicks update it, and setOrientation
     * applies it to the visible bar.
     */
    private var selId = 0

    /**
     * Picks the landscape bar if it is VISIBLE and otherwise the portrait bar, so the result
     * depends on the visibility last set by setOrientation.
     */
    private fun findViewInBottomBar(id: Int): View {
        val botLarge = findViewById<RelativeLayout>(R.id.about_inc_bottom_layout)
        val botPort = findViewById<RelativeLayout>(R.id.about_inc_bottom_layout_port)
        return if (botLarge.visibility == View.VISIBLE) {
            botLarge.findViewById<View>(id)
        } else {
            botPort.findViewById<View>(id)
        }
    }

    /**
     * Searches one named parent whether or not it is visible. onCreate uses this to reach the
     * hidden bar too.
     */
    private fun findViewInBottomBar(parent: Int, child: Int): View {
        val v = findViewById<View>(parent)
        return v.findViewById<View>(child)
    }

    /**
     * Returns true for Wi-Fi, or for mobile data with a known subtype. No active network, or any
     * other network type, gives false.
     */
    private fun checkNetworkAvailable(): Boolean {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val tm = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        var isAvail = false
        val ni = cm.activeNetworkInfo
        if (ni != null) {
            val network = ni.type
            val dataState = ni.subtype
            if (network == ConnectivityManager.TYPE_WIFI) isAvail = true else if (network == ConnectivityManager.TYPE_MOBILE && dataState != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                isAvail = true
            }
        }
        return isAvail
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This must be set before setOrientation runs, because that method marks
        // findViewInBottomBar(selId) as selected. Notice is therefore highlighted at startup.
        selId = R.id.about_btn_notice
        setContentView(R.layout.about)

        val web = findViewById<WebView>(R.id.about_web)
        web.webViewClient = AboutWebClient()
        web.settings.javaScriptEnabled = true
        web.settings.loadWithOverviewMode = true
        web.settings.useWideViewPort = true
        // Pages are always fetched from the network and never served from the WebView cache.
        web.settings.cacheMode = WebSettings.LOAD_NO_CACHE

        // This has to run after setContentView, since it looks up views in the inflated layout.
        setOrientation()

        val i = intent
        if (i != null) {
            val b = i.extras
            if (b != null) {
                // When offline, the URLs stay empty and only a toast is shown. Later tab clicks
                // load nothing, even if the network comes back.
                if (checkNetworkAvailable()) {
                    recommendUrl = b.getString("recommend_url") ?: ""
                    noticeUrl = b.getString("notice_url") ?: ""
                    staffUrl = b.getString("staff_url") ?: ""
                    ssbooksUrl = b.getString("ssbooks_url") ?: ""

                    // Notice is the first page shown, which matches the initial selId.
                    if (noticeUrl.isNotEmpty()) web.loadUrl(noticeUrl)
                } else {
                    Toast.makeText(this, getString(R.string.connection_failed), Toast.LENGTH_LONG).show()
                }
            }
        }

        findViewById<View>(R.id.about_btn_back).setOnClickListener { finish() }

        // This one listener serves all eight buttons. It clears selection only in the visible bar,
        // which is the bar the tap came from, and then selects the tapped button.
        val buttonListener = View.OnClickListener { btn ->
            val title = findViewById<ImageView>(R.id.about_title)
            var pageid = ""
            findViewInBottomBar(R.id.about_btn_smartbooks).isSelected = false
            findViewInBottomBar(R.id.about_btn_notice).isSelected = false
            findViewInBottomBar(R.id.about_btn_staff).isSelected = false
            findViewInBottomBar(R.id.about_btn_ssbooks).isSelected = false

            btn.isSelected = true
            selId = btn.id
            when (btn.id) {
                R.id.about_btn_smartbooks -> {
                    if (recommendUrl.isNotEmpty()) web.loadUrl(recommendUrl)
                    title.setImageResource(R.drawable.about_title_smartbooks)
                    pageid = "ab_recommend"
                }
                R.id.about_btn_notice -> {
                    if (noticeUrl.isNotEmpty()) web.loadUrl(noticeUrl)
                    title.setImageResource(R.drawable.about_title_notice)
                    pageid = "ab_notice"
                }
                R.id.about_btn_staff -> {
                    if (staffUrl.isNotEmpty()) web.loadUrl(staffUrl)
                    title.setImageResource(R.drawable.about_title_staff)
                    pageid = "ab_staff"
                }
                R.id.about_btn_ssbooks -> {
                    if (ssbooksUrl.isNotEmpty()) web.loadUrl(ssbooksUrl)
                    title.setImageResource(R.drawable.about_title_ssbooks)
                    pageid = "ab_ssbooks"
                }
            }
            // An id that none of the branches match leaves pageid empty, and the empty id is still
            // logged.
            SSWebLog.getInstance().addEventLog(pageid)
        }
        // Both bars are wired up once here. A tap then works in whichever bar a later rotation
        // makes visible, without wiring the buttons again.
        findViewInBottomBar(R.id.about_inc_bottom_layout, R.id.about_btn_smartbooks).setOnClickListener(buttonListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout, R.id.about_btn_notice).setOnClickListener(buttonListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout, R.id.about_btn_staff).setOnClickListener(buttonListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout, R.id.about_btn_ssbooks).setOnClickListener(buttonListener)

        findViewInBottomBar(R.id.about_inc_bottom_layout_port, R.id.about_btn_smartbooks).setOnClickListener(buttonListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout_port, R.id.about_btn_notice).setOnClickListener(buttonListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout_port, R.id.about_btn_staff).setOnClickListener(buttonListener)
        findViewInBottomBar(R.id.about_inc_bottom_layout_port, R.id.about_btn_ssbooks).setOnClickListener(buttonListener)
    }

    override fun onPause() {
        val web = findViewById<WebView>(R.id.about_web)
        // pauseTimers pauses layout, parsing and JavaScript timers for every WebView in the
        // process, not just this one. onResume turns them back on.
        web?.pauseTimers()
        super.onPause()
    }

    override fun onResume() {
        val web = findViewById<WebView>(R.id.about_web)
        web?.resumeTimers()
        super.onResume()
    }

    /**
     * This runs only when the activity handles the configuration change itself instead of being
     * recreated. It moves the bottom bar to match the new orientation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        setOrientation()
    }

    private fun setOrientation() {
        // Selection is cleared in the bar that is still visible before the swap. Example: staff is
        // selected in landscape and the device rotates; the landscape staff button is cleared, and
        // the portrait staff button is selected at the end.
        findViewInBottomBar(R.id.about_btn_smartbooks).isSelected = false
        findViewInBottomBar(R.id.about_btn_notice).isSelected = false
        findViewInBottomBar(R.id.about_btn_staff).isSelected = false
        findViewInBottomBar(R.id.about_btn_ssbooks).isSelected = false

        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            findViewById<View>(R.id.about_inc_bottom_layout).visibility = View.VISIBLE
            findViewById<View>(R.id.about_inc_bottom_layout_port).visibility = View.GONE
        } else {
            findViewById<View>(R.id.about_inc_bottom_layout_port).visibility = View.VISIBLE
            findViewById<View>(R.id.about_inc_bottom_layout).visibility = View.GONE
        }
        val r = findViewById<RelativeLayout>(R.id.about_root_layout)
        // These calls raise the top and bottom layouts above the other children of the
        // RelativeLayout, so they draw over the WebView.
        r.bringChildToFront(findViewById(R.id.about_top_layout))
        r.bringChildToFront(findViewById(R.id.about_bottom_layout))

        findViewInBottomBar(selId).isSelected = true
    }

    private inner class AboutWebClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load ordinary web links itself.
            if (url.startsWith("http://") || url.startsWith("https://")) return false

            // This default intent is used only for unknown schemes. The sms, tel and mailto
            // branches replace it, so the category and extra below do not reach them.
            var intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.putExtra(Browser.EXTRA_APPLICATION_ID, packageName)

            if (url.startsWith("sms:")) {
                intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                // If no app handles the intent, the error is ignored. The method still returns
                // true, so the WebView does not try to load the URI.
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
            } else if (url.startsWith("tel:")) {
                intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
            } else if (url.startsWith("mailto:")) {
                intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                // The mail body is pre-filled with app, device and storage details.
                val extraText = getUserInfoForMail(view.context)
                intent.putExtra(Intent.EXTRA_TEXT, extraText)
                try { startActivity(intent) } catch (e: ActivityNotFoundException) { }
            } else {
                try {
                    startActivity(intent)
                } catch (e: ActivityNotFoundException) {
                    // If no app handles an unknown scheme, the method returns false and the URL
                    // goes back to the WebView.
                    return false
                }
            }

            return true
        }
    }

    companion object {
        /**
         * Builds three lines of text: package name and version, device model and OS, then free and
         * total storage in MiB.
         */
        private fun getUserInfoForMail(context: Context): String {
            val sb = StringBuilder()

            // This stays "err" if the package lookup throws.
            var pkgVer = "err"
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                pkgVer = info.versionName
            } catch (e: Exception) {
                // nothing to do
            }

            sb.append(String.format("PkgName: %s(%s)\n", context.packageName, pkgVer))

            sb.append(String.format("Model: %s , OS: %s , INC:%s\n",
                    Build.MODEL, Build.VERSION.RELEASE, Build.VERSION.INCREMENTAL))

            val dirInt = FileHelper2.getPrivateLocalFile2("")
            val dirExt = FileHelper2.getPrivateExternalFile("")

            // The integer division truncates. For example, 1,610,612,736 bytes becomes 1536 MiB.
            var intFree = FileHelper2.getFreeUsableSpaceSize(dirInt)/1024/1024
            val intTotal = FileHelper2.getTotalSpaceSize(dirInt)/1024/1024
            var extFree: Long = 0
            var extTotal: Long = 0
            // When shared storage is unavailable, the external values stay 0 and print as 0/0.
            if (FileHelper2.checkSharedExternalStorageAvailable()) {
                extFree = FileHelper2.getFreeUsableSpaceSize(dirExt)/1024/1024
                extTotal = FileHelper2.getTotalSpaceSize(dirExt)/1024/1024
            }

            // Locale.US keeps the digits in ASCII. The extra newline separates the info block from
            // whatever the user types after it.
            sb.append(String.format(Locale.US, "Storage: int: %d/%d ext: %d/%d\n", intFree, intTotal, extFree, extTotal)).append("\n")
            return sb.toString()
        }
    }
}
