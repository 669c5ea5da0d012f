/*
 * Keeps string properties in one private SharedPreferences file shared by the libraries, and
 * isPaidUser reads the paid flag from it.
 */
package kr.co.sysavan.sspatcher

import android.content.Context

/**
 * App-wide properties shared by the libraries (one store): the push-linked popup prefix and
 * expiry read by SSPatcher, and the paid-user flag.
 */
object SSAppProperty {
    private const val PREFS_NAME = "ssappproperty"
    const val KEY_PAID_USER = "paid_user"

    @JvmStatic
    fun setAppProperty(c: Context, key: String, value: String) {
        // apply writes to disk asynchronously, but a get made right after still sees the new value
        // because the preferences are updated in memory at once.
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply()
    }

    @JvmStatic
    fun getAppProperty(c: Context, key: String, defaultValue: String): String =
        c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue) ?: defaultValue

    /**
     * Only the exact value "y" counts as paid; an unset key falls back to "n", and any other value
     * means not paid.
     */
    @JvmStatic
    fun isPaidUser(c: Context): Boolean = getAppProperty(c, KEY_PAID_USER, "n") == "y"
}
