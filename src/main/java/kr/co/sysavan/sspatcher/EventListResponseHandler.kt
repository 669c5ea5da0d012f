/*
 * Filters the event array returned by the server and hands the kept events to the listener. Each
 * JSON object is kept unless it allows only one application and has already been applied.
 */
package kr.co.sysavan.sspatcher

import org.json.JSONArray

/**
 * 이벤트 목록을 조회하는 API 콜 수행 후 후속 처리
 */
internal class EventListResponseHandler(private val listener: SSApi.OnSSApiEventListListener) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        var results: JSONArray? =null
        do {
            if (httpOk && response.isNotEmpty()) {
                try {
                    // If the body is not a JSON array, this throws, results stays null and success
                    // stays false.
                    val event_list = JSONArray(response)
                    results = JSONArray()
                    for (i in 0 until event_list.length()) {
                        // Array entries that are not JSON objects are skipped.
                        val event = event_list.optJSONObject(i) ?: continue
                        //이벤트를 전부 보여주되 단 한번만 적용 가능한 것이 이미 적용되어 있으면 제외한다
                        if (!event.optBoolean("allow_multiple", false)) {
                            // A missing applied_count reads as 0, so the event is kept; with
                            // allow_multiple absent and applied_count 1, the event is dropped.
                            val apply_count = event.optInt("applied_count")
                            if (apply_count != 0) continue
                        }
                        results.put(event)
                    }
                    success = true
                } catch (ex: Exception) {
                    break
                }
            }
        } while(false)

        listener.onSSApiEventList(success, results)
    }
}
