/*
 * Implements Storage on top of a single private SharedPreferences file named by STORAGE_NAME. Each
 * get delegates straight to the preferences and falls back to the caller's default when the key is
 * absent.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

import android.content.Context
import android.content.SharedPreferences

internal class PreferenceStorage(
    private val context: Context
) : Storage {

    companion object {
        private const val STORAGE_NAME = "awesome_membership_storage"
    }

    /**
     * Using applicationContext means the preferences never hold a reference to a shorter-lived
     * Context such as an Activity.
     */
    private val pref: SharedPreferences =
        context.applicationContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)

    override fun getBoolean(tag: String, defaultValue: Boolean): Boolean {
        return pref.getBoolean(tag, defaultValue)
    }

    override fun getLong(tag: String, defaultValue: Long): Long {
        return pref.getLong(tag, defaultValue)
    }

    override fun getString(tag: String, defaultValue: String?): String? {
        return pref.getString(tag, defaultValue)
    }

    override fun putBoolean(tag: String, value: Boolean) {
        // apply() updates memory at once and writes to disk asynchronously. A following get
        // therefore sees the value, but each put is a separate edit, not part of a batch.
        pref.edit().putBoolean(tag, value).apply()
    }

    override fun putLong(tag: String, value: Long) {
        pref.edit().putLong(tag, value).apply()
    }

    override fun putString(tag: String, value: String?) {
        pref.edit().putString(tag, value).apply()
    }
}
