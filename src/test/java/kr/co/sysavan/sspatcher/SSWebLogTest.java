/*
 * Checks the web-log queue from end to end against a local log server. addEventLog and
 * startSession write rows into the weblog SQLite table, and a send moves them to the server, after
 * which they must be gone from the table. Sending does not finish inside the call, so each test
 * polls with Pump.until until both the server rows and the queue count reach the expected state.
 * setUp resets SSWebLog through Pump before getInstance and setDefaultInfo, and tearDown stops the
 * server.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.WebLogServer;

@RunWith(RobolectricTestRunner.class)
public class SSWebLogTest {
    private WebLogServer server;
    private SSWebLog webLog;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = new WebLogServer();
        server.start();
        Pump.reset(SSWebLog.class);
        app = RuntimeEnvironment.getApplication();
        webLog = SSWebLog.getInstance();
        webLog.setDefaultInfo(app, "bodlebook_android_googlemarket", "bodlebook", "galtab");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private long queued() {
        // Opens a new read-only helper on every call and counts the rows still queued. count(*)
        // always returns exactly one row, so moveToFirst lands on it, and try-with-resources
        // closes the cursor.
        SQLiteDatabase db = new SSWebLogDBHelper(app).getReadableDatabase();
        try (Cursor c = db.rawQuery("SELECT count(*) FROM weblog", null)) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    /** Rows of these events (logs queued before this test's setDefaultInfo may come along). */
    private java.util.List<String> arrived(String... events) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (JSONObject row : server.rows()) {
            // Only the asked-for event names are kept, so leftover rows from earlier sends do not
            // change the counts.
            if (java.util.Arrays.asList(events).contains(row.optString("event"))) {
                names.add(row.optString("event"));
            }
        }
        return names;
    }

    @Test
    public void loggedEventArrivesAtTheServerAndLeavesTheQueue() throws Exception {
        webLog.setServerUrl(server.url());

        webLog.addEventLog("open_store", "tab", "gift");

        // The test waits for both arrival and an empty queue, so the checks below see a finished
        // send and not a row that has reached the server but is still queued locally.
        assertTrue(Pump.until(() -> arrived("open_store").size() == 1 && queued() == 0));
        JSONObject row = server.rows().stream().filter(r -> "open_store".equals(r.optString("event"))).findFirst().get();
        assertEquals("open_store", row.getString("event"));
        assertEquals("gift", row.getString("tab"));
        assertEquals("bodlebook_android_googlemarket", row.getString("cms_id"));
        assertEquals("galtab", row.getString("variant"));
        // The row's id must equal the device key that SSWebLog derives for this application
        // context.
        assertEquals(SSWebLog.getDeviceKey(app), row.getString("id"));
    }

    @Test
    public void aRefusedBatchStaysQueuedAndGoesWithTheNextSend() throws Exception {
        // The server does not serve this path, so the send of "first" is refused and the row has
        // to stay in the table.
        webLog.setServerUrl(server.url(WebLogServer.HOST, "/missing.php"));
        webLog.addEventLog("first");
        // The queue is checked only once getBSending turns false, so it is not read in the middle
        // of the failed attempt.
        assertTrue(Pump.until(() -> !webLog.getBSending()));
        assertTrue(queued() >= 1);

        webLog.setServerUrl(server.url());
        webLog.addEventLog("second");

        // The refused "first" goes out with "second", and the list comparison below also requires
        // the server to receive them in that order.
        assertTrue(Pump.until(() -> arrived("first", "second").size() == 2 && queued() == 0));
        assertEquals(java.util.Arrays.asList("first", "second"), arrived("first", "second"));
    }

    @Test
    public void ubidIsSentOnce() throws Exception {
        webLog.setServerUrl(server.url());

        // startSession is called twice, and the server is still expected to get a single ubid row.
        webLog.startSession();
        webLog.startSession();

        assertTrue(Pump.until(() -> queued() == 0 && arrived("ubid").size() == 1));
        // The short wait lets a possible second ubid arrive before the count is checked again.
        Thread.sleep(200);
        assertEquals(1, arrived("ubid").size());
    }
}
