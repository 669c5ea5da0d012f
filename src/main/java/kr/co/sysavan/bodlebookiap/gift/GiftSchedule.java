/*
 * Tracks one timed gift built from a Book: its day index is giftCount − 1 and its reward is the
 * book's first item id. The trigger time lives in the gift preferences under day<index> and is set
 * once. That time drives the wake-up alarm to GiftNotification, isDue and the alarm's request
 * code. claim cancels the alarm and passes the book to BookDataManager.purchaseBook, and isClaimed
 * asks whether the book is bought. Schedules sort by day index.
 */
package kr.co.sysavan.bodlebookiap.gift;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.Iterator;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.giftlist.Book;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GiftSchedule implements Comparable {
	
	private static final String PREFS_NAME = "gift";
	private int rewardId;
	private Book giftData;
	
	private Application application;

	private static final String EXTRA_NAME_DATE = "day";

	private int dayIndex;
	
	private void scheduleAlarm() {
		
		long scheduledTime = loadTriggerTime();
		if(scheduledTime <= System.currentTimeMillis()) return; // a tick has already been missed
		
		
		AlarmManager alarmManager = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pending = createAlarmIntent();

		// rtc_wakeup also wakes the device if it's in sleep state
		alarmManager.set(AlarmManager.RTC_WAKEUP, scheduledTime, pending);
	}


	private PendingIntent createAlarmIntent() {
		// Request code and action both come from the stored trigger time, so cancelAlarm rebuilds
		// a matching intent only while that stored time is unchanged.
		int reqCode = (int)(loadTriggerTime() % Integer.MAX_VALUE); 

		Intent intent = new Intent(application, GiftNotification.class);
		intent.setAction(""+reqCode);
		intent.putExtra(EXTRA_NAME_DATE, dayIndex);
		
		return PendingIntent.getBroadcast(application, reqCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
	
	private void cancelAlarm() {
		AlarmManager alarmManager = (AlarmManager)application.getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(createAlarmIntent());
	}

	
	private void saveTriggerTime(long millisTime) {
		// commit writes synchronously, so the time is stored before scheduleAlarm reads it back.
		application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong("day" + dayIndex, millisTime).commit();
	}
	
	private long loadTriggerTime() {
		return application.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong("day" + dayIndex, 0L);
	}

	public GiftSchedule(Application application, Book data) {
		this.application = application;

		this.dayIndex = data.giftCount - 1;
		// Rejects books with giftCount below 1 or with no item ids.
		if(dayIndex < 0) throw new IllegalArgumentException();
		
		Iterator <Integer> iter = data.itemIds.iterator();
		if(!iter.hasNext()) throw new IllegalArgumentException();
		this.rewardId = iter.next().intValue();
		
		// Only the first construction stores a time; later ones reuse it and just re-arm the
		// alarm. Example: giftCount 2 gives dayIndex 1 and a trigger tomorrow at 09:30 under key
		// day1.
		if(loadTriggerTime() == 0L) {
			// schedule the first delivery
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DAY_OF_YEAR, this.dayIndex);
				cal.set(Calendar.HOUR_OF_DAY, 9);
				cal.set(Calendar.MINUTE, 30);
				
				saveTriggerTime(cal.getTimeInMillis());
		}
		scheduleAlarm();
		
		
		this.giftData = data;
	}
	
	public int compareDayTo(GiftSchedule another) {
		return dayIndex-another.dayIndex;
	}
	
	public boolean isDue() {
		Calendar cal = Calendar.getInstance();
		// Hour and minute are zeroed, so the gift counts as due from the start of its trigger day:
		// a 09:30 trigger becomes 00:00 that day, before the alarm fires.
		cal.setTimeInMillis(loadTriggerTime());
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);

		return System.currentTimeMillis() >= cal.getTimeInMillis();
	}

	public int getRewardId() {
		return rewardId;
	}
	
	public boolean isClaimed() {
		return BookDataManager.getInstance().isItemBought(giftData.bookId);
	}

	/**
	 * Raw Comparable: the argument must be a GiftSchedule or the cast throws.
	 */
	@Override
	public int compareTo(Object another) {
		return compareDayTo((GiftSchedule)another);
	}

	public void claim() {

		// Logs gift_2h when the gift is claimed less than 2 hours (7,200,000 ms) after the trigger
		// time. A claim before the trigger gives a negative difference and is logged too.
		if (System.currentTimeMillis() - loadTriggerTime() < 1000 * 60 * 60 * 2) {
			// make ssweblog
			try {
				JSONObject json = new JSONObject();
				json.put("event", "gift_2h");
				json.put("time", SSWebLog.getStringTime());

				SSWebLog.getInstance().addLog(json.toString());
			} catch (JSONException e) {

			}
		}
		
		cancelAlarm();
		
		BookDataManager.getInstance().purchaseBook(giftData);
	}
}
