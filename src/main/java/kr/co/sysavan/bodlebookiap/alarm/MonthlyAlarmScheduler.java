/*
 * Schedules twelve local push notifications, one for each coming month, set for 09:00 on the first
 * day of that month. The message text is picked by content mode: song mode reads the song strings
 * and every other mode reads the story strings. One Calendar is moved to day 1 at 09:00 and then
 * advanced one month per loop, so the first alarm lands next month and the twelfth lands on the
 * current month a year later.
 */
package kr.co.sysavan.bodlebookiap.alarm;

import android.content.Context;

import java.util.Calendar;

import kr.co.sysavan.bodlebookiap.AppConfig;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.sspush.SSLocalPush;

public class MonthlyAlarmScheduler {
	public static void scheduleMonthlyAlarms(Context gc) {
		int[] stringResIds = {
				R.string.song_monthly_alarm_jan, //0
				R.string.song_monthly_alarm_feb, //1
				R.string.song_monthly_alarm_mar, //2
				R.string.song_monthly_alarm_apr, //3
				R.string.song_monthly_alarm_may, //4
				R.string.song_monthly_alarm_jun, //5
				R.string.song_monthly_alarm_jul, //6
				R.string.song_monthly_alarm_aug, //7
				R.string.song_monthly_alarm_sep, //8
				R.string.song_monthly_alarm_oct, //9
				R.string.song_monthly_alarm_nov, //10
				R.string.song_monthly_alarm_dec, //11
		};

		// The two bases keep song ids (5000–5011) apart from tale ids (6000–6011).
		final int SONG_BASE = 5000;
		final int TALE_BASE = 6000;

		int[] storyStringResIds = {
				R.string.story_monthly_alarm_jan, //0
				R.string.story_monthly_alarm_feb, //1
				R.string.story_monthly_alarm_mar, //2
				R.string.story_monthly_alarm_apr, //3
				R.string.story_monthly_alarm_may, //4
				R.string.story_monthly_alarm_jun, //5
				R.string.story_monthly_alarm_jul, //6
				R.string.story_monthly_alarm_aug, //7
				R.string.story_monthly_alarm_sep, //8
				R.string.story_monthly_alarm_oct, //9
				R.string.story_monthly_alarm_nov, //10
				R.string.story_monthly_alarm_dec, //11
		};

		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.HOUR_OF_DAY, 9);
		// SECOND and MILLISECOND are not reset, so they keep the values from the moment of the
		// call.
		cal.set(Calendar.MINUTE, 0);
		if (AppConfig.contentMode == AppConfig.ContentMode.SongMode) {
			for (int i=0; i<stringResIds.length; i++) {
				// The month is added before it is read, so a call made in March (MONTH 2)
				// schedules April (3) through the next March (2). Calendar rolls the year over at
				// December.
				cal.add(Calendar.MONTH, 1);
				int nMonth = cal.get(Calendar.MONTH);
				int stringResId = stringResIds[nMonth];
				// Each id is the base plus the zero-based month, for example 5000+3 for April, so
				// each month of a year has its own id.
				SSLocalPush.addLocalPush(gc, SONG_BASE+nMonth, cal, gc.getString(stringResId), "");
			}
		} else {
			for (int i=0; i<storyStringResIds.length; i++) {
				cal.add(Calendar.MONTH, 1);
				int nMonth = cal.get(Calendar.MONTH);
				int stringResId = storyStringResIds[nMonth];
				SSLocalPush.addLocalPush(gc, TALE_BASE+nMonth, cal, gc.getString(stringResId), "");
			}
		}
    }
}
