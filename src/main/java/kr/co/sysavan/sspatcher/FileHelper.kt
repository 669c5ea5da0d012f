/*
 * Maps app-relative paths onto the app's local (internal) storage or external storage, then checks
 * existence, measures size, reads, writes, deletes, creates directories and computes MD5 hashes on
 * the resulting files. Every operation first runs its argument through convertToLocalFilePath or
 * convertToExternalFilePath, which delegate to FileHelper2, and then acts on a java.io.File. One
 * lazily created instance is shared through inst and getInstance. The storage-size getters read
 * the context from SharedAppContext, which setApplication initializes. File sizes come back as Int
 * through safeLongToInt, which throws when a length exceeds the Int range.
 */
package kr.co.sysavan.sspatcher

import android.app.Application
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.charset.Charset

class FileHelper {
    /**
     * The context is fetched again on every access rather than stored in the instance.
     */
    private val app: SharedAppContext get() = SharedAppContext.getSharedInstance()

    companion object {
        /**
         * singleton instance
         */
        private lateinit var instance: FileHelper

        // The first call creates the instance, and every later call returns that same object.
        fun inst(): FileHelper {
            if (!::instance.isInitialized) {
                instance = FileHelper()
            }
            return instance
        }

        @JvmStatic
        fun getInstance(): FileHelper = inst()

    }

    fun safeLongToInt(value: Long): Int {
        // require throws IllegalArgumentException outside the Int range; for example, 3000000000
        // bytes throws, and the getFileSize methods pass that exception on.
        require(!(value < Int.MIN_VALUE || value > Int.MAX_VALUE)) { "$value cannot be cast to int without changing its value." }
        return value.toInt()
    }

    fun readTextFileFromRawResource(resourceId: Int): String {
        // A null result from the raw read becomes an empty string.
        return FileHelper2.readBytesFromRaw(resourceId)?.toString(Charsets.UTF_8) ?: ""
    }

    /**
     * 경로를 해석하여 external 일 경우 path 반환
     */
    fun convertToExternalFilePath(path: String, fileName: String): String {
        var path = path

        // The # test below runs on the merged result, not on path alone.
        path = FileHelper2.safeMergePath(path, fileName)

        // For example, "#data/a.txt" becomes "data/a.txt" and is returned without any storage
        // root.
        if (path.startsWith("#")) {
            path = path.substring(1, path.length) // 처음 # 은 external 이 아님을 의미
        } else {
            // Below API 23 the path is resolved by getSharedExternalFile2; from 23 up it is
            // resolved by getPrivateExternalFile.
            if (Build.VERSION.SDK_INT < 23) {
                path = FileHelper2.getSharedExternalFile2(path).absolutePath
            } else {
                path = FileHelper2.getPrivateExternalFile(path).absolutePath
            }
        }
        return path
    }

    fun setApplication(application: Application) {
        SharedAppContext.initialize(application)
    }

    /**
     * external filesystem 사용 가능여부
     */
    fun checkExternalStorageAvailable(): Boolean {
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    fun createExternalPath(path: String): Boolean {
        // An empty fileName makes only the directory path get resolved.
        val filePath = convertToExternalFilePath(path, "")
        val dir = File(filePath)
        val fileExist = dir.exists()
        if (!fileExist) {
            // mkdirs also creates any missing parent directories and returns false if creation
            // fails.
            return dir.mkdirs()
        } else {
            return true
        }
    }

    /**
     * local filesystem 에 write 한다
     */
    fun writeFileToLocal(bytes: ByteArray, path: String): Boolean {
        val filePath = convertToLocalFilePath(path)
        val f = File(filePath)
        val done = FileHelper2.writeBytesToFile(f, bytes)
        return done
    }

    /**
     * local 사용가능 용량 반환
     */
    val storageSizeFromLocal: Long
        get() {
            // availableBytes counts the free bytes on the filesystem that holds the app's files
            // directory.
            val finf = StatFs(app.filesDir.absolutePath)
            return finf.availableBytes
        }

    /**
     * local filesystem directory 생성
     */
    fun createLocalPath(path: String): Boolean {
        val filePath = convertToLocalFilePath(path)
        val dir = File(filePath)
        val fileExist = dir.exists()
        if (!fileExist) {
            return dir.mkdirs()
        } else {
            return true
        }
    }

    fun deleteFileInExternal(prefixPath: String, fileName: String): Boolean {
        val filePath = convertToExternalFilePath(prefixPath, fileName)
        val f = File(filePath)
        val fileExist = f.exists()
        // The method returns false both when the file is absent and when delete fails.
        return if (fileExist) {
            f.delete()
        } else {
            false
        }
    }

    /**
     * external 사용가능 용량 반환
     */
    val storageSizeFromExternal: Long
        get() {
            val finf = StatFs(app.getExternalFilesDir(null)?.absolutePath)
            return finf.availableBytes
        }

    fun convertToLocalFilePath(path: String?): String {
        // A null path throws NullPointerException here.
        return FileHelper2.getPrivateLocalFile2(path!!).absolutePath
    }

    fun checkFileExistInExternal(prefixPath: String, filePath: String): Boolean {
        return File(convertToExternalFilePath(prefixPath, filePath)).exists()
    }

    fun getFileSizeInExternal(prefixPath: String, filePath: String): Int {
        val f = File(convertToExternalFilePath(prefixPath, filePath))
        // A missing file reports 0, the same as an empty file.
        var length = 0
        if (f.exists()) {
            length = safeLongToInt(f.length())
        }
        return length
    }

    fun deleteFileInLocal(filePath: String): Boolean {
        val path = convertToLocalFilePath(filePath)
        val f = File(path)
        val fileExist = f.exists()
        return if (fileExist) {
            f.delete()
        } else {
            false
        }
    }

    fun checkFileExistInLocal(filePath: String): Boolean {
        return File(convertToLocalFilePath(filePath)).exists()
    }

    /**
     * local filesystem 에 텍스트 파일 write 한다
     */
    fun writeTextFileToLocal(txt: String, path: String): Boolean {
        val bytes = txt.toByteArray(Charsets.UTF_8)
        return writeFileToLocal(bytes, path)
    }

    fun getFileSizeInLocal(filePath: String): Int {
        val f = File(convertToLocalFilePath(filePath))
        var length = 0
        if (f.exists()) {
            length = safeLongToInt(f.length())
        }
        return length
    }

    fun readTextFileFromLocalWithEncoding(filePath: String, en: String): String {
        var result = ""
        val ba = readFileFromLocal(filePath)
        // A missing or empty file yields an empty string, and so does an unknown charset name,
        // which is logged.
        if (ba != null && ba.isNotEmpty()) {
            try {
                val chset = Charset.forName(en)
                result = String(ba, chset)
            } catch (e: Exception) {
                Log.e("ssfilehelper", "", e)
            }
        }
        return result
    }

    fun getMD5InExternal(prefixPath: String, filePath: String): String {
        val path = convertToExternalFilePath(prefixPath, filePath)
        return FileHelper2.getMD5(File(path))
    }

    /**
     * local filesystem 의 지정된 경로에서 파일을 읽는다
     */
    fun readFileFromLocal(filePath: String): ByteArray? {
        // A size of 0 covers both a missing file and an empty one, and both return null.
        val length = getFileSizeInLocal(filePath)
        if (length <= 0) {
            return null
        }
        // The buffer is sized from the length measured above.
        val buffer: ByteArray = ByteArray(length)
        var fis: FileInputStream? = null
        try {
            fis = FileInputStream(convertToLocalFilePath(filePath))

            fis.read(buffer)
        } catch (e: Exception) {
            Log.e("ssfilehelper", "", e)
            return null
        } finally {
            try {
                // A failure to close is printed, but the buffer read earlier is still returned.
                fis?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
        return buffer
    }

    fun readTextFileFromLocal(filePath: String): String {
        // UTF-8 is passed as a charset name, so decoding follows the same path as any
        // caller-chosen encoding.
        return readTextFileFromLocalWithEncoding(filePath, "UTF-8")
    }

    fun getMD5InLocal(filePath: String): String {
        val path = convertToLocalFilePath(filePath)
        return FileHelper2.getMD5(File(path))
    }
}
