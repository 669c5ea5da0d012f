/*
 * Shared setup and helpers for the push tests. startPush registers the app context and the
 * activity tracker and gives LaunchActivity a MAIN/LAUNCHER filter in the shadow package manager.
 * It then initializes push with that activity and points the server URL at the local
 * NotificationServer. Messages enter through deliver, which makes a fresh SSPushServiceFCM and
 * calls handleIntent. Results are read back through notifications and await. The tests call
 * startPush in setUp before delivering anything.
 */
package kr.co.sysavan.sspush;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.sscore.ActivityTracker;
import kr.co.sysavan.sspatcher.SharedAppContext;
import stubs.server.NotificationServer;

import static org.robolectric.Shadows.shadowOf;

/** Push set up as AppInitializer.registerPush does it, against the notification server stand-in. */
final class PushTestSupport {
    /** The app's launch activity in these tests (the manifest's launcher is another area's). */
    public static class LaunchActivity extends Activity {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void startPush(NotificationServer server) {
        Application app = app();
        SharedAppContext.initialize(app);
        ActivityTracker.register(app);
        ComponentName launcher = new ComponentName(app, LaunchActivity.class);
        // For the launcher intent to resolve to LaunchActivity, both the activity and its
        // MAIN/LAUNCHER filter must be added.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Push is initialized with the launch activity by class name, and this class is the first
        // intent a notification tap opens in the tests.
        SSPushCore.init(app, LaunchActivity.class.getName());
        SSPushCore.setConfig(PushConfig.forGoogleFcm(app, "bodlebook"));
        SSPush.INSTANCE.getConfig().setServerUrl(server.url());
    }

    /** Hands an intent to the declared FCM service the way Firebase Messaging dispatches it. */
    static void deliver(Intent intent) {
        // Each delivery gets a new service instance, created through Robolectric so that its
        // onCreate runs before handleIntent.
        SSPushServiceFCM service = Robolectric.buildService(SSPushServiceFCM.class).create().get();
        service.handleIntent(intent);
    }

    /** A data message; Firebase's own message id is new each time (the library drops ids it saw). */
    static void deliverMessage(Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // "0:" plus a random UUID makes every call look like a new Firebase message to the
        // library.
        intent.putExtra("google.message_id", "0:" + UUID.randomUUID());
        intent.putExtra("from", "1234567890");
        for (Map.Entry<String, String> e : data.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        deliver(intent);
    }

    static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Every notification currently posted, as recorded by the shadow manager.
        return shadowOf(nm).getAllNotifications();
    }

    /**
     * Polls for up to 30000 ms, running the main looper and sleeping 20 ms between checks so that
     * background work and its main-thread callbacks both move on. Throws AssertionError once the
     * deadline passes.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }
}
