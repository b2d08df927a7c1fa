/*
 * Checks that constructing an AdManager loads an ad that getAd hands out only once, giving null on
 * the next call, while getAdRequest stays available.
 */
package butter.droid.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    @Test
    public void loadsAnAdAndHandsItOutOnce() {
        new AdManager(RuntimeEnvironment.getApplication(), "unit-id");
        assertTrue(AdManager.getAd().isLoaded());
        assertNull(AdManager.getAd());
        assertNotNull(AdManager.getAdRequest());
    }
}
