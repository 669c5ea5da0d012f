/*
 * Exercises the daily gift flow: the gift dialog claiming today's gift, 09:30 alarms for later
 * gifts that post a notification, and the "no visit" local pushes. Each test gets a GiftsFixture
 * in a temporary folder, loaded with three gift books. Loading alone must schedule the gift
 * alarms, since the alarm test reads them with no further call.
 */
package kr.co.sysavan.bodlebookiap.gift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import kr.co.sysavan.bodlebookiap.BookDataManager;
import kr.co.sysavan.bodlebookiap.GiftsFixture;
import kr.co.sysavan.bodlebookiap.R;
import kr.co.sysavan.bodlebookiap.ui.AlbumSelection;
import kr.co.sysavan.sspush.LocalPushItem;
import kr.co.sysavan.sspush.SSLocalPush;

@RunWith(RobolectricTestRunner.class)
public class GiftTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private GiftsFixture fx;

    /** Gift books of day 1, 2 and 3 (chapters 11, 12, 13). */
    @Before
    public void setUp() throws Exception {
        fx = new GiftsFixture(tmp.getRoot());
        // fx.book takes book id, gift day and chapter; the day-1 book is the one due today.
        fx.load(new JSONArray().put(fx.book(1, 1, 11)).put(fx.book(2, 2, 12)).put(fx.book(3, 3, 13)), new JSONArray());
    }

    @After
    public void tearDown() throws Exception {
        fx.stop();
    }

    /** Today's gift is claimed into My Album when the dialog opens, once; later ones show dimmed. */
    @Test
    public void dueGiftIsClaimedIntoMyAlbumOnce() throws Exception {
        // Before the dialog opens, day 1's gift counts as pending.
        assertTrue(GiftDialog.hasPendingGift());
        Activity activity = Robolectric.setupActivity(Activity.class);

        GiftDialog dialog = new GiftDialog(activity);
        dialog.show();
        // The claim downloads chapter 11 asynchronously, so the test pumps until it is on disk.
        GiftsFixture.pump(() -> BookDataManager.getInstance().getChapter(11).isDownloaded());

        assertTrue(BookDataManager.getInstance().isItemBought(1));
        assertTrue(AlbumSelection.contains(11));
        assertFalse(AlbumSelection.contains(12));
        // The pending flag clears once the gift is claimed, so reopening the dialog cannot claim
        // it twice.
        assertFalse(GiftDialog.hasPendingGift());
        ViewGroup body = dialog.findViewById(R.id.rl_body);
        // One child besides the three gift rows, one row per gift day.
        assertEquals(1 + 3, body.getChildCount());
        // Row 1 (day 1, claimed) has no colour filter, while row 2 (day 2, not yet due) is dimmed
        // by one.
        assertNull(((ImageView) body.getChildAt(1).findViewById(R.id.iv_gift_icon_song)).getColorFilter());
        assertNotNull(((ImageView) body.getChildAt(2).findViewById(R.id.iv_gift_icon_song)).getColorFilter());
        dialog.dismiss();
    }

    /** Day 2 and 3 get 09:30 alarms; the alarm's broadcast posts the gift notification. */
    @Test
    public void laterGiftsAlarmPostsTheNotification() throws Exception {
        AlarmManager alarms = (AlarmManager) fx.app.getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> gifts = new ArrayList<>();
        // Keeps only alarms aimed at GiftNotification that carry a day extra of at least 1; alarms
        // without the extra read as -1 and are skipped.
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(a.operation).getSavedIntent();
            if (GiftNotification.class.getName().equals(intent.getComponent().getClassName())
                    && intent.getIntExtra("day", -1) >= 1) {
                gifts.add(a);
            }
        }
        // Days 2 and 3 only; day 1 was due at load time and gets no alarm.
        assertEquals(2, gifts.size());
        // Sorting puts the earliest trigger first, which is day 2's alarm, due tomorrow.
        java.util.Collections.sort(gifts);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_YEAR, 1);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(gifts.get(0).getTriggerAtMs());
        assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, at.get(Calendar.MINUTE));

        // Firing the PendingIntent delivers the broadcast, and the pump lets the receiver post its
        // notification.
        gifts.get(0).operation.send();
        GiftsFixture.pump(() -> true);

        NotificationManager nm = (NotificationManager) fx.app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(fx.app.getString(R.string.giftpushmsg_song),
                posted.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** Leaving schedules the "no visit" pushes 7 and 14 days on, around 10:00. */
    @Test
    public void noVisitPushesAt7And14Days() {
        // Schedules the pushes that normally go out when the user leaves.
        BookDataManager.getInstance().scheduleLocalPushes();

        List<LocalPushItem> pushes = SSLocalPush.getLocalPushes(fx.app);
        assertEquals(2, pushes.size());
        String[] texts = {fx.app.getString(R.string.no_visit_7days_song), fx.app.getString(R.string.no_visit_14days_song)};
        for (int i = 0; i < 2; i++) {
            LocalPushItem push = pushes.get(i);
            // Ids are 2000 for the 7-day push and 2001 for the 14-day push.
            assertEquals(2000 + i, push.id);
            assertEquals(texts[i], push.message);
            Calendar day = Calendar.getInstance();
            day.add(Calendar.DAY_OF_YEAR, 7 * (i + 1));
            day.set(Calendar.HOUR_OF_DAY, 10);
            day.set(Calendar.MINUTE, 0);
            // The push time may fall anywhere within half an hour of 10:00, and 31 minutes leaves
            // a margin for the clock moving during the test. For example, 10:25 passes and 10:45
            // fails.
            assertTrue(Math.abs(push.time - day.getTimeInMillis()) <= 31 * 60 * 1000L); // 10:00 +- 30 min
        }
    }
}
