/*
 * Checks that DiscoveryUtil.isWifiOrEthernetConnected under Robolectric is true for a connected
 * wifi or ethernet network. It is false for mobile, for no active network, and when the context
 * yields no ConnectivityManager.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class DiscoveryUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A negative type sets no active network (null info); any other type sets a connected network
     * of that type. Each call overwrites the shadow state left by the previous one.
     */
    private boolean connectedOn(int type) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        return DiscoveryUtil.isWifiOrEthernetConnected(context);
    }

    @Test
    public void onlyWifiAndEthernetCount() {
        assertTrue(connectedOn(ConnectivityManager.TYPE_WIFI));
        assertTrue(connectedOn(ConnectivityManager.TYPE_ETHERNET));
        assertFalse(connectedOn(ConnectivityManager.TYPE_MOBILE));
        assertFalse(connectedOn(-1));
        // This context returns null for every system service, so no ConnectivityManager can be
        // obtained.
        assertFalse(DiscoveryUtil.isWifiOrEthernetConnected(new ContextWrapper(context) {
            @Override
            public Object getSystemService(String name) {
                return null;
            }
        }));
    }
}
