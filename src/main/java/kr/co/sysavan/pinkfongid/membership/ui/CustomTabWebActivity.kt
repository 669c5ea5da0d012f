/*
 * Opens a URL in a Chrome Custom Tab and falls back to openInBrowser when launching the tab fails.
 * Callers use the companion's open, which uses the given or tracked current activity. Without
 * newTab it launches the tab at once. With newTab it starts this activity, which reads the URL
 * extra, opens the tab from itself and finishes. showConfirmDialog asks first through
 * ConfirmDialog and calls open on confirmation.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import kr.co.sysavan.sspatcher.SharedAppContext
import dialog.ConfirmDialog
import kr.co.sysavan.sscore.ActivityTracker
import web.openInBrowser

internal class CustomTabWebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra skips the tab, but the activity still finishes.
        intent.getStringExtra(EXTRA_URL)?.let { openTab(it, this) }
        finish()
    }

    companion object {
        private const val EXTRA_URL = "url"

        @SuppressLint("WrongConstant")
        private fun openTab(url: String, activity: Activity): kotlin.Result<Unit> {
            val intent = CustomTabsIntent.Builder()
                .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
                .build()
            val uri = Uri.parse(url)

            // Chrome is pinned only when the package manager can launch it. Otherwise the intent
            // keeps its default handler.
            SharedAppContext.get().packageManager.getLaunchIntentForPackage("com.android.chrome")
                ?.run {
                    intent.intent.setPackage("com.android.chrome")
                }
            // if the custom tab cannot be launched, the URL is opened outside of it
            return runCatching {
                intent.launchUrl(activity, uri)
            }.onFailure {
                // A failure of the fallback is swallowed. The returned Result still reports the
                // original launch failure.
                runCatching {
                    openInBrowser(Uri.parse(url))
                }
            }
        }

        fun showConfirmDialog(url: String, activity: Activity?) {
            // With no activity passed and none tracked, the dialog is silently not shown.
            val target = activity ?: ActivityTracker.currentActivity() ?: return

            ConfirmDialog(target, { open(url, target) }, null).show()
        }

        fun open(url: String, activity: Activity? = null, newTab: Boolean = false) {
            val target = activity ?: ActivityTracker.currentActivity() ?: return

            if (newTab) {
                val intent = Intent(target, CustomTabWebActivity::class.java).apply {
                    putExtra(EXTRA_URL, url)
                }
                target.startActivity(intent)
            } else {
                // The Result from openTab is discarded, so callers of open cannot tell whether the
                // tab or the fallback ran.
                openTab(url, target)
            }
        }
    }
}
