/*
 * Exercises UserRemoteImpl against a live IdServer: sign-in through the real sign-in screen, user
 * info, token refresh, logout, and refresh when the server is gone. Each Kotlin suspend method is
 * called from Java by handing it the continuation inside runBlocking. That runBlocking runs
 * through PidTestSupport.await, so the main looper keeps turning while it blocks. setUp configures
 * the manager freshly for every test, which starts every test signed out.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.remote.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kr.co.sysavan.pinkfongid.PIDManagementActivity;
import kr.co.sysavan.pinkfongid.PidTestSupport;
import kr.co.sysavan.pinkfongid.PinkfongIdManager;
import kr.co.sysavan.pinkfongid.membership.data.PidUserInfo;
import kr.co.sysavan.pinkfongid.membership.data.Result;
import kr.co.sysavan.pinkfongid.membership.data.State;
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest;
import kr.co.sysavan.pinkfongid.membership.data.request.Request;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import standin.pid.IdServer;

@RunWith(RobolectricTestRunner.class)
public class UserRemoteImplTest {
    /**
     * A request with no content, passed wherever the called method needs some request.
     */
    private final Request anyRequest = new Request() {};
    private IdServer ids;
    private UserRemoteImpl user;

    @Before
    public void setUp() throws Exception {
        ids = new IdServer();
        PidTestSupport.configure(ids);
        user = new UserRemoteImpl(PinkfongIdManager.INSTANCE);
    }

    @After
    public void tearDown() {
        ids.close();
    }

    /**
     * A suspend function as seen from Java: it takes the continuation and returns either the
     * result or the suspension marker, which is why the return type is Object.
     */
    private interface SuspendCall<T> {
        Object call(kotlin.coroutines.Continuation<? super T> continuation);
    }

    /**
     * runBlocking's block is itself a suspend lambda of (scope, continuation); that continuation
     * is forwarded to the call, and runBlocking waits for its value.
     */
    private static <T> T run(SuspendCall<T> call) throws Exception {
        return PidTestSupport.await(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> call.call(continuation)));
    }

    /** Signs in through the sign-in screen that login starts; returns the access token it hands back. */
    private String signIn() throws Exception {
        // A plain host activity; login starts the sign-in screen from it, and request code 7 must
        // come back on the started intent.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(run(c -> user.login(new LoginRequest(host, 7), c)));
        ShadowActivity.IntentForResult signIn = shadowOf(host).getNextStartedActivityForResult();
        assertEquals(7, signIn.requestCode);
        assertEquals(PIDManagementActivity.class.getName(), signIn.intent.getComponent().getClassName());
        return PidTestSupport.completeSignIn(signIn.intent).getResultIntent().getStringExtra("access_token");
    }

    @Test
    public void userInfoLoginTokenRefreshAndLogout() throws Exception {
        assertFalse(user.isLoggedIn());
        String first = signIn();
        assertTrue(user.isLoggedIn());

        // The expected info pairs the server's id for "user" with the name "user".
        PidUserInfo info = (PidUserInfo) run(c -> user.getUserInfo(anyRequest, c));
        assertEquals(new PidUserInfo(ids.userId("user"), "user"), info);

        // A refresh must give a token different from the sign-in one that the server still maps to
        // the same user.
        Result<String> refreshed = run(c -> user.refreshToken(anyRequest, c));
        String token = ((Result.Success<String>) refreshed).getData();
        assertNotEquals(first, token);
        assertEquals("user", ids.userOf(token));

        assertTrue(run(c -> user.logout(anyRequest, c)));
        assertFalse(user.isLoggedIn());
        // Once signed out, refresh still answers Success, only with null data instead of an Error.
        Result<String> signedOut = run(c -> user.refreshToken(anyRequest, c));
        assertNull(((Result.Success<String>) signedOut).getData());
    }

    @Test
    public void refreshFailsWhenTheIdServerCannotBeReached() throws Exception {
        signIn();
        // With the server closed, the refresh request cannot connect; that is reported as
        // PidAccessTokenFreshFail, and the session stays signed in.
        ids.close();

        Result<String> refreshed = run(c -> user.refreshToken(anyRequest, c));

        assertEquals(State.PidAccessTokenFreshFail, ((Result.Error) refreshed).getError());
        assertTrue(user.isLoggedIn());
    }
}
