/*
 * Reports a counter-detail save to the listener; success means only that the HTTP call was OK and
 * the body was not empty, since the body is never parsed.
 */
package kr.co.sysavan.sspatcher

/**
 * 카운터의 정보를 서버에 저장하는 API 사용 후 후속 처리
 */
internal class CounterDetailSetResponseHandler(private val listener: SSApi.OnSSApiCounterDetailSetListener, private val key: String) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        do {
            if (httpOk && response.isNotEmpty()) {
                success = true
            }
        } while(false)

        // On failure the body is replaced by null, while key is passed in both cases.
        listener.onSSApiCounterDetailSet(success, key, if (success) response else null)
    }
}
