/*
 * Downloads album item files in parallel over HTTP, resuming partial files, verifying checksums
 * and retrying failures. It publishes an overall status flow and one progress flow per item.
 * startDownload gathers the pending items and runs them through a semaphore-bounded
 * supervisorScope, retrying the whole batch when it fails. It then maps the final error into
 * statusFlow. Each item goes through downloadAlbumItem, which calls downloadFile and compares
 * checksums, and downloadFile writes progress into the per-item flow kept in downloadStates.
 * observeAlbumItem hands out that same flow, and every access to the map synchronizes on it.
 */
package kr.co.sysavan.bodlebookiap

import album.AlbumItem
import android.os.Build
import app.AppContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.StorageUtils
import logging.AppLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import storage.AppStorage
import util.awaitResponse
import util.checksum
import java.io.IOException
import java.io.RandomAccessFile
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.coroutineContext
import kotlin.math.max

object NpkDownloadManager {

    /**
     * NotEnoughSpace is a singleton so the handler and retry loop can test it by type;
     * NetworkError wraps IOExceptions and UnknownError wraps anything else, including a checksum
     * failure.
     */
    sealed class DownloadError(cause: Throwable?) : Exception(cause) {
        object NotEnoughSpace : DownloadError(null)
        class NetworkError(cause: Throwable) : DownloadError(cause)
        class UnknownError(cause: Throwable) : DownloadError(cause)
    }

    /**
     * downloadTotalCnt is the number of pending items when the run started; downloadCompleteCnt
     * counts successful items across all retry passes of that run.
     */
    data class NpkDownloadManagerStatus(
        val isDownloading: Boolean,
        val downloadError: DownloadError?,
        val downloadCompleteCnt: Int,
        val downloadTotalCnt: Int
    )

    /**
     * Sizes are in bytes; downloadedSize is taken from the target file's current length.
     */
    data class DownloadState(
        val status: DownloadStatus,
        val downloadedSize: Long,
        val totalSize: Long
    )

    enum class DownloadStatus {
        NotDownloaded,
        Downloading,
        Downloaded,
    }


    /**
     * Starts idle with no error and zero counts.
     */
    private val statusFlow = MutableStateFlow(NpkDownloadManagerStatus(false, null, 0, 0))
    val statusStream: StateFlow<NpkDownloadManagerStatus> = statusFlow.asStateFlow()

    /**
     * Fetched from AppContext on every access rather than cached here.
     */
    private val downloadClient: OkHttpClient
        get() = AppContext.okHttpClient()

    /**
     * Holds only the latest run; startDownload checks it to refuse a second concurrent run.
     */
    private var downloadJob: Job? = null

    /**
     * One flow per album item id, shared by observers and downloadFile so that download progress
     * reaches observers; entries are never removed.
     */
    private val downloadStates: LinkedHashMap<Int, MutableStateFlow<DownloadState>> = LinkedHashMap()

    /**
     * If the in-memory flow says Downloaded but the repository now says NotDownloaded, the fresh
     * snapshot wins; any other existing state, such as live Downloading progress, is kept. An
     * unknown id throws IllegalArgumentException from loadAlbumItemState.
     */
    fun observeAlbumItem(albumItemId: Int): StateFlow<DownloadState> {
        val newState = loadAlbumItemState(albumItemId)
        val state = synchronized(downloadStates) { downloadStates.getOrPut(albumItemId) { MutableStateFlow(newState) } }
        if (state.value.status == DownloadStatus.Downloaded && newState.status == DownloadStatus.NotDownloaded) {
            state.value = newState
        }
        return state.asStateFlow()
    }

    /**
     * Builds a snapshot from the repository: the status comes from isDownloaded, the downloaded
     * size from the file length and the total from the item info.
     */
    private fun loadAlbumItemState(albumItemId: Int): DownloadState {
        val albumItem = AlbumRepository.findAlbumItem(albumItemId) ?: throw IllegalArgumentException("Invalid albumItemId")
        val downloadState = if (albumItem.isDownloaded)
            DownloadStatus.Downloaded
        else
            DownloadStatus.NotDownloaded
        val downloadedSize = albumItem.file().length()
        val totalSize = albumItem.info().size()
        return DownloadState(downloadState, downloadedSize, totalSize)
    }

    /**
     * The cancellation surfaces in startDownload's catch as a CancellationException, which yields
     * a final status with no error.
     */
    fun cancelDownload() {
        downloadJob?.cancel()
    }

    /**
     * Looks at every album item id, not only the download list used by startDownload; ids with no
     * item are skipped.
     */
    fun hasPendingDownloads(): Boolean {
        return AlbumRepository.albumItemIds()
            .mapNotNull { AlbumRepository.findAlbumItem(it) }
            .any { it.isDownloaded.not() }
    }

    /**
     * Does nothing while a run is active. The Downloading status is set before the launch, so
     * collectors see it at once.
     */
    fun startDownload(scope: CoroutineScope) {
        if (downloadJob?.isActive == true) return
        val albumItemIds = AlbumRepository.albumItemIdsForDownload()
        val albumItems: List<AlbumItem> = albumItemIds.mapNotNull { AlbumRepository.findAlbumItem(it) }
        val pendingItems: List<AlbumItem> = albumItems.filter { it.isDownloaded.not() }
        statusFlow.value = NpkDownloadManagerStatus(true, null, 0, pendingItems.size)
        downloadJob = scope.launch(Dispatchers.IO) {
            val totalCnt = pendingItems.size
            val completeCnt = AtomicInteger(0)
            var latestError: Throwable? = null

            // Parallel downloads per pass, chosen by SDK level: 4 on P and above, 3 on N to O,
            // otherwise 2.
            val threadCount = when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> 4
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> 3
                else -> 2
            }
            try {
                var notYetFinishedItems: List<AlbumItem> = pendingItems
                // Receives failures of children launched with it. Once NotEnoughSpace is recorded,
                // only another NotEnoughSpace replaces it, so a space shortage always ends the run
                // without retries.
                val handler = CoroutineExceptionHandler { _, throwable ->
                    if (throwable is DownloadError.NotEnoughSpace || latestError !is DownloadError.NotEnoughSpace) {
                        latestError = throwable
                    }
                }

                // Launches one child per item, holding at most threadCount permits at a time.
                // supervisorScope waits for every child, and one failure does not cancel its
                // siblings. The space check runs before each launch, e.g. with 4 threads a 10MB
                // item needs 80MB free and a 2MB item needs the 30MB floor. A shortage stops
                // further launches, but children already running go on.
                suspend fun testTask(items: List<AlbumItem>) = supervisorScope {
                    val sem = Semaphore(threadCount)
                    for (item in items) {
                        // Each parallel download may need twice the item size, with a 30MB floor
                        if (StorageUtils.availableBytes(StorageUtils.storageFor(AppStorage.downloadDir()))
                            < max(30L * 1024 * 1024, item.info().size() * threadCount * 2)
                        ) {
                            latestError = DownloadError.NotEnoughSpace
                            break
                        }
                        sem.acquire()
                        launch(handler) {
                            try {
                                downloadAlbumItem(item)
                                // Only a successful item bumps the counter, so items that fail and
                                // later succeed on a retry are counted once.
                                statusFlow.value = NpkDownloadManagerStatus(true, null, completeCnt.incrementAndGet(), totalCnt)
                            } finally {
                                sem.release()
                            }
                        }
                    }
                }

                testTask(notYetFinishedItems)

                // Retry the unfinished items up to three attempts in total, unless storage ran out
                var zoneAttempt = 0
                while (true) {
                    // Drops items that are now downloaded, so a retry pass only fetches what is
                    // still missing.
                    notYetFinishedItems = notYetFinishedItems.filter { it.isDownloaded.not() }
                    if (latestError != null) {
                        if (latestError !is DownloadError.NotEnoughSpace) {
                            zoneAttempt += 1
                            if (zoneAttempt < 3) {
                                // Cleared so that only failures from the next pass decide whether
                                // to retry again.
                                latestError = null
                                testTask(notYetFinishedItems)
                                continue
                            }
                        }
                        break
                    } else {
                        break
                    }
                }

                // Any error left after the retries is logged and rethrown into the catch below for
                // mapping.
                latestError?.let {
                    AppLogger.exception(it)
                    throw it
                }
                statusFlow.value = NpkDownloadManagerStatus(false, null, completeCnt.get(), totalCnt)
            } catch (e: Throwable) {
                // Cancellation maps to a null error, so a cancelled run ends with isDownloading
                // false and no error.
                val finalError = when (e) {
                    is DownloadError -> e
                    is IOException -> DownloadError.NetworkError(e)
                    is CancellationException -> null
                    else -> DownloadError.UnknownError(e)
                }
                // NonCancellable lets this block run even though a cancelled job would otherwise
                // make withContext throw.
                withContext(NonCancellable) {
                    statusFlow.value = NpkDownloadManagerStatus(false, finalError, completeCnt.get(), totalCnt)
                }
            }
        }
    }

    /**
     * A blank expected checksum skips verification. The comparison ignores case.
     */
    private suspend fun downloadAlbumItem(albumItem: AlbumItem) {
        val maxRetries = 2
        var retries = 0
        downloadFile(albumItem)
        while (true) {
            val checksum = albumItem.info().checksum()
            val checksum2 = albumItem.file().checksum()
            if (checksum.isBlank()
                || checksum.equals(checksum2, ignoreCase = true)
            ) {
                break
            }
            AppLogger.warn("AlbumItem[${albumItem.id()}] Checksum mismatch: ${checksum} != ${checksum2}")
            albumItem.file().delete()
            retries += 1
            // With maxRetries = 2 the file is fetched at most twice. After a second mismatch the
            // file stays deleted and an error is thrown.
            if (retries < maxRetries) {
                downloadFile(albumItem)
            } else {
                // The file was deleted, so the item's flow is reset to zero bytes, replacing the
                // Downloaded state that downloadFile published.
                synchronized(downloadStates) { downloadStates[albumItem.id()] }?.let {
                    publishState(0L, albumItem.info().size(), it, DownloadStatus.NotDownloaded)
                }
                throw DownloadError.UnknownError(IllegalStateException("AlbumItem[${albumItem.id()}] checksum mismatch"))
            }
        }
    }

    /**
     * Resumes from the file's current length. E.g. a 4000-byte partial file sends "Range:
     * bytes=4000-", while a missing or empty file sends no Range header.
     */
    private suspend fun downloadFile(albumItem: AlbumItem) {
        val albumItemId = albumItem.id()
        val fileUrl = albumItem.info().url()
        val targetFile = albumItem.file()
        val totalSize = albumItem.info().size()
        var downloadedSize = if (targetFile.exists() && targetFile.length() > 0) targetFile.length() else 0L
        // Creates the flow if no observer has asked for this item yet.
        val downloadState = synchronized(downloadStates) { downloadStates.getOrPut(albumItemId) { MutableStateFlow(DownloadState(DownloadStatus.NotDownloaded, downloadedSize, totalSize)) } }
        val range = if (downloadedSize > 0) "$downloadedSize-" else ""
        AppLogger.debug("donwload request = $fileUrl, range=$range")
        val request = Request.Builder()
            .url(fileUrl)
            .get()
            .apply {
                if (range.isNotEmpty()) {
                    header("Range", "bytes=$range")
                }
            }
            .build()
        publishState(downloadedSize, totalSize, downloadState, DownloadStatus.Downloading)
        try {
            val call = downloadClient.newCall(request)
            val response = call.awaitResponse()
            // A non-2xx reply throws an IOException, which startDownload reports as NetworkError.
            if (!response.isSuccessful) {
                response.close()
                throw IOException("HTTP ${response.code}")
            }
            // A server that ignores the Range header sends the whole file from byte 0.
            val restart = range.isNotEmpty() && response.code != 206
            // Returns tenths of a percent. E.g. 500000 of 2000000 bytes gives 250, so progress is
            // published at most about once per 0.1%.
            fun percent(bytesRead: Long): Int {
                return (bytesRead * 1000 / totalSize).toInt()
            }
            // In "rwd" mode each write of file content reaches the storage device synchronously.
            // On restart the file is truncated and the counter reset before seeking to the end to
            // append.
            RandomAccessFile(targetFile, "rwd").use { raf ->
                if (restart) {
                    raf.setLength(0)
                    downloadedSize = 0L
                }
                raf.seek(raf.length())
                val inputStream = response.body?.byteStream()
                inputStream?.use { stream ->
                    val buffer = ByteArray((16 * 1024).coerceAtLeast(512))
                    var read = 0
                    var progressPercent = -1
                    // The also block keeps the chunk length when positive; the loop ends when read
                    // returns 0 or -1.
                    while (stream.read(buffer).also {
                            if (it > 0) {
                                read = it
                            }
                        } > 0) {
                        // Lets cancellation stop the download between chunks, leaving the partial
                        // file for a later resume.
                        coroutineContext.ensureActive()
                        raf.write(buffer, 0, read)
                        downloadedSize += read
                        val p = percent(downloadedSize)
                        if (progressPercent != p) {
                            publishState(downloadedSize, totalSize, downloadState, DownloadStatus.Downloading)
                            progressPercent = p
                        }
                    }
                }
            }
            // Marked Downloaded before the checksum check, which happens afterwards in
            // downloadAlbumItem.
            publishState(downloadedSize, totalSize, downloadState, DownloadStatus.Downloaded)
        } catch (e: Throwable) {
            AppLogger.error(e, "Download failed")
            withContext(NonCancellable) {
                publishState(downloadedSize, totalSize, downloadState, DownloadStatus.NotDownloaded)
            }
            throw e
        }
    }

    /**
     * Replaces the flow's value with a new immutable snapshot, so collectors see every change.
     */
    private fun publishState(downloadedSize: Long, totalSize: Long, downloadState: MutableStateFlow<DownloadState>, status: DownloadStatus) {
        downloadState.value = DownloadState(status, downloadedSize, totalSize)
    }
}
