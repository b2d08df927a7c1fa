/*
 * Serves the activity provider interface over Thrift. Subscription calls pass straight to an
 * ActivitySubscriptionManager, and access level changes go to the shared ActivityStore. Requests
 * for current activities are answered asynchronously by a worker pool, which connects back to the
 * caller's callback. onServerStart and onServerStop bracket the manager and the pool, so the pool
 * must be initialized before any getCurrentActivities call can be queued.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityProviderCallback;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class ActivityProviderService extends DefaultSystemService implements ActivityProvider.Iface {
    private static final String TAG = "ActivityProviderService";
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30000;
    private static final int NUM_WORKER_THREADS = 3;
    private static final int WORKER_TIMEOUT_BEFORE_FORCE = 2500;
    private static final int WORKER_TOTAL_TIMEOUT = 5000;
    /**
     * Holds the subscriptions, and is registered as a platform listener while the server runs.
     */
    private ActivitySubscriptionManager activitySubscriptionManager = new ActivitySubscriptionManager();
    private final TaskExecutor notificationWorkerPool = new TaskExecutor(TAG);

    public ActivityProviderService() {
    }

    public void onServerStart() {
        PlatformManager.getPlatform().registerListener(this.activitySubscriptionManager);
        this.activitySubscriptionManager.start();
        this.notificationWorkerPool.initialize(NUM_WORKER_THREADS, null, false);
    }

    public void onServerStop() {
        // Deregisters the listener before stopping the manager, which reverses the start order.
        // The pool is shut down last with the two timeout constants, 2500 and 5000.
        PlatformManager.getPlatform().deregisterListener(this.activitySubscriptionManager);
        this.activitySubscriptionManager.stop();
        this.notificationWorkerPool.shutDown(WORKER_TIMEOUT_BEFORE_FORCE, WORKER_TOTAL_TIMEOUT);
    }

    public static Description getActivityProviderServiceDescription() {
        Description sd = new Description();
        // This is the service id clients use to find this service. Access level ALL is advertised,
        // and both the version and the minimum supported version are 1.
        sd.sid = "amzn.act.sub";
        sd.friendlyName = "ActivityProvider";
        sd.accessLevel = AccessLevel.ALL.getValue();
        sd.setVersion((short) 1);
        sd.setMinSupportedVersion((short) 1);
        return sd;
    }

    public void getCurrentActivities(final DeviceCallback deviceCallback) throws TException {
        // The work is queued and the method returns at once, so the caller learns results only
        // through its callback, and failures are only logged.
        this.notificationWorkerPool.execute(new TaskExecutor.Task() {
            protected void doRun() {
                // Refreshes the callback's device first, so the authorization check and the store
                // lookup below use the refreshed device.
                WhisperLinkUtil.refreshDeviceInCallback(deviceCallback);
                // are we allowed to send activities to the device?
                if (!ActivityUtil.isDeviceAuthorized(deviceCallback.getDevice())) {
                    Log.info(ActivityProviderService.TAG,
                            "Device not authorized for getting current activities: " +
                                    WhisperLinkUtil.getFormattedDeviceCallback(deviceCallback));
                    // An unauthorized device gets no reply at all, because the callback is never
                    // contacted.
                    return;
                }

                Connection<ActivityProviderCallback.Iface, ActivityProviderCallback.Client> conn = new Connection<>(deviceCallback, new ActivityProviderCallback.Client.Factory());

                try {
                    ActivityProviderCallback.Iface client = conn.connect(CONNECTION_TIMEOUT_IN_MILLIS);
                    // The store is queried for the requesting device and returns activity lists
                    // keyed by provider device.
                    Map<Device, List<WPActivity>> currentActivities = ActivityStore.getSingletonInstance().getActivities(deviceCallback.getDevice());
                    Iterator<Device> providerIterator = currentActivities.keySet().iterator();
                    while(providerIterator.hasNext()) {
                        Device provider = providerIterator.next();
                        List<WPActivity> activities = currentActivities.get(provider);

                        Log.debug(ActivityProviderService.TAG, "Sending current activities to the callback :" + WhisperLinkUtil.printDeviceCallback(deviceCallback) + ": activties :" + activities + ". Device :" + WhisperLinkUtil.printDeviceUuid(provider));
                        // Providers with a null or empty list are skipped, so lists of sizes 2, 0
                        // and 1 produce two activitiesFound calls.
                        if (activities != null && activities.size() > 0) {
                            client.activitiesFound(provider, activities);
                        }
                    }
                } catch (Exception e) {
                    Log.error(ActivityProviderService.TAG, "Could not connect to ActivityProviderCallback for callback :" + WhisperLinkUtil.printDeviceCallback(deviceCallback) + ". Message :" + e.getMessage());
                } finally {
                    if (conn != null) {
                        // Closing in finally releases the connection even when connect or a send
                        // throws.
                        conn.close();
                    }

                }

            }
        });
    }

    public ActivityProviderSubscription subscribeToChanges(DeviceCallback callback) throws TException {
        // The manager owns the whole subscription lifecycle, and this service adds no checks of
        // its own.
        return this.activitySubscriptionManager.subscribeToChanges(callback);
    }

    public ActivityProviderSubscription renewSubscription(String subid) throws TException {
        return this.activitySubscriptionManager.renewSubscription(subid);
    }

    public void cancelSubscription(String subId) throws TException {
        this.activitySubscriptionManager.cancelSubscription(subId);
    }

    public AccessLevelChangeCode changeActivityAccessLevel(Device requestor, BasicActivityKey id, ActivityAccessLevel action) throws TException {
        // The local device is passed along with the requestor; the store decides whether the
        // change is allowed and reports the outcome in the returned code.
        return ActivityStore.getSingletonInstance().modifyAccessLevel(requestor, WhisperLinkUtil.getLocalDevice(false), id, action);
    }

    public Description getSystemServiceDescription() {
        return getActivityProviderServiceDescription();
    }

    public TProcessor createProcessor() {
        return new ActivityProvider.Processor(this);
    }

    public Object getProcessorImpl() {
        return this;
    }
}
