/*
 * Tests PIDManagementActivity, which runs one sign-in against an IdServer started for each test
 * and reports the outcome as its activity result. start creates an authorization request from
 * PinkfongIdManager and launches the screen with it, and the screen starts
 * AuthorizationManagementActivity for a result, which started checks and returns. Each test feeds
 * a result back through receiveResult: a full authorization, a cancel, or a code the server never
 * issued. Success finishes with RESULT_OK and an access_token extra and leaves the manager signed
 * in; failure finishes with RESULT_CANCELED and an AuthorizationException in the result intent.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import standin.pid.IdServer;

@RunWith(RobolectricTestRunner.class)
public class PIDManagementActivityTest {
    private IdServer ids;

    @Before
    public void setUp() throws Exception {
        // A new IdServer for each test, so codes and tokens from one test are unknown to the next;
        // configure makes the sign-in use it.
        ids = new IdServer();
        PidTestSupport.configure(ids);
    }

    @After
    public void tearDown() {
        ids.close();
    }

    private ActivityController<PIDManagementActivity> start() {
        AuthorizationRequest request = PinkfongIdManager.INSTANCE.createAuthRequest();
        return Robolectric.buildActivity(PIDManagementActivity.class,
                PIDManagementActivity.Starter.createIntent(PidTestSupport.app(), request)).setup();
    }

    private static ShadowActivity.IntentForResult started(ActivityController<PIDManagementActivity> screen) {
        // Takes the first activity the screen started for a result and fails unless it is the
        // AuthorizationManagementActivity.
        ShadowActivity.IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
        assertEquals(AuthorizationManagementActivity.class.getName(), started.intent.getComponent().getClassName());
        return started;
    }

    @Test
    public void signInEndsWithAnAccessTokenFromTheIdServer() throws Exception {
        ActivityController<PIDManagementActivity> screen = start();
        ShadowActivity.IntentForResult started = started(screen);

        // Runs the authorization the started intent asks for and returns the management activity's
        // shadow with its result code and intent.
        ShadowActivity management = PidTestSupport.authorize(started.intent);
        shadowOf(screen.get()).receiveResult(started.intent, management.getResultCode(), management.getResultIntent());
        // The token exchange does not finish within receiveResult, so the test idles until the
        // screen finishes.
        PidTestSupport.idleUntil(() -> screen.get().isFinishing());

        assertEquals(Activity.RESULT_OK, shadowOf(screen.get()).getResultCode());
        String token = shadowOf(screen.get()).getResultIntent().getStringExtra("access_token");
        // The IdServer maps the returned token to the account that signed in, which here is
        // "user".
        assertEquals("user", ids.userOf(token));
        assertTrue(PinkfongIdManager.INSTANCE.isSignedIn());
    }

    @Test
    public void cancelledSignInEndsWithTheCancelError() {
        ActivityController<PIDManagementActivity> screen = start();
        ShadowActivity.IntentForResult started = started(screen);

        // A cancel arrives as RESULT_CANCELED with no data at all.
        shadowOf(screen.get()).receiveResult(started.intent, Activity.RESULT_CANCELED, null);

        assertTrue(screen.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        AuthorizationException error = AuthorizationException.fromIntent(shadowOf(screen.get()).getResultIntent());
        assertEquals(AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW, error);
        // The library's cancel error is wrapped into the app's own AuthCancelled type.
        assertTrue(PinkfongIDError.FACTORY.wrap(error) instanceof PinkfongIDError.AuthCancelled);
    }

    @Test
    public void codeTheServerRefusesEndsWithItsErrorAndNoSignIn() throws Exception {
        ActivityController<PIDManagementActivity> screen = start();
        ShadowActivity.IntentForResult started = started(screen);
        // The request is read back from the screen's "authRequest" extra, so the response carries
        // the request's own state and only the code is foreign.
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(
                screen.get().getIntent().getStringExtra("authRequest"));
        // The code was never issued by the server (e.g. already used): the exchange is refused.
        Uri redirect = Uri.parse(PidTestSupport.REDIRECT + "?code=unknown&state=" + request.state);
        Intent response = new net.openid.appauth.AuthorizationResponse.Builder(request).fromUri(redirect).build().toIntent();

        // The response itself looks successful; the refusal comes only when the code is exchanged
        // for a token.
        shadowOf(screen.get()).receiveResult(started.intent, Activity.RESULT_OK, response);
        PidTestSupport.idleUntil(() -> screen.get().isFinishing());

        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen.get()).getResultCode());
        AuthorizationException error = AuthorizationException.fromIntent(shadowOf(screen.get()).getResultIntent());
        assertNotNull(error);
        // The server's error code for the refused exchange is passed through in the
        // AuthorizationException.
        assertEquals("invalid_grant", error.error);
        assertFalse(PinkfongIdManager.INSTANCE.isSignedIn());
    }
}
