/*
 * Feeds FCM data messages through PushTestSupport into the declared messaging service and inspects
 * what the shadow NotificationManager holds. Each payload travels as one JSON string under the
 * sspush_json key, and the tests check what its fields change. A repeated msg_id is dropped.
 * img_url adds a big picture when it downloads and leaves plain text when it does not. campaign_id
 * with max_show_cnt caps how often a campaign shows, and a foreground app suppresses posting
 * unless notifyAlways is set. The local NotificationServer serves picture files and receives click
 * logs, and setUp configures push against it before every test.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import kr.co.sysavan.sspatcher.SSAppProperty;
import stubs.server.NotificationServer;

/** An FCM message handed to the declared service becomes a notification; its tap is logged. */
@RunWith(RobolectricTestRunner.class)
public class PushNotificationTest {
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

    private static void send(JSONObject sspushJson) {
        PushTestSupport.deliverMessage(Collections.singletonMap("sspush_json", sspushJson.toString()));
    }

    @Test
    public void textMessageIsNotifiedWithBadgeAndARepeatedIdIsDropped() throws Exception {
        JSONObject json = new JSONObject().put("msg_id", "m1").put("title", "New song").put("msg", "A new song is here")
                .put("badge_cnt", 3);
        send(json);
        // Both deliveries carry msg_id "m1" but get different Firebase message ids, so only the
        // app's own msg_id check can drop the second one.
        send(json);

        List<Notification> shown = PushTestSupport.notifications();
        assertEquals(1, shown.size());
        Notification n = shown.get(0);
        assertEquals("New song", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("A new song is here", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.drawable.sspush_noti_icon, n.getSmallIcon().getResId());
        // The app's first broadcast is taken to be the badge update, and it must carry badge_cnt 3
        // as badge_count.
        Intent badge = shadowOf(PushTestSupport.app()).getBroadcastIntents().get(0);
        assertEquals(3, badge.getIntExtra("badge_count", -1));
    }

    @Test
    public void pictureMessageShowsThePictureFromItsUrl() throws Exception {
        // A 40x20 PNG served by the local server, whose width of 40 is checked on the
        // notification's picture.
        BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        String url = server.putFile("spring.png", png.toByteArray());

        send(new JSONObject().put("msg_id", "p1").put("msg", "Spring books").put("img_url", url));
        // The notification may be posted after send returns, so the test polls for it instead of
        // asserting at once.
        PushTestSupport.await(() -> !PushTestSupport.notifications().isEmpty());

        Bitmap picture = (Bitmap) PushTestSupport.notifications().get(0).extras.get(Notification.EXTRA_PICTURE);
        assertNotNull(picture);
        assertEquals(40, picture.getWidth());
    }

    @Test
    public void pictureThatCannotBeFetchedLeavesATextNotification() throws Exception {
        // The server has no file at this path, yet the message must still give a notification with
        // its text and no picture.
        send(new JSONObject().put("msg_id", "p2").put("msg", "Spring books").put("img_url", server.url() + "/files/missing.png"));
        PushTestSupport.await(() -> !PushTestSupport.notifications().isEmpty());

        Notification n = PushTestSupport.notifications().get(0);
        assertNull(n.extras.get(Notification.EXTRA_PICTURE));
        assertEquals("Spring books", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void nothingIsPostedWhileTheAppIsInFrontUnlessAlwaysNotifying() throws Exception {
        // A resumed activity puts the app in the foreground as the activity tracker sees it, so
        // "Hidden" is not posted.
        ActivityController<PushTestSupport.LaunchActivity> front = Robolectric.buildActivity(PushTestSupport.LaunchActivity.class).setup();
        send(new JSONObject().put("msg_id", "f1").put("msg", "Hidden"));
        assertEquals(0, PushTestSupport.notifications().size());

        // notifyAlways is static, so finally resets it and tears down the activity to keep later
        // tests unaffected even if send throws.
        SSPushCore.notifyAlways = true;
        try {
            send(new JSONObject().put("msg_id", "f2").put("msg", "Shown"));
        } finally {
            SSPushCore.notifyAlways = false;
            front.pause().stop().destroy();
        }
        assertEquals(1, PushTestSupport.notifications().size());
    }

    @Test
    public void aCampaignIsShownOnlyUpToItsCap() throws Exception {
        send(new JSONObject().put("msg_id", "c1").put("msg", "Sale").put("campaign_id", "spring").put("max_show_cnt", 1));
        // "Spring " differs from "spring" in case and a trailing space, yet counts as the same
        // campaign, so with a cap of 1 it is not shown.
        send(new JSONObject().put("msg_id", "c2").put("msg", "Sale again").put("campaign_id", "Spring ").put("max_show_cnt", 1));
        assertEquals(1, PushTestSupport.notifications().size());

        // A different campaign keeps its own count, so "summer" is shown.
        send(new JSONObject().put("msg_id", "c3").put("msg", "Summer").put("campaign_id", "summer").put("max_show_cnt", 1));
        assertEquals(2, PushTestSupport.notifications().size());
    }

    @Test
    public void tapOpensTheAppAndTheClickActivityWhichLogsTheClick() throws Exception {
        send(new JSONObject().put("msg_id", "t1").put("msg", "Open me").put("campaign_id", "camp7")
                .put("plan_id", "42").put("linked_popup_event_id_prefix", "spring_"));
        PendingIntent tap = PushTestSupport.notifications().get(0).contentIntent;
        // The tap PendingIntent holds two intents, the launch activity first and the click
        // activity second.
        Intent[] opened = shadowOf(tap).getSavedIntents();
        assertEquals(PushTestSupport.LaunchActivity.class.getName(), opened[0].getComponent().getClassName());
        assertEquals(SSPushNotificationClickedActivity.class.getName(), opened[1].getComponent().getClassName());

        // The activity is only created, and it is expected to finish right after handling the
        // intent.
        Activity clicked = Robolectric.buildActivity(SSPushNotificationClickedActivity.class, opened[1]).create().get();
        assertTrue(clicked.isFinishing());

        // Waits up to 5000 ms for the click log, which must carry the message's plan_id and
        // campaign_id and the app's package name.
        NotificationServer.Click click = server.nextClick(5000);
        assertNotNull(click);
        assertEquals("42", click.planId);
        assertEquals("camp7", click.log.getString("campaign_id"));
        assertEquals(PushTestSupport.app().getPackageName(), click.log.getString("bundle_or_pkg"));
        // The message's linked popup prefix is stored as an app property under the sspatcher key.
        assertEquals("spring_", SSAppProperty.getAppProperty(PushTestSupport.app(), "sspatcher_linked_popup_event_id_prefix", ""));
        // Runs the main-thread work the click activity left before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
