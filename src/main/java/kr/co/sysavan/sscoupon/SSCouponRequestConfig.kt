/*
 * Holds the settings for one coupon request as a string map whose keys and values are trimmed on
 * every insert, filled by the chained setters, a URI's query or a JSON object. makeURLParameters
 * turns a copy of the map into a URL-encoded query string, adding OS and OS version and, only when
 * missing, app version, device id and app id. The result listeners are kept as fields rather than
 * entries, so they never reach the JSON or the query string.
 */
package kr.co.sysavan.sscoupon

import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Log
import kr.co.sysavan.sspatcher.SSUDID
import org.json.JSONObject
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder

class SSCouponRequestConfig : HashMap<String, String>() {

    /**
     * Every config starts with DEFAULT_URL under the url key, and setUrl later replaces it.
     */
    init {
        setUrl(DEFAULT_URL)
    }

    private fun assertNotContains(key: String) {
        if (!containsKey(key)) {
            throw IllegalStateException("$key is not set")
        }
    }

    /**
     * Serializes every map entry, including url and the WebView-only keys, but not the listener
     * fields.
     */
    fun toJSONString(): String {
        val ret = JSONObject(this as Map<*, *>)
        return ret.toString()
    }

    /**
     * get URL parameters.
     * @return not null but can be empty value.
     */
    fun makeURLParameters(context: Context): String {
        // Works on a copy, so the added entries never change this config and repeated calls start
        // from the same values.
        val newParams = HashMap(this)
        // os and os_ver always overwrite any value the caller stored under those keys.
        newParams[OS_KEY] =
            OS_VALUE
        newParams[OS_VER_KEY] =
            OS_VER_VALUE
        // app_ver is looked up only when absent; if the lookup fails, the error is logged and the
        // key is left out.
        if (!newParams.containsKey(APP_VER_KEY)) {
            try {
                val info = context.packageManager.getPackageInfo(context.packageName, 0)
                newParams[APP_VER_KEY] = info.versionName
            } catch (e: Exception) {
                Log.e("sscoupon", "", e)
            }
        }
        if (!newParams.containsKey(DEVICE_ID_KEY)) {
            newParams[DEVICE_ID_KEY] = SSUDID.getSSUDID(context)
        }
        if (!newParams.containsKey(APP_ID_KEY)) {
            // app_id is added only when getAppId returns a non-null value.
            SSCouponManager.getAppId()?.let { newParams[APP_ID_KEY] = it }
        }
        val builder = StringBuilder()
        // HashMap iteration decides the order, so parameter order is not fixed between builds or
        // runs.
        for ((key, value) in newParams) {
            // these keys configure the WebView and are not sent as parameters
            if (URL_KEY.equals(key, ignoreCase = true)
                || OVERVIEWMODE_KEY.equals(key, ignoreCase = true)
                || OVERWRITEUSERAGENT_KEY.equals(key, ignoreCase = true)
            ) {
                continue
            }
            try {
                // Each pair gets a leading "&", and a pair that fails to encode is dropped; for
                // example coupon_code "A B" becomes "&coupon_code=A+B".
                builder.append("&").append(String.format("%s=%s", URLEncoder.encode(key, "utf-8"), URLEncoder.encode(value, "utf-8")))

            } catch (e: Exception) {
                Log.e("sscoupon", "", e)
            }

        }
        var params = builder.toString()
        // Removes the first separator, so "&os=android&os_ver=33" becomes "os=android&os_ver=33".
        if (params.startsWith("&")) {
            params = params.substring(1)
        }
        return params
    }

    override fun put(key: String, value: String): String? {
        // Strips characters up to and including space from both ends, so " auto " and "auto" share
        // one entry; the setters and the other put methods go through here.
        return super.put(key.trim { it <= ' ' }, value.trim { it <= ' ' })
    }

    /**
     * Routed through put so that trimming also applies to bulk inserts.
     */
    override fun putAll(from: Map<out String, String>) {
        for ((key, value) in from) {
            put(key, value)
        }
    }

    fun putQueryParameters(uri: Uri) {
        // For a repeated name, getQueryParameter gives its first value, and an existing entry with
        // the same name is overwritten.
        for (key in uri.queryParameterNames) {
            val value = uri.getQueryParameter(key)
            if (value != null) {
                put(key, value)
            }
        }
    }

    fun put(obj: JSONObject) {
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next()
            // Numbers and booleans are stored as their text form.
            val value = obj.optString(key, "")
            put(key, value)
        }
    }

    fun setPublisher(pub: String): SSCouponRequestConfig {
        put(PARTNER_KEY, pub)
        return this
    }

    fun setUrl(url: String): SSCouponRequestConfig {
        put(URL_KEY, url)
        return this
    }

    fun setAppId(cmsId: String): SSCouponRequestConfig {
        put(APP_ID_KEY, cmsId)
        return this
    }

    fun setPlayerKey(playerKey: String): SSCouponRequestConfig {
        put(PLAYER_KEY, playerKey)
        return this
    }

    fun setDeviceId(userId: String): SSCouponRequestConfig {
        put(DEVICE_ID_KEY, userId)
        return this
    }

    fun setAppVer(appVer: String): SSCouponRequestConfig {
        put(APP_VER_KEY, appVer)
        return this
    }

    fun setCheckAlreadyUsedResultListener(checkAlreadyUsedResultListener: SSCouponCheckAlreadyUsedResultListener): SSCouponRequestConfig {
        this.checkAlreadyUsedResultListener = checkAlreadyUsedResultListener
        return this
    }

    fun setRegisterResultListener(registerResultListener: CouponCallback): SSCouponRequestConfig {
        this.registerResultListener = registerResultListener
        return this
    }

    fun setAutoRegister(auto: Boolean): SSCouponRequestConfig {
        // Stored as the text "true" or "false", since the map holds only strings.
        put(AUTO_KEY, if (auto) "true" else "false")
        return this
    }

    fun setCouponNumber(couponNum: String): SSCouponRequestConfig {
        put(COUPON_CODE_KEY, couponNum)
        return this
    }

    /**
     * Fields rather than entries, so they are left out of toJSONString and makeURLParameters.
     */
    @JvmField
    var registerResultListener: CouponCallback? = null

    @JvmField
    var checkAlreadyUsedResultListener: SSCouponCheckAlreadyUsedResultListener? = null

    companion object {

        private fun getQueryParameterNames(uri: Uri): Set<String> {
            val ret = LinkedHashSet<String>()
            if (uri.isOpaque) {
                return ret
            }
            val query = uri.encodedQuery ?: return ret
            val names = LinkedHashSet<String>()
            var start = 0
            do {
                var next = query.indexOf('&', start)
                val end = if (next == -1) query.length else next
                next = query.indexOf('=', start)
                val separator = if (next > end || next == -1) end else next
                val name = query.substring(start, separator)
                try {
                    names.add(URLDecoder.decode(name, "utf-8"))
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
                start = end + 1
            } while (start < query.length)
            ret.addAll(names)
            return ret
        }

        const val COUPON_PROTOCOL_VER = 1
        const val DEFAULT_URL = "https://coupon.service.example/webview/v1/"
        const val USER_AGENT = "SSCoupon_aos"

        const val OS_KEY = "os"
        const val OS_VALUE = "android"
        const val OS_VER_KEY = "os_ver"
        /**
         * API level as text, for example "33" on API 33.
         */
        private val OS_VER_VALUE = Build.VERSION.SDK_INT.toString()
        const val APP_VER_KEY = "app_ver"
        const val URL_KEY = "url"
        const val APP_ID_KEY = "app_id"
        const val DEVICE_ID_KEY = "device_id"
        const val PLAYER_KEY = "player_key"
        const val PARTNER_KEY = "partner"
        const val COUPON_CODE_KEY = "coupon_code"

        /**
         * auto is sent as a parameter, while overview and overwriteuseragent are skipped when the
         * query string is built.
         */
        const val AUTO_KEY = "auto"
        const val OVERVIEWMODE_KEY = "overview"
        const val OVERWRITEUSERAGENT_KEY = "overwriteuseragent"
    }
}
