/*
 * Keeps a process-wide store of coupons, each saved as an encrypted JSON string in private shared
 * preferences and mirrored as one file per coupon in a shared external folder. initialize must run
 * first: it sets the preferences, the folder, the app id and the crypto key, then syncs. Every
 * lookup and launcher calls syncCoupons first, which rebuilds the in-memory map from preferences,
 * merges in the external files and writes preference-only coupons out through addCoupon. Map keys,
 * preference keys and file names all share one form: the prefix plus the normalized coupon code.
 */
package kr.co.sysavan.sscoupon

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kr.co.sysavan.sspatcher.FileHelper2
import kr.co.sysavan.sspatcher.Logger
import kr.co.sysavan.sspatcher.SSCrypto
import kr.co.sysavan.sspatcher.SSUDID
import kr.co.sysavan.sspatcher.SharedAppContext
import org.json.JSONException
import org.json.JSONObject

object SSCouponManager {

    private const val TAG = "sscoupon"

    private const val PREF_NAME = "sscoupondb"
    private const val PREF_KEY_PREFIX = "sscpn1_"
    private const val COUPON_SAVE_BASE_PATH = "sysavan/.sscoupon"

    /**
     * Assigned only in initialize; a sync before that touches it while a reload is pending and
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var preferences: SharedPreferences
    private var externalCouponFolderPath: File? = null
    /**
     * Holds the same keys as the preferences; syncCoupons clears and refills it.
     */
    private val key2Coupon: ConcurrentHashMap<String, SSCoupon>
    private var appId: String? = null

    /**
     * Until initialize sets this, encode and decode return their input unchanged.
     */
    private var cryptoKey = ""
    /**
     * True means the next syncCoupons does a full reload; it starts true so the first call loads
     * from storage.
     */
    private var needSyncCoupon = true
    /**
     * Stays true until a sync actually reads the external folder, so a later sync retries once
     * shared storage becomes available.
     */
    private var needSyncCouponWhenExternalStorageAvailable = false
    private val simpleCrypto = SSCrypto()
    private var appContext = SharedAppContext.getSharedInstance()

    init {
        key2Coupon = ConcurrentHashMap<String, SSCoupon>()
    }

    var DEBUG = false


    fun setAppContext(appContext: SharedAppContext)
    {
        this.appContext = appContext
    }

    fun getAppContext(): SharedAppContext
    {
        return appContext
    }

    fun getAppId(): String? {
        return appId
    }

    fun setAppId(appId: String?) {
        this.appId = appId
    }

    @JvmStatic
    fun initialize(context: Context, appId: String, externalFolderName: String) {

        SharedAppContext.initialize(context)

        preferences = appContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val path =
            FileHelper2.safeMergePath(COUPON_SAVE_BASE_PATH, externalFolderName)
        externalCouponFolderPath = FileHelper2.getSharedExternalFile2(path)
        // Forces the next sync to read the external folder even if an earlier sync already cleared
        // needSyncCoupon.
        needSyncCouponWhenExternalStorageAvailable = true
        this.appId = appId
        cryptoKey = SSUDID.getSSUDID(context)

        syncCoupons()
    }

    @JvmStatic
    @Synchronized
    fun addCoupon(coupon: SSCoupon) {
        syncCoupons()

        // For example, code "ab-12 cd" is stored under the prefix plus "AB12CD", so spacing,
        // hyphen and case variants share one entry.
        val prefKey = PREF_KEY_PREFIX + convertSafeCouponCode(coupon.couponNumber)

        // The map is updated first so lookups see the coupon at once; apply() writes the
        // preferences asynchronously.
        key2Coupon[prefKey] = coupon

        val encoded = encode(coupon.toString())

        val editor = preferences.edit()
        editor.putString(prefKey, encoded)
        editor.apply()

        val externalFolder = externalCouponFolderPath
        // The file is named with the preference key so a later sync reads and rewrites the same
        // file; a failed write is only logged and the preference copy remains.
        if (externalFolder != null && FileHelper2.checkSharedExternalStorageAvailable()) {
            if (!externalFolder.exists()) {
                externalFolder.mkdirs()
            }
            try {

                val target = File(externalFolder, prefKey)
                FileHelper2.writeTextToFile(target, encoded)
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

        }
    }

    @JvmStatic
    @Synchronized
    fun hasCoupon(couponNum: String): Boolean {
        return getCoupon(couponNum) != null
    }

    @JvmStatic
    fun getCoupon(cpnnum: String): SSCoupon? {
        syncCoupons()
        // Normalized the same way as in addCoupon, so any spacing or case variant of a stored code
        // finds it.
        val couponCode = convertSafeCouponCode(cpnnum)
        val prefKey = PREF_KEY_PREFIX + couponCode

        val coupon = key2Coupon[prefKey]
        return coupon
    }

    @JvmStatic
    @Synchronized
    fun getCoupons(): List<SSCoupon> {
        syncCoupons()
        return ArrayList(key2Coupon.values)
    }

    /**
     * Returns a config only when the intent URI has act=coupon, matched case-insensitively;
     * otherwise, or with no URI, returns null.
     */
    fun getCouponRequestConfigFromIntent(intent: Intent): SSCouponRequestConfig? {
        syncCoupons()
        var result: SSCouponRequestConfig? = null
        val uri = intent.data
        if (uri != null) {
            val act = uri.getQueryParameter("act")
            if ("coupon".equals(act, ignoreCase = true)) {
                result = SSCouponRequestConfig()
                result.putQueryParameters(uri)
            }
        }
        return result
    }

    @JvmStatic
    fun startSSCouponActivity(act: Activity, requestCode: Int, config: SSCouponRequestConfig) {
        syncCoupons()

        val intent = Intent(act, SSCouponActivity::class.java)

        // The config crosses to the activity as a JSON string under the "config" extra.
        intent.putExtra("config", config.toJSONString())

        act.startActivityForResult(intent, requestCode)
    }

    @JvmStatic
    fun startSSCouponDialog(context: Context, config: SSCouponRequestConfig): SSCouponDialog {
        syncCoupons()
        val dialog = SSCouponDialog(context, config)

        dialog.show()
        return dialog

    }

    /**
     * Strips all whitespace and hyphens and uppercases with Locale.US so the result does not
     * depend on the device locale's case rules; null becomes an empty string.
     */
    private fun convertSafeCouponCode(couponCode: String?): String {
        if (couponCode == null) {
            return ""
        }
        var result = couponCode
        result = result.replace(Regex("\\s"), "")
        result = result.replace("-", "")
        result = result.uppercase(  Locale.US)

        return result
    }

    /**
     * If encryption throws, the error is logged and the plain text is returned and stored as is.
     */
    private fun encode(txt: String): String {
        var result = txt
        if (cryptoKey.isNotEmpty()) {
            try {
                result = simpleCrypto.encryptText(cryptoKey, txt)
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

        }
        return result
    }

    /**
     * If decryption throws, the input is returned unchanged and then goes to the JSON parser.
     */
    private fun decode(txt: String): String {
        var result = txt
        if (cryptoKey.isNotEmpty()) {
            try {
                result = simpleCrypto.decryptText(cryptoKey, txt)
            } catch (e: Exception) {
                Log.e(TAG, "", e)
            }

        }
        return result
    }

    /**
     * Both constructors normalize the coupon code; toString emits the JSON that the JSONObject
     * constructor reads back, so stored text round-trips.
     */
    class SSCoupon {
        val couponNumber: String
        @JvmField
        val itemID: String
        val addedTime:Long
        private val COUPONCODE = "coupon_code"
        private val ITEMID = "item_id"
        private val ADDEDTIME = "addedtime"

        constructor(couponNumber: String?, itemID: String, addedTime: Long) {
            this.couponNumber = convertSafeCouponCode(couponNumber)
            this.itemID = itemID
            this.addedTime = addedTime
        }

        /**
         * Throws JSONException when any of the three fields is missing or has the wrong type;
         * syncCoupons catches it and skips that entry.
         */
        @Throws(JSONException::class)
        constructor(obj: JSONObject) {
            this.couponNumber = convertSafeCouponCode(obj.getString(COUPONCODE))
            this.itemID = obj.getString(ITEMID)
            this.addedTime = obj.getLong(ADDEDTIME)
        }

        override fun toString(): String {
            val obj = JSONObject()
            try {
                obj.put(COUPONCODE, convertSafeCouponCode(this.couponNumber))
                obj.put(ITEMID, this.itemID)
                obj.put(ADDEDTIME, this.addedTime)
            } catch (e: JSONException) {
                // never throws;
            }
            val result = obj.toString()
            return result
        }
    }

    fun syncCoupons() {

        // Returns early unless a full reload is pending, or the external folder is still unread
        // and shared storage is now available.
        if (!needSyncCoupon) {
            if (!needSyncCouponWhenExternalStorageAvailable || !FileHelper2.checkSharedExternalStorageAvailable()) {
                return
            }
        }

        needSyncCoupon = false

        key2Coupon.clear()

        // Starts with every valid preference coupon; each one also found as an external file is
        // removed, leaving those that must still be written out.
        val externalCouponsMap = HashMap<String, SSCoupon>()

        val prefKeys = HashSet(preferences.all.keys)
        for (prefKey in prefKeys) {
            if (prefKey.startsWith(PREF_KEY_PREFIX)) {
                var encodedJSONStr = preferences.getString(prefKey, null)
                if (encodedJSONStr != null) {
                    try {
                        val decodedJSONStr = decode(encodedJSONStr)

                        val obj = JSONObject(decodedJSONStr)

                        val coupon = SSCoupon(obj)
                        // Entries with an empty item id or code are dropped from the map without
                        // being deleted from storage.
                        if (coupon.itemID.isNotEmpty() && coupon.couponNumber.isNotEmpty()) {
                            val key = PREF_KEY_PREFIX + convertSafeCouponCode(coupon.couponNumber)
                            key2Coupon[key] = coupon
                            externalCouponsMap[key] = coupon
                        }
                    } catch (e: Exception) {
                        Logger.error(TAG, "", e)
                    }

                }
            }
        }

        val externalFolder = externalCouponFolderPath
        if (externalFolder != null && FileHelper2.checkSharedExternalStorageAvailable()) {

            // Cleared only once the folder could be checked; while storage is unavailable the flag
            // stays set and a later sync repeats the whole reload.
            needSyncCouponWhenExternalStorageAvailable = false

            val files = externalFolder.listFiles()
            if (files != null) {

                for (file in files) {
                    if (!file.canRead()) {
                        continue
                    }
                    if (!file.isFile) {
                        continue
                    }
                    try {
                        // Files of 1 MiB (1048576 bytes) or more are skipped.
                        if (file.length() < 1024 * 1024) {
                            var encodedJSONStr = FileHelper2.readTextFromFile(file)
                            if (encodedJSONStr == null) {
                                encodedJSONStr = ""
                            }

                            val decodedJSONStr = decode(encodedJSONStr)

                            val obj = JSONObject(decodedJSONStr)
                            val coupon = SSCoupon(obj)
                            if (coupon.itemID.isNotEmpty() && coupon.couponNumber.isNotEmpty()) {
                                val key = PREF_KEY_PREFIX + convertSafeCouponCode(coupon.couponNumber)
                                // The preference copy wins when both exist; a coupon found only as
                                // a file goes into the map but is not written back to the
                                // preferences.
                                if (!key2Coupon.containsKey(key)) {
                                    key2Coupon[key] = coupon
                                }

                                externalCouponsMap.remove(key)
                            }
                        }
                    } catch (e: Exception) {
                        Logger.error(TAG, "", e)
                    }

                }
            }

            // coupons stored only in preferences get written out to the external folder
            for (coupon in externalCouponsMap.values) {
                // addCoupon calls syncCoupons again, but both flags are false by now, so that call
                // returns at once instead of recursing.
                addCoupon(coupon)
            }
        }

    }
}
