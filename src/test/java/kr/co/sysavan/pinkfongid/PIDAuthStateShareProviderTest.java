package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class PIDAuthStateShareProviderTest {
    private static final int SISTER_UID = 10123;
    private static final byte[] COMPANY_CERT = {1, 2, 3, 4};
    private Application app;
    private Uri uri;

    @Before
    public void setUp() {
        app = PidTestSupport.app();
        uri = Uri.parse("content://" + app.getPackageName() + ".pidassp/keyvalue_v1");
        PidTestSupport.setSignature(app.getPackageName(), COMPANY_CERT);
        shadowOf(app.getPackageManager()).setNameForUid(SISTER_UID, "com.example.sister");
        ShadowBinder.setCallingUid(SISTER_UID);
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    private static Map<String, String> rows(Cursor cursor) {
        Map<String, String> rows = new HashMap<>();
        while (cursor.moveToNext()) rows.put(cursor.getString(0), cursor.getString(1));
        cursor.close();
        return rows;
    }

    @Test
    public void sisterAppInsertsAndQueriesTheSharedAuthState() {
        PidTestSupport.setSignature("com.example.sister", COMPANY_CERT);
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("auth_state", "{\"state\":1}");
        values.put("__UPDATE_TIME__", 1234L);

        assertEquals(uri, resolver.insert(uri, values));
        Map<String, String> rows = rows(resolver.query(uri, null, null, null, null));

        assertEquals("{\"state\":1}", rows.get("auth_state"));
        assertEquals("1234", rows.get("__UPDATE_TIME__"));
        assertEquals("{\"state\":1}", PIDAuthStateShareProvider.get("auth_state", ""));
    }

    @Test
    public void appWithAnotherSignatureIsRefused() {
        PidTestSupport.setSignature("com.example.sister", new byte[] {9, 9});
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("auth_state", "stolen");

        assertNull(resolver.insert(uri, values));
        assertNull(resolver.query(uri, null, null, null, null));
        assertFalse("stolen".equals(PIDAuthStateShareProvider.get("auth_state", "")));
    }
}
