/*
 * Reports whether a player-meta save succeeded by reading the success field of the JSON reply; an
 * HTTP failure, an empty body or unparsable JSON all report false.
 */
package kr.co.sysavan.sspatcher

import org.json.JSONObject

/**
 * 플레이어 메타 정보를 설정하는 API 콜 수행 후 후속 처리
 */
internal class PlayerSetMetaResponseHandler(private val listener: SSApi.OnSSApiPlayerSetMetaListener) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        do {
            if (httpOk && response.isNotEmpty()) {
                try {
                    val response_json = JSONObject(response)
                    // A missing success field counts as false.
                    success = response_json.optBoolean("success", false)
                } catch (e: Exception) {
                    break
                }
            }
        } while(false)

        listener.onSSApiPlayerSetMeta(success)
    }
}
