/*
 * Drives BackgroundMusic through Robolectric's MediaPlayer shadow. The test checks that the
 * Christmas theme starts its own looping track, and that pause and resume stop and restart it.
 * setUp gives every source a length, captures the player the singleton creates and clears the
 * singleton, so each test builds its own player. tearDown puts the theme back to normal for later
 * tests.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class BackgroundMusicTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private MediaPlayer player;
    private ShadowMediaPlayer shadow;

    @Before
    public void setUp() throws Exception {
        // each raw resource is told apart by its place in the resource file
        DataSource.setFileDescriptorTransform((fd, offset) -> "raw@" + offset);
        // Every source reports 60000 ms with no preparation delay, so the player can be prepared
        // and started at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The create listener hands over the player BackgroundMusic builds and its shadow, which
        // the assertions then read.
        ShadowMediaPlayer.setCreateListener((p, s) -> {
            player = p;
            shadow = s;
        });
        // The static instance field is nulled by reflection, so getInstance creates a new player
        // under this test's listener instead of reusing an earlier one.
        Field f = BackgroundMusic.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @After
    public void tearDown() {
        ThemeResources.getInstance().setMode(ThemeResources.THEME_NORMAL);
    }

    /** The Christmas theme loops its own track; pause and resume stop and restart it. */
    @Test
    public void themeTrackLoopsAndPausesAndResumes() throws Exception {
        ThemeResources.getInstance().setMode(ThemeResources.THEME_CHRISTMAS);

        BackgroundMusic.getInstance().play(app);
        shadowOf(Looper.getMainLooper()).idle();

        // The two tracks must map to different sources, or the next check could not tell which one
        // the theme chose.
        assertNotEquals(rawSource(R.raw.bgm), rawSource(R.raw.bgm2));
        assertEquals(rawSource(R.raw.bgm2), shadow.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
        assertTrue(player.isLooping());

        BackgroundMusic.getInstance().pause();
        assertFalse(player.isPlaying());
        BackgroundMusic.getInstance().resume();
        assertTrue(player.isPlaying());
    }

    /**
     * Builds the DataSource the shadow records for a raw resource, through the same descriptor
     * transform set in setUp, so it compares equal to shadow.getDataSource().
     */
    private DataSource rawSource(int resId) throws Exception {
        AssetFileDescriptor fd = app.getResources().openRawResourceFd(resId);
        return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
}
