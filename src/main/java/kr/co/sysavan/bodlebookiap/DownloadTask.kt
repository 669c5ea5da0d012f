/*
 * Downloads a URL into a file in the app's external storage on an IO coroutine and reports
 * progress to a registered receiver on the main thread. execute launches the job, which opens the
 * file and the HTTP connection, checks free space, then copies the response body in BUFFER_SIZE
 * chunks. At the end it closes every resource, settles downloadResult and sends a Done status
 * carrying an MD5 when the byte counts match. Mutable fields carry the connection, stream, file
 * and counters between these steps, and cancel stops the job between chunks.
 */
package kr.co.sysavan.bodlebookiap

import kr.co.sysavan.sspatcher.FileHelper
import kr.co.sysavan.sspatcher.FileHelper2
import java.io.File
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL

/**
 * downloadKey is passed back unchanged in every callback so a receiver can tell concurrent tasks
 * apart.
 */
class DownloadTask(private val downloadKey: String, private var url: String, private var fileName: String) {
	/**
	 * Holds the starting file length plus the server's reported content length, and is compared
	 * with downloadedSize to decide success.
	 */
	private var totalSize = 0L;
	private var downloadedSize = 0L;
	private var downloadUrl: URL? = null;
	private var httpConnection: HttpURLConnection? = null;
	private var inputStream: InputStream? = null;
	private var randomAccessFile: RandomAccessFile? = null;
	private var downloadTaskReceiver: IOnDownloadTaskReceiver? = null;
	private var downloadJob: Job? = null
	/**
	 * Reset to Ok when the job starts; any failing step replaces it, and the final check only
	 * downgrades Ok to UnknownFailed.
	 */
	private var downloadResult: DownloadResult = DownloadResult.Ok
	private var downloadStatus: DownloadStatus = DownloadStatus.Pending;
	
	enum class DownloadResult {
		NotFinished, ConnectionFailed, StorageFailed, UnknownFailed, Canceled, Ok
	}
	
	enum class DownloadStatus {
		None, Pending, DoneGetFileSize, DownloadingNow, Done
	}
	
	interface IOnDownloadTaskReceiver {
		fun onDownloadTaskStatus(task: DownloadTask, key: String, status: DownloadStatus, receivedSize: Long, totalSize: Long, md5: String)
	}
	
	/**
	 * Posts to the main dispatcher so the receiver runs on the main thread; the counts arrive as
	 * parameters, so the callback sees their values at the moment of the call.
	 */
	private fun notifyStatus(status: DownloadStatus, downloadedSize: Long, totalSize: Long, md5: String) {
		CoroutineScope(Dispatchers.Main).launch {
			downloadTaskReceiver?.onDownloadTaskStatus(this@DownloadTask, downloadKey, DownloadStatus.values()[status.ordinal], downloadedSize, totalSize, md5);
		}
	}
	
	fun getDownloadStatus() = downloadStatus
	
	fun setDownloadTaskReceiver(receiver: IOnDownloadTaskReceiver?) {
		downloadTaskReceiver = receiver
	}
	
	/**
	 * Expects, in order, a status ordinal, the received size, the total size and a number sent as
	 * the md5 text; fewer than four values throw an index error.
	 */
	fun onProgressUpdate(vararg values: Long) {
		downloadTaskReceiver?.onDownloadTaskStatus(
			this,
			downloadKey,
			DownloadStatus.values()[values[0].toInt()],
			values[1],
			values[2],
			values[3].toString()
		)
	}
	
	fun execute() {
		// Finishes the task and reports its final status when the download coroutine fails
		val exceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
			override fun handleException(context: CoroutineContext, exception: Throwable) {
				cleanUp()
				// A run that stayed Ok but counted a different byte total than expected is
				// reported as UnknownFailed, while earlier failures keep their value.
				if (isCancelled()) {
					downloadResult = DownloadResult.Canceled;
				} else if (downloadResult == DownloadResult.Ok) {
					if (downloadedSize != totalSize) {
						downloadResult = DownloadResult.UnknownFailed;
					}
				}
				downloadStatus = DownloadStatus.Done
				val md5 = if (downloadedSize == totalSize) {
					FileHelper.getInstance().getMD5InExternal(AppConfig.paidItemGroup, fileName)
				} else {
					""
				}
				notifyStatus(downloadStatus, downloadedSize, totalSize, md5);
			}
		};
		
		downloadJob = CoroutineScope(Dispatchers.IO).launch(exceptionHandler) {
			downloadResult = DownloadResult.Ok;
			if (isCancelled()) {
				downloadResult = DownloadResult.Canceled;
			} else {
				try {
					val filePath = FileHelper.getInstance().convertToExternalFilePath(AppConfig.paidItemGroup, fileName)
					randomAccessFile = RandomAccessFile(filePath, "rw")
					// Starts the count from the length already on disk, so a leftover file counts
					// toward both downloadedSize and totalSize.
					downloadedSize = randomAccessFile?.length() ?: 0
					downloadUrl = URL(url)
					if (downloadUrl != null) {
						httpConnection = downloadUrl?.openConnection() as HttpURLConnection
						// Connecting and reading each time out after 5000 ms; a timeout throws an
						// IOException, which becomes ConnectionFailed.
						httpConnection?.connectTimeout = 5000
						httpConnection?.readTimeout = 5000
						httpConnection?.useCaches = false
						httpConnection?.connect()
						if (httpConnection != null) {
							// contentLength is -1 when the server sends no length; the end of the
							// read loop then sets totalSize to the bytes actually counted.
							val fileSize = httpConnection!!.contentLength.toLong()
							totalSize = downloadedSize + fileSize
							downloadStatus = DownloadStatus.DoneGetFileSize;
							notifyStatus(downloadStatus, downloadedSize, totalSize, "");
							val isStorageAvailable: Boolean = FileHelper.getInstance().checkExternalStorageAvailable()
							// When the reported length exceeds the free space in the target
							// folder, or external storage is unavailable, no stream is opened and
							// the read loop is skipped.
							if (fileSize > FileHelper2.getFreeUsableSpaceSize(File(filePath).parentFile) || !isStorageAvailable) {
								downloadResult = DownloadResult.StorageFailed
							} else {
								totalSize = httpConnection!!.contentLength + downloadedSize
								inputStream = httpConnection!!.inputStream
							}
						}
					}
				} catch (exception: IOException) {
					downloadResult = DownloadResult.ConnectionFailed
				} catch (exception: Exception) {
					downloadResult = DownloadResult.UnknownFailed
				}
			}
			
			val buffer = ByteArray(BUFFER_SIZE)
			var bytesRead = 0
			var prevDonePercent = -1
			var currDonePercent: Int
			if (downloadResult == DownloadResult.Ok && !isCancelled()) {
				// Cancellation is checked before each read, so cancel stops the copy after at most
				// one more buffer.
				while (!isCancelled()) {
					try {
						bytesRead = inputStream?.read(buffer, 0, buffer.size) ?: 0
						if (bytesRead == -1) {
							if (httpConnection?.contentLength == -1) totalSize = downloadedSize
							break
						}
						randomAccessFile?.write(buffer, 0, bytesRead)
						downloadedSize += bytesRead
						// Example: 512 of 2048 bytes gives 25; progress is sent only when this
						// whole percent changes, giving about a hundred updates rather than one
						// per chunk.
						currDonePercent = ((downloadedSize * 100) / totalSize).toInt()
						if (currDonePercent != prevDonePercent) {
							prevDonePercent = currDonePercent
							downloadStatus = DownloadStatus.DownloadingNow;
							notifyStatus(downloadStatus, downloadedSize, totalSize, "");
						}
					} catch (exception: IOException) {
						downloadResult = DownloadResult.ConnectionFailed
						break
					} catch (exception: Exception) {
						downloadResult = DownloadResult.UnknownFailed
						break
					}
				}
			}
			// Resources are closed before the MD5 below is computed, so the hash is taken over the
			// finished file.
			cleanUp()
			if (isCancelled()) {
				downloadResult = DownloadResult.Canceled
			} else if (downloadResult == DownloadResult.Ok) {
				if (downloadedSize != totalSize) {
					downloadResult = DownloadResult.UnknownFailed;
				}
			}
			downloadStatus = DownloadStatus.Done
			// The MD5 is computed only when the counted bytes equal the expected total; otherwise
			// the receiver gets an empty string.
			val md5 = if (downloadedSize == totalSize) {
				FileHelper.getInstance().getMD5InExternal(AppConfig.paidItemGroup, fileName)
			} else {
				""
			}
			notifyStatus(downloadStatus, downloadedSize, totalSize, md5);
		}
	}
	
	/**
	 * Before execute has created the job, this does nothing.
	 */
	fun cancel() {
		downloadJob?.cancel();
	}
	
	fun getDownloadResult(): DownloadResult {
		return DownloadResult.NotFinished;
	}
	
	fun getDownloadedAmount() = downloadedSize;
	/**
	 * Returns false until execute has created the job.
	 */
	private fun isCancelled() = downloadJob?.isCancelled ?: false;
	private fun onCancelled() {
		downloadStatus = DownloadStatus.Done
		notifyStatus(downloadStatus, downloadedSize, totalSize, "");
	}
	
	/**
	 * Errors while closing are swallowed so cleanup never throws into the job or the exception
	 * handler.
	 */
	private fun cleanUp() {
		try {
			inputStream?.close();
			inputStream = null;
			randomAccessFile?.close();
			randomAccessFile = null;
			httpConnection?.inputStream?.close();
			httpConnection?.disconnect();
			httpConnection = null;
		} catch (ignored: Exception) {
		}
	}
	
	companion object {
		const val LOGTAG = "DownloadTask";
		const val BUFFER_SIZE = 8192
		const val ConnectionFailed = 0;
		const val StorageFailed = 1;
		const val ProgressMax = 10000
	}
}
