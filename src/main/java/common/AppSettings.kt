/*
 * Builds a package: URI from the context's own package name for the app's detail page and, on
 * ActivityNotFoundException, starts the app list intent instead.
 */
package common

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

/** Opens the system settings page of this app (the app list where that page is missing). */
object AppSettings {
    fun open(context: Context) {
        try {
            context.startActivity(
                Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + context.packageName))
            )
        } catch (e: ActivityNotFoundException) {
            // A failure here too reaches the caller.
            context.startActivity(Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS))
        }
    }
}
