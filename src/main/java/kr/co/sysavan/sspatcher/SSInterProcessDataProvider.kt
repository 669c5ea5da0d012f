/*
 * Shares string key-value pairs and registered files between this app and other installed apps
 * whose signing certificates pass a signature check, in both directions. On the serving side,
 * SSContentProviderImpl answers content URIs under the authority "<package>.ssipdp". It reads
 * values from one SharedPreferences file and serves only files whose canonical paths setSharedFile
 * recorded in a second one. On the client side, queryAll, queryByKey, querySSUDID and
 * queryTestMode find other packages through an intent action, filter them with verifySignature,
 * query each package's provider through queryRaw and collect the rows. Both sides use the same
 * check: a package passes if it has one signer equal to this app's first signer, or if the MD5 of
 * any of its signers is in the set filled by the init block.
 */
package kr.co.sysavan.sspatcher

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest
import java.util.Locale

object SSInterProcessDataProvider {

  /**
   * Path segment for key-value URIs; getUriMatchCode compares against it without a leading slash,
   * and the client helpers append "/<key>" to it.
   */
  const val SUBPATH_KEYVALUE_V1 = "ss_keyvalue_v1"
  /**
   * Path segment that prefixes every URI built by setSharedFile and that openFile strips off again
   * before looking up the file.
   */
  const val SUBPATH_SHAREDFILE_V1 = "ss_sharedfile_v1"
  private const val TAG = "sspatcher_ssipdp"
  /**
   * Column order of every key-value cursor: cursorToItemList and the query helpers read index 0 as
   * the key and index 1 as the value.
   */
  val COLUMN_NAMES_KEYVALUE_V1 = arrayOf("k", "v")
  /**
   * Uppercase, colon-separated MD5 strings, filled only by addCertificatedSignatureMD5 from the
   * init block and compared in verifySignature.
   */
  private val gSignatures = HashSet<String>()

  /** The MD5s of the company's signing certificates (also trusted by the ID auth-state share provider). */
  val trustedSignatures: Set<String> get() = gSignatures


  private fun queryRaw(
      context: Context,
      pkgName: String,
      subPath: String?,
      projection: Array<String>?,
      selection: String?,
      selectionArgs: Array<String>?,
      sortOrder: String?): Cursor? {

    val authority = getSSIPDPSharedDataAuthority(pkgName)
    val pathPart = if (! subPath.isNullOrEmpty()) "/$subPath" else ""
    val uri = Uri.parse("content://$authority$pathPart")
    return context.contentResolver.query(uri, projection, selection, selectionArgs, sortOrder)
  }


  /**
   * Appends one item per row and closes the cursor; a null cursor adds nothing, so packages that
   * refuse the query or lack the provider are skipped without error.
   */
  private fun cursorToItemList(cursor : Cursor?, pkgName : String, itemList : QueryResultItemList) {
    if (cursor != null) {
      while (cursor.moveToNext()) {
        val key = cursor.getString(0)
        val value = cursor.getString(1)
        itemList.add(QueryResultItem(pkgName, key, value))
      }
      cursor.close()
    }
  }


  //-----------------------------------------------------------------------------------------------------------

  private const val ACTION_SSIPDP_SHAREDDATA = "kr.co.sysavan.action.SSIPDP"
  /**
   * Used only by queryTestMode, so packages offering test mode are discovered separately from the
   * shared-data ones.
   */
  private const val ACTION_SSTESTMODE_SHAREDDATA = "kr.co.sysavan.action.SSTESTMODE"

  /**
   * Lists activities answering the given action and drops this app's own package, comparing names
   * while ignoring case. When the boolean resource is set, it also drops every package failing
   * verifySignature. A package with several matching activities appears once per activity, so
   * callers may query it more than once.
   */
  private fun getSSIPCSupportedPkgInfos(context: Context, action: String) : List<ResolveInfo> {

    val result = ArrayList<ResolveInfo>()
    val intent = Intent(action)
    val list = context.applicationContext.packageManager.queryIntentActivities(intent, 0)
    // When this resource is false, any installed package answering the action is queried without a
    // signature check.
    val flagCheckSig = context.resources.getBoolean(R.bool.sspatcher_ssipdp_use_check_signature)
    Logger.i(TAG, "Use check signature : $flagCheckSig")

    val myPkgName = context.packageName
    for (info in list) {
      val pkg = info.activityInfo.packageName
      if (myPkgName.equals(pkg, ignoreCase = true)) continue
      /*
       * WE DON'T ALLOW UNKNOWN APPLICATION to access to internal shared data.
       */
      if (flagCheckSig) {

        if (! verifySignature(context, pkg)) {
          Logger.w(TAG, "Not certificated unknown package : $pkg")
          continue
        }
      }
      result.add(info)
    }
    return result
  }


  /**
   * Returns the APK signers on API 28 and above, or the legacy signature list below that; any
   * failure, such as an unknown package, is logged and yields an empty array.
   */
  private fun getSignatures(context: Context, pkgName: String): Array<Signature> {

    var signatures : Array<Signature> = arrayOf()
    try {
      signatures =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val packageInfo = context.packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNING_CERTIFICATES)
          packageInfo.signingInfo.apkContentsSigners
        }
        else {
          @Suppress("DEPRECATION")
          val packageInfo = context.packageManager.getPackageInfo(pkgName, PackageManager.GET_SIGNATURES)
          @Suppress("DEPRECATION")
          packageInfo.signatures
        }
    }
    catch (err : Exception) {
      Log.e(TAG, "", err)
    }
    return signatures
  }


  /**
   * Default discovery uses the shared-data action.
   */
  private fun getSSIPCSupportedPkgInfos(context : Context): List<ResolveInfo> {
    return getSSIPCSupportedPkgInfos(context, ACTION_SSIPDP_SHAREDDATA)
  }


  /**
   * Any exception, including one from reading or indexing the signature arrays, is logged and
   * makes the result false.
   */
  private fun verifySignature(context: Context, pkgName: String): Boolean {

    try {
      val pkgSigs = getSignatures(context, pkgName)
      val thisSigs = getSignatures(context, context.packageName)

      // Fast path for a single-signer app sharing this app's first certificate; Signature equality
      // compares the encoded certificate bytes.
      if (pkgSigs.size == 1 && pkgSigs[0] == thisSigs[0]) return true

      for (sig in pkgSigs) {

        if (sig == null) continue
        // The digest is formatted as uppercase two-digit hex pairs joined by colons, e.g. bytes
        // 0x0B and 0xD6 become "0B:D6", the same shape as the strings added in the init block.
        val md = MessageDigest.getInstance("MD5")
        md.update(sig.toByteArray())
        val digest = md.digest()
        val sb = StringBuilder()
        for (i in digest.indices) {
          if (i != 0) sb.append(":")
          // Masking with 0xFF turns a negative byte such as -42 into 214 ("d6") instead of the
          // sign-extended "ffffffd6"; the next line pads a single digit such as "b" to "0b".
          val appendString = Integer.toHexString(0xFF and digest[i].toInt())
          if (appendString.length == 1) sb.append("0")
          sb.append(appendString)
        }
        val sigMD5 = StringBuilder(sb.toString().uppercase(Locale.US))
        if (gSignatures.contains(sigMD5.toString())) return true
      }
    }
    catch (err : Exception) {
      Log.e(TAG, "", err)
    }
    return false
  }


  //-----------------------------------------------------------------------------------------------------------

  class SSContentProviderImpl : ContentProvider() {

    /**
     * Results of getUriMatchCode; -1 marks any URI this provider does not handle.
     */
    companion object Companion {
      private const val URIMATCHCODE_KEYVALUE_V1_ALL = 1
      private const val URIMATCHCODE_KEYVALUE_V1_ONE = 2
      private const val URIMATCHCODE_SHAREDFILE_V1_ONE = 3
    }


    /**
     * Classifies a URI by its path after dropping one leading slash. For example,
     * "/ss_keyvalue_v1/SSUDID.ssudid" gives ONE, "/ss_keyvalue_v1" and "/ss_keyvalue_v1/" give
     * ALL, and anything starting with "ss_sharedfile_v1" gives the shared-file code. URIs for
     * another authority give -1.
     */
    private fun getUriMatchCode(uri: Uri): Int {

      if (this.getAuthorityName().equals(uri.authority, ignoreCase = true)) {

        var path = uri.path!!
        if (path.isNotEmpty() && path[0] == '/') path = path.substring(1)
        // 15 is the length of "ss_keyvalue_v1/", so ONE needs at least one character after the
        // slash; the ALL test comes second because it would also match these longer paths.
        if (path.startsWith("$SUBPATH_KEYVALUE_V1/") && path.length > 15) {
          return URIMATCHCODE_KEYVALUE_V1_ONE
        }
        else if (path.startsWith(SUBPATH_KEYVALUE_V1)) {
          return URIMATCHCODE_KEYVALUE_V1_ALL
        }
        else if (path.startsWith(SUBPATH_SHAREDFILE_V1)) {
          return URIMATCHCODE_SHAREDFILE_V1_ONE
        }
      }
      return -1
    }


    /**
     * Empty when the provider has no context, so every URI then fails the authority comparison.
     */
    private fun getAuthorityName(): String {
      val context = this.context
      return if (context != null) getSSIPDPSharedDataAuthority(context.packageName) else ""
    }


    /**
     * Maps the binder caller's UID to a name and runs verifySignature on it; a missing context or
     * an unresolvable UID gives false.
     */
    private val isCallerAllowed: Boolean
      get() = context?.let { ctx ->
        ctx.packageManager.getNameForUid(Binder.getCallingUid())?.let { verifySignature(ctx, it) }
      } ?: false


    /**
     * Calls SSUDID.refreshForSharedData when the provider is created; Android runs onCreate before
     * dispatching queries to the provider.
     */
    override fun onCreate(): Boolean {

      val context = this.context!!
      SSUDID.refreshForSharedData(context)
      return true
    }


    /**
     * Only shared-file URIs have a type: FileHelper2 guesses it from the path, and
     * "application/octet-stream" is the fallback.
     */
    override fun getType(uri: Uri): String? {

      val uriMatchCode = getUriMatchCode(uri)
      if (uriMatchCode == URIMATCHCODE_SHAREDFILE_V1_ONE) {
        val path = uri.path!!
        val mime = FileHelper2.getMimeTypeFromPath(path)
        return mime ?: "application/octet-stream"
      }
      return null
    }


    /**
     * insert, update and delete change nothing and report null or 0, so values can only be set
     * locally through setSharedValue.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
      return null
    }


    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?): Cursor? {

      // Only this app and the company's apps (verifySignature) may read the shared data.
      if (! isCallerAllowed) return null

      val context = this.context
      context?.let { ctx ->

        val uriMatchCode = getUriMatchCode(uri)
        // Returns every string entry of the shared-value preferences as (k, v) rows.
        if (uriMatchCode == URIMATCHCODE_KEYVALUE_V1_ALL) {

          val mc = MatrixCursor(COLUMN_NAMES_KEYVALUE_V1)
          val map = getSharedValues(ctx)
          for (key in map.keys) {
            val v = map[key]
            mc.addRow(arrayOf<Any?>(key, v))
          }
          return mc
        }
        else if (uriMatchCode == URIMATCHCODE_KEYVALUE_V1_ONE) {
          // The key is the last path segment, e.g. ".../ss_keyvalue_v1/SSUDID.ssudid" yields
          // "SSUDID.ssudid". A key that was never set still yields one row, with the empty value
          // that getSharedValue defaults to.
          val key = uri.lastPathSegment
          val mc = MatrixCursor(COLUMN_NAMES_KEYVALUE_V1)
          if (key != null) {
            val value = getSharedValue(ctx, key = key)
            mc.addRow(arrayOf<Any?>(key, value))
            return mc
          }
        }
      }
      // Reached for a refused caller, an unmatched URI or a missing context; the client helpers
      // treat null like a provider with no rows.
      return null
    }


    /**
     * Serves a registered file read-only whatever mode is requested; URIs outside the shared-file
     * path go to the base class.
     */
    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {

      val uriMatchCode = getUriMatchCode(uri)
      if (uriMatchCode == URIMATCHCODE_SHAREDFILE_V1_ONE) {

        val path = uri.path!!
        // A refused caller gets the same exception as a missing file.
        if (! isCallerAllowed) throw FileNotFoundException(path)
        // skip the leading "/ss_sharedfile_v1/"
        var filePath = path.substring(2 + SUBPATH_SHAREDFILE_V1.length)
        // "ss_sharedfile_v1" has 16 characters, so the substring drops 18;
        // "/ss_sharedfile_v1/data/a.txt" leaves "data/a.txt", and this line turns it back into
        // "/data/a.txt".
        if (! filePath.startsWith("/")) filePath = "/$filePath"

        // only files registered through setSharedFile are served
        val ctx = this.context ?: throw FileNotFoundException(filePath)
        // Canonicalising resolves ".." and links, so the lookup uses the same form of path that
        // setSharedFile stored as the key.
        val file = File(filePath).canonicalFile
        val sp = ctx.getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE)
        if (! sp.contains(file.path)) throw FileNotFoundException(filePath)

        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
      }
      return super.openFile(uri, mode)
    }


    override fun update(
        uri: Uri, values: ContentValues?, selection: String?,
        selectionArgs: Array<String>?): Int {
      return 0
    }


    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?): Int {
      return 0
    }

  } // SSContentProviderImpl


  class FilterActivity : Activity()

  //-----------------------------------------------------------------------------------------------------------


  class QueryResultItem(val pkgName : String, val key : String, val value : String)


  class QueryResultItemList : ArrayList<QueryResultItem>() {

    /**
     * When several packages return the same key, the item added last wins, so discovery order
     * decides the value.
     */
    fun toMap() : Map<String, String> {

      val map = HashMap<String, String>()
      for (item in this) map[item.key] = item.value
      return map
    }
  }


  /**
   * Preference file holding the shared string values that the provider's key-value queries read.
   */
  private const val PREF_NAME_FOR_SHAREDVALUE = "ssipdataprovider"
  /**
   * Keys are canonical paths registered by setSharedFile; the values hold a JSON registration time
   * that openFile does not read.
   */
  private const val PREF_NAME_FOR_SHAREDFILE = "ssipdataprovider_sharedfile"



  /**
   * Returns "" for a missing key.
   */
  @Synchronized
  fun getSharedValue(c: Context, key: String): String {
    return getSharedValue(c, key, "")
  }


  /**
   * For example, "com.example.app" gives "com.example.app.ssipdp"; the provider checks incoming
   * URIs against this, and queryRaw builds its URIs with it.
   */
  fun getSSIPDPSharedDataAuthority(pkgName: String): String {
    return "$pkgName.ssipdp"
  }


  /**
   * A value that is not a String fails the cast and is logged and skipped; if reading the whole
   * map fails, the result is empty.
   */
  @Synchronized
  fun getSharedValues(c: Context): Map<String, String> {

    val ret = HashMap<String, String>()
    val sp = c.applicationContext.getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE)
    try {
      val allSP = sp.all
      for ((k, v) in allSP) {
        try {
          ret[k] = v as String
        }
        catch (err : Exception) {
          Logger.w(TAG, "", err)
        }
      }
    }
    catch (err : Exception) {
      Log.e(TAG, "", err)
    }
    return ret
  }


  @Synchronized
  fun setSharedValue(c : Context, key : String, value : String) {

    val sp = c.applicationContext.getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE)
    val editor = sp.edit()
    editor.putString(key, value)
    editor.apply()
  }


  @Synchronized
  fun setSharedFile(c: Context, f: File): Uri? {

    if (! f.exists() || f.isDirectory) {
      return null
    }
    try {
      val filePath = f.canonicalPath
      val sp = c.getSharedPreferences(PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE)
      val editor = sp.edit()
      val json = JSONObject()
      json.put("reg_time", System.currentTimeMillis())
      editor.putString(filePath, json.toString())

      val uriBuilder = Uri.Builder()
      uriBuilder.scheme("content")
      uriBuilder.authority(getSSIPDPSharedDataAuthority(c.packageName))
      uriBuilder.appendPath(SUBPATH_SHAREDFILE_V1)
      // Slashes stay unencoded, and the leading one is dropped because appendEncodedPath inserts
      // its own separator; otherwise the path would contain "//".
      uriBuilder.appendEncodedPath(Uri.encode(filePath, "/").let {
        if (it.startsWith("/")) it.substring(1) else it
      })
      val uri = uriBuilder.build()
      // The entry is written only after the URI builds without error.
      editor.apply()
      return uri
    }
    catch (err : Exception) {
      Log.e(TAG, "", err)
    }

    return null
  }


  /**
   * Returns defaultValue when the key is missing.
   */
  @Synchronized
  fun getSharedValue(c: Context, key: String, defaultValue: String): String {

    val sp = c.applicationContext.getSharedPreferences(PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE)
    return sp.getString(key, defaultValue) ?: defaultValue
  }


  //-----------------------------------------------------------------------------------------------------------

  fun queryAll(context: Context): QueryResultItemList {

    // Rows keep their package name, so the same key may appear once per package.
    val list = getSSIPCSupportedPkgInfos(context)
    val result = QueryResultItemList()
    for (info in list) {
      val pkgName = info.activityInfo.packageName
      val cursor = queryRaw(context, pkgName, SUBPATH_KEYVALUE_V1, null, null, null, null)
      cursorToItemList(cursor, pkgName, result)
    }
    return result
  }


  /**
   * Each answering package contributes one row, with an empty value when it has no such key.
   */
  fun queryByKey(context: Context, key: String): QueryResultItemList {

    val list = getSSIPCSupportedPkgInfos(context)
    val result = QueryResultItemList()
    for (info in list) {
      val pkgName = info.activityInfo.packageName
      val cursor = queryRaw(context, pkgName, "$SUBPATH_KEYVALUE_V1/$key", null, null, null, null)
      cursorToItemList(cursor, pkgName, result)
    }
    return result
  }


  /**
   * Returns the first value, in discovery order, that SSUDID.isValidSSUDID accepts; an error ends
   * the search, and the result is "" when nothing valid is found.
   */
  fun querySSUDID(context: Context): String {

    var result = ""
    try {
      val list = getSSIPCSupportedPkgInfos(context)
      for (info in list) {
        val pkgName = info.activityInfo.packageName
        val cursor = queryRaw(context, pkgName, "$SUBPATH_KEYVALUE_V1/SSUDID.ssudid", null, null, null, null)
        if (cursor != null) {
          while (cursor.moveToNext()) {
            try {
              val key = cursor.getString(0)
              val value = cursor.getString(1)
              if ("SSUDID.ssudid" == key && SSUDID.isValidSSUDID(value)) {
                result = value
                break
              }
            }
            catch (err : Exception) {
              Logger.w(TAG, "", err)
              break
            }
          }
          cursor.close()
          // Stops querying further packages once a value is found; the inner break only ends the
          // row loop.
          if (result.isNotEmpty()) break
        }
      }
    }
    catch (err : Exception) {
      Logger.w(TAG, "", err)
    }

    return result
  }


  /**
   * Boolean.parseBoolean treats anything but a case-insensitive "true" as false. The outer loop
   * never stops early, so the last package returning the key decides the result; an error keeps
   * the value found so far.
   */
  fun queryTestMode(context: Context): Boolean {

    var result = false
    try {
      val list = getSSIPCSupportedPkgInfos(context, ACTION_SSTESTMODE_SHAREDDATA)
      for (info in list) {
        val pkgName = info.activityInfo.packageName
        val cursor = queryRaw(context, pkgName, "$SUBPATH_KEYVALUE_V1/TESTMODE.testmode", null, null, null, null)
        if (cursor != null) {
          while (cursor.moveToNext()) {
            val key = cursor.getString(0)
            val value = java.lang.Boolean.parseBoolean(cursor.getString(1))
            if ("TESTMODE.testmode" == key) {
              result = value
              break
            }
          }
          cursor.close()
        }
      }
    }
    catch (err : Exception) {
      Logger.w(TAG, "", err)
    }

    return result
  }


  /**
   * Runs after the property initialisers above, so gSignatures already exists; these strings must
   * match verifySignature's digests exactly.
   */
  init {

    addCertificatedSignatureMD5("BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8")
    addCertificatedSignatureMD5("A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75")
    addCertificatedSignatureMD5("2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3")
    addCertificatedSignatureMD5("54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5")
    addCertificatedSignatureMD5("81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3")
    addCertificatedSignatureMD5("6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8")
    addCertificatedSignatureMD5("EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24")
    addCertificatedSignatureMD5("7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD")
    addCertificatedSignatureMD5("CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D")
    addCertificatedSignatureMD5("82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B")
    addCertificatedSignatureMD5("19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D")
    addCertificatedSignatureMD5("0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57")
  }


  /**
   * Uppercasing lets lowercase-hex entries match the uppercase digests verifySignature produces.
   */
  private fun addCertificatedSignatureMD5(md5: String) {
    gSignatures.add(md5.uppercase(Locale.US))
  }

}
