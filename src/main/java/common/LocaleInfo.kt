/*
 * Each call reads the current default locale and time zone. The offset divides milliseconds by
 * 60000, so UTC+9 gives 32400000 / 60000 = 540.
 */
package common

import java.util.Locale
import java.util.TimeZone

/** The device's language, country and time zone as the notification server takes them. */
object LocaleInfo {
    fun deviceLanguage(): String = Locale.getDefault().language

    fun country(): String = Locale.getDefault().country

    /** Offset from UTC in minutes, now. */
    fun timezoneOffset(): Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000
}
