/*
 * Checks the app's startup under Robolectric on a 1024x768 landscape mdpi screen. The application
 * must be a BodlebookApplication. AppConfig must hold the screen size, a 1.0 scale, the version
 * and the app name. The purchase manager, the patcher (whose CMS id matches the app id) and the
 * image loader must all be set up. A second test shows that an undefined content mode makes
 * initialize throw IllegalStateException.
 */
package kr.co.sysavan.bodlebookiap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.sspatcher.SSPatcher;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class AppInitializerTest {

    @Test
    public void theApplicationRunsTheWholeStartup() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof BodlebookApplication);
        // The @Config qualifiers fix these values: w1024dp and h768dp give 1024 and 768, and mdpi
        // gives a scale of 1.0.
        assertEquals(1024, AppConfig.screenWidth);
        assertEquals(768, AppConfig.screenHeight);
        assertEquals(1.0f, AppConfig.scale, 0.001f);
        assertEquals(1.0, AppConfig.versionNumber, 0.001);
        assertEquals("Bodle Book", AppConfig.appName);
        assertNotNull(PurchaseManager.getInstance());
        assertEquals(AppConfig.appId, SSPatcher.inst().getCMSID());
        assertTrue(ImageLoader.getInstance().isInited());
    }

    @Test(expected = IllegalStateException.class)
    public void anUndefinedContentModeStopsTheStartup() {
        AppConfig.contentMode = AppConfig.ContentMode.NotDefine;
        AppInitializer.initialize(RuntimeEnvironment.getApplication());
    }
}
