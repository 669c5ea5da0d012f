/*
 * Looks up this app's own package info, label and launch intent through the context's
 * PackageManager, fresh on every call.
 */
package util

import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import compat.getPackageInfoCompat

/** This app's package facts. */
object AppInfo {
    fun getPackageInfo(context: Context): PackageInfo =
        context.packageManager.getPackageInfoCompat(context.packageName, 0)

    /**
     * loadLabel falls back to the package name when the app has no label.
     */
    fun getAppName(context: Context): String =
        context.applicationInfo.loadLabel(context.packageManager).toString()

    /** The launcher intent, or an empty intent when the app has no launcher activity. */
    fun getLaunchIntent(context: Context): Intent =
        context.packageManager.getLaunchIntentForPackage(context.packageName) ?: Intent()
}
