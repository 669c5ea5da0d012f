/*
 * Checks the intro screen on a 1024x768 landscape screen. It plays the raw intro video with
 * ExoPlayer and opens the cover when the video ends. It shows the intro image instead when the
 * link asks to skip or playback fails. settle and nextScreen are shared with the other screen
 * tests. They run the main looper, its timers and background threads in small real-time steps
 * until a screen starts the next one.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.RawResourceDataSource;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class IntroActivityTest {

    @Test
    public void playsTheIntroVideoToItsEndThenOpensTheCover() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent()).setup().get();
        ExoPlayer player = (ExoPlayer) ((PlayerView) intro.findViewById(R.id.movie_player_view)).getPlayer();
        // The player's current item must be the raw intro resource's URI, so the video is what the
        // screen loads by default.
        assertEquals(RawResourceDataSource.buildRawResourceUri(R.raw.intro), player.getCurrentMediaItem().localConfiguration.uri);

        assertEquals(CoverActivity.class.getName(), nextScreen(intro).getComponent().getClassName());
        // After a normal end, the image view was never filled.
        assertNull(((ImageView) intro.findViewById(R.id.iv_intro)).getDrawable());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void skipIntroShowsTheIntroImageInsteadThenOpensTheCover() throws Exception {
        Intent launch = new Intent(Intent.ACTION_VIEW, Uri.parse("bodlebookiap://main?skipintro"));
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, launch).setup().get();

        ImageView image = intro.findViewById(R.id.iv_intro);
        assertEquals(R.drawable.intro_large, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull(((PlayerView) intro.findViewById(R.id.movie_player_view)).getPlayer().getCurrentMediaItem());
        assertEquals(CoverActivity.class.getName(), nextScreen(intro).getComponent().getClassName());
    }

    @Test
    public void aPlaybackErrorShowsTheIntroImageThenOpensTheCover() throws Exception {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, new Intent()).setup().get();
        ExoPlayer player = (ExoPlayer) ((PlayerView) intro.findViewById(R.id.movie_player_view)).getPlayer();
        // A URI built from a drawable id with "x" appended names no playable raw resource, so
        // preparing it raises a playback error.
        player.setMediaItem(MediaItem.fromUri(RawResourceDataSource.buildRawResourceUri(R.drawable.intro) + "x"));
        player.prepare();

        Intent next = nextScreen(intro);
        assertEquals(R.drawable.intro_large, shadowOf(((ImageView) intro.findViewById(R.id.iv_intro)).getDrawable()).getCreatedFromResId());
        assertEquals(CoverActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Lets the main looper, its timers and the app's background threads run for ms. */
    static void settle(long ms) throws InterruptedException {
        // Each step sleeps 10 ms of real time so background threads can progress, then advances
        // the looper clock 50 ms. settle(50) is one step, and settle(120) is three (t = 0, 50,
        // 100).
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Runs the screen (its player and timers) until it starts the next one. */
    static Intent nextScreen(Activity activity) throws InterruptedException {
        // Gives up after 30 seconds of wall time, checking after every 50 ms step.
        // getNextStartedActivity removes the intent it returns, so each started screen is reported
        // once.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; ) {
            settle(50);
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
        }
        throw new AssertionError(activity.getClass().getSimpleName() + " opened no screen");
    }
}
