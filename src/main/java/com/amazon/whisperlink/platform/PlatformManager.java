package com.amazon.whisperlink.platform;

/**
 * The platform of this device: the one running instance is reached through getPlatform().
 */
public abstract class PlatformManager {
    private static volatile PlatformManager platform;

    /** The running platform, or null when none runs. */
    public static PlatformManager getPlatform() {
        return platform;
    }

    protected static void setPlatform(PlatformManager running) {
        platform = running;
    }

    /**
     * Adds a listener for the platform's events. It gets each event of the listener interfaces it
     * implements (NetworkStateListener, DeviceStateListener, TimeChangeEventListener).
     */
    public abstract void registerListener(Object listener);

    public abstract void deregisterListener(Object listener);
}
