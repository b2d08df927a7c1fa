/*
 * Platform events for the device going to sleep and waking.
 */
package com.amazon.whisperlink.platform.listener;

public interface DeviceStateListener {
    void onSleep();

    void onWakeUp();
}
