/*
 * Shares a small key-value auth state between this app and other installed apps that are signed
 * with the same key or with a listed trusted signature. Values are kept in a private
 * SharedPreferences file, and the nested ContentProvider serves them as a two-column cursor and
 * accepts inserts. queryLatestValues finds peer packages by intent, reads up to three of their
 * providers and keeps the set with the largest update time, while insertIntoAll pushes one set to
 * every peer. Peers found here and callers of the provider's query and insert are checked by
 * isTrustedPackage, which compares signing certificates.
 */
package kr.co.sysavan.pinkfongid

import android.annotation.SuppressLint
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
import androidx.core.content.pm.PackageInfoCompat
import kr.co.sysavan.sspatcher.SharedAppContext
import java.security.MessageDigest
import java.util.LinkedHashSet
import kotlinx.coroutines.launch
import kr.co.sysavan.sscore.Logger
import kr.co.sysavan.sspatcher.SSInterProcessDataProvider

object PIDAuthStateShareProvider {
    private val logger by lazy { Logger.create { } }

    /**
     * Key column first, value column second; cursorToValues reads by index 0 and 1, so the order
     * matters.
     */
    private val columns = arrayOf("k", "v")

    /**
     * Entries only match if they use the same uppercase, colon-separated hex form that
     * md5WithColon produces.
     */
    private val trustedHashes = SSInterProcessDataProvider.trustedSignatures

    /**
     * Deferred so SharedAppContext is read at first access rather than when the object is
     * initialized.
     */
    private val preferencesLazy: Lazy<SharedPreferences> = lazy {
        SharedAppContext.get().getSharedPreferences("pidauthstateshareprovider", Context.MODE_PRIVATE)
    }
    private val preferences: SharedPreferences
        get() = preferencesLazy.value

    /**
     * For example, package "a.b" gives authority "a.b.pidassp"; the provider resolves its own
     * authority with this same function, so both sides agree.
     */
    private fun authorityFor(packageName: String): String {
        return "$packageName.pidassp" // 패키지명.pidassp 형태의 Provider authority
    }

    // 두 가지 방식 하나라도 해당되면 포함 - 교차 확인이 아니다
    private fun findAuthorityPackages(): Set<String> {
        // The set drops a package found by both queries and keeps discovery order, which decides
        // which three packages queryLatestValues reads.
        val result = LinkedHashSet<String>()
        val pm = SharedAppContext.get().packageManager

        val intent = Intent("kr.co.sysavan.action.PIDASSP")
        // Provider
        val fromProviders = pm.queryIntentContentProviders(intent, 0).map {
            it.providerInfo.packageName
        }
        // Activity
        val fromActivities = pm.queryIntentActivities(intent, 0).map {
            it.activityInfo.packageName
        }

        // The own package is excluded so the app never queries or inserts into its own provider.
        val ownPackageName = SharedAppContext.get().packageName
        // 둘 중 하나라도 해당되는 패키지
        val allPackages = fromProviders + fromActivities
        // 자기 자신 필터링
        val selfAppPackages = allPackages.filter {
            it != ownPackageName
        }

        // 자기 자신을 제외한 패키지 중 신뢰 패키지 목록을 저장한다
        for (pkg in selfAppPackages) if (isTrustedPackage(pkg)) result.add(pkg)

        return result
    }

    private fun cursorToValues(c: Cursor): ContentValues {
        val values = ContentValues()
        // Each row becomes one entry, and a repeated key overwrites the earlier value.
        while (c.moveToNext()) {
            val key = c.getString(0)
            when (c.getType(1)) {
                Cursor.FIELD_TYPE_STRING -> values.put(key, c.getString(1))
                Cursor.FIELD_TYPE_INTEGER -> values.put(key, c.getLong(1))
                Cursor.FIELD_TYPE_FLOAT -> values.put(key, c.getFloat(1))
                Cursor.FIELD_TYPE_BLOB -> values.put(key, c.getBlob(1))
                Cursor.FIELD_TYPE_NULL -> values.put(key, c.getString(1)) // null 처리
                else -> values.put(key, c.getString(1))
            }
        }
        return values
    }

    // 최대 3개 앱에서 값을 읽어 가장 최근에 갱신된 값을 돌려준다
    @JvmStatic
    fun queryLatestValues(): ContentValues? {
        val packages = findAuthorityPackages().toList()
        var latest: ContentValues? = null
        var latestTime = -1L
        var cnt = 0
        // At most three providers are read; with no peers the loop is skipped and null is
        // returned.
        val MAX_CNT = 3.coerceAtMost(packages.size)

        for (pkg in packages) {
            val uri = Uri.parse("content://${authorityFor(pkg)}/keyvalue_v1")
            try {
                val cursor = SharedAppContext.get().contentResolver.query(uri, null, null, null, null)
                cursor?.use {
                    // Only non-null cursors count toward the limit, so a failing or silent peer
                    // lets the next one be tried.
                    cnt += 1
                    val values = cursorToValues(it)

                    // A missing time counts as 0, and latestTime starts at -1, so the first
                    // readable set is always taken. Ties keep the earlier one: times 5, 9, 9
                    // select the second package.
                    val t = values.getAsLong("__UPDATE_TIME__") ?: 0L
                    if (t > latestTime) {
                        latestTime = t
                        latest = values
                    }
                }
            } catch (e: Throwable) {
                logger.error("", e)
            }
            if (cnt >= MAX_CNT) break
        }
        return latest
    }

    @JvmStatic
    fun insertIntoAll(kv: ContentValues) {
        // Unlike reading, writing has no limit and goes to every trusted peer.
        val packages = findAuthorityPackages()
        for (pkg in packages) {
            val uri = Uri.parse("content://${authorityFor(pkg)}/keyvalue_v1")
            try {
                // A failure for one package is logged and the remaining packages are still
                // written.
                SharedAppContext.get().contentResolver.insert(uri, kv)
            } catch (e: Throwable) {
                logger.error("", e)
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun writeValues(kv: ContentValues, insertAllUserIds: Boolean) {
        // Synchronized on the object, so writes are serialized with readAllValues and get.
        val editor = preferences.edit()
        for (key in kv.keySet()) {
            // Int is widened to Long and Double is narrowed to Float. Any other type, such as a
            // byte array from a blob column, throws before apply, so none of the batch is stored.
            when (val value = kv.get(key)) {
                is String -> editor.putString(key, value)
                is Int -> editor.putLong(key, value.toLong())
                is Long -> editor.putLong(key, value)
                is Float -> editor.putFloat(key, value)
                is Double -> editor.putFloat(key, value.toFloat())
                else -> throw IllegalStateException()
            }
        }

        // Local writes stamp the time and override any time carried in kv. Provider inserts pass
        // false, so a peer's own timestamp is kept as it was sent.
        if (insertAllUserIds) {
            editor.putLong("__UPDATE_TIME__", System.currentTimeMillis())
        }
        // apply commits asynchronously; a failed write is not reported back here.
        editor.apply()
    }

    @JvmStatic
    @Synchronized
    fun readAllValues(): ContentValues {
        val values = ContentValues()
        try {
            val entries: Map<String, *> = preferences.all
            for (entry in entries) {
                val key = entry.key
                try {
                    when (val value = entry.value) {
                        is String -> values.put(key, value)
                        is Int -> values.put(key, value.toLong())
                        is Long -> values.put(key, value)
                        is Float -> values.put(key, value)
                        is Double -> values.put(key, value.toFloat())
                        else -> throw IllegalStateException()
                    }
                } catch (e: Throwable) {
                    // An unsupported entry, such as a string set, is skipped on its own without
                    // losing the rest.
                    logger.error("", e)
                }
            }
        } catch (e: Throwable) {
            logger.error("", e)
        }
        return values
    }

    // 저장된 값이 없으면 기본값을 돌려준다
    @JvmStatic
    @Synchronized
    @Suppress("UNCHECKED_CAST")
    fun <T> get(key: String, defaultValue: T): T {
        // Reads the whole preference file on every call. Integers come back as Long, so T must be
        // Long for integer keys.
        val value = readAllValues().get(key)
        return if (value != null) value as T else defaultValue
    }

    class SSContentProviderImpl : ContentProvider() {
        /**
         * With no context this is empty, and matchUri then rejects every URI.
         */
        private val ownAuthority: String
            get() = context?.let { authorityFor(it.packageName) } ?: ""

        private fun matchUri(uri: Uri): Int {
            val authorityMatch = ownAuthority.equals(uri.authority, ignoreCase = true)
            val key = uri.path?.substringAfterLast('/') ?: ""

            if (authorityMatch && (key.contains("keyvalue_v1"))) return 1

            return -1
        }

        private val isCallerAllowed: Boolean
            get() = context?.packageManager?.getNameForUid(Binder.getCallingUid())?.let {
                isTrustedPackage(it)
            } ?: false

        override fun onCreate(): Boolean {
            // Initializes SharedAppContext before any query or insert uses preferences or
            // signature checks.
            SharedAppContext.init(context!!)
            return true
        }

        override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?,
        ): Cursor? {
            // A denied caller gets null rather than an exception.
            if (!isCallerAllowed) return null

            return when (matchUri(uri)) {
                1 -> {
                    val cursor = MatrixCursor(columns)
                    val values = readAllValues()
                    val keys = values.keySet()
                    for (k in keys) cursor.addRow(arrayOf(k, values.get(k)))
                    cursor
                }
                else -> null
            }
        }

        override fun getType(uri: Uri): String? {
            return null
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            if (!isCallerAllowed) return null

            // Insert compares only the last path segment exactly and does not use matchUri.
            val key = uri.path?.substringAfterLast('/') ?: ""
            if (key == "keyvalue_v1" && values != null) {
                writeValues(values, insertAllUserIds = false)
            }

            // Sync is started even when nothing was written, and the given uri is returned
            // unchanged.
            if (PinkfongIdManager.isEnabled) {
                PinkfongIdManager.scope.launch {
                    PinkfongIdManager.sync()
                }
            }
            return uri
        }

        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
            // Deletion is not supported; it always reports zero rows.
            return 0
        }

        override fun update(
            uri: Uri,
            values: ContentValues?,
            selection: String?,
            selectionArgs: Array<String>?,
        ): Int {
            // Updates are not supported either; values reach the provider only through insert.
            return 0
        }
    }

    private fun hasTrustedSignature(signatures: Array<Signature>): Boolean {
        fun Signature.md5WithColon(): String {
            // Each certificate byte becomes two hex digits; bytes 0x0a, 0xff give "0A:FF".
            val digest = MessageDigest.getInstance("MD5").apply { update(toByteArray()) }.digest()
            return digest.joinToString(":") { "%02x".format(it) }.uppercase()
        }

        // One matching signature is enough.
        for (it in signatures) {
            val md5 = it.md5WithColon()
            if (trustedHashes.contains(md5)) return true
        }
        return false
    }

    @SuppressLint("PackageManagerGetSignatures")
    private fun getSignatures(packageName: String): Array<Signature> {
        return try {
            PackageInfoCompat.getSignatures(SharedAppContext.get().packageManager, packageName).toTypedArray()
        } catch (e: Throwable) {
            // An unknown package or lookup failure yields an empty array, which never passes the
            // trust checks.
            arrayOf()
        }
    }

    private fun isTrustedPackage(packageName: String): Boolean {
        try {
            val otherSignatures = getSignatures(packageName)
            val benderPackageName = SharedAppContext.get().packageName
            val ownSignatures = getSignatures(benderPackageName)

            // The same-key shortcut only applies when the peer has exactly one signature. An empty
            // own list makes ownSignatures[0] throw, which is caught below and denies access.
            if (otherSignatures.size == 1 && otherSignatures[0] == ownSignatures[0]) {
                // 자신과 같은 서명이면 허용
                return true
            } else if (!hasTrustedSignature(ownSignatures)) {
                // 자신이 신뢰 서명이 아니면 다른 앱과의 통신은 허용 안됨.
                return false
            }
            // 상대 앱의 서명 중 신뢰 서명이 있는지 확인
            return hasTrustedSignature(otherSignatures)
        } catch (e: Exception) {
            logger.error("", e)
            return false
        }
    }

    class FilterActivity : Activity()
}
