/*
 * Keeps pending local pushes in a private preferences file, one JSON string under each id's key,
 * and schedules a wake-up alarm for each one. addLocalPush stores the item and sets the alarm. The
 * alarm's broadcast reaches LocalPushReceiver, which calls remove to take the item out before
 * notifying. Using the id as the PendingIntent request code ties each alarm to its stored entry.
 */
package kr.co.sysavan.sspush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kr.co.sysavan.sspatcher.Logger;

/**
 * Local pushes: each is kept by id until it fires; an alarm hands it to {@link LocalPushReceiver},
 * which shows it as a push notification. Adding an id again replaces the earlier one.
 */
public class SSLocalPush {
    private static final String PREFS_NAME = "kr.co.sysavan.sspush.localpush";
    static final String EXTRA_ID = "sspush_local_push_id";

    /** The pending local pushes, soonest first. */
    public static List<LocalPushItem> getLocalPushes(Context context) {
        List<LocalPushItem> items = new ArrayList<>();
        // Every value in the file is read as item JSON; an entry that fails to parse is logged and
        // skipped, and the rest of the list is still returned.
        for (Object value : prefs(context).getAll().values()) {
            try {
                items.add(LocalPushItem.fromData(new JSONObject(String.valueOf(value))));
            } catch (Exception e) {
                Logger.e(SSPushCore.TAG, "", e);
            }
        }
        // Sorted by fire time, earliest first.
        Collections.sort(items, new Comparator<LocalPushItem>() {
            @Override public int compare(LocalPushItem a, LocalPushItem b) {
                return Long.compare(a.time, b.time);
            }
        });
        return items;
    }

    public static void addLocalPush(Context context, int id, Calendar when, String message, String extra) {
        LocalPushItem item = new LocalPushItem(id, when.getTimeInMillis(), message, extra);
        // The key is the id's decimal string; for example, id 42 is stored under "42".
        prefs(context).edit().putString(String.valueOf(id), item.getData().toString()).apply();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager the item is still stored, but no alarm is set for it.
        if (alarmManager != null) {
            // RTC_WAKEUP uses wall-clock time and wakes the device; for the same id the
            // PendingIntent matches the earlier one, so this alarm replaces the earlier alarm.
            alarmManager.set(AlarmManager.RTC_WAKEUP, item.time, alarmIntent(context, id));
        }
    }

    /** Takes a local push out of the pending list; null when it is not there. */
    static LocalPushItem remove(Context context, int id) {
        SharedPreferences prefs = prefs(context);
        String data = prefs.getString(String.valueOf(id), null);
        if (data == null)
            return null;
        // The entry is removed before parsing, so an entry that cannot be parsed is dropped as
        // well.
        prefs.edit().remove(String.valueOf(id)).apply();
        try {
            return LocalPushItem.fromData(new JSONObject(data));
        } catch (Exception e) {
            Logger.e(SSPushCore.TAG, "", e);
            return null;
        }
    }

    private static PendingIntent alarmIntent(Context context, int id) {
        Intent intent = new Intent(context, LocalPushReceiver.class).putExtra(EXTRA_ID, id);
        // FLAG_UPDATE_CURRENT refreshes the id extra on a matching PendingIntent, and
        // FLAG_IMMUTABLE keeps whoever holds it from changing the intent.
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
