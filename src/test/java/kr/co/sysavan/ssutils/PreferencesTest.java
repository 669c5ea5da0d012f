/*
 * Checks under Robolectric that Preferences ignores writes and returns the caller's default while
 * SSUtils holds no application, then stores and reads back int and string values once the
 * Robolectric application is set.
 */
package kr.co.sysavan.ssutils;

import static org.junit.Assert.assertEquals;


import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void storesValuesOnceTheApplicationIsSetAndFallsBackBefore() {
        SSUtils.setApp(null);
        Preferences.setPrefInt("count", 3);
        assertEquals(7, Preferences.getPrefInt("count", 7));

        SSUtils.setApp(RuntimeEnvironment.getApplication());
        Preferences.setPrefInt("count", 3);
        Preferences.setPrefString("name", "book");
        assertEquals(3, Preferences.getPrefInt("count", 7));
        assertEquals("book", Preferences.getPrefString("name", ""));
    }
}
