/*
 * Schedules a local push seven days ahead and fires its alarm by hand. addLocalPush stores the
 * item and sets an AlarmManager alarm for that time, and a second add with the same id replaces
 * the stored text. Sending the alarm's PendingIntent posts one notification and empties the stored
 * list. Sending the same alarm again finds no pending item and posts nothing more.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.List;

import stubs.server.NotificationServer;

@RunWith(RobolectricTestRunner.class)
public class SSLocalPushTest {
    private NotificationServer server;

    @Before
    public void setUp() throws Exception {
        server = new NotificationServer();
        server.start();
        PushTestSupport.startPush(server);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scheduledLocalPushFiresIntoANotificationOnce() throws Exception {
        Context app = PushTestSupport.app();
        Calendar in7days = Calendar.getInstance();
        in7days.add(Calendar.DAY_OF_YEAR, 7);
        SSLocalPush.addLocalPush(app, 2000, in7days, "first text", "");
        // Both calls use id 2000, so the list holds a single item with the newer text.
        SSLocalPush.addLocalPush(app, 2000, in7days, "We miss you!", "");   // same id: replaces
        List<LocalPushItem> pending = SSLocalPush.getLocalPushes(app);
        assertEquals(1, pending.size());
        assertEquals("We miss you!", pending.get(0).getData().getString("msg"));

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm must be set for the exact millisecond of the Calendar passed in.
        assertEquals(in7days.getTimeInMillis(), alarm.getTriggerAtMs());
        // Sending the operation directly does what the alarm going off would, and the idle that
        // follows runs the resulting work.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        List<Notification> shown = PushTestSupport.notifications();
        assertEquals(1, shown.size());
        assertEquals("We miss you!", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Once shown, the fired item is removed from the stored list.
        assertTrue(SSLocalPush.getLocalPushes(app).isEmpty());

        // a second delivery of the same alarm finds nothing pending
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        // The count stays at 1, so the second send posted nothing.
        assertEquals(1, PushTestSupport.notifications().size());
    }
}
