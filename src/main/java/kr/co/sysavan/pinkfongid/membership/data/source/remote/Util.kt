/*
 * Runs a suspending block and wraps its value, or any Exception it throws, in a Result.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote

import kr.co.sysavan.pinkfongid.membership.data.Result

suspend fun <T> loadRemote(block: suspend () -> T): Result<T> = try {
    Result.createSuccess(block())
} catch (e: Exception) {
    // todo 오류처리
    e.printStackTrace()
    Result.fromException(e)
}
