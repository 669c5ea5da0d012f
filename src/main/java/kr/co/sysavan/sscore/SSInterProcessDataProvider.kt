/*
 * Shares string key-value pairs between cooperating Android apps through a content provider whose
 * authority is the package name plus ".ssipdp". On the serving side, SSContentProviderImpl answers
 * queries from a local SharedPreferences file and opens files by path, but only for callers whose
 * package passes isTrustedPackage. On the client side, the query functions find packages that
 * declare an intent action, keep those passing the same check, and read rows from each package's
 * provider. Local reads and writes go through synchronized methods on this object.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.webkit.MimeTypeMap
import androidx.core.content.pm.PackageInfoCompat
import kr.co.sysavan.sspatcher.SSUDID
import kr.co.sysavan.sspatcher.SharedAppContext as AppContext
import java.io.File
import java.security.MessageDigest
import java.util.HashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Suppress("unused")
object SSInterProcessDataProvider {

    /**
     * One row read from another package's provider: the source package, the key from column 0 and
     * the value from column 1, which may be null.
     */
    data class QueryResultItem(val pkgName: String, val key: String, val value: String?)

    private val logger by lazy { Logger.getLogger { } }

    /**
     * Column order of every cursor this provider returns; the client functions read by index, so
     * the key must stay at 0 and the value at 1.
     */
    private val columns = arrayOf("k", "v")

    /**
     * Backing store for getString, getAll and putString, and the data that query serves to other
     * packages.
     */
    private val sharedFilePrefs: SharedPreferences by lazy {
        AppContext.get().getSharedPreferences("ssipdataprovider", Context.MODE_PRIVATE)
    }

    // Declared but not read anywhere in this class.
    private val sharedFileStorePrefs: SharedPreferences by lazy {
        AppContext.get().getSharedPreferences("ssipdataprovider_sharedfile", Context.MODE_PRIVATE)
    }

    /**
     * Upper-case, colon-separated hex MD5 digests of signing certificates; matchesTrustedHash
     * compares exact strings, so its formatting must produce this shape.
     */
    val trustedSignatures = setOf(
        "BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8",
        "A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75",
        "2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3",
        "54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5",
        "81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3",
        "6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8",
        "EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24",
        "7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD",
        "CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D",
        "82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B",
        "19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D",
        "0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57",
    )

    /**
     * Returns an empty array when the package is missing or the lookup throws, so callers see no
     * signatures and no exception.
     */
    private fun getSignatures(pkgName: String): Array<Signature> {
        return try{
            val signatures = PackageInfoCompat.getSignatures(AppContext.get().packageManager, pkgName)
            signatures.toTypedArray()
        }catch (_: Throwable){
            arrayOf()
        }
    }

    /**
     * Hashes each certificate and formats the 16 bytes as two-digit upper-case hex joined by
     * colons, returning true on the first match. Example: byte -1 becomes UByte 255, then "ff",
     * then "FF"; byte 5 pads to "05".
     */
    private fun matchesTrustedHash(signatures: Array<Signature>): Boolean {
        for (signature in signatures) {
            val md = MessageDigest.getInstance("MD5")
            md.update(signature.toByteArray())

            val md5 = md.digest().joinToString(":") {
                // toUByte keeps negative bytes from printing with a minus sign, which would never
                // match an entry.
                it.toUByte().toString(16).padStart(2, '0')
            }.uppercase()

            if (trustedSignatures.contains(md5)) {
                return true
            }
        }

        return false
    }

    /**
     * A package passes if it has exactly one signature equal to this app's first signature, or if
     * any of its signatures hashes to an entry in trustedSignatures; exceptions are logged and
     * give false.
     */
    private fun isTrustedPackage(packageName: String): Boolean {
        try {

            val otherPackageSignatures: Array<Signature> = getSignatures(packageName)
            val thisPackageSignatures: Array<Signature> = getSignatures(AppContext.get().packageName)
            // Packages with several signers skip this equality path but can still pass through the
            // hash list below.
            if (otherPackageSignatures.size == 1 && otherPackageSignatures[0] == thisPackageSignatures[0]) {
                return true
            }

            if (matchesTrustedHash(otherPackageSignatures)) {
                return true
            }
        } catch (e: Exception) {
            logger.error("", e)
        }

        return false
    }

    /**
     * Gathers packages declaring the action on a content provider or an activity, drops this app,
     * and keeps those passing isTrustedPackage. A package found in both lists is checked twice but
     * stored once, since the result is a set.
     */
    private fun collectTrustedPackages(action: String = "kr.co.sysavan.action.SSIPDP"): Set<String> {
        val set = mutableSetOf<String>()

        val pm = AppContext.get().packageManager
        val intent = Intent(action)
        val provideInfos = pm.queryIntentContentProviders(intent, 0)
        val packagesWithProvider = provideInfos.map { it.providerInfo.packageName }
        val activityInfos = pm.queryIntentActivities(intent, 0)
        val packagesWithActivity = activityInfos.map { it.activityInfo.packageName }

        val useCheckSignature = true

        logger.debug("Use check signature : $useCheckSignature")

        val myPkgName = AppContext.get().packageName

        val packages = (packagesWithProvider + packagesWithActivity)
            .filter { it != myPkgName }

        packages.forEach { pkgName ->
            if (isTrustedPackage(pkgName)) {
                set.add(pkgName)
            }
        }

        return set
    }

    /**
     * Adds nothing to Activity; collectTrustedPackages also discovers packages through activities
     * answering the action.
     */
    class FilterActivity : Activity()

    @Synchronized
    fun getString(key: String, defaultVal: String? = null): String? {
        /**
         * Throws ClassCastException if the stored value for the key is not a String.
         */
        return sharedFilePrefs.getString(key, defaultVal) ?: defaultVal
    }

    @Synchronized
    fun getAll(): Map<String, String> {
        // Entries whose value is not a String fail the cast, are logged and skipped, so the result
        // holds only string values.
        val map = HashMap<String, String>()
        try {
            for ((k, v) in sharedFilePrefs.all) {
                try{
                    map[k] = v as String
                }catch (e: Exception){
                    logger.error("", e)
                }
            }
        } catch (e: Exception) {
            logger.error("", e)
        }
        return map
    }

    @Synchronized
    fun putString(key: String, value: String) {
        val editor = sharedFilePrefs.edit()
        editor.putString(key, value)
        // apply persists asynchronously, but the new value is visible to getString right away.
        editor.apply()
    }

    /**
     * Both sides build the authority this way, e.g. "com.example.app" gives
     * "com.example.app.ssipdp".
     */
    fun authorityFor(pkgName: String): String {
        return "$pkgName.ssipdp"
    }

    private fun queryProvider(
        pkgName: String,
        path: String?,
        projection: Array<String?>? = null,
        selection: String? = null,
        selectionArgs: Array<String?>? = null,
        sortOrder: String? = null
    ): Cursor? {
        val uri = StringBuilder().apply {
            append("content://")
            append(authorityFor(pkgName))
            if (!TextUtils.isEmpty(path)) {
                append("/")
                append(path)
            }
        }.toString()

        // Yields null when no provider answers or, for SSContentProviderImpl, when the caller is
        // rejected or the path type has no cursor.
        return AppContext.get().contentResolver.query(
            Uri.parse(uri), projection,
            selection, selectionArgs, sortOrder
        )
    }

    /**
     * Cold flow: each collection rediscovers packages and queries them in set order, emitting
     * every row. A type-2 query to SSContentProviderImpl returns at most one row. Work runs on the
     * collector's context.
     */
    fun queryByKeyAsFlow(
        forPrefsKey: String
    ): Flow<QueryResultItem> = flow {
        val pkgNames = collectTrustedPackages()
        for (pkgName in pkgNames) {
            queryProvider(
                pkgName,
                "ss_keyvalue_v1/$forPrefsKey",
                null,
                null,
                null,
                null
            )?.use { cursor ->
                while (cursor.moveToNext()) {
                    val forKey = cursor.getString(0)
                    val forValue = cursor.getString(1)

                    emit(QueryResultItem(pkgName, forKey, forValue))
                }
            }
        }

        logger.info("queryByKeyAsFlow('$forPrefsKey') is end")
    }

    /**
     * Tries packages in order until one returns a row whose key is "SSUDID.ssudid" and whose value
     * passes SSUDID.isValidSSUDID; returns an empty string if none does.
     */
    suspend fun querySSUDID(): String = withContext(Dispatchers.IO) {
        var ssUDID = ""

        try {
            val pkgNames = collectTrustedPackages()
            for (pkgName in pkgNames) {
                queryProvider(
                    pkgName,
                    "ss_keyvalue_v1/SSUDID.ssudid",
                    null,
                    null,
                    null,
                    null
                )?.use { cursor ->
                    while (cursor.moveToNext()) {
                        try {
                            val forKey = cursor.getString(0)
                            val forValue = cursor.getString(1)
                            // A null value makes the !! throw, which is logged, and the cursor is
                            // left as for any other row.
                            if ("SSUDID.ssudid" != forKey || !SSUDID.isValidSSUDID(forValue!!)) {
                                continue
                            }
                            ssUDID = forValue
                        } catch (e: Exception) {
                            logger.error("", e)
                        }
                        // Stop reading this cursor after a match or a failed row.
                        break
                    }
                }

                // Stops at the first package that supplied a valid value.
                if (ssUDID.isNotEmpty()) break
            }
        } catch (e: Exception) {
            logger.error("", e)
        }

        return@withContext ssUDID
    }

    /**
     * Uses its own discovery action. Within one cursor it stops at the first matching key, but it
     * keeps going to later packages, so the last matching package decides the result.
     */
    suspend fun queryTestMode(): Boolean = withContext(Dispatchers.IO) {
        var testMode = false

        try {
            val pkgNames = collectTrustedPackages("kr.co.sysavan.action.SSTESTMODE")
            for (pkgName in pkgNames) {
                queryProvider(
                    pkgName,
                    "ss_keyvalue_v1/TESTMODE.testmode",
                    null,
                    null,
                    null,
                    null
                )?.use { cursor ->
                    var done = false
                    while (!done && cursor.moveToNext()) {
                        val forKey = cursor.getString(0)
                        // toBoolean gives true only for "true" in any letter case; any other text
                        // gives false.
                        val forValue = cursor.getString(1).toBoolean()

                        if ("TESTMODE.testmode" == forKey) {
                            testMode = forValue
                            done = true
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logger.error("", e)
        }

        return@withContext testMode
    }

    class SSContentProviderImpl : ContentProvider() {

        private val authority: String
            get() = context?.packageName?.let {
                authorityFor(it)
            }?: ""

        /**
         * Maps a URI with this provider's authority to 2 for "ss_keyvalue_v1/<key>", 1 for other
         * paths starting "ss_keyvalue_v1", 3 for paths starting "ss_sharedfile_v1", and -1
         * otherwise. Type 2 is tested before 1 because every type-2 path also matches 1;
         * "/ss_keyvalue_v1/" has nothing after the slash, so it is 1.
         */
        private fun getUriType(uri: Uri): Int {
            if (authority.equals(uri.authority, true)) {
                var path = uri.path!!

                if (!TextUtils.isEmpty(path)) {
                    if(path[0] == '/') path = path.substring( 1 )
                }

                return when {
                    (path.startsWith("ss_keyvalue_v1/") && path.length > "ss_keyvalue_v1/".length) -> 2
                    (path.startsWith("ss_keyvalue_v1")) -> 1
                    (path.startsWith("ss_sharedfile_v1")) -> 3
                    else -> -1
                }
            }

            return -1
        }

        /**
         * Resolves the calling UID to a package name and applies isTrustedPackage; a null context
         * or unknown UID gives false.
         */
        private val isCallerAllowed: Boolean
            get() = context?.packageManager?.getNameForUid(Binder.getCallingUid())?.let {
                isTrustedPackage(it)
            } ?: false

        /**
         * AppContext is initialised first because the refresh, and later every AppContext.get
         * call, depend on it; the refresh runs in the background and onCreate does not wait for
         * it.
         */
        override fun onCreate(): Boolean {
            AppContext.init(context!!)

            AppContext.scope.launch {
                SSUDID.refreshForSharedData(AppContext.get())
            }

            return true
        }

        override fun query(
            uri: Uri,
            projection: Array<String?>?,
            selection: String?,
            selectionArgs: Array<String?>?,
            sortOrder: String?
        ): Cursor? {
            // Rejected callers receive a null cursor, not an exception.
            if (!isCallerAllowed) return null

            when (getUriType(uri)) {
                1 -> {
                    // Type 1 returns every string entry as a key/value row.
                    val all = getAll()
                    val c = MatrixCursor(columns)

                    all.keys.forEach {
                        c.addRow(arrayOf(it, all[it]))
                    }
                    return c
                }
                2 -> {
                    // Only the last segment is used, e.g. "ss_keyvalue_v1/SSUDID.ssudid" looks up
                    // "SSUDID.ssudid"; a missing key gives an empty cursor.
                    val key = uri.lastPathSegment

                    val cursor = MatrixCursor(columns)
                    if(key != null){
                        val value = getString(key)

                        if (value != null) {
                            cursor.addRow(arrayOf(key, value))
                        }

                        return cursor
                    }
                }
                else -> {

                }
            }

            // Reached for type 3, type -1 and a type-2 URI with no last segment.
            return null
        }

        /**
         * Text after the last dot is looked up as a file extension, e.g.
         * "/ss_sharedfile_v1/x/report.pdf" gives "pdf" and "application/pdf"; an unknown
         * extension, or a path without a dot, falls back to "application/octet-stream". No caller
         * check is done here.
         */
        override fun getType(uri: Uri): String? {
            return when (getUriType(uri)) {
                3 -> uri.path?.split(".")?.last()?.let {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
                } ?: "application/octet-stream"
                else -> null
            }
        }

        /**
         * Insert, delete and update change nothing; local data changes only through putString.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            return null
        }

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String?>?): Int {
            return 0
        }

        override fun update(
            uri: Uri, values: ContentValues?, selection: String?,
            selectionArgs: Array<out String?>?
        ): Int {
            return 0
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
            if (!isCallerAllowed) return null
            when (getUriType(uri)) {
                3 -> {
                    // Strips "/ss_sharedfile_v1/" and treats the rest as an absolute path:
                    // "/ss_sharedfile_v1/data/x.txt" becomes "/data/x.txt". The requested mode is
                    // ignored; files always open read-only.
                    var path = uri.path!!.substring("/ss_sharedfile_v1/".length)
                    if (!path.startsWith("/")) path = "/${path}"

                    return ParcelFileDescriptor.open(
                        File(path),
                        ParcelFileDescriptor.MODE_READ_ONLY
                    )
                }
                else -> {
                    // The base ContentProvider implementation throws FileNotFoundException for
                    // every other URI type.
                    return super.openFile(uri, mode)
                }
            }
        }

        companion object
    }

}
