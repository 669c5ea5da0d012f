/*
 * Resolves relative paths under the app's internal files directory, its app-specific external
 * directory or the shared external storage root, and reads, writes, copies and hashes files,
 * assets and raw resources. It also looks up MIME types, checks storage permission, mount state
 * and space. The context comes from SharedAppContext.getSharedInstance() on every access, and the
 * two private directories are cached in object fields that are reset whenever that instance
 * changes. Text methods convert with a charset and delegate to the byte-level helpers, wrapping
 * charset errors in IllegalStateException. I/O errors in the byte helpers are logged and returned
 * as null, false or an empty string.
 */
package kr.co.sysavan.sspatcher

import android.Manifest
import android.content.pm.PackageManager
import android.content.res.AssetManager
import android.os.Build
import android.os.Environment
import android.os.Process
import android.util.Log
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.math.BigInteger
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import java.security.DigestInputStream
import java.security.MessageDigest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

object FileHelper2 {

    private const val TAG = "sspatcher_ssfilehelper"

    private val context: SharedAppContext
        get() = SharedAppContext.getSharedInstance()

    // The cached directories belong to the context they came from.
    private fun dropCacheOfOtherContext() {
        val c = context
        // Uses identity, not equality, so any new instance clears both cached directories and each
        // getter fetches its directory again on its next call.
        if (c !== cachedForContext) {
            cachedForContext = c
            cachedPrivateLocalFilesDir = null
            cachedPrivateExternalFilesDir = null
        }
    }

    /**
     * Null until the first getter runs; records which context the two cached directories were
     * obtained from.
     */
    private var cachedForContext: SharedAppContext? = null

    private var cachedPrivateLocalFilesDir: File? = null

    private var cachedPrivateExternalFilesDir: File? = null

    @JvmStatic
    fun safeMergePath(base: String, path: String = ""): String {
        // Only pairs of slashes collapse: "/base/" + "a" gives "/base//a" then "/base/a", but
        // "///" in the joined text becomes "//". With the default empty path, "/base" becomes
        // "/base/".
        val ret = "$base/$path"
        return ret.replace("//", "/")
    }

    @JvmStatic
    fun convertToLocalFilePath(file: String): String {
        return getPrivateLocalFile2(file).absolutePath
    }

    @JvmStatic
    fun getPrivateLocalFile2(file: String): File {
        dropCacheOfOtherContext()
        cachedPrivateLocalFilesDir ?: run {
            cachedPrivateLocalFilesDir = context.filesDir
        }
        // A leading slash is stripped, so "/a/b" resolves under the files directory rather than
        // the filesystem root.
        return resolveFile(cachedPrivateLocalFilesDir, file)
    }

    @JvmStatic
    fun createLocalPath(prefix: String): Boolean {
        val lp = convertToLocalFilePath(prefix)
        val lpFile = File(lp)
        // Any existing path counts as success, even a regular file; otherwise the result of
        // mkdirs, which also creates missing parents.
        if (!lpFile.exists()) {
            val bRet = lpFile.mkdirs()
            return bRet
        }

        return true
    }

    @JvmStatic
    fun getPrivateExternalFile(relPath: String): File {
        dropCacheOfOtherContext()
        cachedPrivateExternalFilesDir ?: run {
            // If this returns null, the cache stays null and the directory is requested again on
            // the next call.
            cachedPrivateExternalFilesDir = context.getExternalFilesDir(null);
        }

        return cachedPrivateExternalFilesDir?.let {
            resolveFile(it, relPath)
        } ?: File("")
    }

    @JvmStatic
    fun convertToExternalFilePath(path : String) : String {
        // Below API 23, paths resolve against the shared external storage root; from API 23 on,
        // they resolve against the app-specific external directory.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            getSharedExternalFile2(path)
        } else {
            getPrivateExternalFile(path)
        }.absolutePath
    }

    @JvmStatic
    fun getSharedExternalFile2(relPath: String): File {
        return resolveFile(Environment.getExternalStorageDirectory(), relPath)
    }

    @Throws(IllegalStateException::class)
    @JvmStatic
    @JvmOverloads
    fun readTextFromAsset(
        assetMgr: AssetManager,
        filename: String,
        charsetName: String = "UTF-8"
    ): String? =
        readBytesFromAsset(assetMgr, filename)?.let {
            // Only reached when the asset bytes were read; an unknown charset name surfaces as
            // IllegalStateException rather than null.
            try {
                return String(it, Charset.forName(charsetName))
            } catch (e: Exception) {
                throw IllegalStateException(e)
            }
        }

    @JvmStatic
    fun readTextFromAsset(filename: String): String? =
        readTextFromAsset(context.assets, filename)

    @JvmStatic
    @JvmOverloads
    fun writeTextToFile(file: File, text: String, charsetName: String = "UTF-8"): Boolean {
        try {
            // Encoding problems throw IllegalStateException, while I/O failures inside
            // writeBytesToFile come back as false.
            return writeBytesToFile(file, text.toByteArray(Charset.forName(charsetName)))
        } catch (e: Exception) {
            throw IllegalStateException(e)
        }
    }

    @JvmStatic
    fun readTextFromFile(file: File): String? =
        readTextFromFile(file, "UTF-8")

    @JvmStatic
    fun readTextFromFile(file: File, charsetName: String = "UTF-8"): String? =
        readBytesFromFile(file)?.let {
            try {
                return String(it, Charset.forName(charsetName))
            } catch (e: Exception) {
                throw IllegalStateException(e)
            }
        }

    @JvmStatic
    fun readBytesFromAsset(filename: String): ByteArray? =
        readBytesFromAsset(context.assets, filename)

    @JvmStatic
    fun getMD5(file: File): String {
        var ret: String = ""

        // runBlocking joins the single launched job before returning, so the caller blocks until
        // hashing ends. The result stays empty when the file is missing or any exception occurs.
        runBlocking {
            val job1 = launch {
                try {
                    if (file.exists()) {
                        val fis: FileInputStream = FileInputStream(file)
                        val md = MessageDigest.getInstance("MD5")
                        val dis = DigestInputStream(fis, md)
                        val buffer = ByteArray(8192)
                        // The loop body is empty because DigestInputStream feeds every byte it
                        // reads into md.
                        while (dis.read(buffer) != -1) {
                        }
                        fis.close()
                        val digest = md.digest()
                        // BigInteger(1, ...) treats the digest as positive, and %032x left-pads
                        // with zeros, so a digest starting with byte 0x00 still yields 32
                        // lowercase hex characters.
                        ret = java.lang.String.format("%032x", BigInteger(1, digest))
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "", e)
                }
            }
            job1.join()
        }

        return ret
    }



    @JvmStatic
    fun readBytesFromRaw(resId: Int): ByteArray? {
        try {
            val ins: InputStream =
                context.resources.openRawResource(resId)
            ins.use {
                // The buffer is sized from available() and filled by a single read; use closes the
                // stream on every path.
                val readSize = ins.available()
                val buffer = ByteArray(readSize)
                ins.read(buffer)
                return buffer
            }
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "", e)
        }
        return null
    }

    @JvmStatic
    private fun readBytesFromAsset(
        assetMgr: AssetManager,
        filename: String
    ): ByteArray? {
        var ins: InputStream? = null
        try {
            ins = assetMgr.open(filename)
            var readSize = ins.available()
            val buffer = ByteArray(readSize)
            readSize = ins.read(buffer)
            // The stream is closed here and again in finally, where any close error is ignored.
            ins.close()
            return buffer
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "", e)
        } finally {
            if (ins != null) {
                try {
                    ins.close()
                } catch (e: java.lang.Exception) {
                }
            }
        }
        return null
    }

    @JvmStatic
    private fun readBytesFromFile(file: File): ByteArray? {
        val bufSize = file.length().toInt()
        // File.length() is 0 for missing as well as empty files, so both return null without
        // opening a stream.
        if (bufSize <= 0) return null

        val buf = ByteArray(bufSize)

        var fis: FileInputStream? = null
        return try {
            fis = FileInputStream(file)
            fis.read(buf)
            buf
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "", e)
            null
        } finally {
            try {
                fis?.close()
            } catch (ignore: IOException) {
            }
        }
    }

    @JvmStatic
    fun getMimeTypeFromPath(path: String): String? {
        if (path.isEmpty()) return null

        var ext = path
        val idx = path.lastIndexOf('.')
        // With no dot, the whole path is passed on as the extension; "a/b.tar.gz" yields "gz".
        if (idx >= 0) {
            ext = ext.substring(idx + 1)
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    @JvmStatic
    fun getMimeTypeFromFile(file: File): String? {
        // Passing only the name keeps dots in directory names from being taken as the extension.
        return getMimeTypeFromPath(file.name)
    }

    @JvmStatic
    fun writeBytesToFile(file: File, bytes: ByteArray?): Boolean {
        val parent = file.parentFile
        if (parent != null) {
            // mkdirs also returns false when the directory already exists, hence the isDirectory
            // check. A real failure is only logged, and the open below then fails and yields
            // false.
            if (!parent.mkdirs()) {
                if (!parent.isDirectory) {
                    Log.e(TAG, "Failed to create the directory : " + parent.absolutePath)
                }
            }
        }

        var fos: FileOutputStream? = null
        try {
            // Opening truncates an existing file. A null bytes argument makes write throw, which
            // is caught, so the result is false.
            fos = FileOutputStream(file)
            fos.write(bytes)
            fos.close()
            return true
        } catch (e: java.lang.Exception) {
            Log.e(TAG, "", e)
        } finally {
            try {
                fos?.close()
            } catch (ignore: IOException) {
            }
        }
        return false
    }


    @JvmStatic
    fun checkSharedExternalStoragePermission(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Both start as GRANTED, so if a check throws, the values not yet assigned keep that
            // value. After a throw from the first check, the method returns true.
            var canWrite = PackageManager.PERMISSION_GRANTED
            var canRead = PackageManager.PERMISSION_GRANTED
            try {
                canWrite = context.checkPermission(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Process.myPid(),
                    Process.myUid()
                )
                canRead = context.checkPermission(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Process.myPid(),
                    Process.myUid()
                )
            } catch (e: Exception) {
                Logger.e(TAG, "", e)
            }

            return (canWrite == PackageManager.PERMISSION_GRANTED) &&
                    (canRead == PackageManager.PERMISSION_GRANTED)
        } else {
            // From API 23 on, only the write permission is checked.
            val ret =
                (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED)
            return ret
        }
    }


    @JvmStatic
    fun checkSharedExternalStorageMounted(): Boolean {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
    }

    @JvmStatic
    fun checkSharedExternalStorageAvailable(): Boolean {
        // Permission is checked first; the mount state is only read when permission is granted.
        return checkSharedExternalStoragePermission() &&
                checkSharedExternalStorageMounted()
    }

    @JvmStatic
    fun getTotalSpaceSize(file: File?) : Long {
        // -1 distinguishes a null argument from a real size; File reports 0 for paths that do not
        // exist.
        return file?.totalSpace ?: -1
    }

    @JvmStatic
    fun getFreeUsableSpaceSize(file: File?) : Long {
        return file?.usableSpace ?: -1
    }

    @JvmStatic
    fun copyFile(dstFile: File, srcFile: File): Boolean {
        if (!srcFile.exists()) return false
        val parent = dstFile.parentFile ?: return false

        // Unlike writeBytesToFile, this does not create the destination directory. A missing
        // parent fails before any stream opens.
        if (!parent.exists()) {
            Log.e(TAG, "coptFile : not exist parent directory : " + parent.path)
            return false
        }

        var fcin: FileChannel? = null
        var fcout: FileChannel? = null
        var ret = false
        try {
            var inputStream = FileInputStream(srcFile)
            fcin = inputStream.channel
            // Opening the destination truncates it, so a failed transfer can leave it empty or
            // partial while ret stays false.
            var outputStream = FileOutputStream(dstFile)
            fcout = outputStream.channel
            var size = fcin!!.size()
            // One transferTo call is made from position 0 for the source size taken when the call
            // starts.
            fcin.transferTo(0, size, fcout!!)
            ret = true
        } catch (e: Exception) {
            Log.e(TAG, "", e)
        } finally {
            try {
                // Closing each channel also closes the stream it came from; errors on close are
                // ignored.
                fcin?.close()
            } catch (e: Exception) {
            }
            try {
                fcout?.close()
            } catch (e: Exception) {
            }
        }
        return ret

    }


    @JvmStatic
    private fun resolveFile(baseDir: File?, relPath: String): File {
        if (relPath.startsWith("/")) {
            // Only one leading slash is removed, so "//a" becomes "/a" before joining.
            return File(baseDir, relPath.substring(1))
        } else {
            return File(baseDir, relPath)
        }
    }
}
