package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;

/**
 * What explorers report found and lost services and devices to.
 */
public interface DescriptionProvider {
    void serviceFound(Explorer explorer, Description description, Device device);

    void serviceLost(Explorer explorer, Description description, Device device);

    void deviceLost(Explorer explorer, Device device);
}
