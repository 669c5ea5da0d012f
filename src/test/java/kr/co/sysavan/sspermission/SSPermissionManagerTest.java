/*
 * Drives the notification permission request end to end under Robolectric. A main-scope coroutine
 * calls SSPush, which starts PermissionHelperActivity from a host activity. The test builds that
 * helper from the started intent, answers its permission request and, on denial, the settings
 * alert, then brings the host back and reads the result. Another test starts two helper waits
 * before either helper runs and checks that each gets its own answer. Queued work runs only when
 * the main looper is idled, so each step is followed by an idle.
 */
package kr.co.sysavan.sspermission;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Deferred;
import kr.co.sysavan.sscore.ActivityTracker;
import kr.co.sysavan.sspatcher.SharedAppContext;
import kr.co.sysavan.sspush.SSPush;

/**
 * The newer flow as SSPush asks for the notification permission: the request runs inside the
 * helper activity and resolves granted, or denied for good (settings alert declined).
 */
@RunWith(RobolectricTestRunner.class)
public class SSPermissionManagerTest {
    /**
     * The only permission the helper is expected to ask for.
     */
    private static final String POST = Manifest.permission.POST_NOTIFICATIONS;
    private Application app;
    /**
     * Activity the requests start from; built in setUp and used by every request and helper wait.
     */
    private ActivityController<Activity> host;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SharedAppContext.initialize(app);
        // Both are set up before the host is built, so they are in place when the host activity is
        // created.
        ActivityTracker.register(app);
        host = Robolectric.buildActivity(Activity.class).setup();
    }

    /** Starts SSPush's request, answers it in the helper activity, and returns the outcome. */
    private boolean request(boolean grant) {
        // Java call of a suspend function: the lambda forwards the coroutine's continuation as the
        // last argument. With DEFAULT start on the main scope, the body runs only at the idle
        // below.
        Deferred<Object> result = BuildersKt.async(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE,
                CoroutineStart.DEFAULT, (scope, cont) -> SSPush.INSTANCE.requestNotificationPermission(
                        host.get(), null, SSPush.RequestPolicy.Everytime, cont));
        ShadowLooper.idleMainLooper();

        // The first activity the host started must be the helper, and the helper is then built
        // from that exact intent.
        Intent started = shadowOf(host.get()).getNextStartedActivity();
        assertEquals(PermissionHelperActivity.class.getName(), started.getComponent().getClassName());
        ActivityController<PermissionHelperActivity> helper = Robolectric.buildActivity(PermissionHelperActivity.class, started).setup();
        ShadowLooper.idleMainLooper();

        ShadowActivity.PermissionsRequest asked = shadowOf(helper.get()).getLastRequestedPermission();
        assertEquals(POST, asked.requestedPermissions[0]);
        if (grant) {
            // The shadow permission state is set to match the answer before the result arrives, so
            // any later permission check in the helper agrees with the result array.
            shadowOf(app).grantPermissions(POST);
        } else {
            shadowOf(app).denyPermissions(POST);
        }
        helper.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        ShadowLooper.idleMainLooper();
        if (!grant) {
            // denied without rationale: only Settings could grant it; the user declines to go there
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            // The negative button declines opening Settings, and the request then resolves to
            // false.
            alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        // The helper finishes itself whichever way the answer went.
        assertTrue(helper.get().isFinishing());
        helper.pause();
        // The host comes back to the front, as it would after the helper closes; the result is
        // read only after this and one more idle.
        host.pause().resume();
        ShadowLooper.idleMainLooper();

        assertTrue(result.isCompleted());
        // getCompleted returns Object, so the result is cast to Boolean.
        return (Boolean) result.getCompleted();
    }

    @Test
    public void grantedInTheHelperActivity() {
        assertTrue(request(true));
    }

    @Test
    public void deniedForGoodAndSettingsDeclined() {
        assertFalse(request(false));
    }

    /** Two requests made before the helper activity runs: each helper runs its own, and both come back. */
    @Test
    public void twoRequestsBeforeTheHelperRunsBothComeBack() {
        // Both waits start before any helper activity exists; the idle lets each of them start its
        // helper.
        Deferred<Object> first = awaitHelper("first");
        Deferred<Object> second = awaitHelper("second");
        ShadowLooper.idleMainLooper();

        // The intents come back in the order the waits started them.
        Intent one = shadowOf(host.get()).getNextStartedActivity();
        Intent two = shadowOf(host.get()).getNextStartedActivity();
        Robolectric.buildActivity(PermissionHelperActivity.class, one).setup();
        ShadowLooper.idleMainLooper();
        Robolectric.buildActivity(PermissionHelperActivity.class, two).setup();
        ShadowLooper.idleMainLooper();
        host.pause().resume();
        ShadowLooper.idleMainLooper();

        // Each wait ends with the string its own block returned, so the two answers did not get
        // swapped.
        assertEquals("first", first.getCompleted());
        assertEquals("second", second.getCompleted());
    }

    private Deferred<Object> awaitHelper(String answer) {
        // The block ignores the helper and returns the answer at once, so this wait completes with
        // that string.
        return BuildersKt.async(CoroutineScopeKt.MainScope(), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, cont) -> PermissionHelperActivity.Companion.awaitStartActivityAndFinish(host.get(), (helper, c) -> answer, cont));
    }
}
