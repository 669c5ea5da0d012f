/*
 * Runs an OAuth authorization-code sign-in through AppAuth in a browser or Custom Tab and returns
 * the resulting access token to whoever started this activity for a result. Callers build the
 * launch intent with createIntent, which stores the request as JSON. onCreate restores that
 * request from saved state or from the launch extras. The first onResume opens the browser and
 * sets authStarted so later resumes do not open it again. The browser outcome comes back through
 * authLauncher into handleAuthResult, which either exchanges the code for tokens or finishes with
 * an error, and every finish path sets a result before clearing the auth state held by
 * PinkfongIdManager.
 */
package kr.co.sysavan.pinkfongid

import android.annotation.SuppressLint
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationManagementActivity
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.NoClientAuthentication
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse

class PIDManagementActivity : AppCompatActivity() {
    companion object Starter {
        private const val EXTRA_AUTH_REQUEST = "authRequest"
        private const val EXTRA_FAILED = "extrafailed"

        private const val RC_AUTH = 100

        private const val TAG_STATE_AUTH_STARTED = "authStarted"
        /**
         * Same value as EXTRA_AUTH_REQUEST, so restoreState can read the request with one key from
         * either the launch extras or the saved instance state.
         */
        private const val TAG_STATE_AUTH_REQUEST = "authRequest"

        /**
         * The request travels as its JSON serialization, and restoreState parses it back; if it is
         * missing or unparseable, the activity finishes at once.
         */
        fun createIntent(context: Context?, authRequest: AuthorizationRequest): Intent {
            return Intent(context, PIDManagementActivity::class.java).apply {
                putExtra(EXTRA_AUTH_REQUEST, authRequest.jsonSerializeString())
            }
        }
    }

    /**
     * Fixed to true, so the flow is launched through authLauncher; the pending-intent code in
     * onNewIntent, onResume and onActivityResult runs only when this is false.
     */
    private val useActivityResults: Boolean = true
    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity reaches STARTED. Any result code other than RESULT_CANCELED counts as
     * success here, and handleAuthResult still checks the returned data.
     */
    private val authLauncher = registerForActivityResult(StartActivityForResult(), {
        handleAuthResult(it.resultCode != Activity.RESULT_CANCELED, it.data)
    })

    /**
     * Set once handleAuthResult starts processing a real result; from then on onBackPressed
     * swallows back presses while the exchange or error handling runs.
     */
    private var resultReceived = false
    /**
     * Saved and restored across recreation so that a recreated activity does not launch the
     * browser a second time.
     */
    private var authStarted = false
    private lateinit var authRequest: AuthorizationRequest

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Saved state takes priority when present. On first creation the launch extras are used
        // instead, which works because both store the request under the same key. A null bundle
        // makes restoreState finish.
        savedInstanceState?.let { restoreState(it) }
            ?: restoreState(intent.extras)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)

        outState.putBoolean(TAG_STATE_AUTH_STARTED, authStarted)
        outState.putString(TAG_STATE_AUTH_REQUEST, authRequest.jsonSerializeString())
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (!useActivityResults) {
            setIntent(intent)
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    override fun onResume() {
        super.onResume()

        if (authStarted && !useActivityResults && intent.hasExtra(EXTRA_FAILED)) {
            handleAuthResult(intent.getBooleanExtra(EXTRA_FAILED, false), intent)
        }

        // Once the flow has been launched, later resumes, such as returning from the browser, only
        // wait for the result.
        if (authStarted) {
            return
        }

        val authService = PinkfongIdManager.authService
        // The Custom Tab is restricted: no sharing, bookmarks, downloads, instant apps or hand-off
        // to an external handler, and background interaction is disabled.
        val builder = authService.createCustomTabsIntentBuilder(authRequest.toUri())
            .setShowTitle(true)
            .setUrlBarHidingEnabled(true)
            .setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            .setInstantAppsEnabled(false)
            .setBookmarksButtonEnabled(false)
            .setDownloadButtonEnabled(false)
            .setSendToExternalDefaultHandlerEnabled(false)
            .setBackgroundInteractionEnabled(false)
        val customTabsIntent = builder.build()

        // Tells the browser which app opened the authorization page
        customTabsIntent.intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://$packageName"))

        // buildAuthIntent keeps these tab options only if the chosen browser supports Custom Tabs;
        // otherwise it uses a plain ACTION_VIEW.
        val authIntent = buildAuthIntent(authRequest, customTabsIntent)
        if (useActivityResults) {
            // AuthorizationManagementActivity opens the browser and reports its outcome back
            // through authLauncher.
            authLauncher.launch(AuthorizationManagementActivity.createStartForResultIntent(this, authRequest, authIntent))
        } else {
            // CLEAR_TOP together with SINGLE_TOP brings back this instance through onNewIntent
            // instead of starting a new one, and onNewIntent then replaces the intent that
            // onResume inspects.
            val failIntent = Intent(this, PIDManagementActivity::class.java).apply {
                putExtra(EXTRA_FAILED, true)
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }
            val completeIntent = Intent(this, PIDManagementActivity::class.java).apply {
                putExtra(EXTRA_FAILED, false)
                setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            val pendingFailedIntent = PendingIntent.getActivity(this, 0, failIntent, 0)
            val pendingCompleteIntent = PendingIntent.getActivity(this, 0, completeIntent, 0)

            startActivity(
                AuthorizationManagementActivity.createStartIntent(
                    this,
                    authRequest,
                    authIntent,
                    pendingFailedIntent,
                    pendingCompleteIntent
                )
            )
        }

        // Set only after the launch, so the resume that follows the browser's return skips the
        // launch block above.
        authStarted = true
    }

    /**
     * A null bundle, or a missing or unparseable request, ends the activity without setResult, so
     * the caller sees RESULT_CANCELED with no data.
     */
    private fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null) {
            PinkfongIdManager.logTag.warn("No stored state - unable to handle response")
            finish()
            return
        }

        try {
            val authRequestJson = savedInstanceState.getString(TAG_STATE_AUTH_REQUEST)
            // The !! turns a missing string into an exception, which the catch treats the same as
            // malformed JSON.
            authRequest = AuthorizationRequest.jsonDeserialize(authRequestJson!!)
        } catch (ex: Throwable) {
            finish()
            return
        }

        // Launch extras from createIntent never carry this key, so on first creation it defaults
        // to false and the first onResume starts the flow.
        authStarted = savedInstanceState.getBoolean(TAG_STATE_AUTH_STARTED, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // RC_AUTH is matched only when activity results are off; in the default mode, results
        // arrive through authLauncher instead.
        if (!useActivityResults && requestCode == RC_AUTH) {
            handleAuthResult(resultCode != Activity.RESULT_CANCELED, data)
        }
    }

    override fun onBackPressed() {
        if (resultReceived) {
            return
        }
        super.onBackPressed()
    }

    private fun exchangeCode(response: AuthorizationResponse) {
        PinkfongIdManager.logTag.info("Exchanging authorization code")
        // The token request uses NoClientAuthentication through performTokenRequest. The callback
        // hands both outcomes to launchCodeExchange, which judges success by the manager's
        // authorized state, not by the callback arguments.
        performTokenRequest(response.createTokenExchangeRequest()) { tokenResponse, exception ->
            launchCodeExchange(tokenResponse, exception)
        }
    }

    /**
     * Precedence: missing data counts as cancellation, a response with an authorization code goes to code exchange
     * even if an exception is present, then any exception, and otherwise a missing-state error.
     */
    private fun handleAuthResult(success: Boolean, data: Intent?) {
        // Canceled results take this path whatever their data, and the user-cancel error goes back
        // to the caller as RESULT_CANCELED through finishWithIntent.
        if (!success || data == null || data.extras == null) {
            PinkfongIdManager.logTag.info("Authorization flow canceled by user")
            val cancelError = AuthorizationException.fromTemplate(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW, null)
            finishWithIntent(cancelError.toIntent())
            return
        }

        // Set before any branch below so that back presses are ignored during both the exchange
        // and the error handling.
        resultReceived = true
        val response = AuthorizationResponse.fromIntent(data)
        val exception: AuthorizationException? = AuthorizationException.fromIntent(data)

        // Whichever of response and exception is present is recorded with the shared manager
        // before branching.
        if (response != null || exception != null) {
            PinkfongIdManager.recordAuthResult(response, exception)
        }

        if (response?.authorizationCode != null) {
            PinkfongIdManager.recordAuthResult(response, exception)
            exchangeCode(response)
            return
        }

        if (exception != null) {
            PinkfongIdManager.logTag.error("Authorization flow failed: ${exception.message}")
            finishWithError(exception)
            return
        }

        PinkfongIdManager.logTag.error("No authorization state retained - reauthorization required")
        // Reached when the data holds neither a response nor an exception; this is reported as
        // STATE_MISMATCH.
        val missingStateError = AuthorizationException.fromTemplate(AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH, null)
        finishWithIntent(missingStateError.toIntent())
    }

    /**
     * Unlike finishWithError and finishWithToken, this clears only the auth state and leaves the
     * session alone.
     */
    private fun finishWithIntent(intent: Intent) {
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
        PinkfongIdManager.clearAuthState()
    }

    private fun finishWithError(exception: AuthorizationException) {
        // Builds a new exception from the given one's type and code with no root cause before
        // sending it back as the result intent.
        val result = AuthorizationException.fromTemplate(exception, null)
        setResult(Activity.RESULT_CANCELED, result.toIntent())
        finish()
        PinkfongIdManager.clearSession()
        PinkfongIdManager.clearAuthState()
    }

    /**
     * The caller receives only the access token, under the extra key access_token. It is read
     * before clearSession and clearAuthState run.
     */
    private fun finishWithToken() {
        val responseData = Intent().apply {
            putExtra("access_token", PinkfongIdManager.tokenResponse.accessToken)
        }
        setResult(Activity.RESULT_OK, responseData)
        finish()
        PinkfongIdManager.clearSession()
        PinkfongIdManager.clearAuthState()
    }

    private fun performTokenRequest(
        request: TokenRequest,
        callback: AuthorizationService.TokenResponseCallback
    ) {
        PinkfongIdManager.authService.performTokenRequest(request, NoClientAuthentication.INSTANCE, callback)
    }

    private fun launchCodeExchange(response: TokenResponse?, exception: AuthorizationException?) {
        // Runs in the activity's lifecycle scope, so the coroutine is cancelled if the activity is
        // destroyed first. The result handling switches to the main thread because it sets the
        // result and finishes the activity.
        lifecycleScope.launch {
            PinkfongIdManager.exchangeAuthorizationCode(response, exception)
            withContext(Dispatchers.Main) {
                if (!PinkfongIdManager.isAuthorized()) {
                    PinkfongIdManager.logTag.error("Authorization Code exchange failed" + (exception?.errorDescription ?: ""))

                    // If the manager is not authorized but the token callback gave no exception,
                    // STATE_MISMATCH is reported instead.
                    val authError = exception ?: AuthorizationException.fromTemplate(AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH, null)
                    finishWithError(authError)
                } else {
                    finishWithToken()
                }
            }
        }
    }

    private fun buildAuthIntent(
        request: AuthorizationRequest,
        customTabsIntent: CustomTabsIntent
    ): Intent {
        val authService = PinkfongIdManager.authService
        // The browser chosen by the AuthorizationService decides which intent is used: the Custom
        // Tab intent when that browser supports tabs, otherwise a plain ACTION_VIEW. Either way,
        // the intent is pinned to that browser's package and pointed at the request URI.
        val authIntent = if (authService.browserDescriptor.useCustomTab) {
            customTabsIntent.intent
        } else {
            Intent(Intent.ACTION_VIEW)
        }
        authIntent.setPackage(authService.browserDescriptor.packageName)
        authIntent.setData(request.toUri())
        PinkfongIdManager.logTag.info(
            "Using ${authIntent.getPackage()} as browser for auth, custom tab = ${authService.browserDescriptor.useCustomTab}"
        )
        PinkfongIdManager.logTag.info("Initiating authorization request to ${request.configuration.authorizationEndpoint}")
        return authIntent
    }
}
