package com.amazon.whisperlink.internal.feature;

/**
 * Private mode of the device's activities: while it is on, only the local device sees them.
 */
public interface ActivityPrivacyManager {
    void setIsInPrivateMode(boolean isInPrivateMode);

    boolean isInPrivateMode();
}
