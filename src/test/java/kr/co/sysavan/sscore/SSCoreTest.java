/*
 * Checks that creating the androidx.startup provider runs SSCore's set-up: it fills the shared
 * context, the store app id and the device id shared between processes, and it starts activity
 * tracking.
 */
package kr.co.sysavan.sscore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.sysavan.sspatcher.SSInterProcessDataProvider;
import kr.co.sysavan.sspatcher.SSUDID;
import kr.co.sysavan.sspatcher.SharedAppContext;

@RunWith(RobolectricTestRunner.class)
public class SSCoreTest {
    @Test
    public void startupInitializerRunsSSCoreInit() {
        Application app = RuntimeEnvironment.getApplication();

        // the manifest's androidx.startup provider runs SSCore's initializer when it is created (at
        // process start on a device; Robolectric creates providers on first use)
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".androidx-startup").close();

        // Once the provider exists, the shared context is this application and the store app id is
        // its package name.
        assertSame(app, SharedAppContext.get());
        assertEquals(app.getPackageName(), SSCore.INSTANCE.getStoreAppId());
        // The UDID must also be published through SSInterProcessDataProvider under its key.
        assertEquals(SSUDID.getSSUDID(app),
                SSInterProcessDataProvider.INSTANCE.getSharedValue(app, SSUDID.SHAREDDATA_KEY_UDID));
        // An activity created afterwards must be reported as the current one, which needs the
        // tracking the initializer set up.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertSame(activity, ActivityTracker.currentActivity());
    }
}
