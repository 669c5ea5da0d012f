/*
 * Wraps a remote player, metadata, counter and event HTTP API for an Android app. Each public call
 * first asks SSPatcher.inst().isNetworkAvailable and fails its listener at once if that returns
 * false; otherwise it builds a URL and optional form fields and hands them to an HttpRequestTask.
 * That task's coroutine runs the request and feeds a ResponseHandler, which parses the JSON and
 * reports to the caller's listener. Player credentials (public key, private key, realm, name) live
 * both in fields and in the SharedPreferences file named by DefaultPrefConf: register and login
 * fill both, logout clears both, and unregister empties only the stored copies. setApplication
 * must run before other calls, and requests read the in-memory keys, so a register, login or
 * setPlayer call is needed in each process before keyed requests.
 */
package kr.co.sysavan.sspatcher

import android.app.Application
import android.text.TextUtils
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.FormBody
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException
import java.util.Locale
import java.util.TimeZone

/**
 * Normally reached through inst(), so every caller shares one set of credential fields and one
 * base URL.
 */
class SSApi {

    /**
     * lateinit: any preference access or network check before setApplication throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var application: Application
    /**
     * An empty string in these session fields means not loaded yet; the getters then fall back to
     * the stored preference, but request builders send the field as it is.
     */
    private var playerPublicKey: String = ""
    private var playerPrivateKey: String = ""
    private var playerName: String = ""
    private var playerEmail: String = ""
    private var playerRealm: String = ""
    /**
     * Read each time a URL is formatted, so setTestUrl affects only requests built after it.
     */
    private var apiUrl = "https://api.patchservice.example"

    /**
     * Reports (true, false) when stored credentials short-circuit the call, and (true, value of
     * the server's "new" flag) after a successful server registration.
     */
    interface OnSSApiPlayerRegisterListener {
        fun onSSApiPlayerRegistered(succ: Boolean, isNew: Boolean)
    }

    interface OnSSApiPlayerUnRegisterListener {
        fun onSSApiPlayerUnRegistered(succ: Boolean)
    }

    interface OnSSApiPlayerGetMetaListener {
        fun onSSApiPlayerGetMeta(succ: Boolean, obj: Any?)
    }

    interface OnSSApiPlayerSetMetaListener {
        fun onSSApiPlayerSetMeta(succ: Boolean)
    }

    interface OnSSApiPlayerClearMetaListener {
        /**
         * The tag given to playerClearMeta is echoed back unchanged, so a caller can match
         * overlapping requests.
         */
        fun onSSApiPlayerClearMeta(succ: Boolean, tag: String)
    }

    interface OnSSApiConnectKakaoSendPaymentListener {
        fun onSSApiConnectkakaoSendPayment(succ: Boolean)
    }

    interface OnSSApiPlayerSetMetaExtensionListener {
        fun onSSApiPlayerSetMetaExtension(succ: Boolean, obj: Any?, tag: String);
    }

    interface OnSSApiPlayerGetInfoListener {
        fun onSSApiPlayerGetInfo(succ: Boolean, obj: Any?)
    }

    interface OnSSApiPlayerSetInfoListener {
        /**
         * failMessage is "" on success, "network error" when offline, the server's "message" when
         * present, and otherwise "error".
         */
        fun onSSApiPlayerSetInfo(succ: Boolean, failMessage: String)
    }

    interface OnSSApiPlayerLoginListener {
        fun onSSApiPlayerLoggedin(succ: Boolean)
    }

    interface OnSSApiCounterDetailGetListener {
        fun onSSApiCounterDetailGet(succ: Boolean, key: String, obj: Any?)
    }

    interface OnSSApiCounterDetailSetListener {
        fun onSSApiCounterDetailSet(succ: Boolean, key: String, obj: Any?)
    }

    interface OnSSApiEventCheckListener {
        fun onSSApiEventCheck(succ: Boolean, count: Int)
    }

    interface OnSSApiEventListListener {
        fun onSSApiEventList(succ: Boolean, obj: Any?)
    }

    interface OnSSApiEventApplyListener {
        fun onSSApiEventApplied(succ: Boolean, count: Int)
    }

    interface OnSSApiPlayerGetMetaByConnectIdListener {
        /**
         * The tag is echoed back from the request, like the other tagged listeners.
         */
        fun onSSApiPlayerGetMetaByConnectId(succ: Boolean, obj: Any?, tag: String);
    }

    companion object {

        private const val LOG_TAG = "ssapi"
        /**
         * Name of the SharedPreferences file that every preference helper opens, with mode 0
         * (MODE_PRIVATE).
         */
        private const val DefaultPrefConf = "SSApiPreference"

        private lateinit var instance: SSApi

        @JvmStatic
        fun inst(): SSApi {
            // Creates the instance on the first call; later calls return that same object, so
            // state set through one caller is seen by all.
            if (!::instance.isInitialized) {
                instance = SSApi()
            }
            return instance
        }
    }

    /**
     * Local only, with no server call. SSAPI_DEVICE_ID is deliberately not removed, so a later
     * register, login or unregister sends the same device id.
     */
    fun playerLogout() {
        playerPublicKey = ""
        playerPrivateKey = ""
        playerRealm = ""
        playerName = ""
        playerEmail = ""

        clearPref("SSAPI_PUBLIC_KEY")
        clearPref("SSAPI_PRIVATE_KEY")
        clearPref("SSAPI_REALM")
        clearPref("SSAPI_PLAYER_INFO_NAME")
        clearPref("SSAPI_KAKAO_USERID")
        clearPref("SSAPI_FACEBOOK_USERID")
    }

    fun setApplication(app: Application) {
        application = app
    }

    private fun clearPref(key: String) {
        // Only writes when the key exists, so an absent key causes no editor commit; apply()
        // persists asynchronously but the in-memory preference map changes at once.
        val pref = application.getSharedPreferences(SSApi.DefaultPrefConf, 0)
        if (pref.contains(key))
        {
            val editor = pref.edit()
            editor.remove(key)
            editor.apply()
        }
    }

    fun setPrefString(key : String, value : String){
        // Public so other code can write into the same preference file; apply() makes the value
        // readable immediately and writes it to disk in the background.
        val pref = application.getSharedPreferences(SSApi.DefaultPrefConf, 0)
        val editor = pref.edit()
        editor.putString(key, value)
        editor.apply()
    }

    private fun getPrefString(key : String, defVal : String = "") : String{
        val pref = application.getSharedPreferences(SSApi.DefaultPrefConf, 0)
        // getString can still yield null if null was stored; the elvis keeps the result non-null
        // by returning defVal.
        return pref.getString(key, defVal) ?: defVal
    }

    fun getPublicKey() : String
    {
        // Prefers the session field and otherwise reads the stored key without caching it back.
        // After a restart this can return a stored key while requests, which read the field, still
        // send "".
        return if (playerPublicKey.isEmpty()) getPrefString("SSAPI_PUBLIC_KEY", "") else playerPublicKey
    }

    fun getPrivateKey() : String
    {
        // Same field-then-preference fallback as getPublicKey, again without filling the field.
        return if (playerPrivateKey.isEmpty()) getPrefString("SSAPI_PRIVATE_KEY", "") else playerPrivateKey
    }

    fun getPlayerName() : String
    {
        // Same fallback; note that playerSetInfo changes only the field, so the stored name can
        // lag behind it.
        return if (playerName.isEmpty()) getPrefString("SSAPI_PLAYER_INFO_NAME", "") else playerName
    }

    /**
     * Sets the session in memory only; nothing is persisted and the email is reset to "", so a
     * restart loses these values.
     */
    fun setPlayer(realm : String, privateKey: String, publicKey : String, name : String)
    {
        playerRealm = realm
        this.playerPrivateKey = privateKey
        this.playerPublicKey = publicKey;
        playerName = name;
        playerEmail = ""
    }


    /**
     * Sends a GET (no form data) with the private key from the field, so the player must be loaded
     * first.
     */
    fun eventApplyByEventId(eventId : Int, listener: OnSSApiEventApplyListener)
    {
        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application))
        {
            listener.onSSApiEventApplied(false, 0)
            return
        }

        val tz = TimeZone.getDefault()
        // rawOffset is in milliseconds and excludes daylight saving. For example UTC+9 gives
        // 32400000 / 1000 = 32400, sent as "+32400"; UTC-5 gives "-18000"; UTC gives "+0".
        val tzOffset = tz.rawOffset / 1000
        // Locale.US keeps the digits ASCII whatever the device locale is. The sign is always
        // included.
        val strTzOffset = String.format(Locale.US, "%+d", tzOffset)

        // Values are placed into the query string as given, with no URL encoding, so they must
        // already be URL-safe.
        val url = String.format(Locale.US, "%s/event/apply/?private_key=%s&event_id=%d&tz_offset=%s", apiUrl, playerPrivateKey, eventId, strTzOffset)
        val task = HttpRequestTask()
        // Passing null data makes HttpRequestTask issue a GET.
        task.setParam(url, null, EventApplyByEventIdResponseHandler(listener))
        task.request()
    }


    /**
     * Same endpoint as eventApplyByEventId, but sent as a POST form; for_public_key and
     * for_name_key are added only when non-empty, so "" means omit.
     */
    fun recommendEventApply(eventId : Int, forPublicKey : String, forNameKey : String, listener: OnSSApiEventApplyListener)
    {
        val patcher = SSPatcher.inst()

        if (!patcher.isNetworkAvailable(application))
        {
            listener.onSSApiEventApplied(false, 0)
            return
        }

        // No locale is needed here because the pattern holds only %s.
        val url = String.format("%s/event/apply/",apiUrl)

        val params = ArrayList<NameValuePair>()

        val tz = TimeZone.getDefault()
        val tzOffset = tz.rawOffset / 1000
        val strTzOffset = String.format(Locale.US, "%+d", tzOffset)

        params.add(BasicNameValuePair("tz_offset", strTzOffset))
        params.add(BasicNameValuePair("private_key", playerPrivateKey))
        // Locale.US keeps the event id in ASCII digits; for example 42 becomes "42".
        params.add(BasicNameValuePair("event_id", String.format(Locale.US,"%d",eventId)))
        if (!forPublicKey.isEmpty()) {
            params.add(BasicNameValuePair("for_public_key", forPublicKey))
        }
        if (!forNameKey.isEmpty()) {
            params.add(BasicNameValuePair("for_name_key", forNameKey))
        }

        val task = HttpRequestTask()
        task.setParam(url, params, RecommendEventApplyResponseHandler(listener))
        task.request()
    }

    fun eventCheck(eventId : Int, listener: OnSSApiEventCheckListener)
    {
        val patcher = SSPatcher.inst()

        if (!patcher.isNetworkAvailable(application))
        {
            listener.onSSApiEventCheck(false, 0)
            return
        }

        // Unlike the apply calls, this one identifies the player by public key, and the event id
        // is a path segment.
        val url = String.format(Locale.US, "%s/event/check/%d/?public_key=%s", apiUrl, eventId, playerPublicKey)

        val task = HttpRequestTask()
        task.setParam(url, null, EventCheckResponseHandler(listener))
        task.request()
    }


    fun counterDetailGet(key: String, listener: OnSSApiCounterDetailGetListener)
    {
        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application))
        {
            listener.onSSApiCounterDetailGet(false, key, null)
            return
        }

        // The counter key is a raw path segment, and this URL has no trailing slash, unlike most
        // others.
        val url = String.format("%s/counter/%s",apiUrl, key)

        val task = HttpRequestTask()
        task.setParam(url, null, CounterDetailGetResponseHandler(listener, key))
        task.request()
    }

    /**
     * POSTs to the same URL that counterDetailGet reads. value is always sent (for example -3
     * becomes "-3"); title and password are sent only when non-empty.
     */
    fun counterDetailSet(key : String, value : Int, title:String, password:String, listener: OnSSApiCounterDetailSetListener)
    {
        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application))
        {
            listener.onSSApiCounterDetailSet(false, key, null)
            return
        }

        val url = String.format("%s/counter/%s",apiUrl,key)

        val params = ArrayList<NameValuePair>()
        val strValue = String.format(Locale.US, "%d", value)
        params.add(BasicNameValuePair("value", strValue))

        if (!title.isEmpty())
        {
            params.add(BasicNameValuePair("title", title))
        }

        if (!password.isEmpty())
        {
            params.add(BasicNameValuePair("password", password))
        }

        val task = HttpRequestTask()
        task.setParam(url, params, CounterDetailSetResponseHandler(listener, key))
        task.request()
    }

    //카카오톡 계정으로 회원가입.
    fun playerRegisterToKakao(realm: String, userId: String,accToken: String,
                             clientId: String,sdkVer : String ,listener: OnSSApiPlayerRegisterListener) {
        // Looks for stored credentials first so an already registered device can skip the network.
        var publicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        var privateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        var realm2 = getPrefString("SSAPI_REALM", "")

        var loginedUserId = getPrefString("SSAPI_KAKAO_USERID", "")

        //퍼블릭,프라이빗,realm이 있다면 이미 등록이 된 상태이므로
        //리스너에 데이터를 바로 전달해준다
        if (publicKey.isNotEmpty() && privateKey.isNotEmpty() && realm2.isNotEmpty()
                && loginedUserId.isNotEmpty()) {

            this.playerPublicKey = publicKey
            this.playerPrivateKey = privateKey
            this.playerRealm = realm2
            this.playerName = getPrefString("SSAPI_PLAYER_INFO_NAME","")
            Logger.debug(LOG_TAG,"Already registered. Call listener with local data, user_id=$playerName");

            // Reports success with isNew false without any network traffic; the listener is called
            // synchronously on the caller's thread.
            listener.onSSApiPlayerRegistered(true,false)
            return
        }

        var patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerRegistered(false, false)
            return
        }

        // Generates the device id once via SSUDID and persists it; every later call reads the
        // stored value instead.
        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(application.applicationContext)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }

        // Declared outside the try so the request can still be built if filling the fields throws;
        // an exception here is swallowed and the request goes out with whatever was added.
        var url = ""
        val nameValuePair = ArrayList<NameValuePair>()
        try {
            url = String.format("%s/player/connect/kakao/register/", apiUrl)
            nameValuePair.add(BasicNameValuePair("realm", realm))
            nameValuePair.add(BasicNameValuePair("user_id", userId))
            nameValuePair.add(BasicNameValuePair("access_token", accToken))
            nameValuePair.add(BasicNameValuePair("client_id", clientId))
            nameValuePair.add(BasicNameValuePair("sdkver", sdkVer))
        } catch (e: Exception) {
        }

        val task = HttpRequestTask()
        task.setParam(url, nameValuePair, object : ResponseHandler {
            // Runs on the request coroutine's background thread, so the listener is called off the
            // main thread.
            override fun handleResponse(httpOk: Boolean, response: String) {
                if (httpOk && !response.isEmpty()) {
                    var isNew: Boolean

                    try {
                        // The constructor throws JSONException on a malformed body before any
                        // field is assigned. optString returns "" and optBoolean returns false for
                        // absent keys.
                        val json = JSONObject(response)
                        playerPublicKey = json.optString("public_key")
                        playerPrivateKey = json.optString("private_key")
                        playerName = json.optString("name")
                        playerRealm = json.optString("realm")
                        isNew = json.optBoolean("new")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        isNew = false
                    }

                    // All four values must be non-empty. For example, a body without "name" leaves
                    // playerName "" and reports (false, false) with nothing persisted, although
                    // the other three fields keep their new values in memory.
                    if(playerPublicKey.isNotEmpty() && playerPrivateKey.isNotEmpty() && playerRealm.isNotEmpty()
                            && playerName.isNotEmpty()){
                        setPrefString("SSAPI_PUBLIC_KEY",this@SSApi.playerPublicKey)
                        setPrefString("SSAPI_PRIVATE_KEY",this@SSApi.playerPrivateKey)
                        setPrefString("SSAPI_REALM",this@SSApi.playerRealm)
                        setPrefString("SSAPI_PLAYER_INFO_NAME",this@SSApi.playerName)

                        // Saving the Kakao user id is what lets the stored-credential check above
                        // succeed on the next call.
                        setPrefString("SSAPI_KAKAO_USERID",userId)

                        listener.onSSApiPlayerRegistered(true, isNew)
                        return
                    }
                }
                listener.onSSApiPlayerRegistered(false, false)
            }
        })
        task.request()
    }

    //확장버전 함수
    fun playerSetMetaExtension(key: String, value: String, tag : String, getKey : String, oper:String, listener: OnSSApiPlayerSetMetaExtensionListener) {
        // Shadows the parameter so it can be reassigned when blank.
        var getKey = getKey
        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerSetMetaExtension(false, null, tag)
            return
        }

        val url = String.format("%s/player/set_meta/", apiUrl)

        var params = ArrayList<NameValuePair>()
        try {
            params.add(BasicNameValuePair("value", value))
            params.add(BasicNameValuePair("private_key", playerPrivateKey))
            params.add(BasicNameValuePair("key", key))

            // A blank or whitespace-only tag is not sent, but the listener still receives the
            // original tag string.
            if (tag.trim().isNotEmpty()) {
                params.add(BasicNameValuePair("_tag", tag))
            }

            //getkey 없으면 그냥 key 값 넣어줌
            if (getKey.trim().isEmpty()) {
                // For example, key "score" with getKey "  " sends getkey "score".
                getKey = key
            }

            if (oper.trim().isNotEmpty()) {
                params.add(BasicNameValuePair("operator", oper))
            }

            // getkey is always sent, and the same value goes to the response handler.
            params.add(BasicNameValuePair("getkey", getKey))

        } catch (e: Exception) {
            // Any exception while building the fields fails the listener synchronously with no
            // request made.
            listener.onSSApiPlayerSetMetaExtension(false, null, tag)
            return
        }

        val task = HttpRequestTask()
        task.setParam(url, params, PlayerSetMetaExtensionResponseHandler(getKey, listener, tag))
        task.request()
    }


    //카카오톡 계정으로 로그인한 플레이어의 메타 읽기
    fun playerGetMetaByKakaoId(userId : String, clientId : String, key: String, tag: String, listener: OnSSApiPlayerGetMetaByConnectIdListener) {

        // Reads another player's metadata by Kakao user and client id; no key of the current
        // player is sent.
        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }

        val url = String.format("%s/player/connect/kakao/meta/", apiUrl)

        var params = ArrayList<NameValuePair>()
        try {
            params.add(BasicNameValuePair("key", key))
            params.add(BasicNameValuePair("user_id", userId))
            params.add(BasicNameValuePair("client_id", clientId))
            if (tag.trim().isNotEmpty()) {
                // Only non-blank tags reach the server; the listener is given the tag as passed
                // in.
                params.add(BasicNameValuePair("_tag", tag))
            }
        } catch (e: Exception) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }

        val task = HttpRequestTask()
        task.setParam(url, params, PlayerGetMetaByKakaoIdResponseHandler(listener, tag))
        task.request()
    }

    //페이스북 계정으로 로그인한 플레이어의 메타 읽기
    fun playerGetMetaByFacebookId(userId : String, clientId : String, key: String, tag: String, listener: OnSSApiPlayerGetMetaByConnectIdListener) {

        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }

        // Same shape as playerGetMetaByKakaoId, but with a different path and response handler.
        val url = String.format("%s/player/connect/facebook/meta/", apiUrl)

        var params = ArrayList<NameValuePair>()
        try {
            params.add(BasicNameValuePair("key", key))
            params.add(BasicNameValuePair("user_id", userId))
            params.add(BasicNameValuePair("client_id", clientId))
            if (tag.trim().isNotEmpty()) {
                params.add(BasicNameValuePair("_tag", tag))
            }
        } catch (e: Exception) {
            listener.onSSApiPlayerGetMetaByConnectId(false, null, tag)
            return
        }

        val task = HttpRequestTask()
        task.setParam(url, params, PlayerGetMetaByFacebookIdResponseHandler(listener, tag))
        task.request()
    }


    //페이스북 계정으로 회원가입.
    fun playerRegisterToFacebook(realm: String, userId: String,accToken: String,
                                clientId: String,listener: OnSSApiPlayerRegisterListener) {
        // Mirrors playerRegisterToKakao, except that it sends no sdkver field, uses the
        // SSAPI_FACEBOOK_USERID key and adds debug logging.
        var publicKey_ = getPrefString("SSAPI_PUBLIC_KEY", "")
        var privateKey_ = getPrefString("SSAPI_PRIVATE_KEY", "")
        var realm2 = getPrefString("SSAPI_REALM", "")
        var loginedUserId = getPrefString("SSAPI_FACEBOOK_USERID", "")

        //퍼블릭,프라이빗,realm이 있다면 이미 등록이 된 상태이므로
        //리스너에 데이터를 바로 전달해준다
        if (publicKey_.isNotEmpty() && privateKey_.isNotEmpty() && realm2.isNotEmpty()
                && loginedUserId.isNotEmpty()) {

            this.playerPublicKey = publicKey_
            this.playerPrivateKey = privateKey_
            this.playerRealm = realm2
            this.playerName = getPrefString("SSAPI_PLAYER_INFO_NAME","")
            Logger.debug(LOG_TAG,"Already registered. Call listener with local data, user_id=$playerName");

            listener.onSSApiPlayerRegistered(true,false)
            return
        }

        var patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            Logger.debug(LOG_TAG,"network is not activated.");
            listener.onSSApiPlayerRegistered(false, false)
            return
        }

        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(application.applicationContext)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }

        // Logs the device id at debug level.
        Logger.debug(LOG_TAG,String.format("device id = %s", deviceId))

        var url = ""
        val nameValuePair = ArrayList<NameValuePair>()
        try {
            url = String.format("%s/player/connect/facebook/register/", apiUrl)
            nameValuePair.add(BasicNameValuePair("realm", realm))
            nameValuePair.add(BasicNameValuePair("user_id", userId))
            nameValuePair.add(BasicNameValuePair("access_token", accToken))
            nameValuePair.add(BasicNameValuePair("client_id", clientId))

        } catch (e: Exception) {
        }

        val task = HttpRequestTask()
        task.setParam(url, nameValuePair, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                if (httpOk && !response.isEmpty()) {

                    var isNew: Boolean
                    try {
                        val json = JSONObject(response)
                        playerPublicKey = json.optString("public_key")
                        playerPrivateKey = json.optString("private_key")
                        playerName = json.optString("name")
                        playerRealm = json.optString("realm")
                        isNew = json.optBoolean("new")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        isNew = false
                    }

                    // The same all-four-non-empty rule as the Kakao registration decides between
                    // success and (false, false).
                    if(playerPublicKey.isNotEmpty() && playerPrivateKey.isNotEmpty() && playerRealm.isNotEmpty()
                            && playerName.isNotEmpty()){
                        setPrefString("SSAPI_PUBLIC_KEY",this@SSApi.playerPublicKey)
                        setPrefString("SSAPI_PRIVATE_KEY",this@SSApi.playerPrivateKey)
                        setPrefString("SSAPI_REALM",this@SSApi.playerRealm)
                        setPrefString("SSAPI_PLAYER_INFO_NAME",this@SSApi.playerName)

                        // Recording the Facebook user id enables the stored-credential shortcut on
                        // later calls.
                        setPrefString("SSAPI_FACEBOOK_USERID",userId)

                        listener.onSSApiPlayerRegistered(true, isNew)
                        return
                    }
                }
                listener.onSSApiPlayerRegistered(false, false)
            }
        })
        task.request()
    }


    //플레이어의 정보를 변경해준다(이름,이메일,비밀번호 변경 가능)
    fun playerSetInfo(name: String, email: String, pw: String, oldpw: String,
                      listener: OnSSApiPlayerSetInfoListener) {
        // The private key is always sent; name, email, pw and oldpw are sent only when non-empty,
        // so "" means leave unchanged.
        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerSetInfo(false, "network error")
            return
        }

        val url = String.format("%s/player/set_info/", apiUrl)

        var params = ArrayList<NameValuePair>()
        params.add(BasicNameValuePair("private_key", playerPrivateKey))

        if (name.isNotEmpty()) {
            params.add(BasicNameValuePair("name", name))
        }
        if (email.isNotEmpty()) {
            params.add(BasicNameValuePair("email", email))
        }
        if (pw.isNotEmpty()) {
            params.add(BasicNameValuePair("password", pw))
        }
        if (oldpw.isNotEmpty()) {
            params.add(BasicNameValuePair("old_password", oldpw))
        }

        val task = HttpRequestTask()
        task.setParam(url, params, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                if (httpOk && !response.isEmpty()) {
                    try {
                        val json = JSONObject(response)

                        // A missing "success" key counts as failure.
                        val success = json.optBoolean("success", false)
                        if (success) {
                            // Updates only the in-memory fields; SSAPI_PLAYER_INFO_NAME is not
                            // rewritten, so getPlayerName after a restart returns the older stored
                            // name.
                            if (name.isNotEmpty()) {
                                playerName = name
                            }
                            if (email.isNotEmpty()) {
                                playerEmail = email
                            }
                            listener.onSSApiPlayerSetInfo(true, "")
                            return
                        } else {
                            // Forwards the server's message only when the key is present and not
                            // JSON null; otherwise, or on a parse error, control falls through to
                            // the generic "error".
                            if (!json.isNull("message")) {
                                val message = json.getString("message")
                                listener.onSSApiPlayerSetInfo(false, message)
                                return
                            }
                        }
                    }catch(e:Exception){

                    }
                }
                listener.onSSApiPlayerSetInfo(false, "error")
            }
        })
        task.request()
    }


    /**
     * Email and password login; a device id is created and stored if none exists yet, then sent
     * with the form.
     */
    fun playerLogin(realm: String, email: String, password: String, listener: OnSSApiPlayerLoginListener) {

        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerLoggedin(false)
            return
        }

        val params = ArrayList<NameValuePair>()
        val url = String.format("%s/player/login/", apiUrl)

        var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(application.applicationContext)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }

        try {
            params.add(BasicNameValuePair("realm", realm))
            params.add(BasicNameValuePair("email", email))
            params.add(BasicNameValuePair("password", password))
            params.add(BasicNameValuePair("device_id", deviceId))

        } catch (e: Exception) {
            listener.onSSApiPlayerLoggedin(false)
            return
        }

        val task = HttpRequestTask()
        task.setParam(url, params, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                if (httpOk && !response.isEmpty()) {
                    try {
                        val json = JSONObject(response)
                        // optBoolean without a default treats a missing "success" as false.
                        val success = json.optBoolean("success")
                        if (success) {
                            // Stores whatever the server returned, even empty strings, because
                            // unlike the register flows there is no non-empty check here.
                            playerPublicKey = json.optString("public_key")
                            playerPrivateKey = json.optString("private_key")
                            playerRealm = json.optString("realm")
                            playerName = json.optString("name")

                            setPrefString("SSAPI_PUBLIC_KEY", playerPublicKey)
                            setPrefString("SSAPI_PRIVATE_KEY", playerPrivateKey)
                            setPrefString("SSAPI_REALM", playerRealm)
                            setPrefString("SSAPI_PLAYER_INFO_NAME", playerName)

                            listener.onSSApiPlayerLoggedin(true)
                            return
                        } else {
                            // The server's message is only logged; the listener receives just
                            // false.
                            val message = json.optString("message")
                            Logger.error("SSAPI", message)
                        }
                    } catch (e: Exception) {
                    }
                }
                listener.onSSApiPlayerLoggedin(false)

            }
        })

        task.request()
    }

    /**
     * No try block here; building the fields uses only literal names, so BasicNameValuePair cannot
     * throw for these.
     */
    fun playerClearMeta(key: String, tag: String, listener: OnSSApiPlayerClearMetaListener) {


        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerClearMeta(false, tag)
            return
        }

        val params = ArrayList<NameValuePair>()
        params.add(BasicNameValuePair("private_key", playerPrivateKey))

        params.add(BasicNameValuePair("key", key))

        // A blank tag is omitted from the form but still echoed to the listener.
        if (tag.trim().isNotEmpty())
        {
            params.add(BasicNameValuePair("_tag", tag))
        }

        val url = String.format("%s/player/clear_meta/", apiUrl)

        val obj = HttpRequestTask()
        obj.setParam(url, params, PlayerClearMetaResponseHandler(listener, tag))
        obj.request()
    }


    /**
     * Plain variant of playerSetMetaExtension with no tag, operator or getkey fields.
     */
    fun playerSetMeta(key: String, value: String, listener: OnSSApiPlayerSetMetaListener) {


        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerSetMeta(false)
            return
        }

        val url = String.format("%s/player/set_meta/", apiUrl)
        val params = ArrayList<NameValuePair>()

        try {
            params.add(BasicNameValuePair("value", value))
            params.add(BasicNameValuePair("private_key", playerPrivateKey))
            params.add(BasicNameValuePair("key", key))

        } catch (e: Exception) {
            listener.onSSApiPlayerSetMeta(false)
            return
        }

        val task = HttpRequestTask()
        task.setParam(url, params, PlayerSetMetaResponseHandler(listener))
        task.request()
    }

    fun playerGetMeta(key: String, listener: OnSSApiPlayerGetMetaListener) {

        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerGetMeta(false, null)
            return
        }

        // GET with the public key and key in the query as given; the player must be loaded first.
        val url = String.format("%s/player/get_meta?public_key=%s&key=%s",
                apiUrl, playerPublicKey, key)

        val task = HttpRequestTask()
        task.setParam(url, null, PlayerGetMetaResponseHandler(listener))
        task.request()
    }

    /**
     * Device-based registration. The stored-credential check needs only the three keys and no
     * provider user id, so credentials saved by login or by a Kakao or Facebook registration also
     * satisfy it.
     */
    fun playerRegister(realm: String, listener: OnSSApiPlayerRegisterListener) {
        var publicKey = getPrefString("SSAPI_PUBLIC_KEY", "")
        var privateKey = getPrefString("SSAPI_PRIVATE_KEY", "")
        var realm2 = getPrefString("SSAPI_REALM", "")

        if (publicKey.isNotEmpty() && privateKey.isNotEmpty() && realm2.isNotEmpty()) {

            this.playerPublicKey = publicKey
            this.playerPrivateKey = privateKey
            this.playerRealm = realm2
            this.playerName = getPrefString("SSAPI_PLAYER_INFO_NAME","")
            Logger.debug(LOG_TAG,"Already registered. Call listener with local data, user_id=$playerName");

            listener.onSSApiPlayerRegistered(true,false)
            return
        }

        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerRegistered(false, false)
            return
        }

        var deviceId= getPrefString("SSAPI_DEVICE_ID", "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(application.applicationContext)
            setPrefString("SSAPI_DEVICE_ID", deviceId)
        }

        val url = String.format("%s/player/register/", apiUrl)
        val nameValuePair = ArrayList<NameValuePair>()

        try {
            nameValuePair.add(BasicNameValuePair("realm", realm))
            // Unlike the provider registrations, this form sends the device id.
            nameValuePair.add(BasicNameValuePair("device_id", deviceId))
        } catch (e: Exception) {
        }

        val task = HttpRequestTask()
        task.setParam(url, nameValuePair, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                if (httpOk && !response.isEmpty()) {

                    var isNew: Boolean

                    try {
                        val json = JSONObject(response)
                        playerPublicKey = json.optString("public_key")
                        playerPrivateKey = json.optString("private_key")
                        playerName = json.optString("name")
                        playerRealm = json.optString("realm")
                        isNew = json.optBoolean("new")
                    } catch (e: JSONException) {
                        e.printStackTrace()
                        isNew = false
                    }

                    // Succeeds only if all four returned values are non-empty; otherwise reports
                    // (false, false) and stores nothing.
                    if (playerPublicKey.isNotEmpty() && playerPrivateKey.isNotEmpty() && playerRealm.isNotEmpty() && playerName.isNotEmpty()) {

                        setPrefString("SSAPI_PUBLIC_KEY", this@SSApi.playerPublicKey)
                        setPrefString("SSAPI_PRIVATE_KEY", this@SSApi.playerPrivateKey)
                        setPrefString("SSAPI_REALM", this@SSApi.playerRealm)
                        setPrefString("SSAPI_PLAYER_INFO_NAME", this@SSApi.playerName)

                        listener.onSSApiPlayerRegistered(true, isNew)
                        return
                    }
                }

                listener.onSSApiPlayerRegistered(false,false)
            }
        })
        task.request()
    }


    fun playerUnRegister(realm: String, listener: OnSSApiPlayerUnRegisterListener) {

        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable()) {
            listener.onSSApiPlayerUnRegistered(false)
            return
        }

        val url = String.format("%s/player/unregister/", apiUrl)
        val nameValuePair = ArrayList<NameValuePair>()

        try {
            // The device id lookup sits inside the try, so a failure from SSUDID or the
            // preferences fails the listener with no request made.
            var deviceId = getPrefString("SSAPI_DEVICE_ID", "")
            if (deviceId.isEmpty()) {
                deviceId = SSUDID.getSSUDID(application.applicationContext)
                setPrefString("SSAPI_DEVICE_ID", deviceId)
            }

            // Uses the in-memory private key, so the player must be loaded in this process.
            nameValuePair.add(BasicNameValuePair("private_key", playerPrivateKey))
            nameValuePair.add(BasicNameValuePair("device_id", deviceId))
        } catch (e: Exception) {
            listener.onSSApiPlayerUnRegistered(false)

            return
        }

        val task = HttpRequestTask()
        task.setParam(url, nameValuePair, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                // Only HTTP success is checked; the body is ignored.
                if (httpOk) {
                    // Writes empty strings instead of removing the keys; getPrefString returns ""
                    // either way, so the stored-credential checks fail afterwards. The in-memory
                    // fields and the stored provider user ids are left as they are.
                    setPrefString("SSAPI_PUBLIC_KEY", "");
                    setPrefString("SSAPI_PRIVATE_KEY", "");
                    setPrefString("SSAPI_REALM", "");
                    setPrefString("SSAPI_PLAYER_INFO_NAME", "");

                    listener.onSSApiPlayerUnRegistered(true)
                }
                else
                {
                    listener.onSSApiPlayerUnRegistered(false)
                }
            }
        })
        task.request()
    }



    /**
     * GET by public key; on success it refreshes playerName and playerEmail in memory.
     */
    fun playerGetInfo(listener: OnSSApiPlayerGetInfoListener) {

        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiPlayerGetInfo(false, null)
            return
        }

        val url = String.format("%s/player/get_info?public_key=%s", apiUrl, playerPublicKey)

        val task = HttpRequestTask()
        task.setParam(url, null, object : ResponseHandler {
            override fun handleResponse(httpOk: Boolean, response: String) {
                if (httpOk && !response.isEmpty()) {
                    try {
                        val json = JSONObject(response)

                        playerName = json.optString("name")
                        playerEmail = json.optString("email")

                        // obj is the raw response String, not the parsed JSONObject, so listeners
                        // must parse it again.
                        listener.onSSApiPlayerGetInfo(true, response)
                        return
                    } catch (ex: Exception) {
                    }

                }
                listener.onSSApiPlayerGetInfo(false, null)
            }
        })

        task.request()
    }

    /**
     * true selects the beta host and false the production host; only requests built afterwards are
     * affected.
     */
    fun setTestUrl(status: Boolean) {
        if (status) {
            apiUrl = "https://api-beta.patchservice.example"
        } else {
            apiUrl = "https://api.patchservice.example"
        }
    }


    /**
     * Sends the public key and realm from the fields; showAll becomes "true" or "false" in the all
     * parameter.
     */
    fun eventList(showAll: Boolean, listener: OnSSApiEventListListener)
    {
        val patcher = SSPatcher.inst()

        if (!patcher.isNetworkAvailable(application))
        {
            listener.onSSApiEventList(false, null)
            return
        }

        val tz = TimeZone.getDefault()
        val tzOffset = tz.rawOffset / 1000
        // Same seconds-based, always-signed offset as the event apply calls.
        val strTzOffset = String.format(Locale.US, "%+d", tzOffset)

        val url = String.format("%s/event/?public_key=%s&realm=%s&tz_offset=%s&all=%s",
                                    apiUrl, playerPublicKey, playerRealm, strTzOffset, showAll.toString())


        val task = HttpRequestTask()
        task.setParam(url, null, EventListResponseHandler(listener))
        task.request()
    }


    /**
     * Identified only by Kakao user and client id; price and the other values are sent as the
     * caller formatted them.
     */
    fun connectKakaoSendPayment(userId: String, clientId: String, platform: String,
                                os: String, price: String, currency: String, countryIso: String,
                                listener:  OnSSApiConnectKakaoSendPaymentListener)
    {
        val patcher = SSPatcher.inst()
        if (!patcher.isNetworkAvailable(application)) {
            listener.onSSApiConnectkakaoSendPayment(false)
            return
        }

        val url = String.format("%s/player/connect/kakao/payment/",apiUrl);
        val nameValuePairs = ArrayList<NameValuePair>()
        try {
            nameValuePairs.add(BasicNameValuePair("user_id", userId));
            nameValuePairs.add(BasicNameValuePair("client_id", clientId));
            nameValuePairs.add(BasicNameValuePair("platform", platform));
            nameValuePairs.add(BasicNameValuePair("os", os));
            nameValuePairs.add(BasicNameValuePair("price", price));
            nameValuePairs.add(BasicNameValuePair("currency", currency));
            nameValuePairs.add(BasicNameValuePair("country_iso", countryIso));
        } catch (e: Exception) {
            listener.onSSApiConnectkakaoSendPayment(false)
            return
        }

        val task = HttpRequestTask()
        task.setParam(url, nameValuePairs, ConnectKakaoSendPaymentResponseHandler(listener))
        task.request()
    }


    /**
     * When httpOk is false, response is always "".
     */
    interface ResponseHandler {
        fun handleResponse(httpOk: Boolean, response: String)
    }

    interface NameValuePair {
        val name: String
        val value: String?
    }

    /**
     * Rejects an empty name with IllegalArgumentException; every name passed in this class is a
     * non-empty literal.
     */
    private class BasicNameValuePair(n: String, v: String) : NameValuePair {
        override val name: String
        override val value: String

        init {
            if (TextUtils.isEmpty(n)) {
                throw IllegalArgumentException("Name must not be null")
            }
            this.name = n
            this.value = v
        }
    }

    /**
     * One task per request: setParam must be called before request(), and the fields are read
     * later inside the coroutine.
     */
    inner class HttpRequestTask
    {
        // null means a GET; any non-null list, even an empty one, makes a POST.
        private var requestData: List<NameValuePair>? = null
        private var requestUrl: String = ""
        private var response: ResponseHandler? = null

        fun setParam(url : String, data : List<NameValuePair>?, res : ResponseHandler)
        {
            requestData = data
            requestUrl = url
            response = res
        }

        //http 통신을 위해 스레드를 만들어 처리. 그 결과를 핸들러를 통해서 응답
        fun request()
        {
            // GlobalScope.launch uses the default dispatcher and is tied to no lifecycle.
            // request() returns immediately, and the handler and listener later run on a
            // background thread.
            GlobalScope.launch{
                try {
                    val requestBuilder = Request.Builder()
                    requestBuilder.url(requestUrl)

                    // An empty list still produces a POST with an empty form body.
                    requestData?.let {
                        var requestBody =  FormBody.Builder()

                        for(d in it) {
                            val key = d.name;
                            // A null value is sent as an empty string; FormBody form-encodes names
                            // and values.
                            val value = d.value ?: "";
                            requestBody.add(key, value);
                        }

                        requestBuilder.post(requestBody.build());
                    }

                    // execute() blocks the coroutine's thread until the response arrives or an
                    // IOException is thrown.
                    val httpResponse: Response = HttpClient.defaultClient.newCall(requestBuilder.build()).execute()

                    // isSuccessful covers codes 200 to 299; for example a 404 raises an
                    // IOException here, which leads to handleResponse(false, "").
                    if (!httpResponse.isSuccessful) {
                        throw IOException("Unexpected HTTP response: " + httpResponse.code + " " + httpResponse.message);
                    }

                    // A missing body is passed as "", which every handler in this class treats as
                    // failure.
                    response?.handleResponse(true, httpResponse.body?.string() ?: "")
                }
                catch (e :Exception)
                {
                    // Also catches exceptions thrown from the success call of the handler itself,
                    // so a listener that throws there receives a second, failing call.
                    Logger.debug(LOG_TAG, String.format("httpRequest exception : %s",e.message))

                    // Swallows any exception from the failure callback so nothing escapes the
                    // coroutine.
                    try {
                        response?.handleResponse(false, "")
                    }
                    catch (e :Exception){
                    }
                }
            }
        }
    }
}
