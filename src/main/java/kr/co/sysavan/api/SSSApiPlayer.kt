package kr.co.sysavan.api

import kr.co.sysavan.sspatcher.Logger
import org.json.JSONObject

/**
 * Each handler turns one HttpRequestTask result into a call on its callback; a failed request or a
 * null body reports ok false, except in ClearMetaResponseHandler.
 */
class SSSApiPlayer {

    interface GetMetaCallback {
        /**
         * 사용자의 메타데이터 요청 콜백
         * @param response 사용자의 메타데이터 JSON String
         */
        fun onSSSApiPlayerGetMeta(ok: Boolean, response: JsonVar?)
    }

    interface GetMetaByConnectIdCallback {
        /**
         * Connect Id를 통한 사용자의 메타데이터 요청 콜백
         * @param response 사용자의 메타데이터 JSON String
         * @param connectId 성공시 응답의 _tag, 실패시 요청한 connect id
         */
        fun onSSSApiPlayerGetMetaByConnectId(ok: Boolean, response: JsonVar?, connectId: String)
    }

    interface SetMetaCallback {
        fun onSSSApiPlayerSetMeta(ok: Boolean)
    }

    interface SetMetaExtensionCallback {
        fun onSSSApiPlayerSetMetaExtension(ok: Boolean, response: JsonVar?, tag: String)
    }

    interface ClearMetaCallback {
        fun onSSSApiPlayerClearMeta(ok: Boolean, tag: String)
    }

    interface PaymentCallback {
        fun onSSSApiConnectkakaoSendPayment(ok: Boolean)
    }

    /**
     * Same flow as GetMetaByFacebookIdResponseHandler; only the name of the id passed back on
     * failure differs.
     */
    class GetMetaByKakaoIdResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : GetMetaByConnectIdCallback
        private val kakaoId : String

        constructor(callback: GetMetaByConnectIdCallback, kakaoId: String) {
            this.callback = callback
            this.kakaoId = kakaoId
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            if (httpOk && response != null) {
                try {
                    // The body is parsed here only to read _tag; a body that is not a JSON object
                    // falls through to the failure call with the requested id.
                    val jObj = JSONObject(response)
                    val tag = jObj.optString("_tag", "")
                    // If the callback itself throws, the exception is caught and the callback runs
                    // again with ok false.
                    callback.onSSSApiPlayerGetMetaByConnectId(true, JsonVar.fromJsonString(response), tag)
                    return
                } catch (e: Exception) {
                    Logger.e("sssapi_player", "", e)
                }
            }
            callback.onSSSApiPlayerGetMetaByConnectId(false, null, kakaoId)
        }

    }
    class GetMetaByFacebookIdResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : GetMetaByConnectIdCallback
        private val facebookId : String

        constructor(callback: GetMetaByConnectIdCallback, facebookId: String) {
            this.callback = callback
            this.facebookId = facebookId
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            if (httpOk && response != null) {
                try {
                    val jObj = JSONObject(response)
                    val tag = jObj.optString("_tag", "")
                    callback.onSSSApiPlayerGetMetaByConnectId(true, JsonVar.fromJsonString(response), tag)
                    return
                } catch (e: Exception) {
                    Logger.e("sssapi_player", "", e)
                }
            }
            callback.onSSSApiPlayerGetMetaByConnectId(false, null, facebookId)
        }
    }

    class GetMetaResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : GetMetaCallback

        constructor(callback: GetMetaCallback) {
            this.callback = callback
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            if (httpOk && response != null) {
                try {
                    // JsonVar catches its own parse errors, so any non-null body on HTTP success
                    // is reported as ok; the catch only sees exceptions from the callback.
                    callback.onSSSApiPlayerGetMeta(true, JsonVar.fromJsonString(response))
                    return
                } catch (e: Exception) {
                    Logger.e("sssapi_player", "", e)
                }
            }
            callback.onSSSApiPlayerGetMeta(false, null)
        }
    }

    class SetMetaResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : SetMetaCallback
        constructor(callback: SetMetaCallback) {
            this.callback = callback
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            try {
                if  (httpOk && response != null) {
                    val jObj = JSONObject(response)
                    // Success needs both HTTP ok and a "success": true field; a missing field, a
                    // non-object body or any exception reports false, unlogged.
                    if (jObj.optBoolean("success", false)) {
                        callback.onSSSApiPlayerSetMeta(true)
                        return
                    }
                }
            } catch (e: Exception) { }
            callback.onSSSApiPlayerSetMeta(false)
        }
    }

    class SetMetaExtensionResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : SetMetaExtensionCallback
        private val metaJson: String
        private val defaultTag: String

        constructor(callback: SetMetaExtensionCallback, metaJson: String, defaultTag: String) {
            this.callback = callback
            this.metaJson = metaJson
            this.defaultTag = defaultTag
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            try {
                if  (httpOk && response != null) {
                    val jObj = JSONObject(response)
                    if (jObj.optBoolean("success", false)) {
                        val tag = jObj.optString("_tag", "")
                        // The returned JsonVar holds the metaJson that was sent, not the response;
                        // only the tag comes from the response, empty if absent.
                        callback.onSSSApiPlayerSetMetaExtension(true, JsonVar.fromJsonString(metaJson), tag)
                        return
                    }
                }
            } catch (e: Exception) {
                Logger.e("sssapi_player", "", e)
            }
            callback.onSSSApiPlayerSetMetaExtension(false, null, defaultTag)
        }
    }

    class ClearMetaResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : ClearMetaCallback
        private val id: String
        constructor(callback: ClearMetaCallback, id: String) {
            this.callback = callback
            this.id = id
        }
        override fun handleResponse(httpOk: Boolean, response: String?) {
            // Reports true whatever httpOk and response are.
            callback.onSSSApiPlayerClearMeta(true, id)
        }
    }

    class KakaoPaymentResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : PaymentCallback

        constructor(callback: PaymentCallback) {
            this.callback = callback
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            try {
                if (httpOk && response != null) {
                    val jObj = JSONObject(response)
                    // Same rule as SetMetaResponseHandler: only a "success": true field counts.
                    if (jObj.optBoolean("success", false)) {
                        callback.onSSSApiConnectkakaoSendPayment(true)
                        return
                    }
                }
            } catch (e: Exception) { }
            callback.onSSSApiConnectkakaoSendPayment(false)
        }
    }
}
