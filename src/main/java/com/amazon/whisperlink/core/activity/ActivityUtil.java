package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.WhisperLinkUtil;

public class ActivityUtil {
    private static final int MIN_AUTH_LEVEL_FOR_ACTIVITIES = 1000;

    /** Whether the device's hinted auth level allows it to take part in activities. */
    public static boolean isDeviceAuthorized(Device device) {
        return WhisperLinkUtil.getHintedAuthLevel(device) >= MIN_AUTH_LEVEL_FOR_ACTIVITIES;
    }
}
