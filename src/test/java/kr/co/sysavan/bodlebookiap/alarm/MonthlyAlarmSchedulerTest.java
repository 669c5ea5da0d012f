/*
 * Checks that MonthlyAlarmScheduler registers twelve local pushes, one on the 1st of each coming
 * month at 09:00. The pushes are read back through SSLocalPush and the alarms through
 * Robolectric's AlarmManager shadow. The first test runs under whatever AppConfig.contentMode is
 * already set and expects the song ids and texts. The second test switches to StoryMode and
 * expects the story ids and texts.
 */
package kr.co.sysavan.bodlebookiap.alarm;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.List;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;

@RunWith(RobolectricTestRunner.class)
public class MonthlyAlarmSchedulerTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Twelve pushes, one on the 1st of each following month at 09:00, with that month's text. */
    @Test
    public void songModeSchedulesTheFirstOfEachOfTheNextTwelveMonths() {
        MonthlyAlarmScheduler.scheduleMonthlyAlarms(app);

        List<LocalPushItem> pushes = SSLocalPush.getLocalPushes(app);
        assertEquals(12, pushes.size());
        // expected starts at the current time and moves one month per push, so the pushes must
        // come back in chronological order. For example, a run in March expects April 1 (month 3,
        // id 5003) first and March of next year last.
        Calendar expected = Calendar.getInstance();
        for (LocalPushItem push : pushes) {
            // Moving to day 1 before adding a month keeps the roll-over exact, so the 31st never
            // skips a short month.
            expected.set(Calendar.DAY_OF_MONTH, 1);
            expected.add(Calendar.MONTH, 1);
            int month = expected.get(Calendar.MONTH);
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(push.time);
            assertEquals(expected.get(Calendar.YEAR), at.get(Calendar.YEAR));
            assertEquals(month, at.get(Calendar.MONTH));
            assertEquals(1, at.get(Calendar.DAY_OF_MONTH));
            assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
            assertEquals(0, at.get(Calendar.MINUTE));
            // Song ids are 5000 plus the zero-based Calendar month, so January is 5000 and
            // December 5011.
            assertEquals(5000 + month, push.id);
        }
        // The January push is looked up by id, because its position in the list depends on the
        // month the test runs in.
        assertEquals(app.getString(R.string.song_monthly_alarm_jan), findById(pushes, 5000).message);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // One system alarm per push, so AlarmManager also holds twelve.
        assertEquals(12, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void storyModeUsesTheStoryIdsAndTexts() {
        AppConfig.contentMode = AppConfig.ContentMode.StoryMode;

        MonthlyAlarmScheduler.scheduleMonthlyAlarms(app);

        List<LocalPushItem> pushes = SSLocalPush.getLocalPushes(app);
        assertEquals(12, pushes.size());
        // Story ids use 6000 as base, so 6011 is December's push.
        assertEquals(app.getString(R.string.story_monthly_alarm_dec), findById(pushes, 6011).message);
    }

    /**
     * Linear search by id; throws AssertionError so a missing push fails the test with its id.
     */
    private static LocalPushItem findById(List<LocalPushItem> pushes, int id) {
        for (LocalPushItem p : pushes) {
            if (p.id == id) return p;
        }
        throw new AssertionError("no push " + id);
    }
}
