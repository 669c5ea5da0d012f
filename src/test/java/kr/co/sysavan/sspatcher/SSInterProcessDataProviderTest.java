/*
 * Queries the app's content provider at the package name plus .ssipdp, once for a single key and
 * once for the whole ss_keyvalue_v1 table. Each row holds the key in column 0 and its value in
 * column 1. The device id key answers the SSUDID value, and after one shared value is set the
 * table holds exactly two rows.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSInterProcessDataProviderTest {
    @Test
    public void providerAnswersTheDeviceIdAndSharedValues() {
        Application app = RuntimeEnvironment.getApplication();
        String udid = SSUDID.getSSUDID(app);
        assertTrue(SSUDID.isValidSSUDID(udid));
        // Together with the device id, this shared value makes up the two rows the table query
        // expects.
        SSInterProcessDataProvider.INSTANCE.setSharedValue(app, "TESTMODE.testmode", "false");

        // The key is the last path segment; the same URI without it lists every key.
        Uri one = Uri.parse("content://" + app.getPackageName() + ".ssipdp/ss_keyvalue_v1/SSUDID.ssudid");
        try (Cursor c = app.getContentResolver().query(one, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("SSUDID.ssudid", c.getString(0));
            assertEquals(udid, c.getString(1));
        }
        Uri all = Uri.parse("content://" + app.getPackageName() + ".ssipdp/ss_keyvalue_v1");
        try (Cursor c = app.getContentResolver().query(all, null, null, null, null)) {
            // Two rows: SSUDID.ssudid and TESTMODE.testmode.
            assertEquals(2, c.getCount());
        }
    }
}
