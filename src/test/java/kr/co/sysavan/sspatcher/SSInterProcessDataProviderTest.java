/*
 * Checks that the key-value content provider at the app's ".ssipdp" authority answers a query only
 * when the calling package has the same signature as the app. Setup makes every query come from a
 * second package, and each test gives that package a matching or a different signature before
 * reading the ss_keyvalue_v1 table.
 */
package kr.co.sysavan.sspatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import kr.co.sysavan.pinkfongid.PidTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SSInterProcessDataProviderTest {
    /**
     * Uid reported as the caller of each query; setUp maps it to the second package name.
     */
    private static final int OTHER_UID = 10123;
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The app's own signature, which the caller's is compared against.
        PidTestSupport.setSignature(app.getPackageName(), new byte[] {1, 2, 3, 4});
        shadowOf(app.getPackageManager()).setNameForUid(OTHER_UID, "com.example.other");
        // Queries now come from OTHER_UID, so the provider checks the second package's signature.
        ShadowBinder.setCallingUid(OTHER_UID);
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    @Test
    public void providerAnswersTheDeviceIdAndSharedValues() {
        // Same bytes as the app, so this caller is let in.
        PidTestSupport.setSignature("com.example.other", new byte[] {1, 2, 3, 4});
        String udid = SSUDID.getSSUDID(app);
        assertTrue(SSUDID.isValidSSUDID(udid));
        SSInterProcessDataProvider.INSTANCE.setSharedValue(app, "TESTMODE.testmode", "false");

        // A key after the table segment selects that key's single row: column 0 holds the key,
        // column 1 its value.
        Uri one = Uri.parse("content://" + app.getPackageName() + ".ssipdp/ss_keyvalue_v1/SSUDID.ssudid");
        try (Cursor c = app.getContentResolver().query(one, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("SSUDID.ssudid", c.getString(0));
            assertEquals(udid, c.getString(1));
        }
        Uri all = Uri.parse("content://" + app.getPackageName() + ".ssipdp/ss_keyvalue_v1");
        try (Cursor c = app.getContentResolver().query(all, null, null, null, null)) {
            // Two rows: the device id and the TESTMODE value set above.
            assertEquals(2, c.getCount());
        }
    }

    @Test
    public void appWithAnotherSignatureIsRefused() {
        PidTestSupport.setSignature("com.example.other", new byte[] {9, 9});
        Uri all = Uri.parse("content://" + app.getPackageName() + ".ssipdp/ss_keyvalue_v1");

        // A refused caller gets null, not an empty cursor.
        assertNull(app.getContentResolver().query(all, null, null, null, null));
    }
}
