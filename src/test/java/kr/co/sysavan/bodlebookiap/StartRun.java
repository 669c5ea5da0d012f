/*
 * Drives the app from its launcher activity through every screen it goes on to open, under
 * Robolectric, with local patch, web log and notification servers on loopback. start() starts the
 * three servers and publishes the start content. It points the SSPatcher, SSWebLog and SSPush
 * singletons at the servers, then loops: build the activity from the current intent, let it run,
 * save PNGs of its window and of any showing dialog, and wait for the next activity it starts.
 * settle() advances the main looper in 50 ms steps and sleeps briefly between them, so background
 * threads make progress too. The servers are stopped in finally, whatever the loop throws.
 */
package kr.co.sysavan.bodlebookiap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import kr.co.sysavan.sspatcher.SSPatcher;
import kr.co.sysavan.sspatcher.SSWebLog;
import kr.co.sysavan.sspush.SSPush;
import stubs.data.StartContent;
import stubs.server.NotificationServer;
import stubs.server.PatchServer;
import stubs.server.WebLogServer;

/**
 * The README's start command (not one of the tests: surefire runs it only when named). Starts the
 * app as Android does under Robolectric -- the manifest's Application, then its launcher activity
 * -- with the stand-in servers (patch server, web log, notification server) on loopback, follows each screen the app opens, writes a PNG of
 * each to target/screens/ and prints what it did.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class StartRun {
    /**
     * Upper bound per screen on waiting for a next started activity; a screen that is finishing
     * with nothing started ends the wait earlier.
     */
    private static final long SCREEN_WAIT_MS = 15_000;

    @Test
    public void start() throws Exception {
        PatchServer server = new PatchServer(Files.createTempDirectory("patch").toFile());
        server.start();
        WebLogServer webLog = new WebLogServer();
        webLog.start();
        NotificationServer push = new NotificationServer();
        push.start();
        try {
            // The device: external storage mounted, and a media player on which every sound plays for a minute.
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // Every media source reports a 60 000 ms duration and a preparation delay of 0.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
            // The content is published and the singletons are pointed at the servers before the
            // first activity is built, so the first screen already talks to these servers.
            StartContent.publish(server, Files.createTempDirectory("npk").toFile());
            SSPatcher.inst().setVersionUrl(server.url(StartContent.VERSION_PATH));
            SSWebLog.inst().setServerUrl(webLog.url());
            SSPush.INSTANCE.getConfig().setServerUrl(push.url());
            say("application " + RuntimeEnvironment.getApplication().getClass().getName() + " started (AppInitializer ran)");
            say("patch server on " + server.url(StartContent.VERSION_PATH) + ", web log on " + webLog.url()
                    + ", notification server on " + push.url());
            File out = new File("target/screens");
            out.mkdirs();

            // The first intent is the manifest's launcher intent; each later one is whatever the
            // previous screen started, so the loop ends at the first screen that starts nothing in
            // time.
            Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            int n = 0;
            while (intent != null) {
                // Only intents with an explicit component can be followed here; a null component
                // would throw on getClassName().
                Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
                say("start " + cls.getSimpleName() + (intent.getData() != null ? " " + intent.getData() : ""));
                // setup() drives the activity through create, start, post-create, resume and
                // visible, so its window has a decor view to draw.
                Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
                settle(500);
                // Files are numbered in start order with two digits; for example, the third
                // screen, if it is MainActivity, becomes 03-MainActivity.png, and its dialog shot
                // shares the 03.
                File png = new File(out, String.format("%02d-%s.png", ++n, cls.getSimpleName()));
                capture(activity, png);
                say("  screen -> " + png);
                // The latest dialog may belong to an earlier screen, which is why only a dialog
                // that is still showing is captured.
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (dialog != null && dialog.isShowing()) {
                    File dpng = new File(out, String.format("%02d-%s-dialog.png", n, cls.getSimpleName()));
                    capture(dialog.getWindow().getDecorView(), dpng);
                    say("  dialog -> " + dpng);
                }
                intent = null;
                long end = System.currentTimeMillis() + SCREEN_WAIT_MS;
                while (intent == null && System.currentTimeMillis() < end) {
                    settle(100);
                    intent = shadowOf(activity).getNextStartedActivity();
                    // Stop waiting as soon as the activity is finishing without having started
                    // anything.
                    if (intent == null && activity.isFinishing()) break;
                }
                if (intent == null) say("  " + cls.getSimpleName() + " opened no further screen");
            }
            say("web log rows received: " + webLog.rows().size() + ", push subscriptions: " + push.subscriptions.size());
        } finally {
            server.stop();
            webLog.stop();
            push.stop();
        }
    }

    /** Lets the main looper, its timers and the app's background threads run for ms. */
    private static void settle(long ms) throws InterruptedException {
        // Each pass sleeps 20 ms of real time and advances the looper clock by 50 ms, so
        // settle(500) makes 10 passes: about 200 ms of wall time and 500 ms of looper time.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    private static void capture(Activity activity, File png) throws Exception {
        capture(activity.getWindow().getDecorView(), png);
    }

    private static void capture(View root, File png) throws Exception {
        // Width and height are raised to at least 1 because createBitmap rejects zero sizes, as a
        // view that was never laid out would have.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream os = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
    }

    private static void say(String s) {
        System.out.println("[start] " + s);
    }
}
