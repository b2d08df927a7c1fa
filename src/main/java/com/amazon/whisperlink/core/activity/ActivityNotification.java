package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.service.Device;

/**
 * What the ActivityStore tells its observers: the kind of change, its payload and the device the
 * activity belongs to.
 */
public class ActivityNotification {
    public enum NotificationType {
        ACTIVITY_ADDED,
        ACTIVITY_REMOVED,
        ACCESS_LEVEL_CHANGED,
        DEVICES_INVOLVED_MODIFIED
    }

    private final NotificationType notificationType;
    private final Object payload;
    private final Device sourceDevice;

    public ActivityNotification(NotificationType notificationType, Object payload, Device sourceDevice) {
        this.notificationType = notificationType;
        this.payload = payload;
        this.sourceDevice = sourceDevice;
    }

    public NotificationType getNotificationType() {
        return notificationType;
    }

    public Object getPayload() {
        return payload;
    }

    public Device getSourceDevice() {
        return sourceDevice;
    }
}
