/*
 * Turns the reply of the Kakao payment-assist call into one success flag and passes it to the
 * listener once per response.
 */
package kr.co.sysavan.sspatcher

import org.json.JSONObject

/**
 * 카카오톡 시나리오에서 결제를 보조해 주는 API 콜 수행 후 후속 처리
 */
internal class ConnectKakaoSendPaymentResponseHandler(private val listener: SSApi.OnSSApiConnectKakaoSendPaymentListener) : SSApi.ResponseHandler {
    override fun handleResponse(httpOk: Boolean, response: String) {
        var success = false
        do {
            if (httpOk && response.isNotEmpty()) {
                try {
                    val response_json = JSONObject(response)
                    success = response_json.optBoolean("success", false)
                } catch (e: Exception) {
                    // Unparsable JSON leaves success false; break only leaves the one-pass
                    // do-while, so the listener is still called.
                    break
                }
            }
        } while(false)

        listener.onSSApiConnectkakaoSendPayment(success)
    }
}
