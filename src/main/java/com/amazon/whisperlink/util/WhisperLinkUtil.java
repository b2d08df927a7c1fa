/*
 * Static helpers over the running platform. The lookups of the local and known devices fetch
 * PlatformCoreManager.getPlatform() on each call and give null or false when no platform is
 * running. Other helpers build fixed Descriptions for system services and a default WPServer,
 * convert between service and activity ids and WPEN ids, and format devices and callbacks for
 * logs.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;

import java.util.Arrays;

/**
 * Helpers over the running platform: the local device, known devices, system service
 * descriptions and printing.
 */
public class WhisperLinkUtil {
    /**
     * Worker thread count used by createDefaultServer when the caller gives none.
     */
    private static final int DEFAULT_MAX_THREADS = 5;
    /**
     * Joins a service id and an activity id into one WPEN id.
     */
    private static final String WPEN_ID_SEPARATOR = ":";

    /**
     * A copy of the local device with its "inet" route, read afresh from the platform either way.
     */
    public static Device getLocalDevice(boolean refresh) {
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        return platform == null ? null : platform.getLocalDevice();
    }

    public static boolean isLocalDevice(Device device) {
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        // Only uuids are compared, so any Device object carrying the local uuid counts as local.
        return device != null && platform != null && platform.getLocalDevice().getUuid().equals(device.getUuid());
    }

    /** The device the registrar knows under uuid, or null. */
    public static Device getDevice(String uuid) {
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        // A null uuid returns null before the registrar is asked.
        return platform == null || uuid == null ? null : platform.getRegistrar().getDevice(uuid);
    }

    /** Points the callback at the registrar's current copy of its device, when it knows one. */
    public static void refreshDeviceInCallback(DeviceCallback callback) {
        if (callback != null && callback.getDevice() != null) {
            // The callback's device is replaced only when the registrar knows its uuid; otherwise
            // it keeps the device it already had.
            Device known = getDevice(callback.getDevice().getUuid());
            if (known != null) {
                callback.setDevice(known);
            }
        }
    }

    public static int getHintedAuthLevel(Device device) {
        // A null device counts as level 0.
        return device == null ? 0 : device.getHintedAuthLevel();
    }

    public static int getCurrentAuthorizationLevelForDevice(Device device) {
        // The current level is taken to be the hinted one.
        return getHintedAuthLevel(device);
    }

    public static String getAmazonDeviceType(Device device) {
        return device.getDeviceType();
    }

    public static Connection<Registrar.Iface, Registrar.Client> getRegistrarConnection() {
        // No device is passed, so the Connection reaches the registrar through the local device's
        // "inet" route.
        return new Connection<Registrar.Iface, Registrar.Client>(RegistrarService.DESCRIPTION, new Registrar.Client.Factory());
    }

    public static Description getDeviceManagerServiceDescription() {
        return new Description("amzn.dmgr", "DeviceManager", AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }

    public static Description getStateProviderServiceDescription() {
        return new Description("amzn.state", "StateProvider", AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }

    public static WPServer createDefaultServer(WPProcessor[] processors) {
        return createDefaultServer(processors, DEFAULT_MAX_THREADS);
    }

    public static WPServer createDefaultServer(WPProcessor[] processors, int maxThreads) {
        return new WPServer(new WPServer.Args(Arrays.asList(processors)).maxWorkerThreads(maxThreads));
    }

    /** The publisher id under which an activity's properties are published. */
    public static String getWPENId(String serviceId, String activityId) {
        // Example: ("svc", "5") gives "svc:5", and a null activity gives just "svc".
        return activityId == null ? serviceId : serviceId + WPEN_ID_SEPARATOR + activityId;
    }

    /**
     * The split is at the first ":", so "svc:5:x" gives service "svc" and activity "5:x"; without
     * any ":" the activity is null. A service id that itself contains ":" therefore does not come
     * back unchanged from getWPENId.
     */
    public static BasicActivityKey getActivityKeyFromWPENId(String wpenId) {
        BasicActivityKey key = new BasicActivityKey();
        int separator = wpenId.indexOf(WPEN_ID_SEPARATOR);
        key.setServiceId(separator < 0 ? wpenId : wpenId.substring(0, separator));
        key.setActivityId(separator < 0 ? null : wpenId.substring(separator + 1));
        return key;
    }

    public static String printDeviceUuid(Device device) {
        // Prints "null" for a missing device, so log formatting does not throw.
        return device == null ? "null" : device.getUuid();
    }

    public static String getFormattedDeviceUuid(Device device) {
        return "[Device uuid=" + printDeviceUuid(device) + "]";
    }

    public static String printDeviceCallback(DeviceCallback callback) {
        if (callback == null) {
            return "null";
        }
        Description service = callback.getCallbackService();
        // Example: device "A" with sid "svc" prints "A/svc"; a missing service prints "A/null".
        return printDeviceUuid(callback.getDevice()) + "/" + (service == null ? "null" : service.getSid());
    }

    public static String getFormattedDeviceCallback(DeviceCallback callback) {
        return "[DeviceCallback " + printDeviceCallback(callback) + "]";
    }
}
