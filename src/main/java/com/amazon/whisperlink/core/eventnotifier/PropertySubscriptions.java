package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One property of a publisher: its current value, whether it is extended, and its subscribers.
 */
public class PropertySubscriptions {
    private final Property property;
    private volatile boolean extended;
    private final List<PropertySubscriber> subscribers = new CopyOnWriteArrayList<PropertySubscriber>();

    /**
     * Keeps a copy of the property, so later values do not change the caller's object.
     */
    public PropertySubscriptions(Property property, boolean extended) {
        this.property = property.deepCopy();
        this.extended = extended;
    }

    public Property getProperty() {
        return property;
    }

    public boolean isPropertyExtended() {
        return extended;
    }

    public void setExtended(boolean extended) {
        this.extended = extended;
    }

    public void setValue(String value) {
        property.setValue(value);
    }

    public void addSubscriber(PropertySubscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void removeSubscriberWithId(String subscriptionId) {
        for (PropertySubscriber subscriber : subscribers) {
            if (subscriber.getSubscriptionId().equals(subscriptionId)) {
                subscribers.remove(subscriber);
            }
        }
    }

    /**
     * Callbacks of the subscribers whose subscription the tracker does not count as expired.
     */
    public List<DeviceCallback> getLiveSubscribers(SubsExpirationTracker tracker, long currentTimeInMillis, long extraWaitInMillis) {
        return getSubscribers(tracker, currentTimeInMillis, extraWaitInMillis, false);
    }

    /**
     * Callbacks of the subscribers whose subscription the tracker counts as expired.
     */
    public List<DeviceCallback> getExpiredSubscribers(SubsExpirationTracker tracker, long currentTimeInMillis, long extraWaitInMillis) {
        return getSubscribers(tracker, currentTimeInMillis, extraWaitInMillis, true);
    }

    /**
     * Callbacks of the live subscribers whose notification policy asks to hear the property's value
     * at the given time.
     */
    public List<DeviceCallback> getNotifiableSubscribers(Property changedProperty, SubsExpirationTracker tracker, long currentTimeInMillis, long extraWaitInMillis) {
        List<DeviceCallback> callbacks = new ArrayList<DeviceCallback>();
        for (PropertySubscriber subscriber : subscribers) {
            if (!tracker.isExpired(subscriber.getSubscriptionId(), currentTimeInMillis, extraWaitInMillis)
                    && subscriber.isNotificationNeeded(changedProperty.value, currentTimeInMillis)) {
                callbacks.add(subscriber.getDeviceCallback());
            }
        }
        return callbacks;
    }

    /**
     * Asks the subscriber of the callback whether the value is to be sent. A callback that is not
     * subscribed to this property reached it through the "all properties" entry and is confirmed.
     */
    public boolean confirmNotification(DeviceCallback callback, String value) {
        for (PropertySubscriber subscriber : subscribers) {
            if (subscriber.getDeviceCallback().equals(callback)) {
                return subscriber.confirmNotification(value);
            }
        }
        return true;
    }

    /**
     * Records the notification time and the current value for the subscribers of the callbacks.
     */
    public void updatePropertyMetadata(List<DeviceCallback> callbacks, long notificationTimeInMillis) {
        for (PropertySubscriber subscriber : subscribers) {
            if (callbacks.contains(subscriber.getDeviceCallback())) {
                subscriber.updateMetadata(notificationTimeInMillis, property.value);
            }
        }
    }

    private List<DeviceCallback> getSubscribers(SubsExpirationTracker tracker, long currentTimeInMillis, long extraWaitInMillis, boolean expired) {
        List<DeviceCallback> callbacks = new ArrayList<DeviceCallback>();
        for (PropertySubscriber subscriber : subscribers) {
            if (tracker.isExpired(subscriber.getSubscriptionId(), currentTimeInMillis, extraWaitInMillis) == expired) {
                callbacks.add(subscriber.getDeviceCallback());
            }
        }
        return callbacks;
    }
}
