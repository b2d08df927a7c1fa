package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

/**
 * A WPCallback that keeps the DeviceCallback it is registered under. Subclasses give the
 * processor.
 */
public abstract class DefaultCallback implements WPCallback {
    private volatile DeviceCallback registeredCallback;

    @Override
    public void initialize() {
    }

    @Override
    public Description getDescription() {
        DeviceCallback callback = registeredCallback;
        return callback != null ? callback.getCallbackService() : new Description();
    }

    @Override
    public String getCallbackPrefix() {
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

    @Override
    public boolean isDataProvider() {
        return false;
    }

    @Override
    public String getDataPath(String dataKey) {
        return null;
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }
}
