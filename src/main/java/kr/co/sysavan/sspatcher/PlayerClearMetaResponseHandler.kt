package kr.co.sysavan.sspatcher

/**
 * 플레이어의 meta 값을 지우는 API 콜 수행 후 후속 처리
 */
internal class PlayerClearMetaResponseHandler(private val listener: SSApi.OnSSApiPlayerClearMetaListener, private val key: String) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        do {
            if (httpOk && response.isNotEmpty()) {
                success = true
            }
        } while(false)
        // The key given to the constructor is handed back unchanged so the caller can tell which
        // meta entry this answer is for.
        listener.onSSApiPlayerClearMeta(success, key)
    }
}
