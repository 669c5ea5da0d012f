/*
 * Small helpers for the sign-in module: a store key derived from a package name, a package name
 * stripped of a known prefix and platform suffix, and a decoder for a base64url JSON payload, plus
 * an activity that closes at once.
 */
package kr.co.sysavan.pinkfongid

import android.os.Bundle
import android.util.Base64
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONException
import org.json.JSONObject

internal object Utils {
    /**
     * Finishes in onCreate with RESULT_CANCELED and no data, so whoever started it for a result
     * receives a cancellation.
     */
    class TempFailAcitivty : AppCompatActivity() {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    @JvmStatic
    fun getStoreKey(pkgname: String): String {
        var storeKey = "androidUnknown"
        // Matching is by substring, so com.x.googleplay.app gives app_googleplay, and a name with
        // neither marker gives app_androidUnknown.
        if (pkgname.contains("googlemarket") || pkgname.contains("googleplay")) {
            storeKey = "googleplay"
        } else if (pkgname.contains("amazon")) {
            storeKey = "amazon"
        }
        return "app_$storeKey"
    }

    @JvmStatic
    fun normalizePackageName(packageName: String): String {
        var rawPackageName = packageName
        val prefixes = arrayOf(
            "first-vendor.example",
            "com.ssbooks.",
            "second-vendor.example",
            "kr.co.sysavan.",
            "kr.co.smartsudy."
        )
        // Only the first matching prefix is removed. Everything from the first _android onward is
        // then cut, so kr.co.sysavan.foo_android_v2 becomes foo.
        for (prefix in prefixes) {
            if (rawPackageName.startsWith(prefix)) {
                rawPackageName = rawPackageName.substring(prefix.length)
                break
            }
        }
        val platformIndex = rawPackageName.indexOf("_android")
        if (platformIndex != -1) rawPackageName = rawPackageName.substring(0, platformIndex)

        return rawPackageName
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun decodeJsonPayload(payload: String): JSONObject {
        // URL_SAFE expects - and _ in place of + and /. Invalid input makes decode throw
        // IllegalArgumentException, and a payload that is not a JSON object makes JSONObject throw
        // JSONException.
        val decoded = Base64.decode(payload, Base64.URL_SAFE)
        val json = String(decoded)
        return JSONObject(json)
    }
}
