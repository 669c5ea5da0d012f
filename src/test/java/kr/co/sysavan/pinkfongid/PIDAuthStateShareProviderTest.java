/*
 * Tests PIDAuthStateShareProvider, a content provider at this package's ".pidassp" authority whose
 * keyvalue_v1 rows, such as auth_state and __UPDATE_TIME__, are shared only with apps signed with
 * the same certificate. setUp gives this app COMPANY_CERT, names SISTER_UID as com.example.sister
 * and makes every binder call appear to come from that uid, so each test decides through the
 * sister's signature whether the provider accepts it. SisterProvider plays the sister app's own
 * provider so that PinkfongIdManager.sync can find a session there and adopt it. tearDown resets
 * the calling uid for other tests.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.IntentFilter;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import java.util.HashMap;
import java.util.Map;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class PIDAuthStateShareProviderTest {
    /**
     * Only a uid for the calling app; setUp maps it to the sister's package name, which is what
     * the signature checks look up.
     */
    private static final int SISTER_UID = 10123;
    private static final byte[] COMPANY_CERT = {1, 2, 3, 4};
    private Application app;
    private Uri uri;

    @Before
    public void setUp() {
        app = PidTestSupport.app();
        // The provider's authority is the package name plus ".pidassp", and keyvalue_v1 is the
        // path the rows live under.
        uri = Uri.parse("content://" + app.getPackageName() + ".pidassp/keyvalue_v1");
        PidTestSupport.setSignature(app.getPackageName(), COMPANY_CERT);
        shadowOf(app.getPackageManager()).setNameForUid(SISTER_UID, "com.example.sister");
        ShadowBinder.setCallingUid(SISTER_UID);
    }

    @After
    public void tearDown() {
        ShadowBinder.reset();
    }

    /** The provider a sister app of the company exposes, holding its signed-in session. */
    public static final class SisterProvider extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance; the test stores the session
         * here before sync queries it.
         */
        static String authState;

        @Override public boolean onCreate() { return true; }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Rows are key and value columns, the same layout the shared provider returns, so the
            // syncing side can read both alike.
            MatrixCursor cursor = new MatrixCursor(new String[] {"k", "v"});
            cursor.addRow(new Object[] {"auth_state", authState});
            // The update time is one minute after the current time, so this session is the newer
            // one and is taken over.
            cursor.addRow(new Object[] {"__UPDATE_TIME__", System.currentTimeMillis() + 60_000});
            return cursor;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Reads column 0 as the key and column 1 as the value; a repeated key keeps its last value.
     * The cursor is closed here, so callers must not use it again.
     */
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

        // An accepted insert returns the same uri it was given.
        assertEquals(uri, resolver.insert(uri, values));
        Map<String, String> rows = rows(resolver.query(uri, null, null, null, null));

        assertEquals("{\"state\":1}", rows.get("auth_state"));
        // Values come back as strings, so the long 1234 is read as "1234".
        assertEquals("1234", rows.get("__UPDATE_TIME__"));
        // The static get sees the inserted value too, so the provider and get share one store; ""
        // is the default for a missing key.
        assertEquals("{\"state\":1}", PIDAuthStateShareProvider.get("auth_state", ""));
    }

    @Test
    public void newerSessionOfASisterAppIsTakenOver() throws Exception {
        PidTestSupport.setSignature("com.example.sister", COMPANY_CERT);
        ComponentName sister = new ComponentName("com.example.sister", "com.example.sister.SharedState");
        // The sister's provider is registered with the PIDASSP action filter; providers are found
        // through that action, not by a known authority.
        shadowOf(app.getPackageManager()).addProviderIfNotPresent(sister);
        shadowOf(app.getPackageManager()).addIntentFilterForProvider(sister, new IntentFilter("kr.co.sysavan.action.PIDASSP"));
        Robolectric.setupContentProvider(SisterProvider.class, "com.example.sister.pidassp");
        AuthorizationServiceConfiguration id = new AuthorizationServiceConfiguration(
                Uri.parse("https://id.example/authorize"), Uri.parse("https://id.example/token"));
        AuthState signedIn = new AuthState(id);
        // A token response with an access token makes the serialized AuthState a signed-in
        // session.
        signedIn.update(new TokenResponse.Builder(new TokenRequest.Builder(id, "bodlebook")
                .setGrantType("refresh_token").setRefreshToken("r1").build())
                .setAccessToken("sister-token").setTokenType("Bearer").build(), null);
        SisterProvider.authState = signedIn.jsonSerializeString();
        // Logging out first means the only way to become signed in is to take over the sister's
        // session.
        PinkfongIdManager.INSTANCE.logout();

        // sync is a suspend function, run to completion here with runBlocking inside
        // PidTestSupport.await.
        PidTestSupport.await(() -> BuildersKt.runBlocking(EmptyCoroutineContext.INSTANCE,
                (scope, continuation) -> PinkfongIdManager.INSTANCE.sync(continuation)));

        assertTrue(PinkfongIdManager.INSTANCE.isSignedIn());
    }

    @Test
    public void appWithAnotherSignatureIsRefused() {
        // Any certificate different from COMPANY_CERT makes the sister a stranger to the provider.
        PidTestSupport.setSignature("com.example.sister", new byte[] {9, 9});
        ContentResolver resolver = app.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("auth_state", "stolen");

        // A refused caller gets null from both insert and query rather than an exception.
        assertNull(resolver.insert(uri, values));
        assertNull(resolver.query(uri, null, null, null, null));
        // The refused insert must not have changed the stored value.
        assertFalse("stolen".equals(PIDAuthStateShareProvider.get("auth_state", "")));
    }
}
