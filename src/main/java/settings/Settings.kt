/*
 * Reads both values from SharedAppContext on every call, so the shared context must be set before
 * either is used.
 */
package settings

import android.content.pm.ApplicationInfo
import kr.co.sysavan.sspatcher.SharedAppContext

/** The app's own settings as the membership API needs them: the app id and the debug flag. */
object DefaultAppSettings {
    /** Sent as package_name / app_identifier: this app's package. */
    @JvmStatic
    fun getApplicationId(): String = SharedAppContext.get().packageName

    /**
     * Kotlin applies the named and before !=, so this tests the FLAG_DEBUGGABLE bit of the
     * installed app's flags.
     */
    @JvmStatic
    fun isDebug(): Boolean =
        SharedAppContext.get().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
}
