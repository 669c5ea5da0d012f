/*
 * Runs an OAuth authorization-code sign-in through AppAuth and keeps the resulting AuthState as
 * JSON in PIDAuthStateShareProvider. The in-memory authState first gathers the authorization
 * response (recordAuthResult) and then the token response (exchangeAuthorizationCode), and it is
 * stored once it is authorized. isSignedIn, userId, userNo and refreshAccessToken all parse the
 * stored state again instead of using authState. config must be set before any call that builds a
 * request or the service.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.util.Log
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kr.co.sysavan.sspatcher.SharedAppContext
import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceConfiguration
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenResponse
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

/**
 * The ID sign-in (OAuth code flow on AppAuth) and the signed-in session. The session is kept in the
 * PIDAuthStateShareProvider store, so the company's other apps can read it and hand theirs over.
 */
object PinkfongIdManager {
    /** The ID server and this app's client, set by the host app at start. */
    class Config(
        val authorizationEndpoint: Uri,
        val tokenEndpoint: Uri,
        val clientId: String,
        val redirectUri: Uri,
        val scope: String? = null,
        val connectionBuilder: ConnectionBuilder = DefaultConnectionBuilder.INSTANCE
    )

    object logTag {
        private const val TAG = "PinkfongID"
        fun info(msg: String) = Log.i(TAG, msg)
        fun warn(msg: String) = Log.w(TAG, msg)
        fun error(msg: String) = Log.e(TAG, msg)
    }

    /** Result of [refreshAccessToken]. */
    class RefreshResult(private val accessToken: String?, val exception: AuthorizationException?) {
        /**
         * Success means only that an access token came back. exception may be set either way, and
         * both are null when there was no session or nothing to refresh.
         */
        fun isSuccess() = accessToken != null
        fun accessToken() = accessToken
    }

    private const val KEY_AUTH_STATE = "auth_state"

    var config: Config? = null
        set(value) {
            field = value
            // Disposing the cached service here makes the next authService use the new config's
            // connection builder.
            clearSession()
        }

    val isEnabled: Boolean
        get() = config != null

    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private var service: AuthorizationService? = null
    /**
     * Built on first use and reused until clearSession disposes it; it throws while config is
     * unset.
     */
    val authService: AuthorizationService
        get() = service ?: AuthorizationService(
            SharedAppContext.get(),
            AppAuthConfiguration.Builder().setConnectionBuilder(requireConfig().connectionBuilder).build()
        ).also { service = it }

    /** The authorization in flight; the signed-in state is stored once the code exchange succeeds. */
    private var authState = AuthState()

    /**
     * Throws until a token response has been recorded in authState.
     */
    val tokenResponse: TokenResponse
        get() = authState.lastTokenResponse!!

    private fun requireConfig() = config ?: throw IllegalStateException("PinkfongIdManager is not configured")

    fun createAuthRequest(): AuthorizationRequest {
        val c = requireConfig()
        // Asks for a code response for the configured client and redirect URI; a null scope leaves
        // the scope out.
        return AuthorizationRequest.Builder(
            AuthorizationServiceConfiguration(c.authorizationEndpoint, c.tokenEndpoint),
            c.clientId, ResponseTypeValues.CODE, c.redirectUri
        ).setScope(c.scope).build()
    }

    /** Starts the sign-in screen; the caller gets its result under [requestCode]. */
    fun login(activity: Activity, requestCode: Int) {
        activity.startActivityForResult(PIDManagementActivity.createIntent(activity, createAuthRequest()), requestCode)
    }

    fun recordAuthResult(response: AuthorizationResponse?, exception: AuthorizationException?) {
        authState.update(response, exception)
    }

    suspend fun exchangeAuthorizationCode(response: TokenResponse?, exception: AuthorizationException?) {
        // When both are null there is nothing to record, so authState stays as it was.
        if (response == null && exception == null) return
        authState.update(response, exception)
        if (authState.isAuthorized) {
            // The provider write runs on the IO dispatcher, off the caller's thread.
            withContext(Dispatchers.IO) { saveSignedInState(authState) }
        }
    }

    fun isAuthorized(): Boolean = authState.isAuthorized

    fun clearAuthState() {
        authState = AuthState()
    }

    /** Ends the browser session of the authorization service; the signed-in state stays. */
    fun clearSession() {
        service?.dispose()
        service = null
    }

    /**
     * Reads the stored JSON; an empty value and one that doesn't parse both mean there is no
     * session.
     */
    private fun signedInState(): AuthState? =
        PIDAuthStateShareProvider.get(KEY_AUTH_STATE, "").takeIf { it.isNotEmpty() }
            ?.let { runCatching { AuthState.jsonDeserialize(it) }.getOrNull() }

    private fun saveSignedInState(state: AuthState?) {
        // A null state is written as an empty value, which signedInState reads as signed out.
        val kv = ContentValues().apply { put(KEY_AUTH_STATE, state?.jsonSerializeString() ?: "") }
        PIDAuthStateShareProvider.writeValues(kv, true)
        PIDAuthStateShareProvider.insertIntoAll(PIDAuthStateShareProvider.readAllValues())
    }

    fun isSignedIn(): Boolean = signedInState()?.isAuthorized == true

    /**
     * The claims are the second dot-separated part of the stored access token, the middle of
     * aaa.bbb.ccc; a token without that part, or one that doesn't decode, gives null.
     */
    private fun tokenClaims() = signedInState()?.accessToken?.split('.')?.getOrNull(1)
        ?.let { runCatching { Utils.decodeJsonPayload(it) }.getOrNull() }

    /**
     * 0 when there is no session or no readable claims; userNo gives an empty string in the same
     * cases.
     */
    fun userId(): Long = tokenClaims()?.optLong("user_id") ?: 0L

    fun userNo(): String = tokenClaims()?.optString("user_no") ?: ""

    suspend fun refreshAccessToken(): RefreshResult {
        val state = signedInState() ?: return RefreshResult(null, null)
        // AppAuth throws here when the state holds no refresh token, and that ends in the same
        // empty result as having no session.
        val request = runCatching { state.createTokenRefreshRequest() }.getOrElse { return RefreshResult(null, null) }
        return suspendCancellableCoroutine { continuation ->
            authService.performTokenRequest(request, NoClientAuthentication.INSTANCE) { response, exception ->
                state.update(response, exception)
                // The updated state is stored only when a token came back, so a failed refresh
                // leaves the stored session as it was.
                if (response != null) saveSignedInState(state)
                continuation.resume(RefreshResult(response?.accessToken, exception))
            }
        }
    }

    fun logout() {
        // Both the shared stored session and the in-memory sign-in are cleared; the cached service
        // is kept.
        saveSignedInState(null)
        clearAuthState()
    }

    /** Takes over a newer session that another of the company's apps holds. */
    suspend fun sync() = withContext(Dispatchers.IO) {
        val latest = PIDAuthStateShareProvider.queryLatestValues() ?: return@withContext
        // A missing own time counts as -1 and a missing latest time as 0, so a store with no time
        // still takes the latest values. For example, own 100 and latest 250 copies the latest in,
        // while own 250 and latest 100 keeps its own.
        val own = PIDAuthStateShareProvider.readAllValues().getAsLong("__UPDATE_TIME__") ?: -1L
        if ((latest.getAsLong("__UPDATE_TIME__") ?: 0L) > own) {
            PIDAuthStateShareProvider.writeValues(latest, false)
        }
    }
}
