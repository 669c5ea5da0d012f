package kr.co.sysavan.sspatcher

/**
 * 플레이어 메타 정보를 조회하는 API 콜 수행 후 후속 처리
 */
internal class PlayerGetMetaResponseHandler(private val listener: SSApi.OnSSApiPlayerGetMetaListener) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        do {
            if (httpOk && response.isNotEmpty()) {
                success = true
            }
        } while(false)

        // The raw body is passed on unparsed; on failure the listener gets null instead of the
        // body.
        listener.onSSApiPlayerGetMeta(success, if (success) response else null)
    }
}
