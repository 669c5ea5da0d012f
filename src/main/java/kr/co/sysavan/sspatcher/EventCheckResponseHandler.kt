package kr.co.sysavan.sspatcher

import org.json.JSONObject

/**
 * 적용 가능한 이벤트 중 해당 플레이어가 적용하지 않은 이벤트의 개수를 조회하는 API 콜 수행 후 후속 처리
 */
internal class EventCheckResponseHandler(private val listener: SSApi.OnSSApiEventCheckListener) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        var count = 0
        do {
            if (httpOk && response.isNotEmpty()) {
                try {
                    val response_json = JSONObject(response)
                    success = response_json.optBoolean("success", false)
                    // The count is read only after the server confirms success, so a failure
                    // always reports 0 events.
                    if (!success) break
                    // A missing "count" reads as 0.
                    count = response_json.optInt("count")
                } catch (ex: Exception) {
                    break
                }
            }
        } while(false)

        listener.onSSApiEventCheck(success, count)
    }
}
