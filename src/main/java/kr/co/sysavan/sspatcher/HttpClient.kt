/*
 * Keeps one lazily built OkHttpClient for the whole process and derives timeout variants from it.
 */
package kr.co.sysavan.sspatcher

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * The one OkHttp client of the libraries (connection pool shared); createClient derives clients
 * with other timeouts from it.
 */
object HttpClient {
    @JvmStatic
    val defaultClient: OkHttpClient by lazy { OkHttpClient() }

    /**
     * newBuilder reuses the shared client's pool and dispatcher, and only the two timeouts change;
     * for example, createClient(5000, 30000) gives a 5 s connect timeout and a 30 s read timeout.
     */
    @JvmStatic
    fun createClient(connectTimeoutMs: Long, readTimeoutMs: Long): OkHttpClient =
        defaultClient.newBuilder()
            .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
            .readTimeout(readTimeoutMs, TimeUnit.MILLISECONDS)
            .build()
}
