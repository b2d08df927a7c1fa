package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;
import com.amazon.whisperlink.service.event.PropertySubscriptionManager;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.service.event.SubscriptionReply;
import com.amazon.whisperlink.services.event.PropertySubscriberUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Service to subscribe to properties on remote devices.
 *
 * <p>
 *     It enables services to subscribe to properties on a remote device, register for notifications on
 *     their changes and set a notification policy which decides when to notify instead of getting
 *     notified for all changes to the property.
 * </p>
 */
public class PropertySubscriptionService extends DefaultSystemService implements
        PropertySubscriptionManager.Iface {
    private static final String TAG = "WPEN.PropertySubscriptionService";

    @Override
    public Description getSystemServiceDescription() {
        // Description under which this system service is registered.
        return PropertySubscriberUtil.getPropertySubscriptionManagerDescription();
    }

    @Override
    public TProcessor createProcessor() {
        // Thrift calls for PropertySubscriptionManager are dispatched to the Iface methods of this
        // instance.
        return new PropertySubscriptionManager.Processor<>(this);
    }

    /**
     * Subscribe to a publisher (device and property) from a DeviceCallback service with a subscription timeout and notification policy.
     *
     * <p>
     * Subscribe to notifications about changes in properties with a particular device and subscription handling policy.
     * </p>
     *
     * @param publisher       - A <code>Description</code> object that referred to the publisher service (to which the subscription was created)
     *                        and contains information regarding the properties that this subscription should be updated on
     * @param deviceCallback  - A <code>DeviceCallback</code> object that contains information about the subscribing device callback
     * @param propertiesInfo  - A <code>List</code> of <code>PropertySubscriptionInfo</code> objects
     *                                regarding information about the property to be subscribed and the subscription details to be used for processing the subscription
     * @return <code>SubscriptionReply</code> communicated to the subscriber
     *
     * @throws TException If any Thrift related errors occur in RPC between the caller
     * and callee or configured TProcessor.
     */
    @Override
    public SubscriptionReply subscribeListener(Description publisher,
            DeviceCallback deviceCallback, List<PropertySubscriptionInfo> propertiesInfo) throws TException {
        Log.debug(TAG, "subscribeListener : device call back=" + WhisperLinkUtil.printDeviceCallback(deviceCallback) + ", publisher=" + publisher);
        // The publisher is recorded against the local device, so subscriptions made here always
        // target publishers on this device. All subscription state lives in the shared
        // PubSubTracker singleton.
        return PubSubTracker.getSingletonInstance().addSubscriber(WhisperLinkUtil.getLocalDevice(false),
                publisher, deviceCallback, propertiesInfo);
    }

    /**
     * Renew a subscription on a publisher from a DeviceCallback service.
     *
     * @param subscriptionId - An identifier to uniquely identify to a device callback subscription
     * @return <code>SubscriptionReply</code> communicated to the subscriber
     *
     * @throws TException If any Thrift related errors occur in RPC between the caller
     * and callee or configured TProcessor.
     */
    @Override
    public SubscriptionReply renewSubscription(String subscriptionId) throws
            TException {
        Log.info(TAG, "renewSubscription : id=" + subscriptionId);
        // Whether the renewal succeeded is reported only through the returned reply.
        return PubSubTracker.getSingletonInstance().renewSubscription(subscriptionId);
    }

    /**
     * Cancel a subscription on a publisher from a DeviceCallback service.
     *
     * @param subscriptionId - An identifier to uniquely identify to a device callback subscription
     * @return <code>ResultCode.SUCCESSFUL</code>
     *
     * @throws TException If any Thrift related errors occur in RPC between the caller
     * and callee or configured TProcessor.
     */
    @Override
    public ResultCode cancelSubscription(String subscriptionId) throws TException {
        Log.info(TAG, "cancelSubscription=" + subscriptionId);
        // Cancellation is applied on behalf of the local device.
        PubSubTracker.getSingletonInstance().cancelSubscription(WhisperLinkUtil.getLocalDevice(false), subscriptionId);
        // Reported as successful whether or not the ID matched a subscription. Only an exception
        // from the tracker changes the outcome.
        return ResultCode.SUCCESSFUL;
    }

    @Override
    public Object getProcessorImpl() {
        // The service itself is the implementation that createProcessor hands to the Thrift
        // processor.
        return this;
    }
}
