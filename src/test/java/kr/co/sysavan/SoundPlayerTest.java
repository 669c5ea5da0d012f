/*
 * Checks that SoundPlayer plays a loaded raw sound through its SoundPool, ignores play and pause
 * on an id it never loaded, and leaves loaded but unplayed sounds unplayed.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.SoundPool;

import java.lang.reflect.Field;

import kr.co.sysavan.bodlebookiap.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SoundPlayerTest {
    @Test
    public void playsTheAppsRawSoundsAndIgnoresUnknownIds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SoundPlayer player = SoundPlayer.getInstance();
        player.init(app);
        player.loadSound(R.raw.mainbutton, R.raw.mainbutton);
        player.loadSound(R.raw.balloon, R.raw.balloon);
        player.loadSound(R.raw.enter_playground, R.raw.enter_playground);

        player.play(R.raw.balloon);
        // 12345 was never loaded; these calls must return without throwing.
        player.play(12345);
        player.pause(12345);

        // soundPool is private, so reflection reads it to reach Robolectric's shadow, which
        // records which resources were played.
        Field field = SoundPlayer.class.getDeclaredField("soundPool");
        field.setAccessible(true);
        SoundPool pool = (SoundPool) field.get(player);
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.balloon));
        assertFalse(shadowOf(pool).wasResourcePlayed(R.raw.mainbutton));
        // The raw resource still opens from the package even though it was only loaded, never
        // played.
        assertNotNull(app.getResources().openRawResourceFd(R.raw.enter_playground));
    }
}
