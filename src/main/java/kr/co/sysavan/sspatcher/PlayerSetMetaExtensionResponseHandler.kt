/*
 * Handles the reply to the extended meta-set call. When the JSON reply has success true, the
 * object stored under the constructor's key goes to the listener as a string, together with the
 * reply's _tag.
 */
package kr.co.sysavan.sspatcher

import org.json.JSONObject

/**
 * 플레이어 메타 정보를 확장 설정하는 API 콜 수행 후 후속 처리
 */
internal class PlayerSetMetaExtensionResponseHandler(private val key: String, private val listener: SSApi.OnSSApiPlayerSetMetaExtensionListener, private val errorKey: String) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        var result: String? = null
        var tag: String? = null
        do {
            if (httpOk && response.isNotEmpty()) {
                try {
                    val response_json = JSONObject(response)
                    // A reply without success true ends here, so result stays null and errorKey is
                    // reported.
                    if (!response_json.optBoolean("success", false)) break
                    // getJSONObject throws if key is absent or not an object, and the catch turns
                    // that into a failure.
                    result = response_json.getJSONObject(key).toString()
                    tag = response_json.optString("_tag", "")
                    success = true
                } catch (e: Exception) {
                    break
                }
            }
        } while(false)
        // On any failure the listener gets errorKey in place of the tag.
        listener.onSSApiPlayerSetMetaExtension(success, result, if (success) tag ?: errorKey else errorKey)
    }
}
