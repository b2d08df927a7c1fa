/*
 * Keeps a list of remote callbacks that have subscribed to activity changes and sends each of them
 * the changes reported elsewhere in the process. Every subscription has a string id and an entry
 * in an expiration tracker, which subscribe and renew restart and cancel stops. The constructor
 * registers two observers: one on the pub-sub tracker for property changes and one on the activity
 * store for added, removed, access-level and device-list changes. Each observer calls a method
 * that loops over the subscribers under subscribersLock and queues one remote callback task per
 * subscriber on a worker pool, which start initializes and stop shuts down. The sleep and wake
 * hooks widen the expiration check for a while after the device wakes.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.eventnotifier.PropertiesHolder;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.listener.DeviceStateListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.DataTransferUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WPENValidationUtil;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.thrift.TException;

public class ActivitySubscriptionManager implements DeviceStateListener, TimeChangeEventListener {
    /**
     * Names each kind of callback to send; toString returns the name, which is what appears in the
     * log lines that print the method.
     */
    private enum MethodToInvoke {
        ACTIVITY_ADDED("ActivityAdded"),
        ACTIVITY_REMOVED("ActivityRemoved"),
        PROPERTY_UPDATED("PropertyUpdated"),
        PROPERTIES_UPDATED("PropertiesUpdated"),
        EXTENDED_PROPERTY_UPDATED("ExtendedPropertyUpdated"),
        EXTENDED_PROPERTIES_UPDATED("ExtendedPropertiesUpdated"),
        ACCESS_LEVEL_CHANGED("AccessLevelChanged"),
        DEVICES_MODIFIED("DevicesModified");

        private String name;
        private MethodToInvoke(String name) {
            this.name = name;
        }
        public String toString() {
            return name;
        }
    }

    // Default expiration time for a subscription is 10 min
    private static final long DEFAULT_EXPIRATION_TIME_IN_MILLIS = 10 * 60 * 1000;
    /**
     * Thirty seconds, passed to connect when opening a connection to a subscriber's callback
     * service.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30000;

    private static final String TAG = "ActivitySubsManager";

    /**
     * Thread count passed to initialize in start.
     */
    private static final int NUM_WORKER_THREADS = 10;
    private final TaskExecutor notificationWorkerPool;
    /**
     * Passed to shutDown in stop together with WORKER_TOTAL_TIMEOUT, as 2.5 and 5 seconds.
     */
    private static final int WORKER_TIMEOUT_BEFORE_FORCE = 2500;
    private static final int WORKER_TOTAL_TIMEOUT = 5000;
    /**
     * Static counter that is incremented before use, so the first subscription gets id "1", the
     * next "2", and so on; ids are never reused.
     */
    private static int subscriptionIdx = 0;
    /**
     * Pairs a subscriber's callback with the id handed back to it; both fields are final, so a
     * holder never changes after it is added.
     */
    private static class SubscriberHolder{
        private final DeviceCallback deviceCallback;
        private final String subscriptionId;

        public SubscriberHolder(DeviceCallback deviceCallback, String subscriptionId) {
            this.deviceCallback = deviceCallback;
            this.subscriptionId = subscriptionId;
        }

        public DeviceCallback getDeviceCallback() {
            return deviceCallback;
        }

        public String getSubscriptionId() {
            return subscriptionId;
        }
    }
    /**
     * Every read and write of this list, including iteration during notification, happens inside a
     * block synchronized on subscribersLock.
     */
    private final List<SubscriberHolder> subscribers;
    /**
     * Also guards lastSleptTime and waitTimeResetter in onSleep and onWakeUp.
     */
    private final Object subscribersLock = new Object();
    private final WPENObserver wpenObserver;
    private final ActivityStoreObserver activityStoreObserver;
    /**
     * Keyed by subscription id; updateSubscriber asks it whether an id has expired before
     * notifying that subscriber.
     */
    private final SubsExpirationTracker expirationTracker;

    /**
     * Set in onSleep and read in onWakeUp to measure how long the device slept.
     */
    private long lastSleptTime = 0;
    /**
     * Extra allowance passed to isExpired; it is 0 except during the ten minutes after a wake-up.
     */
    private long waitTimeForSubsExpiration = 0;
    /**
     * Timer whose only task sets waitTimeForSubsExpiration back to 0; it is cancelled on sleep and
     * replaced on wake.
     */
    private Timer waitTimeResetter;

    /**
     * The observers are registered on the singletons here, before start runs, so events can reach
     * this object as soon as it exists.
     */
    public ActivitySubscriptionManager() {
        subscribers = new ArrayList<SubscriberHolder>();
        wpenObserver = new WPENObserver(this);
        expirationTracker = new SubsExpirationTracker();
        notificationWorkerPool = new TaskExecutor(TAG);
        PubSubTracker.getSingletonInstance().addObserver(wpenObserver);
        activityStoreObserver = new ActivityStoreObserver(this);
        ActivityStore.getSingletonInstance().addObserver(activityStoreObserver);
    }

    /**
     * Brings up the ten worker threads that run the queued callback tasks.
     */
    public void start() {
        notificationWorkerPool.initialize(NUM_WORKER_THREADS, null, false);
    }

    /**
     * Shuts down the worker pool with the two timeouts declared above.
     */
    public void stop() {
        notificationWorkerPool.shutDown(WORKER_TIMEOUT_BEFORE_FORCE, WORKER_TOTAL_TIMEOUT);
    }

    /**
     * Validates the callback, requires a non-empty service id, and checks that the subscriber's
     * device is authorized, throwing TException if any check fails. It then reuses or creates an
     * id and returns that id, the local device as publisher, and the ten-minute expiration.
     */
    public ActivityProviderSubscription subscribeToChanges(
            DeviceCallback subscriber) throws TException {

        Log.debug(TAG, "Request for subscription, id=" + WhisperLinkUtil
                .printDeviceCallback(subscriber));
        if (!WPENValidationUtil.isCallbackValid(subscriber)) {
            throw new TException("DeviceCallback object should contain both device and service :"
                    + WhisperLinkUtil.printDeviceCallback(subscriber));
        }
        String serviceId = subscriber.getCallbackService().getSid();
        if (StringUtil.isEmpty(serviceId)) {
            throw new TException("DeviceCallback object should contain service with a service id:"
                    + WhisperLinkUtil.printDeviceCallback(subscriber));
        }
        String deviceUuid = subscriber.getDevice().getUuid();
        // The device known locally under this UUID is preferred; only when none is known is the
        // device carried in the callback used for the authorization check.
        Device device = WhisperLinkUtil.getDevice(deviceUuid);
        if (device == null) {
            device = subscriber.getDevice();
        }
        if (!ActivityUtil.isDeviceAuthorized(device)) {
            throw new TException("Device not authorized: " + WhisperLinkUtil
                    .getFormattedDeviceCallback(subscriber));
        }

        String subscriptionId;
        // A repeat subscription from the same device UUID and service id reuses its id, so no
        // duplicate holder is added. Its tracking restarts below. The lookup, the new id and the
        // add happen under one lock, so requests arriving at once get distinct ids and one holder.
        synchronized (subscribersLock) {
            SubscriberHolder existingSubscription = getExistingSubscription(deviceUuid, serviceId);
            if (existingSubscription != null) {
                subscriptionId = existingSubscription.getSubscriptionId();
            } else {
                subscriptionIdx++;
                subscriptionId = String.valueOf(subscriptionIdx);
                subscribers.add(new SubscriberHolder(subscriber, subscriptionId));
            }
        }
        // Start the subscription tracker
        expirationTracker.startTracking(subscriptionId, System.currentTimeMillis(),
                DEFAULT_EXPIRATION_TIME_IN_MILLIS);
        ActivityProviderSubscription subscriptionReplyObject = new ActivityProviderSubscription();
        subscriptionReplyObject.subscriptionId = subscriptionId;
        subscriptionReplyObject.publisher = WhisperLinkUtil.getLocalDevice(true);
        subscriptionReplyObject.expirationTimeInMillis = DEFAULT_EXPIRATION_TIME_IN_MILLIS;
        return subscriptionReplyObject;
    }

    /**
     * Renewing first looks for the holder with this id. If its device is no longer known locally
     * or is not authorized, the holder is dropped and null is returned. Unlike subscribeToChanges,
     * there is no fallback to the device in the callback here. An id with no matching holder falls
     * through and still gets tracking restarted and a reply.
     */
    public ActivityProviderSubscription renewSubscription(String subscriptionId)
            throws TException {
        Log.info(TAG, "Request for renewing the subscription, id=" + subscriptionId );
        synchronized (subscribersLock) {
            for (SubscriberHolder existingHolder : subscribers) {
                if (subscriptionId.equals(existingHolder.getSubscriptionId())) {

                    Device device = WhisperLinkUtil.getDevice(existingHolder.getDeviceCallback()
                            .getDevice().getUuid());
                    if (device == null || !ActivityUtil.isDeviceAuthorized(device)) {
                        Log.info(TAG, "renewSubscription: Removing "
                                + WhisperLinkUtil.getFormattedDeviceCallback(
                                existingHolder.getDeviceCallback())
                                + " from tracked list as device becomes null or no longer authorize");
                        // Tracking is stopped before the holder is removed, so the id leaves both
                        // the tracker and the list.
                        expirationTracker.stopTracking(subscriptionId);
                        // Removing from the list inside the for-each loop is followed at once by a
                        // return, so the loop never advances over the changed list.
                        subscribers.remove(existingHolder);
                        return null;
                    }
                    // Ids are unique, so the first match is the only one and the search can stop.
                    break;
                }
            }
        }
        expirationTracker.startTracking(subscriptionId, System.currentTimeMillis(),
                DEFAULT_EXPIRATION_TIME_IN_MILLIS);
        ActivityProviderSubscription subscriptionReplyObject = new ActivityProviderSubscription();
        subscriptionReplyObject.subscriptionId = subscriptionId;
        subscriptionReplyObject.publisher = WhisperLinkUtil.getLocalDevice(true);
        subscriptionReplyObject.expirationTimeInMillis = DEFAULT_EXPIRATION_TIME_IN_MILLIS;
        return subscriptionReplyObject;
    }

    /**
     * An empty or null id is ignored. Any other id is untracked and all holders carrying it are
     * removed, so an unknown id only reaches stopTracking. Iterator.remove allows the removal
     * while the list is being walked.
     */
    public void cancelSubscription(String subscriptionId) throws TException {
        Log.debug(TAG, "Request for cancelling subscription, id=" + subscriptionId );
        if (StringUtil.isEmpty(subscriptionId)) {
            return;
        }

        expirationTracker.stopTracking(subscriptionId);
        synchronized (subscribersLock) {
            Iterator<SubscriberHolder> iterator = subscribers.iterator();
            while (iterator.hasNext()) {
                SubscriberHolder existingHolder = iterator.next();
                if (subscriptionId.equals(existingHolder.getSubscriptionId())) {
                    Log.debug(TAG, "Removing " +
                            WhisperLinkUtil.printDeviceCallback(existingHolder.getDeviceCallback()) +
                            " from tracked list");
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Reached from WPENObserver, which filters out empty property lists. The data exporter for the
     * publisher is fetched once, outside the lock, and only for extended changes, so it is null
     * otherwise. The callback kind depends on both flags: for example, three extended properties
     * give EXTENDED_PROPERTIES_UPDATED and one plain property gives PROPERTY_UPDATED. The kind is
     * the same for every holder.
     */
    public void propertiesChanged(Device device, BasicActivityKey activityKey,
                                  List<Property> properties, boolean isExtended, Description publisher) {
        DeviceCallback dataTransferer = null;
        if (isExtended) {
            dataTransferer = DataTransferUtil.getDataExporterFor(publisher);
        }
        synchronized (subscribersLock) {
            Log.perf(TAG, "Activity_PropertiesUpdated_E2E",
                    "Perf Logging", Log.LogHandler.PerfIndicator.START);
            for (SubscriberHolder holder : subscribers) {
                MethodToInvoke method;
                if (isExtended) {
                    if (properties.size() == 1) {
                        method = MethodToInvoke.EXTENDED_PROPERTY_UPDATED;
                    } else {
                        method = MethodToInvoke.EXTENDED_PROPERTIES_UPDATED;
                    }
                } else {
                    if (properties.size() == 1) {
                        method = MethodToInvoke.PROPERTY_UPDATED;
                    } else {
                        method = MethodToInvoke.PROPERTIES_UPDATED;
                    }
                }
                updateSubscriber(method, holder, device, activityKey, null, null, null, null,
                        properties, dataTransferer);
            }
        }
    }

    /**
     * Each notifying method holds the lock only while it checks and queues tasks; the network
     * calls run later on worker threads.
     */
    public void activityAdded(Device device, WPActivity wpActivity) {
        synchronized (subscribersLock){
            for (SubscriberHolder holder : subscribers) {
                updateSubscriber(MethodToInvoke.ACTIVITY_ADDED, holder, device,
                        wpActivity.getKey(), wpActivity, null, null, null, null, null);
            }
        }
    }

    /**
     * The key alone is passed on; no activity object is sent for a removal.
     */
    public void activityRemoved(Device device, BasicActivityKey activityKey) {
        synchronized (subscribersLock){
            for (SubscriberHolder holder : subscribers) {
                    updateSubscriber(MethodToInvoke.ACTIVITY_REMOVED, holder, device,
                            activityKey, null, null, null, null, null, null);
            }
        }
    }

    /**
     * Passes the new access level and the device that requested the change through to every
     * subscriber.
     */
    public void activityAccessLevelChanged(Device activitySource, BasicActivityKey activityKey,
                                           ActivityAccessLevel newAccessLevel, Device changeRequester) {
        synchronized (subscribersLock){
            for (SubscriberHolder holder : subscribers) {
                updateSubscriber(MethodToInvoke.ACCESS_LEVEL_CHANGED, holder, activitySource,
                        activityKey, null, newAccessLevel, changeRequester,
                        null, null, null);
            }
        }
    }

    /**
     * Sends the activity's updated list of involved devices to each subscriber.
     */
    public void activityDevicesModified(Device device, BasicActivityKey key,
                                        List<Device> devicesModified) {
        synchronized (subscribersLock){
            for (SubscriberHolder holder : subscribers) {
                updateSubscriber(MethodToInvoke.DEVICES_MODIFIED, holder, device, key, null,
                        null, null, devicesModified, null, null);
            }
        }
    }

    /**
     * Matches on both device UUID and callback service id, so one device can hold separate
     * subscriptions for different services. The lock is re-entrant, so callers already holding it
     * can call this.
     */
    private SubscriberHolder getExistingSubscription(String deviceUuid, String serviceId) {
        synchronized (subscribersLock){
            for (Iterator<SubscriberHolder> iterator = subscribers.iterator();
                 iterator.hasNext();) {
                SubscriberHolder holder = iterator.next();
                DeviceCallback existingCallback = holder.getDeviceCallback();
                if (deviceUuid.equals(existingCallback.getDevice().getUuid()) &&
                        serviceId.equals(existingCallback.getCallbackService().getSid())) {
                    return holder;
                }
            }
        }
        return null;
    }

    /**
     * Applies three gates in order, logging and returning at the first that fails: the
     * subscription must not be expired, allowing the wake-up grace, and the subscriber's device
     * must be authorized and able to see the activity. An expired or unauthorized holder is
     * skipped but stays in the list. Only after all three pass is a task queued, which connects to
     * the callback and calls the method matching methodToInvoke.
     */
    private void updateSubscriber(final MethodToInvoke methodToInvoke,
                                  final SubscriberHolder holder, final Device device,
                                  final BasicActivityKey activityKey, final WPActivity wpActivity,
                                  final ActivityAccessLevel newAccessLevel,
                                  final Device changeRequester,
                                  final List<Device> devicesModified,
                                  final List<Property> properties,
                                  final DeviceCallback dataTransferer) {
        // The current time and waitTimeForSubsExpiration go to the tracker, so for ten minutes
        // after a wake-up the sleep time plus ten minutes is allowed on top of the normal check.
        if (expirationTracker.isExpired(holder.getSubscriptionId(), System.currentTimeMillis(),
                waitTimeForSubsExpiration)) {
            Log.error(TAG, "Subscription expired for :"
                    + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback())
                    + ". Skipping " + methodToInvoke + " update.");
            return;
        }

        // Same lookup as in subscribeToChanges: the locally known device first, the callback's own
        // device otherwise.
        Device subscriberDevice = WhisperLinkUtil.getDevice(
                holder.getDeviceCallback().getDevice().getUuid());
        if (subscriberDevice == null) {
            subscriberDevice = holder.getDeviceCallback().getDevice();
        }
        if (!ActivityUtil.isDeviceAuthorized(subscriberDevice)) {
            Log.error(TAG, "Activity :" + activityKey +
                    ": not authorized for :"
                    + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback())
                    + ". Skipping " + methodToInvoke + " update.");
            return;
        }

        // Visibility is checked against the device stored in the callback, with the activity's
        // source device and key.
        if (!ActivityStore.getSingletonInstance().isActivityVisible(
               holder.getDeviceCallback().getDevice(), device, activityKey)) {
            Log.error(TAG, "Activity :" + activityKey +
                    ": not visible for :"
                    + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback())
                    + ". Skipping " + methodToInvoke + " update.");
            return;
        }
        notificationWorkerPool.execute(new TaskExecutor.Task() {
            @Override
            protected void doRun() {
                // Refreshes the device in the stored callback before the connection is built from
                // that callback.
                WhisperLinkUtil.refreshDeviceInCallback(holder.getDeviceCallback());
                // A new connection is opened for each notification and closed in the finally
                // block, whatever the outcome.
                Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client> connection =
                        new Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client>(
                                holder.getDeviceCallback(),
                                new ActivityProviderCallback.Client.Factory());
                try {
                    final ActivityProviderCallback.Iface callback = connection.connect(
                            CONNECTION_TIMEOUT_IN_MILLIS);
                    Log.debug(TAG, "Informing subscriber :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback())
                            + ": for :" + methodToInvoke);
                    switch (methodToInvoke) {
                        case ACTIVITY_ADDED:
                            Log.debug(TAG, "Activity added callback :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback())
                                    + ": activity key :" + activityKey);
                            callback.activityAdded(device, wpActivity);
                            break;
                        case ACTIVITY_REMOVED:
                            Log.debug(TAG, "Activity removed callback :" + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback())
                                    + ": activity key :" + activityKey);
                            callback.activityRemoved(device, activityKey);
                            break;
                        case PROPERTY_UPDATED:
                            // The singular variants are chosen only when the list has exactly one
                            // entry, so index 0 is its only element.
                            callback.propertyChanged(device, activityKey, properties.get(0));
                            break;
                        case PROPERTIES_UPDATED:
                            callback.propertiesChanged(device, activityKey, properties);
                            break;
                        case EXTENDED_PROPERTY_UPDATED:
                            // dataTransferer is the exporter fetched in propertiesChanged for this
                            // publisher.
                            callback.extendedPropertyChanged(device, activityKey,
                                    properties.get(0), dataTransferer);
                            break;
                        case EXTENDED_PROPERTIES_UPDATED:
                            callback.extendedPropertiesChanged(device, activityKey, properties,
                                    dataTransferer);
                            break;
                        case ACCESS_LEVEL_CHANGED:
                            Log.debug(TAG, "Activity access level changed callback :"
                                    + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback())
                                    + ": activity key :" + activityKey + ": changed level :" +
                                    newAccessLevel + ": requested by :" + changeRequester);
                            callback.activityAccessLevelChanged(device, activityKey, newAccessLevel,
                                    changeRequester);
                            break;
                        case DEVICES_MODIFIED:
                            callback.activityDevicesModified(device, activityKey, devicesModified);
                            break;
                    }
                } catch (WPTException wpte) {
                    Log.error(TAG, "Could not connect to ActivityProviderCallback for callback :"
                            + methodToInvoke + ":"
                            + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback())
                            + ", reason=" + wpte.getType());
                } catch (Exception e) {
                    Log.error(TAG, "Exception when connecting to the call back :" + methodToInvoke + ":"
                            + WhisperLinkUtil.printDeviceCallback(holder.getDeviceCallback()));
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        });
    }

    /**
     * Turns a pub-sub notification into an activity property change. The publisher's service id
     * and source device are looked up in the activity store to find the activity key. The
     * notification is dropped with an error log if there are no properties or no key.
     */
    private static class WPENObserver implements Observer {
        private final ActivitySubscriptionManager activitySubscriptionManager;

        public WPENObserver(ActivitySubscriptionManager activitySubscriptionManager) {
            this.activitySubscriptionManager = activitySubscriptionManager;
        }

        @Override
        public void update(Observable observable, Object data) {
            // The data from the pub-sub tracker is cast to PropertiesHolder.
            PropertiesHolder propertiesHolder = (PropertiesHolder) data;
            BasicActivityKey activityKey = ActivityStore.getSingletonInstance()
                    .getActivityKeyFromWPENId(propertiesHolder.getSourceDevice(),
                    propertiesHolder.getPublisher().sid);
            Log.debug(TAG, "Property update in observer : Data :" + data
                    + ": Key from Activity Store :" + activityKey);
            if (propertiesHolder.getProperties() == null || propertiesHolder.getProperties().size() == 0 ||
                    activityKey == null) {
                Log.error(TAG, activityKey == null ? "Activity is not present in activity store for :"
                        + propertiesHolder.getPublisher().sid : "Observed Properties are not present.");
                return;
            }
            activitySubscriptionManager.propertiesChanged(propertiesHolder.getSourceDevice(),
                    activityKey, propertiesHolder.getProperties(), propertiesHolder.isExtended(),
                    propertiesHolder.getPublisher());
        }
    }

    /**
     * Routes activity store notifications to the matching method. The payload type depends on the
     * notification type: a WPActivity for additions and device-list changes, a BasicActivityKey
     * for removals, and an ActivityStore.ActivityHolder for access-level changes. Types without a
     * case are ignored.
     */
    private static class ActivityStoreObserver implements Observer {
        private final ActivitySubscriptionManager activitySubscriptionManager;

        public ActivityStoreObserver(ActivitySubscriptionManager activitySubscriptionManager) {
            this.activitySubscriptionManager = activitySubscriptionManager;
        }

        @Override
        public void update(Observable observable, Object data) {
            Log.debug(TAG, "Activity Store observer update : Data :" + data);
            ActivityNotification activityNotification = (ActivityNotification) data;
            switch (activityNotification.getNotificationType()) {
                case ACTIVITY_ADDED:
                    this.activitySubscriptionManager.activityAdded(
                            activityNotification.getSourceDevice(),
                            (WPActivity) activityNotification.getPayload());
                    break;
                case ACTIVITY_REMOVED:
                    this.activitySubscriptionManager.activityRemoved(
                            activityNotification.getSourceDevice(),
                            (BasicActivityKey) activityNotification.getPayload());
                    break;
                case ACCESS_LEVEL_CHANGED:
                    ActivityStore.ActivityHolder holder = (ActivityStore.ActivityHolder)
                            activityNotification.getPayload();
                    // The access level is read from the activity in the holder, and the holder's
                    // access-level modifier is reported as the change requester.
                    this.activitySubscriptionManager.activityAccessLevelChanged(
                            activityNotification.getSourceDevice(),
                            holder.getActivity().key,
                            holder.getActivity().accessLevel,
                            holder.getAccessLevelModifier());
                    break;
                case DEVICES_INVOLVED_MODIFIED:
                    WPActivity wpActivity = (WPActivity) activityNotification.getPayload();
                    this.activitySubscriptionManager.activityDevicesModified(
                            activityNotification.getSourceDevice(),
                            wpActivity.key,
                            wpActivity.devicesInvolved);
                    break;
            }
        }
    }

    /**
     * Records when the device went to sleep and cancels any pending reset, so the grace allowance
     * is not zeroed while asleep; onWakeUp sets it again from the sleep length.
     */
    public void onSleep() {
        synchronized (subscribersLock) {
            lastSleptTime = System.currentTimeMillis();
            // Cancel to prevent triggering TimerTask.
            // Let my onWakeUp handle to calculate the correct wait time.
            if (waitTimeResetter != null) {
                waitTimeResetter.cancel();
            }
        }
    }

    public void onWakeUp() {
        Log.debug(TAG, "onWakeUp : lastSlept time :" + lastSleptTime);
        synchronized (subscribersLock) {
            long wakeUpTime = System.currentTimeMillis();
            // For example, if the device slept 30 minutes, the allowance becomes 30 + 10 = 40
            // minutes. This gives subscribers that could not renew while the device slept room to
            // do so.
            waitTimeForSubsExpiration = wakeUpTime - lastSleptTime + DEFAULT_EXPIRATION_TIME_IN_MILLIS;
            // cancel this timer as soon as the device sleeps and register a task again.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Log.debug(TAG, "Resetting wait time for subscription expiration to 0");
                    waitTimeForSubsExpiration = 0;
                }
            };
            // If a reset is already scheduled, cancel it first.
            if (waitTimeResetter != null) {
                waitTimeResetter.cancel();
            }
            // A cancelled java.util.Timer cannot be scheduled again, so a fresh Timer is created
            // on each wake-up.
            waitTimeResetter = new Timer();
            // After ten minutes, a full expiration window, the task sets the allowance back to 0
            // and normal expiry applies again.
            waitTimeResetter.schedule(task, DEFAULT_EXPIRATION_TIME_IN_MILLIS);
        }
    }

    /**
     * Forwards the system time change to the expiration tracker, which holds the start times
     * recorded from the system clock.
     */
    @Override
    public void handleSystemTimeChange() {
        expirationTracker.handleSystemTimeChange();
    }
}
