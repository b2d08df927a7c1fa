/*
 * Keeps the DeviceCallback passed to handleCallbackRegistered in a volatile field. getDescription
 * reads that field once, so after registration it reports the registrar-made service, sid
 * included.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;

/**
 * A WPCallback that keeps the DeviceCallback it is registered under. Subclasses give the
 * processor.
 */
public abstract class DefaultCallback implements WPCallback {
    private volatile DeviceCallback registeredCallback;

    @Override
    public Description getDescription() {
        DeviceCallback callback = registeredCallback;
        // Before registration this is an empty Description; WPServer passes it to
        // registerCallback, which sets the sid.
        return callback != null ? callback.getCallbackService() : new Description();
    }

    @Override
    public String getCallbackPrefix() {
        // A null prefix makes the registrar use its default prefix.
        return null;
    }

    @Override
    public void handleCallbackRegistered(DeviceCallback callback) {
        registeredCallback = callback;
    }

    @Override
    public DeviceCallback getRegisteredCallback() {
        return registeredCallback;
    }
}
