/*
 * Builds JSON POST calls and suspends a coroutine on an OkHttp call until it answers. newPostCall
 * only creates the call; await enqueues it and resumes with the body or an exception.
 */
package network

import java.io.IOException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** OkHttp calls awaited from coroutines. */
object HttpRequests {
    /**
     * Parsed once; every POST body is sent with this UTF-8 JSON media type.
     */
    private val JSON = "application/json; charset=utf-8".toMediaType()

    fun newPostCall(client: OkHttpClient, url: String, json: String): Call =
        client.newCall(Request.Builder().url(url).post(json.toRequestBody(JSON)).build())

    /** The body of a 2xx answer; any other answer or a failed call throws IOException. */
    suspend fun await(call: Call): String = suspendCancellableCoroutine { cont ->
        cont.invokeOnCancellation { call.cancel() }
        // The cancellation handler registered above cancels the call, so a coroutine that stops
        // waiting also stops its request.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = cont.resumeWithException(e)

            override fun onResponse(call: Call, response: Response) {
                // use closes the response on both branches, releasing its connection.
                response.use {
                    // A 2xx answer with no body resumes with an empty string, never null.
                    if (it.isSuccessful) cont.resume(it.body?.string() ?: "")
                    else cont.resumeWithException(IOException("HTTP ${it.code} from ${call.request().url}"))
                }
            }
        })
    }
}
