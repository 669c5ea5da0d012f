/*
 * Prepares a Robolectric device for the sign-in tests and drives the OAuth authorization flow
 * without a real browser. configure points PinkfongIdManager at an IdServer's endpoints, installs
 * a browser activity so AppAuth can resolve a VIEW intent, and signs out. completeSignIn runs the
 * sign-in screen and passes the intent it started to authorize. authorize fetches the
 * authorization URL over HTTP itself and feeds the redirect back into AppAuth. idleUntil and await
 * let blocking calls run on a shared thread pool while the main looper keeps being pumped, so
 * callbacks posted to the main thread are still delivered.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;
import kr.co.sysavan.sspatcher.SharedAppContext;
import net.openid.appauth.AuthorizationManagementActivity;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSigningInfo;
import standin.pid.IdServer;

/** Device and browser set-up for the ID sign-in tests, on the loopback ID stand-in. */
public final class PidTestSupport {
    /**
     * Redirect URI that configure puts into the manager's config.
     */
    public static final String REDIRECT = "oauth2-kr.co.sysavan.bodlebookiap:/callback";
    /**
     * Cached pool shared by every await call in the JVM; it adds a thread whenever no idle one is
     * free.
     */
    private static final ExecutorService background = Executors.newCachedThreadPool();

    private PidTestSupport() {}

    /**
     * Every helper here calls this first, so SharedAppContext always holds the current test's
     * application rather than one left over from an earlier test.
     */
    public static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        SharedAppContext.init(app);
        return app;
    }

    /**
     * Gives the package a single certificate in both the legacy signatures field and signingInfo,
     * so code reading either one sees the same certificate. If the package manager does not know
     * the package yet, a bare PackageInfo is installed for it first.
     */
    public static void setSignature(String packageName, byte[] cert) {
        Application app = app();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        if (info == null) {
            info = new PackageInfo();
            info.packageName = packageName;
            shadowOf(app.getPackageManager()).installPackage(info);
            // Read back, so the edits below go to the instance the shadow package manager returns,
            // not only to the local object.
            info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(packageName);
        }
        Signature[] signatures = {new Signature(cert)};
        info.signatures = signatures;
        // SigningInfo has no public way to set certificates, so the shadow sets them.
        SigningInfo signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(signingInfo)).setSignatures(signatures);
        info.signingInfo = signingInfo;
    }

    /** A browser app on the device, so AppAuth has one to open the authorization page in. */
    public static void installBrowser() {
        Application app = app();
        // The browser package gets a certificate as well, so code that reads the browser's
        // signatures finds one.
        setSignature("com.example.browser", new byte[] {7, 7, 7});
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        // VIEW on http and https with BROWSABLE and DEFAULT is what a browser declares, so a query
        // for activities that open web links resolves to this component.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    /**
     * Sets up one test against ids. The config gets the client name "bodlebook", null for the
     * fifth argument, and a connection factory that opens a plain HttpURLConnection to whatever
     * URI it is given, so token requests reach the IdServer's URLs.
     */
    public static void configure(IdServer ids) {
        app();
        installBrowser();
        PinkfongIdManager.INSTANCE.setConfig(new PinkfongIdManager.Config(
                Uri.parse(ids.authorizationEndpoint()), Uri.parse(ids.tokenEndpoint()), "bodlebook",
                Uri.parse(REDIRECT), null,
                uri -> (HttpURLConnection) new URL(uri.toString()).openConnection()));
        // The session store outlives a test's application: start each test signed out.
        PinkfongIdManager.INSTANCE.logout();
    }

    /** Plays the browser: sends the authorization request to the server and returns where it redirects. */
    public static Uri browse(Uri authorizationUri) throws Exception {
        // Redirects are switched off so the Location header of the first response is read instead
        // of followed. getResponseCode is what actually sends the request.
        HttpURLConnection connection = (HttpURLConnection) new URL(authorizationUri.toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.getResponseCode();
        return Uri.parse(connection.getHeaderField("Location"));
    }

    /**
     * Runs AppAuth's AuthorizationManagementActivity on the intent the sign-in screen started: it
     * opens the browser, the redirect comes back to it, and it finishes with its result.
     */
    public static ShadowActivity authorize(Intent managementIntent) throws Exception {
        // setup drives the activity to resumed; by then it has started the browser intent, and
        // that intent's data is the authorization request URI.
        ActivityController<AuthorizationManagementActivity> management =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, managementIntent).setup();
        Intent browser = shadowOf(management.get()).getNextStartedActivity();
        Uri redirect = browse(browser.getData());
        // pause, newIntent, resume mimic the browser returning to the activity with the redirect;
        // AppAuth handles the response on resume and finishes with its result.
        management.pause();
        management.newIntent(AuthorizationManagementActivity.createResponseHandlingIntent(app(), redirect));
        management.resume();
        return shadowOf(management.get());
    }

    /** Completes the sign-in screen started for a result: authorization, then the code exchange. */
    public static ShadowActivity completeSignIn(Intent signInIntent) throws Exception {
        // On setup the screen starts the management activity for a result. receiveResult hands
        // that result back, and the code exchange then finishes asynchronously, so the looper is
        // pumped until the screen is finishing.
        ActivityController<PIDManagementActivity> screen =
                Robolectric.buildActivity(PIDManagementActivity.class, signInIntent).setup();
        ShadowActivity.IntentForResult started = shadowOf(screen.get()).getNextStartedActivityForResult();
        ShadowActivity management = authorize(started.intent);
        shadowOf(screen.get()).receiveResult(started.intent, management.getResultCode(), management.getResultIntent());
        idleUntil(() -> screen.get().isFinishing());
        return shadowOf(screen.get());
    }

    /**
     * Polls done for up to 30 seconds, idling the main looper and sleeping 5 ms between checks so
     * background threads get time to post work. A final idle flushes anything posted after the
     * last check, and the assertion fails with "timed out" if done is still false.
     */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end && !done.getAsBoolean(); ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs a blocking call off the main thread while the main looper keeps running. */
    public static <T> T await(Callable<T> call) throws Exception {
        // The call runs on the pool while this thread keeps pumping the looper; future.get then
        // returns the value or rethrows the call's failure wrapped in an ExecutionException.
        Future<T> future = background.submit(call);
        idleUntil(future::isDone);
        return future.get();
    }
}
