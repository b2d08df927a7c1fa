package com.amazon.whisperplay;

/**
 * A service on a device, as found by discovery or returned by hosting.
 */
public interface ServiceEndpoint {
    String getServiceId();

    /** The endpoint's extended info under key, such as a device key or "DISCOVERED_CHANNEL_IDS", or null. */
    String getExtendedInfo(String key);
}
