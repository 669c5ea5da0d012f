/*
 * Serves the bytes of one named entity inside an npk archive file to ExoPlayer as a DataSource. A
 * uri from buildUri carries the archive path, the entity name and the integer keys. open parses
 * that uri, opens the entity and its stream, skips to the requested position and works out how
 * many bytes remain. read serves bytes from that stream while counting the remaining total down,
 * and close releases the stream and then the entity. Calls must go open, then reads, then close,
 * because read uses the stream that open sets up.
 */
package kr.co.sysavan.exoplayer_npk

import android.net.Uri
import android.system.ErrnoException
import android.system.OsConstants
import androidx.annotation.RequiresApi
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.PlaybackException
import com.google.android.exoplayer2.upstream.BaseDataSource
import com.google.android.exoplayer2.upstream.DataSourceException
import com.google.android.exoplayer2.upstream.DataSpec
import com.google.android.exoplayer2.util.Util
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import kr.co.sysavan.sscore.Logger
import npk.NpkArchive
import npk.NpkEntity
import npk.NpkInputStream

class NpkFileDataSource : BaseDataSource(/* isNetwork= */ false) {

    private var uri: Uri? = null
    private var inputStream: NpkInputStream? = null
    private var entity: NpkEntity? = null

    @Throws(NpkFileDataSourceException::class)
    override fun open(dataSpec: DataSpec): Long {
        val uri = dataSpec.uri
        this.uri = uri
        transferInitializing(dataSpec)
        val entity = uri.openEntity()
        this.entity = entity

        var entitySize: Int

        try {
            inputStream = entity.inputStream() ?: throw IOException("npkEntity inputStream() failed")
            // Skipping to dataSpec.position makes the first read start there.
            inputStream!!.skip(dataSpec.position)
            entitySize = requireNonNegative(entity.getSize(), "getSize() failed")
            // With no requested length, the rest of the entity is used: for example, size 1000 and
            // position 200 give 800.
            bytesRemaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) {
                entitySize - dataSpec.position
            } else {
                dataSpec.length
            }
            logger.info("open. entitySize:${entitySize} bytesRemaining:${bytesRemaining}")
        } catch (e: IOException) {
            // Any IOException here, including a null stream or a negative size, is reported as an
            // unspecified IO error.
            throw NpkFileDataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }

        // A position past the end leaves a negative count: size 1000 and position 1200 give -200,
        // which is reported as out of range.
        if (bytesRemaining < 0) {
            throw NpkFileDataSourceException(null, null, PlaybackException.ERROR_CODE_IO_READ_POSITION_OUT_OF_RANGE)
        }

        // opened records that transferStarted ran, so close calls transferEnded only after a
        // successful open.
        opened = true
        transferStarted(dataSpec)
        return bytesRemaining
    }

    override fun read(
        buffer: ByteArray,
        offset: Int,
        readLength: Int
    ): Int {
        val result = kotlin.runCatching {

            // A zero-length request returns 0 even when no bytes remain.
            if (readLength == 0) {
                return@runCatching 0
            } else if (bytesRemaining == 0L) {
                return@runCatching C.RESULT_END_OF_INPUT
            }
            val bytesRead: Int
            try {
                // The request is capped by bytesRemaining: with 100 bytes left and readLength
                // 4096, at most 100 bytes are read.
                bytesRead = inputStream!!.read(buffer, offset, minOf(bytesRemaining, readLength.toLong()).toInt())
            } catch (e: IOException) {
                throw NpkFileDataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            }
            // A zero or negative result is returned unchanged and leaves the counters untouched.
            if (bytesRead > 0) {
                bytesRemaining -= bytesRead.toLong()
                bytesTransferred(bytesRead)
            }

            bytesRead

        }
        if(result.isSuccess){
            logger.info("read succ. offset:$offset length:${readLength} read:${result.getOrNull()} bytesRemaining:${bytesRemaining}")
        }

        if(result.isFailure){
            logger.warning ( "read failed. offset:$offset length:${readLength}")
        }

        return result.getOrThrow()

    }

    override fun getUri(): Uri? {
        return uri
    }

    @Throws(NpkFileDataSourceException::class)
    override fun close() {

        uri = null
        // The stream is closed before the entity it came from, and a failure from either is
        // wrapped as an unspecified IO error.
        kotlin.runCatching {
            inputStream?.close()
            entity?.close()

        }.exceptionOrNull()?.let { e ->
            throw NpkFileDataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
        }
        entity = null
        inputStream = null
        if (opened) {
            opened = false;
            transferEnded();
        }
    }

    /**
     * Set by open from the entity size or the requested length, and decremented by each read.
     */
    private var bytesRemaining: Long = 0
    private var opened = false

    @Throws(IOException::class)
    private fun requireNonNegative(size: Int, message: String): Int {
        if (size < 0) {
            throw IOException(message)
        }
        return size;
    }

    private object ErrnoChecker {

        @RequiresApi(21)
        fun isAccessDenied(e: Throwable?): Boolean {
            // True only for an ErrnoException whose errno is EACCES, which tells a permission
            // failure apart from a missing file.
            return e is ErrnoException && e.errno == OsConstants.EACCES
        }
    }

    class NpkFileDataSourceException : DataSourceException {

        constructor(cause: Throwable?, reason: Int) : super(cause, reason) {
        }

        constructor(message: String?, cause: Throwable?, reason: Int) : super(message, cause, reason) {
        }
    }

    companion object {
        /**
         * Logging is turned off when the logger is created, so the info and warning calls log
         * nothing unless isEnabled changes.
         */
        private val logger = Logger.getLogger{}.apply{ isEnabled = false }

        // The entity name and the keys k1..k4 are carried as query parameters of the npk uri.
        @Throws(NpkFileDataSourceException::class)
        private fun Uri.openEntity(): NpkEntity {
            try {
                val entityName = getQueryParameter("entity") ?: throw RuntimeException("entity name is missing.")
                // Missing k parameters are dropped, and the rest keep their order. A non-integer
                // value throws NumberFormatException, which is caught below as a RuntimeException.
                val key = (1..4).map { i -> getQueryParameter("k$i") }.filterNotNull().map { s -> s.toInt() }.toTypedArray()

                return NpkArchive.getEntity(
                    File(path!!),
                    entityName,
                    key,
                ) ?: throw FileNotFoundException("npk: ${path} ${" entity: $entityName"} not found")

            } catch (e: FileNotFoundException) {
                var errorCode = PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND
                if (Util.SDK_INT >= 21 && ErrnoChecker.isAccessDenied(e.cause)) {
                    errorCode = PlaybackException.ERROR_CODE_IO_NO_PERMISSION
                }
                throw NpkFileDataSourceException(e, errorCode)
            } catch (e: SecurityException) {
                throw NpkFileDataSourceException(e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION)
            } catch (e: RuntimeException) {
                // Any other runtime failure, such as a missing entity parameter, a null path or a
                // bad key, becomes an unspecified IO error.
                throw NpkFileDataSourceException(e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED)
            }
        }

        fun buildUri(
            file: File,
            entityName: String,
            keys: Array<Int>,
        ): Uri {

            val uriBuilder = Uri.Builder().scheme("npk").path(file.absolutePath).appendQueryParameter("entity", entityName)

            // Keys are numbered from 1 in array order, so keys [7, 9] add k1=7 and k2=9.
            // openEntity reads back only k1 through k4.
            var i = 0
            keys.forEach { key ->
                i++
                uriBuilder.appendQueryParameter("k$i", "$key")
            }

            return uriBuilder.build()
        }
    }
}
