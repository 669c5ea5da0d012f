/*
 * Copies the asset files under predownload/common and predownload/galtab into local storage once
 * per app version, tracked by a version code saved in private shared preferences.
 * isNeedPredownloadPatch compares the saved code with the installed one. patchForce copies each
 * listed asset on the IO dispatcher, saves the installed code only after every copy succeeds, then
 * posts the caller's Runnable to the UI thread.
 */
package kr.co.sysavan.bodlebookiap

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.res.AssetManager
import android.util.Log
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.sspatcher.FileHelper

object PredownloadPatcher {
    const val TAG = "PredownloadPatcher"

    // True when the installed app version is newer than the one recorded after the last patch.
    @JvmStatic suspend fun isNeedPredownloadPatch(context: Context): Boolean = withContext(Dispatchers.IO) {
        // -1 means no patch was ever recorded, so a first run needs the patch; e.g. saved -1 and
        // installed 12 gives true.
        val lastUsedCode = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).getInt(PREF_KEY_LAST_USED_APP_VERSION_CODE, -1)

        val currentCode = try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionCode
        } catch (e: Exception) {
            Log.e(TAG, "", e)
            // A failed lookup gives 0, which still beats the -1 default but no recorded real code.
            0
        }

        Log.i(TAG, "Version compare $lastUsedCode $currentCode")

        // The comparison is strictly greater, so the same version or a downgrade needs no patch.
        currentCode > lastUsedCode
    }

    @JvmStatic fun patchForce(activity: Activity, completeRunnable: Runnable) {
        CoroutineScope(Dispatchers.IO).launch {
            // This job catches every exception itself, so join returns normally and completion
            // always follows.
            launch {
                try {
                    val assets = activity.assets

                    val galsCommonPath = "predownload/" + "common"
                    val galsLanguagePath = "predownload/" + "galtab"
                    var commonFileList: Array<String>? = null
                    var languageFileList: Array<String>? = null

                    try {
                        commonFileList = assets.list(galsCommonPath)
                    } catch (e: Exception) {
                        Log.e(TAG, "", e)
                    }

                    try {
                        languageFileList = assets.list(galsLanguagePath)
                    } catch (e: Exception) {
                        Log.e(TAG, "", e)
                    }

                    if (commonFileList != null) {
                        for (path in commonFileList) {
                            // The gals_ prefix drops the folder, so a galtab file named like a
                            // common one overwrites it, because galtab is copied second.
                            if (!copyAssetToLocal(assets, "$galsCommonPath/$path", "gals_" + path)) {
                                // Throwing skips the remaining copies and the version write, so
                                // the next check still reports that a patch is needed.
                                throw Exception("copy failed $path")
                            }
                        }
                    }

                    if (languageFileList != null) {
                        for (path in languageFileList) {
                            if (!copyAssetToLocal(assets, "$galsLanguagePath/$path", "gals_" + path)) {
                                throw Exception("copy failed $path")
                            }
                        }
                    }

                    // Reached only when all copies succeeded; a null listing from a failed list
                    // call counts as nothing to copy.
                    val prefs = activity.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    try {
                        val currentInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
                        val pedit: SharedPreferences.Editor = prefs.edit()
                        pedit.putInt(PREF_KEY_LAST_USED_APP_VERSION_CODE, currentInfo.versionCode)
                        pedit.apply()
                    } catch (e: Exception) {
                        Log.e(TAG, "", e)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "", e)
                }
            }.join()

            // Runs on success and on failure alike.
            activity.runOnUiThread(completeRunnable)
        }
    }

    private fun copyAssetToLocal(manager: AssetManager, assetPath: String, localPath: String) : Boolean {
        Log.d(TAG, "copy $assetPath -> $localPath")

        var ins: InputStream? = null
        var os: OutputStream? = null
        val fullLocalPath = FileHelper.getInstance().convertToLocalFilePath(localPath)
        FileHelper.getInstance().createLocalPath(fullLocalPath)

        var result = false
        try {
            ins = manager.open(assetPath)
            os = FileOutputStream(fullLocalPath)

            val buffer = ByteArray(1024)
            var len: Int
            while (true) {
                // read returns -1 at the end of the stream; only len bytes of the buffer are
                // written.
                len = ins.read(buffer)
                if (len == -1) break
                os.write(buffer, 0, len)
            }
            os.flush()

            // Set only after the whole asset is written and flushed; any exception leaves it
            // false.
            result = true
        } catch (ignored: Exception) {
        } finally {
            // Each close has its own try, so a failure closing the input still lets the output
            // close.
            try { if (ins != null) ins.close() } catch (e: Exception) { Log.e(TAG, "", e) }
            try { if (os != null) os.close() } catch (e: Exception) { Log.e(TAG, "", e) }
        }

        return result
    }

    private const val PREF_NAME = "predownloadpatcher"
    private const val PREF_KEY_LAST_USED_APP_VERSION_CODE = "lastUsedAppVersionCode"
}
