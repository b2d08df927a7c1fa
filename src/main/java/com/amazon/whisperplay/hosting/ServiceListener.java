package com.amazon.whisperplay.hosting;

/**
 * Hears a hosted service start and stop.
 */
public interface ServiceListener {
    void serviceStarted();

    void serviceStopped();
}
