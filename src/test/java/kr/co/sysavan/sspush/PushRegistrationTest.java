/*
 * Checks that push registration sends a subscription only once an FCM token exists. Starting
 * without a token posts nothing. A NEW_TOKEN intent delivered to the messaging service then leads
 * to one subscription under the configured app id, with the token, the fcm method, active status,
 * a non-empty device uid and the device language.
 */
package kr.co.sysavan.sspush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import stubs.server.NotificationServer;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrationTest {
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
    public void newTokenIsSubscribedWithTheDeviceFields() throws Exception {
        // no token yet: the start sends nothing
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNull(server.nextSubscription(300));

        // The action and token extra that Firebase Messaging uses to announce a new registration
        // token.
        PushTestSupport.deliver(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1"));
        ShadowLooper.idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);

        NotificationServer.Subscription s = server.nextSubscription(5000);
        assertNotNull(s);
        assertEquals("bodlebook", s.appId);
        assertEquals("token-1", s.fields.get("devicetoken"));
        assertEquals("fcm", s.fields.get("method"));
        assertEquals("active", s.fields.get("status"));
        assertFalse(s.fields.get("deviceuid").isEmpty());
        // Robolectric's default locale is English, hence "en".
        assertEquals("en", s.fields.get("language"));
    }
}
