/*
 * Builds per-request HTTP header maps from a shared default set. populateDefaultHeaders fills the
 * companion map with the app version, package name, locale, hour offset and OS fields. Each
 * Headers instance copies that map when it is constructed and adds a Bearer Authorization entry
 * when a token is given. Defaults must be populated before instances are built, because a later
 * repopulation does not reach maps that were already copied.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.pm.PackageInfo
import android.os.Build
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

data class Headers(private val accessToken: String? = null) {

    val headerMap: Map<String, String>

    companion object {
        private val defaultHeaders = mutableMapOf<String, String>()

        const val AUTHORIZATION = "Authorization"
        const val PKG_NAME = "pfm-app_pkg_name"
        const val APP_VER = "pfm-app_ver"
        const val OS = "pfm-os"
        const val OS_VER = "pfm-os_ver"
        const val COUNTRY = "pfm-country"
        const val LANG = "pfm-lang"
        const val TIMEZONE = "pfm-timezone"


        // Whole hours only, truncated: a +5:30 zone gives 19800000 / 3600000 = 5.
        private fun timezoneOffsetHours(): Int {
            val tz = TimeZone.getDefault()
            return tz.getOffset(Calendar.getInstance(tz).timeInMillis) / (1000 * 60 * 60)
        }

        fun populateDefaultHeaders(pkgInfo: PackageInfo) {
            defaultHeaders.clear()
            defaultHeaders.putAll(
                mapOf(
                    APP_VER to pkgInfo.versionName.toString(),
                    PKG_NAME to pkgInfo.packageName,
                    LANG to Locale.getDefault().language,
                    COUNTRY to Locale.getDefault().country,
                    TIMEZONE to timezoneOffsetHours().toString(),
                    OS to "android",
                    OS_VER to Build.VERSION.SDK_INT.toString()
                )
            )
        }
    }

    init {
        // Copying keeps each instance's token out of the shared defaults.
        headerMap = HashMap(defaultHeaders).also {
            accessToken?.let { token ->
                it[AUTHORIZATION] = "Bearer $token"
            }
        }
    }
}
