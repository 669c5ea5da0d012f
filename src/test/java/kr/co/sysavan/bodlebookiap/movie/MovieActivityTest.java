/*
 * Drives MovieActivity and MovieWithAdActivity through Robolectric. A playlist built with
 * PlayMovieInfo is passed as JSON in the "playmovieinfo" extra. The activity streams each
 * chapter's movie entry from LocalWebServer into ExoPlayer. The tests cover playlist order, the
 * control bar, the screen lock, auto-hiding bars, the ad banner, the translation preview and
 * unplayable input. setUp installs chapters 101 and 102 through AlbumFixture before any activity
 * starts. AlbumFixture.pump keeps running pending work until its condition holds and returns
 * whether it did.
 */
package kr.co.sysavan.bodlebookiap.movie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;

import java.time.Duration;
import java.util.Arrays;

import kr.co.sysavan.bodlebookiap.AlbumFixture;
import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.LocalWebServer;
import kr.co.sysavan.bodlebookiap.PlayMovieInfo;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.ssiap.billing.Consts;
import kr.co.sysavan.ssiap.db.PurchaseDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MovieActivityTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private AlbumFixture fixture;

    @Before
    public void setUp() throws Exception {
        fixture = new AlbumFixture(folder.getRoot());
        fixture.installChapter(101);
        fixture.installChapter(102);
        // Port 0 is the default for servers started in these tests; with standard sockets, port 0
        // binds to any free port.
        LocalWebServer.Companion.setDefaultPort(0);
    }

    @After
    public void tearDown() throws Exception {
        // Activities start the web server, so it is stopped before the fixture that owns the
        // chapter files.
        LocalWebServer.inst().stopWebServer();
        fixture.stop();
    }

    private static Intent playAll() {
        PlayMovieInfo info = new PlayMovieInfo();
        // Album id ALBUM_ITEM_ID_ALL with chapters 101 then 102, in that play order.
        info.makePlayList(PlayMovieInfo.ALBUM_ITEM_ID_ALL, Arrays.asList(101, 102), false);
        return new Intent().putExtra("playmovieinfo", info.getJSONString());
    }

    private static String entityUrl(int chapter) {
        // Expected URI: the chapter's local path plus MovieActivity.MovieFileName, converted by
        // the same server. Tests compare it exactly with what the player received.
        return LocalWebServer.inst().convertToStreamFileUrl(
                BookDataManager.getInstance().getChapter(chapter).bookData.localPath, MovieActivity.MovieFileName);
    }

    @Test
    public void playsTheChaptersNpkEntriesInOrderFromTheLocalServer() throws Exception {
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, playAll()).setup().get();
        ExoPlayer player = activity.getExoPlayer();

        // Media items are added asynchronously, so the test waits for both before reading them.
        assertTrue(AlbumFixture.pump(() -> player.getMediaItemCount() == 2));
        assertEquals(entityUrl(101), player.getMediaItemAt(0).localConfiguration.uri.toString());
        assertEquals(entityUrl(102), player.getMediaItemAt(1).localConfiguration.uri.toString());
        // READY or ENDED both count, since a short test clip may finish before the check runs.
        assertTrue(AlbumFixture.pump(() -> player.getPlaybackState() == Player.STATE_READY
                || player.getPlaybackState() == Player.STATE_ENDED));
        // Errors close the screen (see the last test), so a screen that is not finishing shows the
        // playlist loaded cleanly.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theControlBarDrivesThePlayer() throws Exception {
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, playAll()).setup().get();
        ExoPlayer player = activity.getExoPlayer();
        assertTrue(AlbumFixture.pump(() -> player.getMediaItemCount() == 2));

        // One click on repeat selects REPEAT_MODE_ONE, and one click on shuffle turns shuffle on.
        activity.findViewById(R.id.iv_repeat).performClick();
        assertEquals(Player.REPEAT_MODE_ONE, player.getRepeatMode());
        activity.findViewById(R.id.iv_shuffle).performClick();
        assertTrue(player.getShuffleModeEnabled());

        // pause, then play: playing starts the movie once its screenshot is in
        activity.findViewById(R.id.iv_play_pause).performClick();
        activity.findViewById(R.id.iv_play_pause).performClick();
        assertTrue(AlbumFixture.pump(() -> activity.getLoadState() == MovieActivity.LoadState.Play));
        assertTrue(player.getPlayWhenReady());
        // the bars have hidden meanwhile, and taps reach the buttons only while they show
        View bar = activity.findViewById(R.id.cl_control);
        // During the pump the bars may have hidden themselves; a down touch on rl_touch brings
        // them back.
        if (bar.getVisibility() != View.VISIBLE) {
            long now = SystemClock.uptimeMillis();
            activity.findViewById(R.id.rl_touch).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        }
        // Waits until any show animation has finished too, so the next click lands on a fully
        // shown bar.
        assertTrue(AlbumFixture.pump(() -> bar.getVisibility() == View.VISIBLE
                && (bar.getAnimation() == null || bar.getAnimation().hasEnded())));
        activity.findViewById(R.id.iv_play_pause).performClick();
        assertFalse(player.getPlayWhenReady());

        // The seek is applied to the player at once, so the position reads 200 ms with no pump.
        activity.seekTo(200);
        assertEquals(200, player.getCurrentPosition());
    }

    @Test
    public void theLockHoldsTheScreenUntilTheUnlockIsHeldThreeSeconds() throws Exception {
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, playAll()).setup().get();
        View locked = activity.findViewById(R.id.cl_control_locked);

        // Locking swaps the layers: the locked one becomes VISIBLE and the unlocked one GONE.
        activity.findViewById(R.id.iv_screen_lock).performClick();
        assertEquals(View.VISIBLE, locked.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.cl_control_unlocked).getVisibility());
        // Back is ignored while locked, so the screen stays open.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        View unlock = activity.findViewById(R.id.btn_player_unlock);
        long now = SystemClock.uptimeMillis();
        // A down event with no up keeps the unlock button held.
        unlock.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The main looper then advances 3.1 s, just past the three-second hold, which unlocks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));

        assertEquals(View.GONE, locked.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.cl_control_unlocked).getVisibility());
    }

    @Test
    public void theBarsHideThemselvesAfterATouchShowsThem() throws Exception {
        PlayMovieInfo info = new PlayMovieInfo();
        info.makePlayList(101, Arrays.asList(101), false);
        Intent intent = new Intent().putExtra("playmovieinfo", info.getJSONString());
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();
        View bar = activity.findViewById(R.id.cl_control);
        View touch = activity.findViewById(R.id.rl_touch);
        // Gets the activity's ControlBar so the test can start the show animation directly instead
        // of by touch.
        ControlBar controls = MovieActivity.getControlBar(activity);
        controls.playAnimationBottom(ControlBar.AniMode.FromHideToShow, true);
        assertTrue(AlbumFixture.pump(() -> bar.getVisibility() == View.VISIBLE));

        // no touch for 2.5 s: the bar slides away by itself
        assertTrue(AlbumFixture.pump(() -> bar.getVisibility() == View.INVISIBLE));
        long now = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        assertTrue(AlbumFixture.pump(() -> bar.getVisibility() == View.VISIBLE));
    }

    @Test
    public void theAdBannerShowsOnlyWhileNothingIsBought() throws Exception {
        MovieActivity unpaid = Robolectric.buildActivity(MovieActivity.class, playAll()).setup().get();
        // With nothing bought, ad_cpc holds exactly one child, the banner.
        assertEquals(1, ((ViewGroup) unpaid.findViewById(R.id.ad_cpc)).getChildCount());

        // A PURCHASED order in the purchase database is enough for the screen built next to leave
        // ad_cpc empty.
        new PurchaseDatabase(fixture.app).insertOrder("o1", "bodlebookiap_store_1", Consts.PurchaseState.PURCHASED,
                1L, "", "{}", "");
        MovieWithAdActivity paid = Robolectric.buildActivity(MovieWithAdActivity.class, playAll()).setup().get();
        assertEquals(0, ((ViewGroup) paid.findViewById(R.id.ad_cpc)).getChildCount());
    }

    @Test
    public void theScreenWithAdPlaysTheSamePlaylistUnderItsBanner() throws Exception {
        // Same intent as the plain screen, so its player must fill the same URIs in the same
        // order.
        MovieWithAdActivity activity = Robolectric.buildActivity(MovieWithAdActivity.class, playAll()).setup().get();
        ExoPlayer player = activity.getExoPlayer();

        assertTrue(AlbumFixture.pump(() -> player.getMediaItemCount() == 2));
        assertEquals(entityUrl(101), player.getMediaItemAt(0).localConfiguration.uri.toString());
        assertEquals(1, ((ViewGroup) activity.findViewById(R.id.ad_cpc)).getChildCount());
    }

    @Test
    public void aChapterWithATranslationOffersItsTextBeforePlaying() throws Exception {
        PlayMovieInfo info = new PlayMovieInfo();
        // 102 is passed as the first argument, and the asserts below expect chapter 102's movie as
        // the first media item.
        info.makePlayList(102, Arrays.asList(101, 102), false);
        Intent intent = new Intent().putExtra("playmovieinfo", info.getJSONString());
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, intent).setup().get();

        // The translation button appears only once the chapter data has loaded asynchronously.
        assertTrue(AlbumFixture.pump(() -> activity.findViewById(R.id.btn_translation_show) != null));
        // The title and text come from chapter 102's installed data.
        assertEquals("Little Star", ((TextView) activity.findViewById(R.id.tv_booktitle1)).getText().toString());
        activity.findViewById(R.id.btn_translation_show).performClick();
        assertEquals("Twinkle, twinkle, little star",
                ((TextView) activity.findViewById(R.id.tv_book_text)).getText().toString());
        // The text view is closed first, then play is chosen from the translation offer.
        activity.findViewById(R.id.iv_close).performClick();
        activity.findViewById(R.id.btn_translation_play).performClick();

        assertTrue(AlbumFixture.pump(() -> activity.getLoadState() == MovieActivity.LoadState.Play));
        assertTrue(activity.getExoPlayer().getPlayWhenReady());
        assertEquals(entityUrl(102), activity.getExoPlayer().getMediaItemAt(0).localConfiguration.uri.toString());
    }

    @Test
    public void aPlaylistThatCannotBePlayedEndsTheScreenWithAMessage() throws Exception {
        // a chapter the catalog does not know
        Intent unknown = new Intent().putExtra("playmovieinfo", "{\"playindex\":0,\"playmode\":0,\"items\":[999]}");
        MovieActivity gone = Robolectric.buildActivity(MovieActivity.class, unknown).setup().get();
        assertTrue(AlbumFixture.pump(gone::isFinishing));
        assertEquals(gone.getString(R.string.can_not_play_song), ShadowToast.getTextOfLatestToast());
        // Stops the server and clears toasts, so the second case starts a fresh server and its
        // toast check sees only its own message.
        LocalWebServer.inst().stopWebServer();
        ShadowToast.reset();

        // an entry the player cannot read
        java.util.Map<String, java.io.File> entries = new java.util.HashMap<>();
        java.io.File junk = folder.newFile("junk.mp4");
        // Repacks chapter 101's npk with a song.mp4 entry of 8 arbitrary bytes, which the player
        // cannot decode, so the screen must finish with the same message.
        java.nio.file.Files.write(junk.toPath(), new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        entries.put("song.mp4", junk);
        kr.co.sysavan.android_npk2.NpkPacker.pack(fixture.chapterFile(101), entries);
        MovieActivity activity = Robolectric.buildActivity(MovieActivity.class, playAll()).setup().get();

        assertTrue(AlbumFixture.pump(activity::isFinishing));
        assertEquals(activity.getString(R.string.can_not_play_song), ShadowToast.getTextOfLatestToast());
    }
}
