/*
 * Caches a fixed set of attributes for one device UUID in a string map, filled either from a
 * Device the caller passes in or, on the first lookup, from a fresh fetch by UUID. Once either
 * load has run, the cache is marked loaded and getValue reads only the map from then on. Any key
 * whose source value is empty or has no mapping is left out, so getValue returns null for it.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Extracts device information from a device object.
 * <p>
 * This class fetches some of the well defined keys from device objects.
 */
class DeviceInfoLoader implements ExtendedInfoImpl.ExtendedInfoLoader {
    /**
     * Keys this loader advertises; loadFromDevice writes only these names, though some of them may
     * stay absent after a load.
     */
    private List<String> deviceKeys = Arrays.asList("DEVICE_CDS_ID",
            "ACCOUNT_INFO", "deviceAmazonType",
            "deviceFriendlyName");

    /**
     * Set only at the end of loadFromDevice; once true, getValue stops fetching the device.
     */
    private boolean isLoaded = false;
    private Map<String, String> cachedValues = new HashMap<String, String>();
    private String uuid;

    public DeviceInfoLoader(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public List<String> getKeys() {
        return deviceKeys;
    }

    @Override
    public String getValue(String key) {
        if (!isLoaded) {
            // With no earlier seed, the first lookup fetches the device by UUID and fills the
            // whole cache, so later keys are served from the map.
            Device refreshedDevice = WhisperLinkUtil.getDevice(uuid);
            loadFromDevice(refreshedDevice);
        }

        return cachedValues.get(key);
    }

    /**
     * Lets a caller that already holds the Device fill the cache without a lookup; calling it
     * again overwrites keys it writes but never removes keys stored earlier.
     */
    public void seedFromDevice(Device prefetchedDevice) {
        loadFromDevice(prefetchedDevice);
    }

    private void loadFromDevice(Device device) {
        cachedValues.put("deviceFriendlyName", device.getFriendlyName());
        cachedValues.put("deviceAmazonType", WhisperLinkUtil.getAmazonDeviceType(device));

        String cdsId = device.getCdsId();
        // An empty CDS id leaves the key out rather than storing an empty string.
        if (!StringUtil.isEmpty(cdsId)) {
            cachedValues.put("DEVICE_CDS_ID", cdsId);
        }

        String accountInfo = null;
        int authLevel = WhisperLinkUtil.getHintedAuthLevel(device);
        // Map the hinted authentication level to an account info label
        switch (authLevel) {
        case 1337:
            accountInfo = "ACCOUNT";
            break;

        case 1000:
            accountInfo = "HOUSEHOLD";
            break;

        case 100:
            accountInfo = "GUEST";
            break;
        case 0:
                accountInfo = "OTHER";
                break;
        }

        // Any level not listed in the switch, such as 500, leaves accountInfo null, so no
        // ACCOUNT_INFO entry is stored.
        if (accountInfo != null) {
            cachedValues.put("ACCOUNT_INFO", accountInfo);
        }

        // Marked loaded even when some keys were skipped, so missing keys are not retried by
        // getValue.
        isLoaded = true;
    }
}
