/*
 * Reads the JSON reply of the recommended-event apply call and gives the listener a success flag
 * and the number of events the server returned as count.
 */
package kr.co.sysavan.sspatcher

import org.json.JSONObject

/**
 * 추가로 적용할 수 있는 이벤트의 적용 기능 API 콜 수행 후 후속 처리
 */
internal class RecommendEventApplyResponseHandler(private val listener: SSApi.OnSSApiEventApplyListener) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        var count = 0
        do {
            if (httpOk && response.isNotEmpty()) {
                try {
                    val response_json = JSONObject(response)
                    success = response_json.optBoolean("success", false)
                    // Stopping on a false success keeps count at 0, so the listener gets false and
                    // 0 for any failed reply.
                    if (!success) break
                    // A missing or non-numeric count reads as 0.
                    count = response_json.optInt("count")
                } catch (ex: Exception) {
                    break
                }
            }
        } while(false)

        listener.onSSApiEventApplied(success, count)
    }
}
