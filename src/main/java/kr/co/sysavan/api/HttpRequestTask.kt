/*
 * Builds the request from the URL and the optional body and enqueues it on the given OkHttp
 * client, so the handler runs later on an OkHttp dispatcher thread, not on the caller's thread.
 */
package kr.co.sysavan.api

import android.content.Context
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * One service-API call: GET when there is no body, else POST; the handler gets whether the
 * server answered 2xx and the body (null when no answer came).
 */
class HttpRequestTask(private val context: Context, private val client: OkHttpClient) {

    /**
     * Called exactly once per request, from onFailure or from onResponse.
     */
    interface ResponseHandler {
        fun handleResponse(httpOk: Boolean, response: String?)
    }

    fun request(url: String, body: RequestBody?, handler: ResponseHandler) {
        val builder = Request.Builder().url(url)
        if (body != null) builder.post(body)
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                handler.handleResponse(false, null)
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response once the body string is read. A non-2xx answer still
                // passes its body, with httpOk false.
                response.use { handler.handleResponse(it.isSuccessful, it.body?.string()) }
            }
        })
    }
}
