/*
 * Client for a player-account web service, with one instance per normalized realm name. initialize
 * must run first, because it sets the shared application context that the per-realm
 * SharedPreferences file and every request use. A register or login call fills the in-memory
 * public and private keys. They come either from the realm's preferences, with no network and the
 * listener called at once, or from the server's JSON reply, which is then written back to
 * preferences. Meta, info and unregister calls send those in-memory fields, so a register or login
 * must run first on the same instance. Each request goes through ServiceApi.createHttpRequestTask
 * with a handler that turns the reply into a listener or callback call.
 */
package kr.co.sysavan.api

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import kr.co.sysavan.sspatcher.Logger
import kr.co.sysavan.sspatcher.SSUDID
import okhttp3.FormBody
import org.json.JSONException
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadPoolExecutor

class SSSApiPlayer private constructor(realmName: String) {
    /**
     * Normalized realm from getInstance (trimmed, lowercased). It names this instance's
     * preferences file and is sent as "realm" in register requests. An empty value makes every
     * preference read or write throw.
     */
    private val realm: String = realmName
    /**
     * Within this class it is only read by getTaskExecutor. setTaskExecutor and
     * setThreadPoolExecutor both overwrite it.
     */
    private var taskExecutor: ThreadPoolExecutor? = null
    /**
     * Every endpoint is formatted as "%s/path/", so the base should not end with a slash: base B
     * gives B/login/, while B/ would give B//login/. It starts equal to PLAYER_URL, and setUrl
     * replaces it.
     */
    private var apiUrl = "https://live.game-backend.example"
    /**
     * Session state for this realm. A register or login fills it, from preferences or the server
     * reply, and playerLogout blanks it. Request methods read these fields directly rather than
     * through the fallback getters below.
     */
    private var publicKey: String = ""
    private var privateKey: String = ""
    /**
     * The name and email also change on a successful playerSetInfo or playerGetInfo, but only in
     * memory.
     */
    private var playerName: String = ""
    private var playerEmail: String = ""

    /**
     * Reads from this realm's preferences file and returns defVal when the key is absent.
     */
    private fun getPrefString(key: String, defVal: String): String {
        val pref = this.getPreferenceByRealm() ?: return defVal
        return pref.getString(key, defVal) ?: defVal
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk later, so a read right
     * after this call already sees the value.
     */
    private fun setPrefString(key: String, value: String) {
        val pref = this.getPreferenceByRealm() ?: return
        val editor = pref.edit() ?: return
        editor.putString(key, value)
        editor.apply()
    }

    /**
     * Removes the key entirely, unlike playerUnRegister, which stores empty strings. A key that is
     * not present skips the edit.
     */
    private fun clearPref(key: String) {
        val pref = this.getPreferenceByRealm() ?: return
        if (!pref.contains(key)) {
            return
        }
        val editor = pref.edit()
        editor.remove(key)
        editor.apply()
    }

    /**
     * The file name is PREF_NAME plus "_" and the realm, so realm "abc" uses
     * "SSApiPlayerPref_abc". Each realm therefore keeps its own keys, provider ids and device id.
     */
    private fun getPreferenceByRealm(): SharedPreferences? {
        if (this.realm.isEmpty()) {
            throw IllegalStateException("Developer bug")
        }

        var prefName = PREF_NAME
        prefName += "_" + this.realm

        return context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
    }

    fun getTaskExecutor(): ThreadPoolExecutor? {
        return taskExecutor
    }

    /**
     * Only requests built after this call use the new base, since each method formats its URL from
     * apiUrl when it is called.
     */
    fun setUrl(apiBaseUrl: String) {
        this.apiUrl = apiBaseUrl
    }

    fun connectKakaoSendPayment(
        userId: String, clientId: String, platform: String, os: String, price: String, currency: String, contryIso: String,
        listener: OnSSSApiConnectKakaoSendPaymentListener) {

        // Every field is optional: empty strings are left out of the form, so with price "" the
        // server gets no price field. Only the HTTP outcome decides the listener's result, because
        // KakaoPaymentResponseHandler ignores the body.
        val url = String.format("%s/connect/kakao/payment/", this.apiUrl)

        val builder = FormBody.Builder()

        if (userId.isNotEmpty()) builder.add("user_id", userId)
        if (clientId.isNotEmpty()) builder.add("client_id", clientId)
        if (platform.isNotEmpty()) builder.add("platform", platform)
        if (os.isNotEmpty()) builder.add("os", os)
        if (price.isNotEmpty()) builder.add("price", price)
        if (currency.isNotEmpty()) builder.add("currency", currency)
        if (contryIso.isNotEmpty()) builder.add("country_iso", contryIso)

        ServiceApi.createHttpRequestTask(context, url, builder.build(), KakaoPaymentResponseHandler(listener))
    }

    fun playerGetMetaByKakaoId(userId: String, clientId: String, key: String, tag: String, listener: OnSSSApiPlayerGetMetaByConnectIdListener) {
        val url = String.format("%s/connect/kakao/meta/", this.apiUrl)

        val builder = FormBody.Builder()
        builder.add("key", key)
        builder.add("user_id", userId)
        builder.add("client_id", clientId)

        // _tag is added only when it is non-blank, but the untrimmed value is sent: " a " goes out
        // as " a ", while "  " is dropped. The listener gets this request tag back, not anything
        // from the reply.
        if (tag.trim().isNotEmpty()) {
            builder.add("_tag", tag)
        }

        ServiceApi.createHttpRequestTask(context, url, builder.build(), GetMetaByKakaoIdResponseHandler(listener, tag))
    }

    fun playerRegisterToKakao(userId: String, accToken: String, clientId: String, sdkVer: String, listener: OnSSSApiPlayerRegisterListener) {
        var publickey = this.getPrefString(PREF_PUBLIC_KEY, "")
        var privatekey = this.getPrefString(PREF_PRIVATE_KEY, "")
        var kakaoUserID = this.getPrefString(PREF_KAKAO_USERID, "")

        // The cached path needs both keys and a stored Kakao user id equal to userId. A login or
        // plain register stores no Kakao id, so after those this call still contacts the server.
        if (publickey.isNotEmpty() && privatekey.isNotEmpty() && kakaoUserID.isNotEmpty() && kakaoUserID == userId) {
            this.publicKey = publickey
            this.privateKey = privatekey
            this.playerName = this.getPrefString(PREF_PLAYER_INFO_NAME, "")

            Logger.log(TAG, "Already registered. Call listener with local data, user_id="+this.playerName)
            listener.onSSSApiPlayerRegistered(true, false)
            return
        }

        // The device id is generated once and stored in the realm's preferences, so later
        // register, login and unregister calls reuse the same value.
        var deviceId: String = this.getPrefString(PREF_DEVICE_ID, "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            this.setPrefString(PREF_DEVICE_ID, deviceId)
        }

        val url = String.format("%s/connect/kakao/register/", this.apiUrl)

        val realm: String = this.realm

        val builder = FormBody.Builder()
        builder.add("realm", realm)
        builder.add("user_id", userId)
        builder.add("access_token", accToken)
        builder.add("client_id", clientId)
        builder.add("sdkver", sdkVer)

        ServiceApi.createHttpRequestTask(context, url, builder.build(), object :HttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                // Handles the reply the same way as the other register handlers. The fields are
                // filled from the JSON, the keys, realm, name and the Kakao user id are stored,
                // and the result is reported.
                if (succ && body != null) {
                    var json: JSONObject? = null
                    var isNew = false

                    try {
                        // Only this constructor can throw inside the block. A body that is not a
                        // JSON object therefore leaves the fields unchanged and ends in the
                        // (false, false) call.
                        json = JSONObject(body)

                        // optString yields "" for a missing field, and no "success" flag is
                        // checked. Any JSON object counts as success here, and missing keys are
                        // stored as empty strings.
                        publicKey = json.optString("public_key")
                        privateKey = json.optString("private_key")
                        playerName = json.optString("name")
                        val r = json.optString("realm")
                        // A different realm in the reply is only logged. The local realm is what
                        // gets stored under PREF_REALM.
                        if (getRealm() != r) {
                            Log.e(TAG, "Realm is different [${getRealm()}] != [${r}]")
                        }
                        isNew = json.optBoolean("new")

                    } catch (ex: JSONException) {
                        json = null
                        ex.printStackTrace()
                    }

                    if (json != null) {
                        setPrefString(PREF_PUBLIC_KEY, publicKey)
                        setPrefString(PREF_PRIVATE_KEY, privateKey)
                        setPrefString(PREF_REALM, getRealm())
                        setPrefString(PREF_PLAYER_INFO_NAME, playerName)
                        // Storing the Kakao user id lets the next call with the same userId take
                        // the cached path above.
                        setPrefString(PREF_KAKAO_USERID, userId)

                        listener.onSSSApiPlayerRegistered(true, isNew)
                        return
                    }
                }

                listener.onSSSApiPlayerRegistered(false, false)
            }
        })
    }

    fun playerSetInfo(name: String, email: String, pw: String, oldpw: String, listener: OnSSSApiPlayerSetInfoListener) {
        val url = String.format("%s/set_info/", this.apiUrl)

        val builder = FormBody.Builder()
        // The in-memory privateKey identifies the player. Empty arguments are left out, so only
        // the given fields change on the server.
        builder.add("private_key", privateKey)
        if (name.isNotEmpty()) builder.add("name", name)
        if (email.isNotEmpty()) builder.add("email", email)
        if (pw.isNotEmpty()) builder.add("password", pw)
        if (oldpw.isNotEmpty()) builder.add("old_password", oldpw)

        ServiceApi.createHttpRequestTask(context, url, builder.build(), object :HttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    try {
                        val json = JSONObject(body)
                        val success = json.optBoolean("success", false)
                        if (success) {
                            // On success only the in-memory name and email change. Preferences
                            // keep the name from the last register or login, which getPlayerName
                            // reads only when the field is empty.
                            if (name.isNotEmpty()) {
                                playerName = name
                            }
                            if (email.isNotEmpty()) {
                                playerEmail = email
                            }
                            listener.onSSSApiPlayerSetInfo(true, null)
                            return
                        } else if (!json.isNull("message")) {
                            listener.onSSSApiPlayerSetInfo(false, json.getString("message"))
                            return
                        }
                    } catch (ex: Exception)
                    {}
                }

                // Reached on HTTP failure, a null or unparseable body, or a failure reply without
                // a message.
                listener.onSSSApiPlayerSetInfo(false, String.format("error"))
            }
        })
    }

    @Synchronized fun playerRegisterToFacebook(userId: String, accToken: String, clientId: String, listener: OnSSSApiPlayerRegisterListener) {
        // Both this check and the preference reads below throw for an empty realm. @Synchronized
        // locks this instance only, so it excludes just the other synchronized members of the same
        // realm.
        if (this.realm.isEmpty()) {
            throw IllegalStateException("Realm is empty")
        }

        val publickey: String = this.getPrefString(PREF_PUBLIC_KEY, "")
        val privatekey: String = this.getPrefString(PREF_PRIVATE_KEY, "")
        val facebookUserID: String = this.getPrefString(PREF_FACEBOOK_USERID, "")

        // Unlike the Kakao path, the stored Facebook id is only checked for being non-empty and is
        // not compared with userId. Any earlier Facebook registration in this realm takes the
        // cached path.
        if (publickey.isNotEmpty() && privatekey.isNotEmpty() && facebookUserID.isNotEmpty()) {
            this.publicKey = publickey
            this.privateKey = privatekey
            this.playerName = this.getPrefString(PREF_PLAYER_INFO_NAME, "")

            Logger.log(TAG, "Already registered. Call listener with local data, user_id=${this.playerName}")
            listener.onSSSApiPlayerRegistered(true, false)
            return
        }

        var deviceId = this.getPrefString(PREF_DEVICE_ID, "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            this.setPrefString(PREF_DEVICE_ID, deviceId)
        }

        Logger.log(TAG, String.format("device id = %s", deviceId))

        val url = String.format("%s/connect/facebook/register/", this.apiUrl)

        val realm: String = this.realm

        val builder = FormBody.Builder()
        builder.add("realm", realm)
        builder.add("user_id", userId)
        builder.add("access_token", accToken)
        builder.add("client_id", clientId)

        // Reply handling is the same as in playerRegisterToKakao: any JSON object counts as
        // success, and the fields stay unchanged when parsing fails.
        ServiceApi.createHttpRequestTask(context, url, builder.build(), object :HttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    var json: JSONObject? = null
                    var isNew = false

                    try {
                        json = JSONObject(body)

                        publicKey = json.optString("public_key")
                        privateKey = json.optString("private_key")
                        playerName = json.optString("name")
                        val r = json.optString("realm")
                        if (getRealm() != r) {
                            Log.e(TAG, "Realm is different [${getRealm()}] != [${r}]")
                        }
                        isNew = json.optBoolean("new")

                    } catch (ex: JSONException) {
                        json = null
                        ex.printStackTrace()
                    }

                    if (json != null) {
                        setPrefString(PREF_PUBLIC_KEY, publicKey)
                        setPrefString(PREF_PRIVATE_KEY, privateKey)
                        setPrefString(PREF_REALM, getRealm())
                        setPrefString(PREF_PLAYER_INFO_NAME, playerName)
                        // Storing the Facebook id enables the cached path above on the next call.
                        setPrefString(PREF_FACEBOOK_USERID, userId)

                        listener.onSSSApiPlayerRegistered(true, isNew)
                        return
                    }
                }

                listener.onSSSApiPlayerRegistered(false, false)
            }
        })
    }

    fun playerClearMeta(key: String, tag: String, listener: OnSSSApiPlayerClearMetaListener) {
        val url = String.format("%s/clear_meta/", this.apiUrl)

        val builder = FormBody.Builder()
        // The in-memory privateKey is sent as given, so it is empty unless a register or login ran
        // on this instance.
        builder.add("private_key", privateKey)
        builder.add("key", key)
        if (tag.trim().isNotEmpty()) {
            builder.add("_tag", tag)
        }

        // ClearMetaResponseHandler reports success only when the reply has "success": true and a
        // "prefix" field.
        ServiceApi.createHttpRequestTask(context, url, builder.build(), ClearMetaResponseHandler(listener, tag))
    }

    fun playerLogin(email: String, password: String, listener: OnSSSApiPlayerLoginListener) {
        val url = String.format("%s/login/", this.apiUrl)

        var deviceId = this.getPrefString(PREF_DEVICE_ID, "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            this.setPrefString(PREF_DEVICE_ID, deviceId)
        }

        val builder = FormBody.Builder()
        // Empty realm, email, password or device id values are left out of the form.
        if (!this.realm.isEmpty()) builder.add("realm", this.realm)
        if (!email.isEmpty()) builder.add("email", email)
        if (!password.isEmpty()) builder.add("password", password)
        if (!deviceId.isEmpty()) builder.add("device_id", deviceId)

        ServiceApi.createHttpRequestTask(context, url, builder.build(), object : HttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    try {
                        val json = JSONObject(body)
                        // Unlike the register handlers, a reply counts only with "success": true.
                        // In that case the keys, the local realm and the name are stored, but no
                        // provider user id, so the Kakao and Facebook cached paths still contact
                        // the server afterwards.
                        if (json.optBoolean("success")) {
                            publicKey = json.optString("public_key")
                            privateKey = json.optString("private_key")
                            val r = json.optString("realm")
                            if (getRealm() != r) {
                                Log.e(TAG, "Realm is different [${getRealm()}] != [${r}]")
                            }
                            playerName = json.optString("name")

                            setPrefString(PREF_PUBLIC_KEY, publicKey)
                            setPrefString(PREF_PRIVATE_KEY, privateKey)
                            setPrefString(PREF_REALM, getRealm())
                            setPrefString(PREF_PLAYER_INFO_NAME, playerName)

                            listener.onSSSApiPlayerLoggedin(true)
                            return
                        } else {
                            // The server's message goes only to the log; the listener just gets
                            // false.
                            val message = json.optString("message")

                            Logger.error("SSAPI", message)
                        }
                    } catch (ex: Exception) {

                    }
                }

                // Also reached when the body is not JSON, because the empty catch above falls
                // through to here.
                listener.onSSSApiPlayerLoggedin(false)
            }
        })
    }

    fun playerSetMetaExtension(key: String, value: JsonVar, tag: String, getKey: String, oper: String, listener: OnSSSApiPlayerSetMetaExtensionListener) {
        val url = String.format("%s/set_meta/", this.apiUrl)

        // the key sent as "getkey" and handed to the response handler; getKey replaces it when given
        var targetKey = key

        val builder = FormBody.Builder()
        // Any exception while building the form reports failure with the caller's tag and sends no
        // request.
        try {
            builder.add("value", value.getJsonString())
            builder.add("private_key", privateKey)
            builder.add("key", key)
            if (tag.trim().isNotEmpty()) {
                builder.add("_tag", tag)
            }
            if (getKey.trim().isNotEmpty()) {
                targetKey = getKey
            }
            if (oper.trim().isNotEmpty()) {
                builder.add("operator", oper)
            }
            // For example, key "score" with getKey "" sends getkey "score", while getKey "best"
            // sends getkey "best". The same targetKey goes to the response handler.
            builder.add("getkey", targetKey)

        } catch (ex: Exception) {
            listener.onSSSApiPlayerSetMetaExtension(false, null, tag)
            return
        }

        ServiceApi.createHttpRequestTask(context, url, builder.build(), SetMetaExtensionResponseHandler(listener, targetKey, tag))
    }

    fun playerSetMeta(key: String, value: JsonVar, listener: OnSSSApiPlayerSetMetaListener) {
        val url = String.format("%s/set_meta/", this.apiUrl)

        val builder = FormBody.Builder()
        try {
            // The value is the JsonVar's JSON text as stored: fromString("a") sends "a" including
            // its quotes, and fromNumber(5) sends 5.
            builder.add("value", value.getJsonString())
            builder.add("private_key", privateKey)
            builder.add("key", key)
        } catch (ex: Exception) {
            listener.onSSSApiPlayerSetMeta(false)
            return
        }

        ServiceApi.createHttpRequestTask(context, url, builder.build(), SetMetaResponseHandler(listener))
    }

    fun playerGetMeta(key: String, listener: OnSSSApiPlayerGetMetaListener) {
        // The query uses the in-memory publicKey, not getPublicKey, and inserts key as given. For
        // key "coins" the query ends in &key=coins. No form body is passed.
        val url = String.format("%s/get_meta?public_key=%s&key=%s", this.apiUrl, this.publicKey, key)
        ServiceApi.createHttpRequestTask(context, url, null, GetMetaResponseHandler(listener))
    }

    fun setTaskExecutor(executor: ThreadPoolExecutor?) {
        // Same effect as setThreadPoolExecutor, but without taking the instance lock.
        taskExecutor = executor
    }

    fun playerGetInfo(listener: OnSSSApiPlayerGetInfoListener) {
        val url = String.format("%s/get_info?public_key=%s", this.apiUrl, this.publicKey)
        ServiceApi.createHttpRequestTask(context, url, null, object : HttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    try {
                        // fromJsonString does not throw. A reply that is not a JSON object makes
                        // the cast inside getJSONObject throw instead, which lands in the catch
                        // and reports (false, null).
                        val json = JsonVar.fromJsonString(body)
                        val jobj = json.getJSONObject()
                        // Name and email are cached in memory only, with "" for missing fields.
                        playerName = jobj.optString("name")
                        playerEmail = jobj.optString("email")

                        listener.onSSSApiPlayerGetInfo(true, json)
                        return
                    } catch (t: Exception) {
                        Logger.error(TAG, "", t)
                    }
                }

                listener.onSSSApiPlayerGetInfo(false, null)
            }
        })
    }

    fun playerRegister(listener: OnSSSApiPlayerRegisterListener) {
        val publickey: String = this.getPrefString(PREF_PUBLIC_KEY, "")
        val privatekey: String = this.getPrefString(PREF_PRIVATE_KEY, "")

        // Both stored keys present counts as registered. No provider id is checked, so keys left
        // by any register or login flow in this realm take this path.
        if (publickey.isNotEmpty() && privatekey.isNotEmpty()) {
            this.publicKey = publickey
            this.privateKey = privatekey
            this.playerName = this.getPrefString(PREF_PLAYER_INFO_NAME, "")

            Logger.log(TAG, "Already registered. Call listener with local data, user_id=${this.playerName}")
            listener.onSSSApiPlayerRegistered(true, false)
            return
        }

        var deviceId = this.getPrefString(PREF_DEVICE_ID, "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            this.setPrefString(PREF_DEVICE_ID, deviceId)
        }

        val url = String.format("%s/register/", this.apiUrl)

        val realm: String = this.realm

        val builder = FormBody.Builder()
        // The device id is the only identity sent. The reply is handled as in
        // playerRegisterToKakao, but without storing a provider id.
        builder.add("realm", realm)
        builder.add("device_id", deviceId)

        ServiceApi.createHttpRequestTask(context, url, builder.build(), object :HttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    var json: JSONObject? = null
                    var isNew = false

                    try {
                        json = JSONObject(body)

                        publicKey = json.optString("public_key")
                        privateKey = json.optString("private_key")
                        playerName = json.optString("name")
                        val r = json.optString("realm")
                        if (getRealm() != r) {
                            Log.e(TAG, "Realm is different [${getRealm()}] != [${r}]")
                        }
                        isNew = json.optBoolean("new")

                    } catch (ex: JSONException) {
                        json = null
                        ex.printStackTrace()
                    }

                    if (json != null) {
                        setPrefString(PREF_PUBLIC_KEY, publicKey)
                        setPrefString(PREF_PRIVATE_KEY, privateKey)
                        setPrefString(PREF_REALM, getRealm())
                        setPrefString(PREF_PLAYER_INFO_NAME, playerName)

                        listener.onSSSApiPlayerRegistered(true, isNew)
                        return
                    }
                }

                listener.onSSSApiPlayerRegistered(false, false)
            }
        })
    }

    fun playerUnRegister(listener: OnSSSApiPlayerUnRegisterListener) {
        val url = String.format("%s/unregister/", this.apiUrl)

        var deviceId: String = this.getPrefString(PREF_DEVICE_ID, "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            this.setPrefString(PREF_DEVICE_ID, deviceId)
        }

        val builder = FormBody.Builder()
        // Sends the in-memory privateKey together with the device id, which is created here if it
        // does not exist yet.
        builder.add("private_key", privateKey)
        builder.add("device_id", deviceId)

        ServiceApi.createHttpRequestTask(context, url, builder.build(), object : HttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                // Only the HTTP outcome matters; the body is not read. Keys, realm and name are
                // overwritten with "", which the register methods treat as absent because they
                // check isNotEmpty. The in-memory keys, the provider ids and the device id stay as
                // they are.
                if (succ) {
                    setPrefString(PREF_PUBLIC_KEY, "")
                    setPrefString(PREF_PRIVATE_KEY, "")
                    setPrefString(PREF_REALM, "")
                    setPrefString(PREF_PLAYER_INFO_NAME, "")
                }

                listener.onSSSApiPlayerUnRegistered(succ)
            }
        })
    }

    @Synchronized fun playerLogout() {
        // Removes the keys, realm, name and all three provider user ids, then blanks the in-memory
        // fields, so the next register contacts the server. The device id, the stored Xiaomi app
        // and session ids, and the shared gXiaomiSessionID are kept.
        this.clearPref(PREF_PUBLIC_KEY)
        this.clearPref(PREF_PRIVATE_KEY)
        this.clearPref(PREF_REALM)
        this.clearPref(PREF_PLAYER_INFO_NAME)
        this.clearPref(PREF_KAKAO_USERID)
        this.clearPref(PREF_FACEBOOK_USERID)
        this.clearPref("SSAPI_XIAOMI_USERUID")

        this.publicKey = ""
        this.privateKey = ""
        this.playerName = ""
        this.playerEmail = ""
    }

    fun playerGetMetaByFacebookId(userId: String, clientId: String, key: String, tag: String, listener: OnSSSApiPlayerGetMetaByConnectIdListener) {
        // Same form and tag rules as playerGetMetaByKakaoId, sent to the Facebook meta path.
        val url = String.format("%s/connect/facebook/meta/", this.apiUrl)

        val builder = FormBody.Builder()
        builder.add("key", key)
        builder.add("user_id", userId)
        builder.add("client_id", clientId)

        if (tag.trim().isNotEmpty()) {
            builder.add("_tag", tag)
        }

        ServiceApi.createHttpRequestTask(context, url, builder.build(), GetMetaByFacebookIdResponseHandler(listener, tag))
    }

    private class SetMetaResponseHandler internal constructor(listener: OnSSSApiPlayerSetMetaListener) : HttpRequestTask.ResponseHandler {
        private val mListener: OnSSSApiPlayerSetMetaListener

        init {
            mListener = listener
        }

        override fun handleResponse(succ: Boolean, body: String?) {
            if (succ && body != null) {
                try {
                    val json = JSONObject(body)
                    // A failure reply must carry both "error" and "message". If either is missing,
                    // getString throws and the catch path reports false instead, so either way the
                    // listener gets false.
                    if (json.optBoolean("success")) {
                        mListener.onSSSApiPlayerSetMeta(true)
                    } else {
                        val errCode = json.getString("error")
                        val message = json.getString("message")
                        mListener.onSSSApiPlayerSetMeta(false)
                    }
                    return
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

            mListener.onSSSApiPlayerSetMeta(false)
        }
    }

    private class SetMetaExtensionResponseHandler internal constructor(listener: OnSSSApiPlayerSetMetaExtensionListener, key: String, tag: String) : HttpRequestTask.ResponseHandler {
        private val mListener: OnSSSApiPlayerSetMetaExtensionListener
        private val mKey: String
        private val mTag: String

        init {
            mListener = listener
            mKey = key
            mTag = tag
        }

        override fun handleResponse(succ: Boolean, body: String?) {
            if (succ && body != null) {
                try {
                    // No "success" flag is checked: any non-null body on HTTP success is passed on
                    // as a JsonVar with true. The tag returned is the request's tag, not one from
                    // the reply.
                    val json = JsonVar.fromJsonString(body)
                    mListener.onSSSApiPlayerSetMetaExtension(true, json, mTag)
                    return
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

            mListener.onSSSApiPlayerSetMetaExtension(false, null, mTag)
        }
    }

    private class GetMetaByKakaoIdResponseHandler internal constructor(listener: OnSSSApiPlayerGetMetaByConnectIdListener, tag: String) : HttpRequestTask.ResponseHandler {
        private val mTag: String?
        private val mListener: OnSSSApiPlayerGetMetaByConnectIdListener

        init {
            mListener = listener
            mTag = tag
        }

        /**
         * Any non-null body on HTTP success counts as success, and the whole reply is wrapped as a
         * JsonVar. The request tag is passed back unchanged.
         */
        override fun handleResponse(succ: Boolean, body: String?) {
            if (succ && body != null) {
                try {
                    val json = JsonVar.fromJsonString(body)
                    mListener.onSSSApiPlayerGetMetaByConnectId(true, json, mTag)
                    return
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

            mListener.onSSSApiPlayerGetMetaByConnectId(false, null, mTag)
        }
    }

    private class GetMetaByFacebookIdResponseHandler internal constructor(listener: OnSSSApiPlayerGetMetaByConnectIdListener, tag: String) : HttpRequestTask.ResponseHandler {
        private val mTag: String?
        private val mListener: OnSSSApiPlayerGetMetaByConnectIdListener

        init {
            mListener = listener
            mTag = tag
        }

        /**
         * Same behavior as GetMetaByKakaoIdResponseHandler.
         */
        override fun handleResponse(succ: Boolean, body: String?) {
            if (succ && body != null) {
                try {
                    val json = JsonVar.fromJsonString(body)
                    mListener.onSSSApiPlayerGetMetaByConnectId(true, json, mTag)
                    return
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }

            }

            mListener.onSSSApiPlayerGetMetaByConnectId(false, null, mTag)
        }
    }

    private class KakaoPaymentResponseHandler internal constructor(listener: OnSSSApiConnectKakaoSendPaymentListener) : HttpRequestTask.ResponseHandler {
        private val mListener: OnSSSApiConnectKakaoSendPaymentListener

        init {
            mListener = listener
        }

        override fun handleResponse(succ: Boolean, body: String?) {
            // The body is ignored; only the HTTP outcome is reported.
            mListener.onSSSApiConnectkakaoSendPayment(succ)
        }
    }

    private class GetMetaResponseHandler internal constructor(listener: OnSSSApiPlayerGetMetaListener) : HttpRequestTask.ResponseHandler {
        private val mListener: OnSSSApiPlayerGetMetaListener

        init {
            mListener = listener
        }

        override fun handleResponse(succ: Boolean, body: String?) {
            if (succ && body != null) {
                try {
                    // Any non-null body counts as success. If it is not JSON, the JsonVar holds a
                    // null value, and its getObjType reports Value.
                    val json = JsonVar.fromJsonString(body)
                    mListener.onSSSApiPlayerGetMeta(true, json)
                    return
                } catch (ex: Exception) {
                    Logger.error(TAG, "", ex)
                }

            }

            mListener.onSSSApiPlayerGetMeta(false, null)
        }
    }

    private class ClearMetaResponseHandler internal constructor(listener: OnSSSApiPlayerClearMetaListener, tag: String) : HttpRequestTask.ResponseHandler {
        private val mTag: String?
        private val mListener: OnSSSApiPlayerClearMetaListener

        init {
            mListener = listener
            mTag = tag
        }

        override fun handleResponse(succ: Boolean, body: String?) {
            if (succ && body != null) {
                try {
                    val json = JSONObject(body)
                    if (json.optBoolean("success")) {
                        // getString throws when "prefix" is missing, so {"success":true} alone is
                        // caught and reported as false.
                        val preFix = json.getString("prefix")
                        mListener.onSSSApiPlayerClearMeta(true, mTag)
                        return
                    }
                } catch (ex: Exception) {
                    Logger.error(TAG, "", ex)
                }

            }

            mListener.onSSSApiPlayerClearMeta(false, mTag)
        }
    }

    @Synchronized fun playerRegisterToXiaomi(appID: String, uid: String, sessionID: String, listener: OnSSSApiPlayerRegisterListener) {
        if (this.realm.isEmpty()) {
            throw IllegalStateException("Realm is empty")
        }

        val publickey: String = this.getPrefString(PREF_PUBLIC_KEY, "")
        val privatekey: String = this.getPrefString(PREF_PRIVATE_KEY, "")

        // The cached path also needs gXiaomiSessionID and a stored uid equal to uid.
        // gXiaomiSessionID lives only in memory, is shared by all realms and is set only by a
        // successful reply below. The first Xiaomi register after a process start therefore always
        // contacts the server.
        if (publickey.isNotEmpty() && privatekey.isNotEmpty() && gXiaomiSessionID.isNotEmpty()
                && this.getPrefString("SSAPI_XIAOMI_USERUID", "") == uid) {
            this.publicKey = publickey
            this.privateKey = privatekey
            this.playerName = this.getPrefString(PREF_PLAYER_INFO_NAME, "")

            Logger.log(TAG, "Already registered. Call listener with local data, user_id=${this.playerName}")
            listener.onSSSApiPlayerRegistered(true, false)
            return
        }

        var deviceId = this.getPrefString(PREF_DEVICE_ID, "")
        if (deviceId.isEmpty()) {
            deviceId = SSUDID.getSSUDID(context)
            this.setPrefString(PREF_DEVICE_ID, deviceId)
        }

        Logger.log(TAG, String.format("device id = %s", deviceId))

        val url = String.format("%s/connect/xiaomi/register/", this.apiUrl)

        val realm: String = this.realm

        val builder = FormBody.Builder()
        builder.add("realm", realm)
        // Unlike the other register flows, the identity comes as user_uid, session_string and
        // app_id.
        builder.add("user_uid", uid)
        builder.add("session_string", sessionID)
        builder.add("app_id", appID)

        ServiceApi.createHttpRequestTask(context, url, builder.build(), object :HttpRequestTask.ResponseHandler {
            override fun handleResponse(succ: Boolean, body: String?) {
                if (succ && body != null) {
                    var json: JSONObject? = null
                    var isNew = false

                    try {
                        json = JSONObject(body)

                        publicKey = json.optString("public_key")
                        privateKey = json.optString("private_key")
                        playerName = json.optString("name")
                        val r = json.optString("realm")
                        if (getRealm() != r) {
                            Log.e(TAG, "Realm is different [${getRealm()}] != [${r}]")
                        }
                        isNew = json.optBoolean("new")

                    } catch (ex: JSONException) {
                        json = null
                        ex.printStackTrace()
                    }

                    if (json != null) {
                        setPrefString(PREF_PUBLIC_KEY, publicKey)
                        setPrefString(PREF_PRIVATE_KEY, privateKey)
                        setPrefString(PREF_REALM, getRealm())
                        setPrefString(PREF_PLAYER_INFO_NAME, playerName)
                        // The stored uid is what the cached-path check above compares with.
                        setPrefString("SSAPI_XIAOMI_USERUID", uid)
                        setPrefString("SSAPI_XIAOMI_APPID", appID)
                        setPrefString("SSAPI_XIAOMI_SESSIONID", sessionID)

                        // Set after the preference writes. From now on in this process, any realm
                        // whose stored keys and uid match can take the cached path.
                        gXiaomiSessionID = sessionID

                        listener.onSSSApiPlayerRegistered(true, isNew)
                        return
                    }
                }

                listener.onSSSApiPlayerRegistered(false, false)
            }
        })
    }

    @Synchronized fun setThreadPoolExecutor(executor: ThreadPoolExecutor?) {
        taskExecutor = executor
    }

    @Synchronized fun getPublicKey(): String {
        // Falls back to the stored key when the in-memory one is empty, for example after a
        // restart before any register call. The fallback does not fill the field.
        return if (this.publicKey.isEmpty()) this.getPrefString(PREF_PUBLIC_KEY, "") else this.publicKey
    }

    @Synchronized fun getPrivateKey(): String {
        return if (this.privateKey.isEmpty()) this.getPrefString(PREF_PRIVATE_KEY, "") else this.privateKey
    }

    @Synchronized fun getPlayerName(): String {
        // Same fallback rule as getPublicKey, so a name changed by playerSetInfo wins over the
        // stored one once it is in memory.
        return if (this.playerName.isEmpty()) this.getPrefString(PREF_PLAYER_INFO_NAME, "") else this.playerName
    }

    @Synchronized fun getRealmName(): String {
        // Both getters return the normalized realm, for example "abc" for getInstance(" ABC ").
        return this.realm
    }

    @Synchronized fun getRealm(): String {
        return this.realm
    }

    interface OnSSSApiPlayerGetMetaByConnectIdListener {
        /**
         * tag is the request's tag, passed back unchanged by the Kakao and Facebook meta handlers,
         * on failure as well.
         */
        fun onSSSApiPlayerGetMetaByConnectId(succ: Boolean, json: JsonVar?, tag: String?)
    }

    interface OnSSSApiPlayerRegisterListener {
        /**
         * isNew is the reply's "new" flag. It is false on the cached path and on failure.
         */
        fun onSSSApiPlayerRegistered(succ: Boolean, isNew: Boolean)
    }

    interface OnSSSApiPlayerUnRegisterListener {
        fun onSSSApiPlayerUnRegistered(succ: Boolean)
    }

    interface OnSSSApiPlayerGetMetaListener {
        fun onSSSApiPlayerGetMeta(succ: Boolean, json: JsonVar?)
    }

    interface OnSSSApiPlayerSetMetaListener {
        fun onSSSApiPlayerSetMeta(succ: Boolean)
    }

    interface OnSSSApiPlayerSetMetaExtensionListener {
        fun onSSSApiPlayerSetMetaExtension(succ: Boolean, json:JsonVar?, tag: String?)
    }

    interface OnSSSApiPlayerClearMetaListener {
        fun onSSSApiPlayerClearMeta(succ: Boolean, tag: String?)
    }

    interface OnSSSApiPlayerLoginListener {
        fun onSSSApiPlayerLoggedin(succ: Boolean)
    }

    interface OnSSSApiPlayerGetInfoListener {
        fun onSSSApiPlayerGetInfo(succ: Boolean, json: JsonVar?)
    }

    interface OnSSSApiPlayerSetInfoListener {
        /**
         * failMessage is null on success, and otherwise the server's "message" or "error".
         */
        fun onSSSApiPlayerSetInfo(succ: Boolean, failMessage:String?)
    }

    interface OnSSSApiConnectKakaoSendPaymentListener {
        fun onSSSApiConnectkakaoSendPayment(succ: Boolean)
    }

    companion object {
        private const val TAG = "sssapi_player"

        /**
         * Combined with "_" and the realm by getPreferenceByRealm to form the per-realm file name.
         */
        private val PREF_NAME = "SSApiPlayerPref"

        private val PREF_DEVICE_ID = "SSAPI_DEVICE_ID"
        private val PREF_PUBLIC_KEY = "SSAPI_PUBLIC_KEY"
        private val PREF_PRIVATE_KEY = "SSAPI_PRIVATE_KEY"
        private val PREF_REALM = "SSAPI_REALM"

        private val PREF_PLAYER_INFO_NAME = "SSAPI_PLAYER_INFO_NAME"

        private val PREF_KAKAO_USERID = "SSAPI_KAKAO_USERID"
        private val PREF_FACEBOOK_USERID = "SSAPI_FACEBOOK_USERID"

        /**
         * initialize writes this to ServiceApi as the "player" version when the stored value is
         * lower.
         */
        private const val SSSAPI_PLAYER_FOR_ANDROID_VERSION = 1

        /**
         * PLAYER_URL equals apiUrl's starting value. Either constant can be passed to setUrl.
         */
        const val PLAYER_URL = "https://live.game-backend.example"
        const val PLAYER_TEST_URL = "https://staging.game-backend.example"

        /**
         * Set once by initialize. Any use before that throws UninitializedPropertyAccessException,
         * so initialize must come before requests or preference access.
         */
        private lateinit var context: Context

        /**
         * Holds one instance per normalized realm; in the code shown, entries are never removed.
         */
        private val realm2SSApiPlayer = ConcurrentHashMap<String, SSSApiPlayer>()

        /**
         * Shared by every realm and kept only in memory; see playerRegisterToXiaomi.
         */
        private var gXiaomiSessionID: String = ""

        @Synchronized fun getInstance(realmName: String): SSSApiPlayer {
            // Normalizing first means " Main " and "main" return the same instance. The lock on
            // the companion keeps two first calls from creating two instances. An all-blank name
            // gives realm "", whose instance throws on any preference access.
            var r: String = safeRealm(realm = realmName)

            val instance = realm2SSApiPlayer.get(r)
            if (instance != null) {
                return instance
            }

            val this_ = SSSApiPlayer(r)
            realm2SSApiPlayer[r] = this_
            return this_
        }

        @Synchronized fun initialize(c: Context) {
            // only the first call sets up the context
            if (!::context.isInitialized) {
                // Storing the application context means this static field holds no Activity or
                // Service context.
                context = c.applicationContext
                ServiceApi.initialize(context)

                var lastversion = ServiceApi.getLastVersion("player")
                // Only raises the stored version; a stored value of 1 or more is left as it is.
                if (lastversion < SSSAPI_PLAYER_FOR_ANDROID_VERSION) {
                    ServiceApi.setLastVersion("player", SSSAPI_PLAYER_FOR_ANDROID_VERSION)
                }
            }
        }

        private fun safeRealm(realm: String):String {
            // Locale.US makes lowercasing independent of the device locale, so "TITLE" becomes
            // "title" even under a Turkish locale, where it would otherwise get a dotless i.
            return realm.trim()
                    .lowercase(Locale.US)
        }
    }

    /**
     * Each handler turns one HttpRequestTask result into a call on its callback; a failed request or a
     * null body reports ok false.
     */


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
        /**
         * tag is the reply's "_tag" on success and the handler's defaultTag on failure.
         */
        fun onSSSApiPlayerSetMetaExtension(ok: Boolean, response: JsonVar?, tag: String)
    }

    interface ClearMetaCallback {
        /**
         * tag is the id that ClearMetaCallbackResponseHandler was built with, on success and on
         * failure.
         */
        fun onSSSApiPlayerClearMeta(ok: Boolean, tag: String)
    }

    interface PaymentCallback {
        fun onSSSApiConnectkakaoSendPayment(ok: Boolean)
    }

    /**
     * Same flow as GetMetaByFacebookIdCallbackResponseHandler; only the name of the id passed back on
     * failure differs.
     */
    class GetMetaByKakaoIdCallbackResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : GetMetaByConnectIdCallback
        private val kakaoId : String

        constructor(callback: GetMetaByConnectIdCallback, kakaoId: String) {
            this.callback = callback
            this.kakaoId = kakaoId
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            if (httpOk && response != null) {
                try {
                    // The body must be a JSON object; an array or a plain value makes this
                    // constructor throw, which reports failure with kakaoId. On success the tag is
                    // the reply's "_tag", or "" when absent, and the JsonVar is parsed again from
                    // the same text.
                    val jObj = JSONObject(response)
                    val tag = jObj.optString("_tag", "")
                    callback.onSSSApiPlayerGetMetaByConnectId(true, JsonVar.fromJsonString(response), tag)
                    return
                } catch (e: Exception) {
                    Logger.e("sssapi_player", "", e)
                }
            }
            callback.onSSSApiPlayerGetMetaByConnectId(false, null, kakaoId)
        }

    }
    class GetMetaByFacebookIdCallbackResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : GetMetaByConnectIdCallback
        private val facebookId : String

        constructor(callback: GetMetaByConnectIdCallback, facebookId: String) {
            this.callback = callback
            this.facebookId = facebookId
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            if (httpOk && response != null) {
                try {
                    // The same rule applies here: a non-object body fails and returns facebookId.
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

    class GetMetaCallbackResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : GetMetaCallback

        constructor(callback: GetMetaCallback) {
            this.callback = callback
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            if (httpOk && response != null) {
                try {
                    // Unlike the connect-id handlers, any non-null body counts as success, whether
                    // or not it is a JSON object.
                    callback.onSSSApiPlayerGetMeta(true, JsonVar.fromJsonString(response))
                    return
                } catch (e: Exception) {
                    Logger.e("sssapi_player", "", e)
                }
            }
            callback.onSSSApiPlayerGetMeta(false, null)
        }
    }

    class SetMetaCallbackResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : SetMetaCallback
        constructor(callback: SetMetaCallback) {
            this.callback = callback
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            try {
                // The reply needs "success": true. A false or missing flag, a non-object body or
                // an HTTP failure all give false, and exceptions are dropped without logging.
                if  (httpOk && response != null) {
                    val jObj = JSONObject(response)
                    if (jObj.optBoolean("success", false)) {
                        callback.onSSSApiPlayerSetMeta(true)
                        return
                    }
                }
            } catch (e: Exception) { }
            callback.onSSSApiPlayerSetMeta(false)
        }
    }

    class SetMetaExtensionCallbackResponseHandler : HttpRequestTask.ResponseHandler {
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
                        // On success the callback gets the metaJson given at construction, not the
                        // reply, along with the reply's "_tag" ("" if missing). Failures return
                        // defaultTag.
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

    class ClearMetaCallbackResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : ClearMetaCallback
        private val id: String
        constructor(callback: ClearMetaCallback, id: String) {
            this.callback = callback
            this.id = id
        }
        override fun handleResponse(httpOk: Boolean, response: String?) {
            // Only the HTTP outcome and a non-null body decide the result. Unlike
            // ClearMetaResponseHandler, the body is not parsed.
            callback.onSSSApiPlayerClearMeta(httpOk && response != null, id)
        }
    }

    class KakaoPaymentCallbackResponseHandler : HttpRequestTask.ResponseHandler {
        private val callback : PaymentCallback

        constructor(callback: PaymentCallback) {
            this.callback = callback
        }

        override fun handleResponse(httpOk: Boolean, response: String?) {
            try {
                if (httpOk && response != null) {
                    val jObj = JSONObject(response)
                    // Same rule as SetMetaCallbackResponseHandler: only a "success": true field counts.
                    if (jObj.optBoolean("success", false)) {
                        callback.onSSSApiConnectkakaoSendPayment(true)
                        return
                    }
                }
            } catch (e: Exception) { }
            // HTTP failure, a non-object body, or a missing or false flag all end here with false.
            callback.onSSSApiConnectkakaoSendPayment(false)
        }
    }
}
