/*
 * Reports a counter-detail fetch to the listener, counting any HTTP-OK reply with a non-empty body
 * as success without parsing it.
 */
package kr.co.sysavan.sspatcher

/**
 * 서버에 저장된 카운터의 정보를 받아오는 API 사용 후 후속 처리
 */
internal class CounterDetailGetResponseHandler(private val listener: SSApi.OnSSApiCounterDetailGetListener, private val key: String) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        do {
            if (httpOk && response.isNotEmpty()) {
                success = true
            }
        } while(false)

        // The raw body is passed only on success, null otherwise; key is passed back either way.
        listener.onSSApiCounterDetailGet(success, key, if (success) response else null)
    }
}
