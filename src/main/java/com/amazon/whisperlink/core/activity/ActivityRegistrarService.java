/*
 * Implements the activity registrar service. It stores activity registrations in a shared
 * ActivityStore and fans searches and change subscriptions out to every device the registrar knows
 * to offer the activity provider service. subscribeToChanges subscribes to those devices in
 * parallel on a task executor. It then stores the results in a SubscriptionCallbackHolder keyed by
 * the callback's service id and starts tracking that id's expiry; renewSubscriptions and
 * cancelSubscriptions later look the holder up by the same id. A registrar callback server started
 * in onServerStart delivers serviceAdded and serviceRemoved events, which add or drop per-device
 * subscriptions in the stored holders on executor threads. Platform time changes go to the
 * expiration tracker, and network reconnects refresh local callback devices.
 */
package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.NetworkStateListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.ActivityRegistrar;
import com.amazon.whisperlink.service.activity.ActivityRegistrarSubscription;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Implementation for the Activity Registrar service.
 * 
 */
public class ActivityRegistrarService extends DefaultSystemService implements
        ActivityRegistrar.Iface, TimeChangeEventListener, NetworkStateListener {

    /**
     * Keeps track of subscriptions so as to be able to cancel them, renew them
     * etc.
     */
    @Concurrency.ThreadSafe
    private static class SubscriptionCallbackHolder {
        /**
         * Kept by reference as passed in, not copied; subscribeToChanges passes a
         * Collections.synchronizedList, and every read or write in this holder also takes the
         * holder's own monitor.
         */
        @Concurrency.GuardedBy("this")
        private final List<ActivityProviderSubscription> subscriptions;
        /**
         * Final reference, but its device can be replaced in place by updateLocalCallbackDevice
         * when the network reconnects.
         */
        @Concurrency.GuardedBy("this")
        private final DeviceCallback callback;

        /**
         * Stores both arguments as given; no subscriptions are made here, the caller has already
         * subscribed before building the holder.
         */
        public SubscriptionCallbackHolder(
                List<ActivityProviderSubscription> subscriptions,
                DeviceCallback callback) {
            this.subscriptions = subscriptions;
            this.callback = callback;
        }

        /**
         * Renews each subscription. Retains subscriptions for unreachable
         * devices so as to try again next time.
         * 
         * @return whether the subscriptions were renewed, along with the min
         *         expiration time of all the renewed subscriptions.
         */
        public RenewSubscriptionResult renewSubscriptions() {
            // Works on a snapshot so the slow per-publisher network calls below run without
            // holding the holder's lock; subscribeToDevice and removeSubscriptionFromDevice only
            // wait for the copy and the final merge.
            List<ActivityProviderSubscription> subscriptionsCopy;
            synchronized (this) {
                subscriptionsCopy = new ArrayList<>(subscriptions);
            }

            Log.info(TAG,
                    "renewSubscriptions - #Subscriptions :"
                            + subscriptions.size());

            List<ActivityProviderSubscription> renewedSubscriptions = new ArrayList<>();
            long minExpirationTimeInMillis = Long.MAX_VALUE;
            // Asks the registrar which devices are currently unavailable; a null result, returned
            // on TException, is treated as an empty list, so every publisher is then contacted.
            List<Device> unreachableDevices = getUnavailableDevices();
            if (unreachableDevices == null) {
                unreachableDevices = new ArrayList<>();
            }

            // Each snapshot entry yields exactly one entry in renewedSubscriptions: the renewed
            // subscription on success, otherwise the old one, so a publisher is never dropped by a
            // renewal attempt.
            for (ActivityProviderSubscription subscription : subscriptionsCopy) {
                Device publisher = subscription.getPublisher();

                // Publishers are matched to unavailable devices by UUID only.
                boolean unreachable = false;
                for (Device device : unreachableDevices) {
                    if (device.getUuid().equals(publisher.getUuid())) {
                        unreachable = true;
                        break;
                    }
                }

                if (unreachable) {
                    Log.debug(
                            TAG,
                            "Publisher :"
                                    + WhisperLinkUtil.printDeviceUuid(publisher)
                                    + " is unreachable. Keeping old subscription to try again next time.");
                    // An unreachable publisher keeps its old subscription but, because of the
                    // continue, its expiration time never enters the minimum; if every publisher
                    // is unreachable the minimum stays at Long.MAX_VALUE and is later reset to 0.
                    renewedSubscriptions.add(subscription);
                    continue;
                }

                long subscriptionExpirationTime = -1;

                ActivityProviderSubscription renewedSubscription = null;
                Connection<ActivityProvider.Iface, ActivityProvider.Client> connection = null;
                try {
                    // Looks the publisher up again by UUID through WhisperLinkUtil.getDevice
                    // instead of using the stored publisher record, so the connection uses the
                    // registrar's current view of that device.
                    connection = new Connection<>(WhisperLinkUtil.getDevice(publisher.getUuid()),
                            ActivityProviderService.getActivityProviderServiceDescription(),
                            new ActivityProvider.Client.Factory());
                    ActivityProvider.Iface client = connection.connect();
                    renewedSubscription = client.renewSubscription(subscription
                            .getSubscriptionId());
                } catch (Exception e) {
                    Log.error(
                            TAG,
                            "Failed to connect to activity provider (for subscription renewal) for device :"
                                    + subscription.getPublisher().uuid, e);
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }

                // A null result from the provider is handled exactly like a connection failure.
                if (renewedSubscription != null) {
                    renewedSubscriptions.add(renewedSubscription);
                    subscriptionExpirationTime = renewedSubscription
                            .getExpirationTimeInMillis();
                } else {
                    // Renewal failed. Keep old subscription.
                    renewedSubscriptions.add(subscription);
                    // The old subscription's expiration still counts toward the minimum; for
                    // example, if A renews with 60000 and B fails with an old value of 30000, the
                    // minimum becomes 30000 and the result is still reported as renewed.
                    subscriptionExpirationTime = subscription
                            .getExpirationTimeInMillis();
                    Log.error(
                            TAG,
                            "Renewal failed for subcription :"
                                    + WhisperLinkUtil
                                            .getFormattedDeviceUuid(subscription
                                                    .getPublisher())
                                    + ". Still keeping the old subscription to try again later.");
                }

                // Only positive expiration times are considered; for values 45000, 0 and 30000 the
                // minimum becomes 30000, and the zero entry is ignored.
                if (subscriptionExpirationTime > 0
                        && subscriptionExpirationTime < minExpirationTimeInMillis) {
                    minExpirationTimeInMillis = subscriptionExpirationTime;
                }
            }

            // Reset the min expiration time if no positive expiration time was seen.
            if (minExpirationTimeInMillis == Long.MAX_VALUE) {
                Log.error(TAG, "minExpirationTime is not set. No renewal was successful.");
                // Zero is the signal the check below uses to report failure to the caller.
                minExpirationTimeInMillis = 0;
            }

            boolean renewed = false;
            // Both conditions are needed: an empty snapshot gives an empty list, and a zero
            // minimum means no positive expiration time was seen; either way the outer
            // renewSubscriptions answers FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS.
            if (!renewedSubscriptions.isEmpty() && minExpirationTimeInMillis > 0) {
                renewed = true;
            }

            if (renewed) {
                // Keep the renewed subscriptions for this callback.
                synchronized (this) {
                    // Each entry is replaced by its renewed form, matched by publisher UUID and
                    // subscription id, as that may carry a new expiration time. Entries cancelled
                    // meanwhile are not added back, and entries added meanwhile stay. When renewed
                    // is false, the list is left exactly as it was.
                    for (ListIterator<ActivityProviderSubscription> iter = subscriptions.listIterator(); iter.hasNext();) {
                        // Because matching needs the same subscription id, a renewal that comes
                        // back with a different id finds no match here and the list entry is left
                        // unchanged.
                        ActivityProviderSubscription renewedSubscription = getExistingSubscription(
                                renewedSubscriptions, iter.next());
                        if (renewedSubscription != null) {
                            iter.set(renewedSubscription);
                        }
                    }
                }
            }
            // The outer renewSubscriptions uses the flag to pick the result code and the minimum
            // as the new tracking duration.
            return new RenewSubscriptionResult(renewed,
                    minExpirationTimeInMillis);
        }

        /**
         * Cancels each subscription on its publisher; failures are logged per publisher and the
         * loop continues. The list itself is not cleared here, because the outer
         * cancelSubscriptions removes the whole holder from the map afterwards.
         */
        public void cancelSubscriptions() {
            List<ActivityProviderSubscription> subscriptionsCopy;
            synchronized (this) {
                subscriptionsCopy = new ArrayList<>(subscriptions);
            }
            for (ActivityProviderSubscription subscription : subscriptionsCopy) {
                Connection<ActivityProvider.Iface, ActivityProvider.Client> connection = null;
                try {
                    // Unlike renewal, this connects to the stored publisher record directly,
                    // without a fresh registrar lookup.
                    connection = new Connection<>(subscription.getPublisher(),
                            ActivityProviderService.getActivityProviderServiceDescription(),
                            new ActivityProvider.Client.Factory());
                    // Cancel subscription
                    Log.debug(
                            TAG,
                            "Cancelling Subscription to  :"
                                    + WhisperLinkUtil
                                            .printDeviceUuid(subscription
                                                    .getPublisher()));
                    ActivityProvider.Iface client = connection.connect();
                    client.cancelSubscription(subscription.getSubscriptionId());
                } catch (WPTException wptException) {
                    Log.error(
                            TAG,
                            "Connection to Activity Provider failed when cancelling subscription. Reason :"
                                    + wptException.getType()
                                    + ". Subscription :"
                                    + WhisperLinkUtil
                                            .getFormattedDeviceUuid(subscription
                                                    .getPublisher()));
                } catch (Exception e) {
                    Log.error(
                            TAG,
                            "Failed to connect to activity provider (for cancelling subscription) for device :"
                                    + subscription.getPublisher().uuid
                                    + ". Message :" + e.getMessage());
                } finally {
                    if (connection != null) {
                        connection.close();
                    }
                }
            }
        }

        /**
         * Subscribes to the given device by calling subscribeToChanges on the
         * device's ActivityProvider. If successful, the new subscription is
         * added to the {@link #subscriptions} instance variable.
         */
        public synchronized void subscribeToDevice(Device device) {
            // The remote subscribe call runs while this holder's monitor is held, so a concurrent
            // renewal merge or removal on the same holder waits for it; passing true makes the
            // provider push its current activities to the callback before subscribing.
            ActivityProviderSubscription subscription = ActivityRegistrarService.subscribeToDevice(device, callback, true);

            if (subscription != null) {
                // Check if subscription to this publisher was successful
                // earlier. If so, remove it. It might have got changed.
                ActivityProviderSubscription existingSubscription = getExistingSubscription(
                        subscriptions, subscription);
                if (existingSubscription != null) {
                    subscriptions.remove(existingSubscription);
                }
                subscriptions.add(subscription);
            } else {
                Log.debug(
                        TAG,
                        "Can't subscribe to device="
                                + WhisperLinkUtil.printDeviceUuid(device));
            }
        }

        /**
         * Removes every subscription whose publisher UUID equals the given one, not just the
         * first; an empty UUID removes nothing.
         */
        public synchronized void removeSubscriptionFromDevice(String uuid) {
            if (!StringUtil.isEmpty(uuid)) {
                final Iterator<ActivityProviderSubscription> subsIter = subscriptions
                        .iterator();
                ActivityProviderSubscription subscription;
                while (subsIter.hasNext()) {
                    subscription = subsIter.next();
                    if (subscription.getPublisher().getUuid().equals(uuid)) {
                        Log.debug(
                                TAG,
                                "Removing subscription for :"
                                        + WhisperLinkUtil
                                                .printDeviceUuid(subscription
                                                        .getPublisher())
                                        + ": for callback :"
                                        + WhisperLinkUtil
                                                .printDeviceCallback(callback));
                        subsIter.remove();
                    }
                }
            }
        }

        /**
         * Replaces the callback's device only when that device is the local one, so providers that
         * call back reach the refreshed local device record; remote callbacks are left untouched.
         */
        public synchronized void updateLocalCallbackDevice(Device updatedDevice) {
            if (updatedDevice != null
                    && WhisperLinkUtil.isLocalDevice(callback.getDevice())) {
                Log.debug(TAG, "Updated callbck device");
                callback.setDevice(updatedDevice);
            }
        }

        /**
         * Returns the registrar's unavailable devices for a fixed service id, or null when a
         * TException occurs; other exception types are not caught here.
         */
        private List<Device> getUnavailableDevices() {
            Connection<Registrar.Iface, Registrar.Client> regConn = null;
            try {
                regConn = WhisperLinkUtil.getRegistrarConnection();
                Registrar.Iface registrar = regConn.connect();
                DescriptionFilter filter = new DescriptionFilter();
                filter.setUnavailable(true);
                filter.setSid("amzn.act.sub");
                return registrar.getKnownDevices(filter);
            } catch (TException e) {
                Log.error(TAG,
                        "Exception when getting known devices from registrar",
                        e);
                return null;
            } finally {
                if (regConn != null) {
                    regConn.close();
                }
            }
        }

    }

    /**
     * Immutable pair handed from SubscriptionCallbackHolder.renewSubscriptions to the service's
     * renewSubscriptions.
     */
    @Concurrency.ThreadSafe
    private static class RenewSubscriptionResult {
        private final boolean renewed;
        private final long minExpirationTimeInMillis;

        public RenewSubscriptionResult(boolean renewed,
                long minExpirationTimeInMillis) {
            this.renewed = renewed;
            this.minExpirationTimeInMillis = minExpirationTimeInMillis;
        }

        public boolean isRenewed() {
            return renewed;
        }

        public long getMinExpirationTimeInMillis() {
            return minExpirationTimeInMillis;
        }

    }

    /**
     * Class to handle registrar callbacks.
     */
    private class RegistrarCallbackService extends DefaultCallback implements
            RegistrarCb.Iface {

        /**
         * Reacts only to activity provider services. A remote device must pass the authorization
         * check before anything happens, while the local device is always accepted. The
         * subscription work runs on the executor so this registrar callback returns without
         * waiting on network calls.
         */
        @Override
        public void serviceAdded(final Device device,
                final Description serviceDescription,
                final String explorerId) throws TException {
            if (serviceDescription != null
                    && ActivityProviderService.getActivityProviderServiceDescription().getSid().equals(
                            serviceDescription.getSid())) {

                Log.debug(TAG,
                        "New service added : dev :"
                                + WhisperLinkUtil.getFormattedDeviceUuid(device));

                if (!ActivityUtil.isDeviceAuthorized(device) && !WhisperLinkUtil.isLocalDevice(device)) {
                    Log.debug(
                            TAG,
                            "Current Auth level :"
                                    + WhisperLinkUtil.getHintedAuthLevel(device)
                                    + ": is lesser than min required level :1000"
                                    + ": to subscribe to :" + device.getUuid());
                    return;
                }
                subscriptionTaskExecutor.execute(new Runnable() {
                    public void run() {
                        // ConcurrentHashMap iteration does not throw on concurrent changes;
                        // holders added or removed while this runs may or may not be visited.
                        for (Map.Entry<String, SubscriptionCallbackHolder> entry :
                                subscriptionsForCallbacks.entrySet()) {
                            String callbackSid = entry.getKey();
                            SubscriptionCallbackHolder subscriptionHolder = entry.getValue();

                            // Let expired entries be.
                            if (expirationTracker.isExpired(callbackSid,
                                    System.currentTimeMillis(),
                                    WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                                Log.info(TAG,
                                        "Subscription expired for Callback :"
                                                + callbackSid);
                                continue;
                            }
                            // Each holder subscribes on its own callback's behalf, so one new
                            // provider device gets one subscription per live callback.
                            subscriptionHolder.subscribeToDevice(device);
                        }
                    }
                });
            }
        }

        /**
         * Drops the removed device's subscriptions from every holder, expired ones included, since
         * no expiry check is made here; the removal runs on the executor like additions.
         */
        @Override
        public void serviceRemoved(final Device device,
                final Description description,
                final String explorerId) throws TException {
            if (device != null && description != null
                    && ActivityProviderService.getActivityProviderServiceDescription().getSid()
                            .equals(description.getSid())) {
                Log.debug(
                        TAG,
                        "Activity provider removed : dev :"
                                + WhisperLinkUtil.printDeviceUuid(device));

                subscriptionTaskExecutor.execute(new Runnable() {
                    public void run() {
                        for (Map.Entry<String, SubscriptionCallbackHolder> entry :
                                subscriptionsForCallbacks.entrySet()) {
                            SubscriptionCallbackHolder subscriptionHolder = entry.getValue();
                            subscriptionHolder.removeSubscriptionFromDevice(device.getUuid());
                        }
                    }
                });
            }
        }

        @Override
        public TProcessor createProcessor() {
            // Wraps this handler in the Thrift processor that the callback server built in
            // startRegistrarCallback dispatches to.
            return new RegistrarCb.Processor<>(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }

        /**
         * Search and discovery completion events need no action here, so both are left empty.
         */
        public void searchComplete(String serviceRegex) throws TException {
        }

        public void discoveryComplete(String uuid) throws TException {
        }
    }

    private static final String TAG = "ActivityRegistrarService";
    /**
     * Passed as the last argument to every expirationTracker.isExpired check in this class.
     */
    private static final long WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION = 0;
    /**
     * Passed to the executor's initialize call in the constructor.
     */
    private static final int NUM_THREADS_IN_SUBSCRIPTION_TASK_EXECUTOR = 5;
    /**
     * Key: Callback service id, Value: Corresponding info.
     */
    private final ConcurrentHashMap<String, SubscriptionCallbackHolder> subscriptionsForCallbacks
            = new ConcurrentHashMap<>();
    /**
     * Tracks each callback service id from the time it is subscribed or renewed for the given
     * duration; serviceAdded and onNetworkConnected consult it to skip expired callbacks.
     */
    private final SubsExpirationTracker expirationTracker
            = new SubsExpirationTracker();
    /**
     * Created on the first start and reused afterwards, so the same registered callback is removed
     * from the registrar on stop.
     */
    private RegistrarCallbackService registrarCb;
    /**
     * Non-null only between a start and a stop; startRegistrarCallback uses it to decide whether a
     * new server is needed.
     */
    private WPServer defaultCallbackHandler;
    private final TaskExecutor subscriptionTaskExecutor = new TaskExecutor(
            TAG);

    /**
     * The executor is set up once per service instance and shared by searches, parallel
     * subscriptions and registrar callback work.
     */
    public ActivityRegistrarService() {
        subscriptionTaskExecutor
                .initialize(NUM_THREADS_IN_SUBSCRIPTION_TASK_EXECUTOR);
    }

    /**
     * The callback server starts and registers with the registrar before the platform listener is
     * added, so registrar events can be handled from the start.
     */
    @Override
    public void onServerStart() {
        startRegistrarCallback();
        PlatformManager.getPlatform().registerListener(this);
    }

    /**
     * Mirrors onServerStart: the registrar listener is removed and the server stopped before the
     * platform listener is dropped.
     */
    @Override
    public void onServerStop() {
        stopRegistrarCallback();
        PlatformManager.getPlatform().deregisterListener(this);
    }

    /**
     * Synchronized with stopRegistrarCallback. A new server is built only when none exists or the
     * current one is not serving. A failure to start is logged, and registration with the
     * registrar is still attempted.
     */
    private synchronized void startRegistrarCallback() {
        if (defaultCallbackHandler == null || !defaultCallbackHandler.isServing()) {
            if (registrarCb == null) {
                registrarCb = new RegistrarCallbackService();
            }
            defaultCallbackHandler = WhisperLinkUtil
                    .createDefaultServer(new WPProcessor[]{registrarCb});
            try {
                defaultCallbackHandler.start();
            } catch (TException te) {
                Log.error(TAG, "Exception when starting the registrar call back service", te);
            }

            Connection<Registrar.Iface, Registrar.Client> connection = null;
            try {
                connection = WhisperLinkUtil.getRegistrarConnection();
                // Registers this callback so the registrar reports provider services being added
                // and removed through serviceAdded and serviceRemoved.
                connection.getClient().addRegistrarListener(registrarCb.getRegisteredCallback());
            } catch (TException te) {
                Log.error(TAG, "Could not register callback to registrar");
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
    }

    /**
     * Does nothing if no server was started. Otherwise the listener is removed from the registrar
     * first, then the server is stopped and its reference cleared so a later start creates a fresh
     * one.
     */
    private synchronized void stopRegistrarCallback() {
        if (defaultCallbackHandler != null) {
            Connection<Registrar.Iface, Registrar.Client> connection = null;
            try {
                connection = WhisperLinkUtil.getRegistrarConnection();
                connection.getClient().removeRegistrarListener(registrarCb.getRegisteredCallback());
            } catch (TException te) {
                Log.error(TAG, "Could not register callback to registrar");
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
            defaultCallbackHandler.stop();
            defaultCallbackHandler = null;
        }
    }

    /**
     * Stores the activity in the shared ActivityStore under its source device; no remote calls are
     * made.
     */
    @Override
    public void registerActivity(Device sourceDevice, WPActivity activity)
            throws TException {
        Log.info(TAG, "Registering activitiy :" + activity
                + ": source device :"
                + WhisperLinkUtil.printDeviceUuid(sourceDevice));

        ActivityStore.getSingletonInstance().registerActivity(sourceDevice,
                activity);
    }

    /**
     * Removes the activity matching the key and source device from the shared ActivityStore.
     */
    @Override
    public void deregisterActivity(Device sourceDevice, BasicActivityKey key)
            throws TException {
        Log.info(TAG, "DeRegistering activitiy :" + key + ": source device :"
                + WhisperLinkUtil.printDeviceUuid(sourceDevice));

        ActivityStore.getSingletonInstance().deregisterActivity(sourceDevice,
                key);
    }

    /**
     * Returns at once with every known provider device. The activities themselves arrive
     * asynchronously, when each queried provider calls getCurrentActivities on devCallback from an
     * executor thread. Devices that fail authorization stay in the returned list but are not
     * queried. With no devices or a null callback, an empty list is returned and nothing is
     * queried.
     */
    @Override
    public List<Device> searchActivities(final DeviceCallback devCallback)
            throws TException {
        List<Device> devices = getAvailableDevices();

        if (devices.size() == 0) {
            Log.error(TAG, "Returning null since known devices are null");
            devices = new ArrayList<>();
        } else if (devCallback == null) {
            Log.error(TAG, "Cannot search activities using a null callback");
            devices = new ArrayList<>();
        } else {
            // A local callback device is replaced by a freshly read local device before any
            // provider is told to use it.
            if (WhisperLinkUtil.isLocalDevice(devCallback.getDevice())) {
                devCallback.setDevice(WhisperLinkUtil.getLocalDevice(false));
                Log.debug(
                        TAG,
                        "Refreshed local device using :"
                                + WhisperLinkUtil.printDeviceCallback(devCallback));
            }
            for (Device device : devices) {
                if (ActivityUtil.isDeviceAuthorized(device) || WhisperLinkUtil.isLocalDevice(device)) {
                    // Each device is queried on its own executor task, so one slow or unreachable
                    // provider does not delay the others or the return.
                    subscriptionTaskExecutor.execute(new Runnable() {
                        public void run() {
                            Connection<ActivityProvider.Iface, ActivityProvider.Client> connection = null;
                            try {
                                Log.debug(TAG,
                                        "Searching for activities on :"
                                                + WhisperLinkUtil
                                                        .printDeviceUuid(device));

                                Log.perf(TAG,
                                        "SearchForActivities",
                                        device.getUuid(),
                                        Log.LogHandler.PerfIndicator.START);

                                connection = new Connection<>(device,
                                        ActivityProviderService.getActivityProviderServiceDescription(),
                                        new ActivityProvider.Client.Factory());
                                ActivityProvider.Iface client = connection
                                        .connect();
                                client.getCurrentActivities(devCallback);
                            } catch (WPTException wptException) {
                                Log.error(
                                        TAG,
                                        "Connection to Activity Provider failed when searching Activities. Reason :"
                                                + wptException.getType()
                                                + ". Device :" + WhisperLinkUtil.printDeviceUuid(device));
                            } catch (TException e) {
                                Log.error(TAG,
                                        "Failed to get current activities for device :"
                                                + device.uuid, e);
                            } finally {
                                if (connection != null) {
                                    connection.close();
                                }


                            }
                        }
                    });
                } else {
                    Log.debug(
                            TAG,
                            "Current Auth level :"
                                    + WhisperLinkUtil
                                            .getHintedAuthLevel(device)
                                    + ": is lesser than min required level :1000"
                                    + ": to search for activities in :"
                                    + device.getUuid());

                }
            }
        }

        return devices;
    }

    /**
     * Subscribes the callback to every known provider device. For example, with three devices
     * where two subscriptions succeed, with expirations of 60000 and 45000 and 1200 ms spent
     * subscribing, the callback is stored and told to renew after 43800. If no devices are known,
     * or none of the subscriptions succeeds, a failure code and a zero time are returned instead.
     */
    @Override
    public ActivityRegistrarSubscription subscribeToChanges(
            DeviceCallback devCallback) throws TException {
        List<Device> devices = getAvailableDevices();
        Log.info(TAG, "#Devices available for subscription :" + devices.size());

        ActivityRegistrarSubscription subscriptionResult;
        if (devices.size() == 0) {
            subscriptionResult = new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_DEVICES_AVAILABLE, 0);
        } else {
            // We have devices to subscribe to
            List<ActivityProviderSubscription> subscriptions =
                    Collections.synchronizedList(new ArrayList<ActivityProviderSubscription>());

            long timeTakenForSubscription;
            try {
                // Subscribes to all devices, in parallel, and updates to the
                // 'subscriptions' list.
                timeTakenForSubscription = subscribeInParallel(devices, devCallback,
                        subscriptions);
            } catch (InterruptedException e) {
                // On interruption no holder is stored and no tracking starts, so later renewals
                // for this callback get FAILURE_NO_CURRENT_SUBSCRIPTIONS.
                return new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, 0);
            }

            if (subscriptions.size() == 0) {
                subscriptionResult = new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, 0);
            } else {
                Log.debug(
                        TAG,
                        "Adding the callback "
                                + WhisperLinkUtil.printDeviceCallback(devCallback)
                                + " to the list of subscribers");
                // Holds the list's own lock while reading it, matching the locking that
                // Collections.synchronizedList requires for iteration.
                synchronized (subscriptions) {
                    long minExpirationTimeInMillis = getMinExpirationTime(subscriptions);
                    // Subtracts the time spent subscribing from the earliest expiration, so the
                    // reported renewal time accounts for the time already spent: 45000 minus 1200
                    // gives 43800.
                    long timeForRenewal = minExpirationTimeInMillis - timeTakenForSubscription;
                    expirationTracker.startTracking(
                            devCallback.getCallbackService().getSid(),
                            System.currentTimeMillis(),
                            timeForRenewal);
                    // put replaces any holder already stored for the same callback service id;
                    // that older holder's subscriptions are not cancelled here.
                    subscriptionsForCallbacks.put(
                            devCallback.getCallbackService().getSid(),
                            new SubscriptionCallbackHolder(subscriptions, devCallback));
                    subscriptionResult = new ActivityRegistrarSubscription(
                            SubscriptionCode.SUCCESS,
                            timeForRenewal);
                }
            }
        }
        return subscriptionResult;
    }

    /**
     * Looks the holder up by the callback's service id. On success, tracking restarts with the
     * minimum expiration as returned by the holder, with no elapsed-time deduction as in
     * subscribeToChanges; when nothing was renewed, the tracking and the holder are left as they
     * were.
     */
    @Override
    public ActivityRegistrarSubscription renewSubscriptions(DeviceCallback devCallback)
            throws TException {
                SubscriptionCallbackHolder subscriptionHolder = subscriptionsForCallbacks
                .get(devCallback.getCallbackService().getSid());

        ActivityRegistrarSubscription result;
        if (subscriptionHolder == null) {
            // No entry in map for this callback. No subscription.
            result = new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_CURRENT_SUBSCRIPTIONS, 0);
        } else {
            RenewSubscriptionResult renewResult = subscriptionHolder.renewSubscriptions();
            if (renewResult.isRenewed()) {
                long minExpirationTimeInMillis = renewResult.getMinExpirationTimeInMillis();
                Log.info(TAG, "#Subscriptions renewed. Min expiration time :"
                        + minExpirationTimeInMillis);
                expirationTracker.startTracking(
                        devCallback.getCallbackService().getSid(),
                                                                    System.currentTimeMillis(),
                                                                    minExpirationTimeInMillis);
                result = new ActivityRegistrarSubscription(SubscriptionCode.SUCCESS, minExpirationTimeInMillis);
            } else {
                // None of the renewals were successful
                result = new ActivityRegistrarSubscription(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, 0);
            }
        }
        return result;
    }

    /**
     * Remote cancellation runs only if a holder exists, but tracking is stopped and the map entry
     * removed in every case, so a repeated call is harmless.
     */
    @Override
    public void cancelSubscriptions(DeviceCallback devCallback)
            throws TException {
        SubscriptionCallbackHolder subscriptionHolder = subscriptionsForCallbacks
                .get(devCallback.getCallbackService().getSid());
        if (subscriptionHolder != null) {
            subscriptionHolder.cancelSubscriptions();
        }
        expirationTracker.stopTracking(devCallback.getCallbackService().getSid());
        subscriptionsForCallbacks.remove(devCallback.getCallbackService().getSid());
    }

    /**
     * With a null origin the change is applied to the local ActivityStore using the local device.
     * Otherwise it is forwarded to the origin's activity provider with the local device as the
     * requester. A connection failure of type WPTException is logged and yields null, while other
     * TExceptions propagate to the caller.
     */
    @Override
    public AccessLevelChangeCode changeActivityAccessLevel(
            final Device changeOrigin, Device sourceDevice,
            BasicActivityKey actKey, final ActivityAccessLevel level)
            throws TException {
        // Check if we need to forward the change request to the source of the
        // activity or not. Change is local if changeOrigin is null.
        if (changeOrigin == null) {
            return ActivityStore.getSingletonInstance()
                    .modifyAccessLevel(
                            WhisperLinkUtil.getLocalDevice(true),
                            sourceDevice,
                            actKey, level);
        } else {
            Connection<ActivityProvider.Iface, ActivityProvider.Client> connection = null;
            try {
                connection = new Connection<>(changeOrigin,
                        ActivityProviderService.getActivityProviderServiceDescription(),
                        new ActivityProvider.Client.Factory());
                ActivityProvider.Iface client = connection.connect();
                return client.changeActivityAccessLevel(
                        WhisperLinkUtil.getLocalDevice(true), actKey,
                        level);
            } catch (WPTException wptException) {
                Log.error(
                        TAG,
                        "Connection to Activity Provider failed when changing Activity Access Level. Reason :"
                                + wptException.getType() + ". Origin :"
                                + WhisperLinkUtil.getLocalDevice(true)
                                + ". Activity key :" + actKey);
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
            return null;
        }

    }

    /**
     * Passes the new device list for the activity straight to the shared ActivityStore.
     */
    @Override
    public void activityDevicesModified(Device sourceDevice,
            BasicActivityKey activityKey, List<Device> devices)
            throws TException {
        ActivityStore.getSingletonInstance().activityDevicesModified(
                sourceDevice, activityKey, devices);
    }

    /**
     * Subscribes to the given device's ActivityProvider
     *
     * @param device          : The given device.
     * @param subscriber      : The callback device to be added to the list of subscribers
     * @param getCurrentAtvts : Whether to get the current activities before subscribing or not.
     * @return the subscription, or null if subscribing failed.
     */
    static ActivityProviderSubscription subscribeToDevice(Device device,
            DeviceCallback subscriber, boolean getCurrentAtvts) {
        ActivityProviderSubscription subscription = null;


        if (ActivityUtil.isDeviceAuthorized(device) || WhisperLinkUtil.isLocalDevice(device)) {
            if (!WhisperLinkUtil.isLocalDevice(device)) {
                Log.perf(TAG,
                        "SubscribeToActivityChanges",
                        device.getUuid(),
                        Log.LogHandler.PerfIndicator.START);
            }
            Connection<ActivityProvider.Iface, ActivityProvider.Client> connection = null;
            try {
                connection = new Connection<>(device,
                        ActivityProviderService.getActivityProviderServiceDescription(),
                        new ActivityProvider.Client.Factory());

                Log.debug(TAG, "Subscribing to  :" + device.getUuid());

                ActivityProvider.Iface client = connection.connect();

                // subscribeAndTrack passes false, while holder subscriptions triggered by
                // serviceAdded pass true so a late-joining provider also sends its current
                // activities.
                if (getCurrentAtvts) {
                    client.getCurrentActivities(subscriber);
                }

                subscription = client.subscribeToChanges(subscriber);
            } catch (WPTException e) {
                Log.error(TAG,
                        "Failed to connect to activity provider on device :"
                                + device.uuid + " for subscription, reason="
                                + e.getType());
            } catch (Exception e) {
                Log.error(TAG,
                        "Failed to connect to activity provider (for subscription) for device :"
                                + device.uuid, e);
            } finally {
                if (connection != null) {
                    connection.close();
                }

                if (!WhisperLinkUtil.isLocalDevice(device)) {
                    Log.perf(TAG,
                            "SubscribeToActivityChanges",
                            device.getUuid(),
                            Log.LogHandler.PerfIndicator.END);
                }
            }
        } else {
            Log.debug(
                    TAG,
                    "Current Auth level :" + WhisperLinkUtil.getHintedAuthLevel(device)
                            + ": is lesser than min required level :1000"
                            + ": to subscribe to :" + device.getUuid());
        }
        return subscription;
    }

    /**
     * Asks the registrar for known devices offering the activity provider service id. A TException
     * yields an empty list, so callers treat a registrar failure the same as having no devices.
     */
    private List<Device> getAvailableDevices() {
        Connection<Registrar.Iface, Registrar.Client> regConn = null;
        try {
            regConn = WhisperLinkUtil.getRegistrarConnection();
            Registrar.Iface registrar = regConn.connect();
            return registrar.getKnownDevices(new SimpleFilter.ServiceIdFilter(
                    ActivityProviderService.getActivityProviderServiceDescription().getSid()));
        } catch (TException e) {
            Log.error(TAG,
                    "Exception when getting known devices from registrar", e);
            return new ArrayList<>();
        } finally {
            if (regConn != null) {
                regConn.close();
            }
        }
    }

    /**
     * Runs one subscription on the executor. The latch is counted down in finally, so every task
     * counts down exactly once whether it succeeds, returns null or throws, and
     * subscribeInParallel's await can always complete.
     */
    private void subscribeAndTrack(final Device device,
            final DeviceCallback callback,
            final List<ActivityProviderSubscription> subscriptions,
            final CountDownLatch latch) {
        subscriptionTaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ActivityProviderSubscription subscription =
                            subscribeToDevice(device, callback, false);
                    if (subscription == null) {
                        Log.error(TAG,
                                "Subscription failed to device :"
                                        + WhisperLinkUtil
                                        .printDeviceUuid(device));
                        return;
                    }
                    // Check if subscription to this publisher was successful
                    // earlier. If so, remove it. It might have changed.
                    ActivityProviderSubscription existingSubscription =
                            getExistingSubscription(subscriptions, subscription);
                    // The same replace-then-add rule as
                    // SubscriptionCallbackHolder.subscribeToDevice, applied to the shared
                    // synchronized list.
                    if (existingSubscription != null) {
                        subscriptions.remove(existingSubscription);
                    }

                    subscriptions.add(subscription);

                } finally {
                    latch.countDown();
                }
            }
        });
    }

    /**
     * Linear scan returning the first entry whose publisher UUID and subscription id both equal
     * those of newSubscription, or null if there is none. Used both to replace stale entries and
     * to merge renewals.
     */
    static ActivityProviderSubscription getExistingSubscription(
            @NotNull List<ActivityProviderSubscription> subscriptions,
            @NotNull ActivityProviderSubscription newSubscription) {

        for (ActivityProviderSubscription subscription : subscriptions) {
            if (subscription.getPublisher().getUuid().equals(newSubscription
                    .getPublisher().getUuid())
                    && subscription.getSubscriptionId().equals(
                            newSubscription.getSubscriptionId())) {
                return subscription;
            }
        }
        return null;
    }

    /**
     * Unlike the renewal path, every value counts, including zero or negative ones; for 60000 and
     * 45000 it returns 45000. An empty list would return Long.MAX_VALUE, but subscribeToChanges
     * calls this only with a non-empty list.
     */
    private long getMinExpirationTime(
            List<ActivityProviderSubscription> subscriptions) {
        long minExpirationTimeInMillis = Long.MAX_VALUE;
        for (ActivityProviderSubscription subscription : subscriptions) {
            if (subscription.getExpirationTimeInMillis() < minExpirationTimeInMillis) {
                minExpirationTimeInMillis = subscription
                        .getExpirationTimeInMillis();
            }
        }
        return minExpirationTimeInMillis;
    }

    /**
     * The latch starts at the device count and each subscribeAndTrack task counts it down once, so
     * await returns only after every attempt has finished. The result is the wall-clock time
     * spent, which subscribeToChanges deducts from the renewal time.
     */
    private long subscribeInParallel(List<Device> devices,
            final DeviceCallback callback,
            final List<ActivityProviderSubscription> subscriptions)
            throws InterruptedException {
        long beginTime = System.currentTimeMillis();
        CountDownLatch latch = new CountDownLatch(devices.size());
        for (Device device : devices) {
            subscribeAndTrack(device, callback, subscriptions, latch);
        }
        latch.await();
        return System.currentTimeMillis() - beginTime;
    }

    @Override
    public Description getSystemServiceDescription() {
        // Supplies the description under which this system service is registered.
        return ActivityRegistrarUtil.getInstance()
                .getActivityRegistrarServiceDescription();
    }

    @Override
    public TProcessor createProcessor() {
        // Wraps this service in the Thrift processor that dispatches the ActivityRegistrar calls
        // to the methods above.
        return new ActivityRegistrar.Processor<>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    /**
     * Delivered through the platform listener registered in onServerStart; the expiration tracker
     * adjusts its own tracked times.
     */
    @Override
    public void handleSystemTimeChange() {
        expirationTracker.handleSystemTimeChange();
    }

    /**
     * Reads the local device once with a refresh, then updates each non-expired holder whose
     * callback points at the local device; expired holders keep their old device.
     */
    @Override
    public void onNetworkConnected(String channelId) {
        Log.debug(TAG, "onNetworkConnected:" + channelId);
        Device updatedLocalDevice = WhisperLinkUtil.getLocalDevice(true);
        for (Map.Entry<String, SubscriptionCallbackHolder> entry : subscriptionsForCallbacks.entrySet()) {
            // Let expired entries be.
            if (expirationTracker.isExpired(entry.getKey(),
                                            System.currentTimeMillis(),
                                            WAIT_TIME_FOR_SUBSCRIPTION_EXPIRATION)) {
                Log.debug(TAG, "Skip checking callbck for expired subscription :" + entry.getKey());
                continue;
            }
            SubscriptionCallbackHolder subscriptionHolder = entry.getValue();
            subscriptionHolder.updateLocalCallbackDevice(updatedLocalDevice);
        }
    }

    /**
     * Disconnection only logs; subscriptions are kept as they are, and renewal later keeps those
     * of unreachable publishers.
     */
    @Override
    public void onNetworkDisconnected(String channelId) {
        Log.debug(TAG, "onNetworkDisconnected:" + channelId);
    }

}
