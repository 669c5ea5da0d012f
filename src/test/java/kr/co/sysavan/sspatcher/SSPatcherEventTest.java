/*
 * Publishes through PatchServer a version whose event list holds one alert event, runs a full
 * patch in setUp, and then exercises how SSPatcher shows events. The event's date range spans the
 * present, and its until_ok expose rule keeps it showing until the user answers OK. The tests
 * cover the dialog and the URL it opens, the one more showing triggered by a linked event id
 * prefix stored as app properties, and the referrer built for a market URL. SSPatcher is a
 * singleton, so it is reset before and after each test.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.PatchServer;

@RunWith(RobolectricTestRunner.class)
public class SSPatcherEventTest {
    /**
     * The server serves files from this folder, which JUnit deletes after each test.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private PatchServer server;
    private SSPatcher patcher;
    private Application app;
    private boolean completed;

    @Before
    public void setUp() throws Exception {
        server = new PatchServer(folder.getRoot());
        server.start();
        Pump.reset(SSPatcher.class);
        app = RuntimeEnvironment.getApplication();
        patcher = SSPatcher.inst();
        patcher.setApplication(app);
        patcher.setConfigWithVariant("bodlebook_android_googlemarket", app.getPackageName(), "galtab");
        // The version URL points at the local PatchServer, so startPatch reads the version
        // published below.
        patcher.setVersionUrl(server.url("/version/v"));
        patcher.setParentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        patcher.setOnPatchCompleteListener(() -> completed = true);
        // start_date and end_date are compact timestamps that bracket the current time, so the
        // event counts as live.
        JSONObject event = new JSONObject()
                .put("event_id", "evt_books_1").put("start_date", "20200101000000").put("end_date", "20991231235959")
                .put("url", "https://www.example.com/promo")
                .put("dialog", new JSONObject().put("type", "alert").put("title", "New books")
                        .put("message", "Five new stories").put("ok_btn", "Open").put("close_btn", "Close"))
                .put("expose", new JSONObject().put("type", "until_ok").put("value", 0));
        // An empty file list keeps the patch to the version and list alone, so it completes
        // quickly with the event loaded.
        server.publish("/version/v", "/list/l.json", "l.json", "[]", 0.0, new JSONArray().put(event));
        patcher.startPatch();
        // Events come from the patched version config, so each test starts only after the patch
        // has completed.
        assertTrue(Pump.until(() -> completed));
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        // the next test's Application starts its own patcher
        Pump.reset(SSPatcher.class);
    }

    @Test
    public void textEventShowsUntilOkAndOpensItsUrl() {
        // checkEvents returns true when it has shown an event.
        assertTrue(patcher.checkEvents());

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New books", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the OK click run before the started activity is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/promo", opened.getDataString());
        // answered with OK: an until_ok event is not shown again, even after the one-hour pause
        SSPatcher.Event event = patcher.getVersionConfig().eventList.get(0);
        // Checked two hours ahead, beyond the one-hour pause, the answered event is still not
        // available.
        assertFalse(event.isAvailable(System.currentTimeMillis() + 2 * 3600000L, false));
        assertNull(patcher.getEventToShow(false));
    }

    @Test
    public void pushLinkedPrefixShowsItsEventOnceMoreAndIsThenCleared() {
        // onShow followed by onClickOk records the answer the dialog would, with no dialog
        // involved.
        SSPatcher.Event event = patcher.getEventToShow(false);
        event.onShow();
        event.onClickOk();
        assertNull(patcher.getEventToShow(false));

        // A stored prefix matching the event id, with an expiry a minute ahead, makes the answered
        // event showable once more.
        SSAppProperty.setAppProperty(app, SSPatcher.APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "evt_books");
        SSAppProperty.setAppProperty(app, SSPatcher.APP_PROPERTY_LINKED_POPUP_EVENT_EXPIRED_TIME,
                String.valueOf(System.currentTimeMillis() + 60000));

        SSPatcher.Event linked = patcher.getEventToShow(false);
        assertNotNull(linked);
        assertEquals("evt_books_1", linked.eventId);
        // Once the linked event is handed out, the prefix property is cleared (it reads empty, not
        // the default), so the next call returns null.
        assertEquals("", SSAppProperty.getAppProperty(app, SSPatcher.APP_PROPERTY_LINKED_POPUP_EVENT_ID_PREFIX, "x"));
        assertNull(patcher.getEventToShow(false));
    }

    @Test
    public void marketUrlOfAnEventCarriesTheEventAsReferrer() {
        SSPatcher.Event event = patcher.getEventToShow(false);

        String url = SSPatcher.Companion.urlWithUTMFromEvent(app, "market://details?id=kr.co.sysavan.other", event);

        // The referrer holds source, medium and campaign parameters, the campaign being the event
        // id.
        assertEquals("utm_source=app_bodlebookiap&utm_medium=evtpopup&utm_campaign=evt_books_1",
                android.net.Uri.parse(url).getQueryParameter("referrer"));
    }
}
