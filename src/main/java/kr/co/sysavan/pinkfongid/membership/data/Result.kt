/*
 * Wraps a request outcome as Success, holding optional data and State, or as Error, holding a
 * State and the exception that caused it. fromException sorts thrown network exceptions into
 * States, and two factory methods build the variants.
 */
package kr.co.sysavan.pinkfongid.membership.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

sealed class Result<out T> {

    companion object {
        // Maps a request failure to an Error carrying the matching State.
        fun fromException(e: Exception): Error {
            return when {
                e is UnknownHostException -> {
                    createError(
                        State.NotConnectedToInternet,
                        e
                    )
                }
                // fromHttpStatus throws IllegalArgumentException for codes outside 400..599, and
                // this falls back to UnknownError carrying that exception. For example, 304 gives
                // UnknownError and 503 gives ServerError.
                e is HttpException -> try {
                    createError(
                        State.fromHttpStatus(e.code())
                    )
                } catch (e: Exception) {
                    createError(
                        State.UnknownError,
                        e
                    )
                }
                // The timeout branch stores no exception, unlike the unknown-host and fallback
                // branches.
                e is SocketTimeoutException -> {
                    createError(State.HttpRequestTimeout)
                }
                else -> {
                    createError(
                        State.UnknownError,
                        e
                    )
                }
            }
        }

        fun <T> createSuccess(
            data: T?,
            state: State? = null
        ): Success<T> {
            return Success(
                data,
                state
            )
        }

        fun createError(
            error: State,
            e: Exception? = null
        ): Error {
            return Error(
                error,
                e
            )
        }
    }

    data class Success<out T>(val data: T?, val state: State?) : Result<T>()
    /**
     * Typed as Result<Nothing>, so through out variance an Error fits any Result<T>.
     */
    data class Error(val error: State, private val e: Exception?) : Result<Nothing>()
}
