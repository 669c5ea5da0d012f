/*
 * Passes the player meta fetched by Kakao ID to the listener as a JSON string, with the reply's
 * _tag value, or key when the call fails.
 */
package kr.co.sysavan.sspatcher

import org.json.JSONObject

/**
 * 카카오톡 ID로 해당 플레이어의 meta 값을 조회하는 API 콜 수행 후 후속 처리
 */
internal class PlayerGetMetaByKakaoIdResponseHandler(private val listener: SSApi.OnSSApiPlayerGetMetaByConnectIdListener, private val key: String) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        var result: String? = null
        var tag: String? = null
        do {
            if (httpOk && response.isNotEmpty()) {
                try {
                    val response_json = JSONObject(response)
                    // A missing _tag yields an empty string, so on success the reported tag is
                    // never key.
                    tag = response_json.optString("_tag", "")
                    // The parsed object is serialized again, so result may not match the raw body
                    // byte for byte.
                    result = response_json.toString()
                    success = true
                } catch (e: Exception) {
                    break
                }
            }
        } while(false)
        listener.onSSApiPlayerGetMetaByConnectId(success, result, if (success) tag ?: key else key)
    }
}
