/*
 * Fetches one URL over HTTP off the main thread, retrying failed attempts, and reports the outcome
 * to a listener on the main dispatcher. A caller gives the URL through the constructor or
 * setConfig, may set a listener and a retry count, then calls startDownload. Each attempt writes
 * the instance fields downloaded, timeout and responseCode, and on success also readByte. The
 * listener and getHttpByte/getHttpText read these fields after the loop ends. Gzip-encoded bodies
 * are unwrapped by hand before they are read.
 */
package kr.co.sysavan.sspatcher

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

@Suppress("MemberVisibilityCanBePrivate", "RedundantModalityModifier", "unused")
class LiteFileDownloadManager {

    companion object {
        const val TimeOutConnect = 10000
        const val TimeOutRead = 10000
        /**
         * With the value 1 there are up to two attempts: the loop runs while currentRetryCount <=
         * maxRetryCount, so after the first attempt 1 <= 1 repeats and after the second 2 > 1
         * stops.
         */
        const val DefaultRetryCount = 1
        /**
         * Shared by every instance whose timeouts are still the defaults, so no client is built
         * per call in that case.
         */
        private val gDefaultTimeoutHttpClient: OkHttpClient = HttpClient.createClient(TimeOutConnect.toLong(), TimeOutRead.toLong())
    }

    interface OnDownloadCompleteListener {
        /**
         * Runs once, on the main dispatcher, after the last attempt; httpStatusCode stays -1 if no
         * attempt got a response.
         */
        fun onComplete(httpStatusCode: Int, downloaded: Boolean, timedOut: Boolean)
    }

    private var downloadCompleteListener: OnDownloadCompleteListener? = null
    private var downloaded =  false
    private var timeout = false
    private var useGzipRequest = false
    private var currentRetryCount = 0
    private var url = ""
    private var connectTimeoutInMS = TimeOutConnect
    private var readTimeoutInMS = TimeOutRead

    /**
     * Stays -1 until some attempt receives an HTTP response.
     */
    private var responseCode = -1
    /**
     * Written only after a body is fully read, so a failed attempt leaves the previous content in
     * place; empty before any success.
     */
    private var readByte = ByteArray(0)
    private var maxRetryCount = DefaultRetryCount
    private val timingInfo = TimingInfo()

    constructor()

    constructor(url: String) {
        init(url)
    }

    private fun setTimeouts(connectTimeoutInMS: Int, readTimeoutInMS: Int) {
        this.connectTimeoutInMS = connectTimeoutInMS
        this.readTimeoutInMS = readTimeoutInMS
    }

    private fun setUseGzipRequest(useGzipRequest: Boolean) {
        this.useGzipRequest = useGzipRequest
    }

    /**
     * Every path that sets the URL also turns gzip requests on.
     */
    private fun init(url: String) {
        this.url = url
        setUseGzipRequest(true)
    }

    /**
     * Counts extra attempts after the first: 0 gives one attempt, and so does a negative value,
     * since the do-while body runs once before the check.
     */
    fun setRetryCount(retryCount: Int) {
        this.maxRetryCount = retryCount
    }

    fun setConfig(url: String) {
        init(url)
    }


    @Deprecated("", ReplaceWith("setConfig(url, connectTimeoutInMS, readTimeoutInMS, DefaultRetryCount)", "kr.co.sysavan.sspatcher.LiteFileDownloadManager.Companion.DefaultRetryCount"))
    fun setConfig(url: String, connectTimeoutInMS: Int, readTimeoutInMS: Int) {
        setConfig(url, connectTimeoutInMS, readTimeoutInMS, DefaultRetryCount)
    }

    @Deprecated("")
    fun setConfig(url: String, connectTimeoutInMS: Int, readTimeoutInMS: Int, retryCount: Int) {
        init(url)
        setTimeouts(connectTimeoutInMS, readTimeoutInMS)
        setRetryCount(retryCount)
    }

    fun setOnDownloadCompleteListener(l: LiteFileDownloadManager.OnDownloadCompleteListener) {
        this.downloadCompleteListener = l
    }

    fun getHttpByte(): ByteArray {
        return readByte
    }

    /**
     * Copies in 4096-byte chunks until read returns -1; the stream is not closed here, and the
     * finally block in startDownload closes it.
     */
    fun readFully(inputStream: InputStream): ByteArray {
        val baos = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        while (true) {
            val readLen = inputStream.read(buffer)
            if (readLen == -1) break
            baos.write(buffer, 0, readLen)
        }
        return baos.toByteArray()
    }

    fun getHttpText(): String {
        // Always decodes as UTF-8, whatever charset the response declared.
        return String(readByte, Charsets.UTF_8)
    }

    fun startDownload() {
        // A new scope is made on every call and is not bound to any lifecycle. The blocking
        // attempts run on the IO dispatcher, and the listener call is queued only after they all
        // finish.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(Dispatchers.IO) {
                var lastDownloaded: Boolean
                var lastResponseCode: Int
                var isTimeout = false
                do {
                    var inputStream: InputStream? = null
                    var responseBody: ResponseBody? = null
                    var attemptTimedOut = false
                    var attemptDownloaded: Boolean
                    var attemptResponseCode = -1
                    try {
                        val beginTime = System.currentTimeMillis()
                        var client: OkHttpClient = gDefaultTimeoutHttpClient
                        // Non-default timeouts build a fresh client on every attempt.
                        if (connectTimeoutInMS != TimeOutConnect || readTimeoutInMS != TimeOutRead) {
                            client = HttpClient.createClient(connectTimeoutInMS.toLong(), readTimeoutInMS.toLong())
                        }

                        // FORCE_NETWORK skips any OkHttp cache, so each attempt goes to the
                        // server.
                        val builder = Request.Builder().url(url).cacheControl(CacheControl.FORCE_NETWORK)
                        if (useGzipRequest) {
                            // When Accept-Encoding is set explicitly, OkHttp does not decompress
                            // the body itself, which is why the Content-Encoding check below
                            // unwraps gzip by hand.
                            builder.addHeader("Accept-Encoding", "gzip")
                        }

                        val response = client.newCall(builder.build()).execute()
                        attemptResponseCode = response.code

                        val endTime = System.currentTimeMillis()
                        // Covers only the time until the response headers arrive; reading the body
                        // is timed separately.
                        timingInfo.downloadTime = endTime - beginTime

                        responseBody = response.body
                        attemptDownloaded = if (response.isSuccessful) {
                            val bodyReadStart = System.currentTimeMillis()
                            responseBody = response.body
                            if (responseBody != null) {
                                inputStream = responseBody.byteStream()
                                if (inputStream != null) {
                                    val contentEncoding = response.header("Content-Encoding")
                                    // The GZIPInputStream constructor reads the gzip header, so a
                                    // malformed header throws here and the code falls back to the
                                    // raw stream.
                                    val stream: InputStream = if (contentEncoding != null && contentEncoding.equals("gzip", true)) {
                                        try {
                                            // gzip 사용시
                                            GZIPInputStream(inputStream)
                                        } catch (e: Exception) {
                                            // gzip 사용하지 않음
                                            Logger.log("sspatcher", "", e)
                                            inputStream
                                        }
                                    } else {
                                        // gzip 사용하지 않음
                                        inputStream
                                    }
                                    readByte = readFully(stream)

                                    val bodyReadEnd = System.currentTimeMillis()
                                    // Measures reading the whole body, including decompression.
                                    timingInfo.responseTime = bodyReadEnd - bodyReadStart
                                    true
                                } else {
                                    false
                                }
                            } else {
                                false
                            }
                        } else {
                            false
                        }
                        attemptTimedOut = false
                    } catch (e: SocketTimeoutException) {
                        // Only a socket timeout sets the timed-out flag; all other failures are
                        // logged and reported with timedOut false.
                        attemptTimedOut = true
                        attemptDownloaded = false
                    } catch (e: Exception) {
                        attemptDownloaded = false
                        attemptTimedOut = false
                        Logger.log("sspatcher", "", e)
                    } finally {
                        // close
                        try {
                            // Closing is done per attempt, and each close failure is only logged,
                            // so the retry loop still continues.
                            inputStream?.close()
                        } catch (e: Exception) {
                            Logger.log("sspatcher", "", e)
                        }

                        try {
                            responseBody?.close()
                        } catch (e: Exception) {
                            Logger.log("sspatcher", "", e)
                        }
                    }

                    lastDownloaded = attemptDownloaded
                    lastResponseCode = attemptResponseCode
                    isTimeout = attemptTimedOut

                    // The counter is an instance field, so attempts are counted across the whole
                    // object rather than per call.
                    ++currentRetryCount

                    // The shared fields are overwritten after every attempt, so the listener sees
                    // the result of the last attempt only.
                    downloaded = lastDownloaded
                    timeout = isTimeout
                    responseCode = lastResponseCode

                    if (downloaded) {
                        break
                    } else {
                        if (currentRetryCount <= maxRetryCount) {
                            // The log line appears only when another attempt will follow.
                            Logger.log("sspatcher", String.format(Locale.US, "Retry donwload. (%d/%d) url: %s", currentRetryCount, maxRetryCount, url))
                        }
                    }
                } while (currentRetryCount <= maxRetryCount)
            }

            // Launched in the outer scope after withContext returns, so the listener runs after
            // the whole retry loop has finished.
            launch(Dispatchers.Main) {
                downloadCompleteListener?.onComplete(responseCode, downloaded, timeout)
            }
        }
    }

    /**
     * Both values are millisecond differences from System.currentTimeMillis, kept from the most
     * recent attempt that reached each measurement.
     */
    class TimingInfo {
        var downloadTime = 0L
        var responseTime = 0L
    }
}
