package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.DeviceCallback;

/**
 * A processor that is reached through a DeviceCallback the registrar hands it when its server
 * starts.
 */
public interface WPCallback extends WPProcessor {
    /** The prefix of the callback's service id, or null for the default. */
    String getCallbackPrefix();

    void handleCallbackRegistered(DeviceCallback callback);

    DeviceCallback getRegisteredCallback();
}
