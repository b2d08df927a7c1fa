package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.NotificationPolicy;
import com.amazon.whisperlink.service.event.NotificationPolicyType;
import com.amazon.whisperlink.util.StringUtil;

/**
 * Used by the publisher to track a subscriber.
 * <p>
 * This has information about the subscriber and its notification policy associated with a property.
 */
public class PropertySubscriber {
    /**
     * Set by updateMetadata only for VALUE_BASED policies. Null means no value has been recorded
     * yet, so the next value-based check passes.
     */
    private String lastUpdatedPropertyValue;
    /**
     * Set by updateMetadata only for RATE_BASED policies. 0 means nothing has been recorded yet,
     * so a real timestamp of 0 also counts as never notified.
     */
    private long lastUpdatedTimeInMillis;
    private DeviceCallback deviceCallback;
    private NotificationPolicy notificationPolicy;
    private String subscriptionId;

    /**
     * PropertySubscriber constructor.
     */
    public PropertySubscriber(DeviceCallback deviceCallback, NotificationPolicy notificationPolicy, String subscriptionId) {
        // A null notification policy is allowed and behaves as IMMEDIATE in every check below.
        if (deviceCallback == null || StringUtil.isEmpty(subscriptionId)) {
            throw new IllegalArgumentException("Device callback [" + deviceCallback + "] and Subscription ID [" + subscriptionId + "]" + " should not be null when creating a PropertySubscriber");
        }

        this.deviceCallback = deviceCallback;
        this.notificationPolicy = notificationPolicy;
        this.subscriptionId = subscriptionId;
    }

    /**
     * Returns whether publisher should notify subscriber.
     *
     * @param currentValue property's current value
     * @param updatedTimeInMillis time when the event occurred in milliseconds
     * @return boolean - whether publisher should notify subscriber
     */
    public boolean isNotificationNeeded(String currentValue, long updatedTimeInMillis) {
        // A missing policy or type means notify every time. RATE_BASED notifies once at least
        // policyValue milliseconds have passed since the recorded time. For example, with 10000
        // recorded and policy "5000", 14000 gives 4000 and is skipped, while 15000 is notified.
        // VALUE_BASED notifies when the value moved by at least policyValue. For example, with
        // "20.0" recorded and policy "0.5", "20.3" is skipped. policyValue and both values must
        // parse as numbers, or NumberFormatException is thrown.
        return (notificationPolicy == null || notificationPolicy.policyType == null || NotificationPolicyType.IMMEDIATE.equals(notificationPolicy.policyType)
                || (NotificationPolicyType.RATE_BASED.equals(notificationPolicy.policyType) && (lastUpdatedTimeInMillis == 0 || (updatedTimeInMillis - lastUpdatedTimeInMillis) >= Long.valueOf(notificationPolicy.policyValue)))
                || (NotificationPolicyType.VALUE_BASED.equals(notificationPolicy.policyType) && (lastUpdatedPropertyValue == null || Math.abs(Double.valueOf(currentValue) - Double.valueOf(lastUpdatedPropertyValue)) >= Double.valueOf(notificationPolicy.policyValue))));
    }

    /**
     * Returns whether publisher should confirm the notification to subscriber.
     *
     * @param currentValue property's current value
     * @return boolean - whether publisher should confirm the notification to subscriber
     */
    public boolean confirmNotification(String currentValue) {
        // Same rules as isNotificationNeeded, except that RATE_BASED always confirms without the
        // elapsed-time check.
        return (notificationPolicy == null || notificationPolicy.policyType == null || NotificationPolicyType.IMMEDIATE.equals(notificationPolicy.policyType)
                || NotificationPolicyType.RATE_BASED.equals(notificationPolicy.policyType)
                || (NotificationPolicyType.VALUE_BASED.equals(notificationPolicy.policyType) && (lastUpdatedPropertyValue == null || Math.abs(Double.valueOf(currentValue) - Double.valueOf(lastUpdatedPropertyValue)) >= Double.valueOf(notificationPolicy.policyValue))));
    }

    /**
     * Store subscriber-specific information that can be used for the notification process,
     * such as the last updated time or last updated property value.
     *
     * @param updatedTimeInMillis time when property's value is updated in milliseconds
     * @param currentValue property's current value
     */
    public void updateMetadata(long updatedTimeInMillis, String currentValue) {
        // Only the field that the policy compares against is recorded. IMMEDIATE or missing
        // policies store nothing.
        if (notificationPolicy != null && notificationPolicy.policyType != null && !NotificationPolicyType.IMMEDIATE.equals(notificationPolicy.policyType)) {
            if (NotificationPolicyType.RATE_BASED.equals(notificationPolicy.policyType)) {
                lastUpdatedTimeInMillis = updatedTimeInMillis;
            } else if (NotificationPolicyType.VALUE_BASED.equals(notificationPolicy.policyType)) {
                lastUpdatedPropertyValue = currentValue;
            }
        }
    }

    /**
     * @return subscriber's device callback
     */
    public DeviceCallback getDeviceCallback() {
        return deviceCallback;
    }

    /**
     * @return subscriber's notification policy
     */
    public NotificationPolicy getNotificationPolicy() {
        return notificationPolicy;
    }

    /**
     * @return the last updated time in milliseconds stored in the subscriber object.
     */
    public long getLastUpdatedTimeInMillis() {
        return lastUpdatedTimeInMillis;
    }

    /**
     * Sets the last updated time in milliseconds stored in the subscriber object.
     *
     * @param lastUpdatedTimeInMillis last updated time in milliseconds
     */
    public void setLastUpdatedTimeInMillis(long lastUpdatedTimeInMillis) {
        this.lastUpdatedTimeInMillis = lastUpdatedTimeInMillis;
    }

    /**
     * @return the last updated property value stored in the subscriber object.
     */
    public String getLastUpdatedPropertyValue() {
        return lastUpdatedPropertyValue;
    }

    /**
     * Sets the last updated property value stored in the subscriber object.
     *
     * @param lastUpdatedPropertyValue last updated property value
     */
    public void setLastUpdatedPropertyValue(String lastUpdatedPropertyValue) {
        this.lastUpdatedPropertyValue = lastUpdatedPropertyValue;
    }

    /**
     * @return the subscription ID stored in the subscriber object.
     */
    public String getSubscriptionId() {
        return subscriptionId;
    }

    /**
     * @return UUID of the subscribing device retrieved from PropertySubscriber object
     */
    public String getDeviceUUID() {
        // Returns null rather than throwing when the callback carries no device.
        return (deviceCallback.getDevice() != null) ? deviceCallback.getDevice().getUuid() : null;
    }

    /**
     * @return Service ID of the callback service information retrieved from a PropertySubscriber object.
     */
    public String getCallbackServiceID() {
        return (deviceCallback.getCallbackService() != null) ? deviceCallback.getCallbackService().getSid() : null;
    }

}
