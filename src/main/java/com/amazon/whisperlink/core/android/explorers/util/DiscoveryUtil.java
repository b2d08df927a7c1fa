/*
 * Static helpers for discovery explorers. They exchange service lists with a remote peer through
 * its device manager service, turn a peer's old and new service lists into lost and found
 * callbacks, and report devices lost when an explorer gives them up. They also check route types
 * and the active network. An exchange wraps the given route in a placeholder Device and connects
 * to it. It then sends the local device and the locally registered services, tagged with the
 * explorer identifier, and returns the peer's reply carrying only that one route.
 */
package com.amazon.whisperlink.core.android.explorers.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiscoveryUtil {
    private static final String TAG = "DiscoveryUtil";

    /**
     * Reports only whether the exchange produced a result; failures are logged inside the exchange
     * and come back as false, never as an exception.
     */
    public static boolean exchangeServices(final String remoteDeviceUuid, Route route, Explorer explorer) {
        Device peerDevice = new Device();
        peerDevice.setFriendlyName("remoteDevice");
        peerDevice.putToRoutes(remoteDeviceUuid, route);
        if (exchangeServices(remoteDeviceUuid, peerDevice, explorer)) {
            return true;
        }
        return false;
    }

    /**
     * Same placeholder setup as the boolean variant, but hands back the peer's whole
     * DeviceServices, or null on any failure.
     */
    public static DeviceServices exchangeServicesAndGetUuid(final String remoteDeviceUuid, Route route, Explorer explorer) {
        Device peerDevice = new Device();
        peerDevice.setFriendlyName("remoteDevice");
        peerDevice.putToRoutes(remoteDeviceUuid, route);
        return exchangeServicesAndGetDeviceServices(remoteDeviceUuid, peerDevice, explorer);
    }

    /**
     * Perf START and END markers bracket every call, keyed by the explorer identifier so exchanges
     * from different explorers are logged separately.
     */
    public static DeviceServices exchangeServicesAndGetDeviceServices(final String remoteDeviceUuid, Device peerDevice, Explorer explorer) {
        Log.perf(TAG, "ExchangeServices_" + explorer.getExplorerIdentifier(), "Perf Logging", Log.LogHandler.PerfIndicator.START);
        Connection<DeviceManager.Iface, DeviceManager.Client> connection = null;
        Description devMgrDescription = WhisperLinkUtil.getDeviceManagerServiceDescription();
        try {
            DeviceManager.Iface devMgrClient = null;

            connection = new Connection<DeviceManager.Iface, DeviceManager.Client>(peerDevice, devMgrDescription, new DeviceManager.Client.Factory());
            devMgrClient = connection.connect();
            // The explorer identifier goes to the peer along with the local device and the local
            // registrar's registered services.
            DeviceServices remoteDeviceServices = devMgrClient.exchangeDeviceServices(new DeviceServices(WhisperLinkUtil.getLocalDevice(false), PlatformCoreManager.getPlatform().getRegistrar().getLocalRegisteredServices()), explorer.getExplorerIdentifier());
            if (remoteDeviceServices != null) {
                // Routes reported by the peer are dropped and replaced by the route used to reach
                // it, stored under the same remote uuid key. The returned device therefore holds
                // exactly one route.
                remoteDeviceServices.getDevice().setRoutes(null);
                remoteDeviceServices.getDevice().putToRoutes(remoteDeviceUuid, peerDevice.getRoutes().get(remoteDeviceUuid));
                return remoteDeviceServices;
            }
            return null;
        } catch (Exception e) {
            Log.error(TAG, "Failed to obtain device information for :" + peerDevice + ". Adding to failed devices list", e);
            return null;
        } finally {
            // connection stays null only if the constructor threw. A constructed connection is
            // closed even when connect() failed.
            if (connection != null) {
                connection.close();
            }
            // Logged in finally, so the END marker pairs with START on success, on a null reply
            // and on an exception.
            Log.perf(TAG, "ExchangeServices_" + explorer.getExplorerIdentifier(), "Perf Logging", Log.LogHandler.PerfIndicator.END);

        }
    }

    public static boolean exchangeServices(final String remoteDeviceUuid, Device peerDevice, Explorer explorer) {
        return (exchangeServicesAndGetDeviceServices(remoteDeviceUuid, peerDevice, explorer) == null) ? false : true;
    }

    /**
     * Each old service missing from the new list gets serviceLost. Then every new service gets
     * serviceFound, including ones that were already known. For example, old {A,B} and new {B,C}
     * give lost A, then found B and C. Matching relies on Description equals and hashCode, and a
     * null list counts as empty.
     */
    public static void diffServices(DescriptionProvider descriptionProvider, Explorer explorer, Device peer, List<Description> oldServices, List<Description> newServices) {

        Set<Description> toRemove = new HashSet<Description>();
        if (oldServices != null && !oldServices.isEmpty()) {

            toRemove.addAll(oldServices);
            if (newServices != null && !newServices.isEmpty()) {
                toRemove.removeAll(newServices);
            }
            Log.debug(TAG, "toRemove size=" + toRemove.size());
            for (Description desc : toRemove) {
                descriptionProvider.serviceLost(explorer, desc, peer);
            }
        }

        if (newServices != null && !newServices.isEmpty()) {
            for (Description desc : newServices) {
                descriptionProvider.serviceFound(explorer, desc, peer);
            }
        }
    }

    /**
     * Asks the registrar for all known devices with a null filter. If that call throws or returns
     * nothing, no device is reported lost.
     */
    public static void disableDiscoveredDevices(Explorer explorer, DescriptionProvider descriptionProvider, Registrar.Iface registrar) {
        List<Device> knownDevices = null;
        try {
            knownDevices = registrar.getKnownDevices(null);
        } catch (Exception e) {
            Log.error(TAG, "Exception when getting known devices from registrar", e);
        }

        if (knownDevices == null || knownDevices.isEmpty()) {
            Log.debug(TAG, "No known devices present. Not handling devices lost.");
            return;
        }
        //go through the list of discovered devices and check for specific route types.
        for (Device discoveredDevice : knownDevices) {

            /**
             * Ignore all local devices
             */
            if(WhisperLinkUtil.isLocalDevice(discoveredDevice)){
                continue;
            }

            // Only devices carrying the route kind this explorer handles are reported lost, so
            // another explorer's devices stay untouched.
            if (hasSpecificRoute(discoveredDevice, explorer.getExplorerIdentifier())) {
                descriptionProvider.deviceLost(explorer, discoveredDevice);
            }
        }
    }

    /**
     * Maps the explorer identifier to a route check. "mdns" needs an inet route and "tcomm" a
     * cloud route; any other identifier yields false, so such explorers never mark devices lost.
     */
    private static boolean hasSpecificRoute(Device device, String explorerType) {
        if ("mdns".equals(explorerType)) {
            return hasInetRoute(device);
        } else if ("tcomm".equals(explorerType)) {
            return hasTCommRoute(device);
        } else {
            return false;
        }
    }

    public static boolean hasInetRoute(Device device) {
        return device != null && device.getRoutes() != null && device.getRoutes().containsKey("inet");
    }

    public static boolean hasTCommRoute(Device device) {
        // A cloud route with an empty URI does not count as a route.
        return device != null && device.getRoutes() != null && device.getRoutes().containsKey("cloud") && !StringUtil.isEmpty(device.getRoutes().get("cloud").getUri());
    }

    /**
     * Only the currently active network is checked. A missing ConnectivityManager, no active
     * network, or an active network of any other type, such as mobile, returns false.
     */
    public static boolean isWifiOrEthernetConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            Log.error(TAG, "isWifiOrEthernetConnected: returning false: No connectivity manager found");
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            Log.debug(TAG, "isWifiOrEthernetConnected: returning false: No active network");
            return false;
        }
        int curNetworkType = activeNetworkInfo.getType();
        Log.debug(TAG, "isWifiOrEthernetConnected: current active network: " + curNetworkType + " " + activeNetworkInfo.getTypeName());
        return curNetworkType == ConnectivityManager.TYPE_WIFI || curNetworkType == ConnectivityManager.TYPE_ETHERNET;
    }

}
