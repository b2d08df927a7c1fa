/*
 * Brokers property-change events between publishers and subscribers over Thrift. Registration,
 * change and deregistration calls go to the shared PubSubTracker singleton, which records them; as
 * the tracker's registered listener, this class receives propertiesChangedNotification.
 * Notifications fan out on a five-thread worker pool with one task per subscriber. Each task opens
 * a Connection to the subscriber's callback, sends one or many properties, and closes the
 * connection. onServerStart must run before any notification work, because it installs the
 * listener and initializes the pool.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.ExtendedPropertyChangeCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyBroker;
import com.amazon.whisperlink.service.event.PropertyChangeCallback;
import com.amazon.whisperlink.service.event.ResultCode;
import com.amazon.whisperlink.services.event.WPENPublisherUtil;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.DataTransferUtil;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class PropertyBrokerService extends DefaultSystemService implements PropertyBroker.Iface, PubSubTracker.PubSubChangeListener {
    private static final String TAG = "WPEN.brok";
    /**
     * Connect timeout in milliseconds used for every subscriber callback connection, in both
     * deregistration and change notifications.
     */
    private static final int CONNECTION_TIMEOUT_IN_MILLIS = 30000;
    /**
     * Passed with WORKER_TOTAL_TIMEOUT as the two timeout arguments of shutDown in onServerStop.
     */
    private static final int WORKER_TIMEOUT_BEFORE_FORCE = 2500;
    private static final int WORKER_TOTAL_TIMEOUT = 5000;
    private static final int NUM_WORKER_THREADS = 5;
    /**
     * Shared by deregistration and change-notification tasks, so it is only usable between
     * onServerStart and onServerStop.
     */
    private final TaskExecutor notificationWorkerPool = new TaskExecutor(TAG);
    private static final Description WHISPERLINK_PROPERTY_BROKER_DESCRIPTION = WPENPublisherUtil.getPropertyBrokerServiceDescription();

    @Override
    public void onServerStart() {
        // Registers this instance so the tracker's change events reach
        // propertiesChangedNotification.
        PubSubTracker.getSingletonInstance().setListener(this);
        notificationWorkerPool.initialize(NUM_WORKER_THREADS, null, false);
    }

    @Override
    public void onServerStop() {
        PubSubTracker.getSingletonInstance().setListener(null);
        // The listener is cleared before the pool shuts down, so the tracker cannot hand over new
        // work while the workers drain.
        notificationWorkerPool.shutDown(WORKER_TIMEOUT_BEFORE_FORCE, WORKER_TOTAL_TIMEOUT);
    }

    @Override
    public Description getSystemServiceDescription() {
        return WHISPERLINK_PROPERTY_BROKER_DESCRIPTION;
    }

    @Override
    public TProcessor createProcessor() {
        return (new PropertyBroker.Processor<>(this));
    }

    @Override
    public ResultCode registerProperties(final Description publisherDevice, final List<Property> propertyList, final Device sourceDevice) throws TException {
        Log.debug(TAG, "registerProperties : Publisher=" + publisherDevice + ": Properties list=" + propertyList);
        // The tracker takes the source device first, unlike this Thrift method's parameter order.
        return PubSubTracker.getSingletonInstance().registerProperties(sourceDevice, publisherDevice, propertyList);
    }

    @Override
    public ResultCode registerExtendedProperties(final Description publisherDevice, final List<Property> propertyList, final Device sourceDevice) throws TException {
        Log.debug(TAG, "registerExtendedProperties : Publisher=" + publisherDevice + ": Properties list=" + propertyList);

        return PubSubTracker.getSingletonInstance().registerExtendedProperties(sourceDevice, publisherDevice, propertyList);
    }

    @Override
    public ResultCode deregisterAllProperties(final Description publisherDevice, final Device sourceDevice) throws TException {
        Log.info(TAG, "deregisterAllProperties : Publisher=" + publisherDevice);

        // Returns the subscribers to tell about the removal, or null when there are none; the
        // current time is passed so the tracker can stamp the removal.
        List<DeviceCallback> subscribingDevices = PubSubTracker.getSingletonInstance().deregisterAllProperties(sourceDevice, publisherDevice, System.currentTimeMillis());
        if (subscribingDevices == null) {
            Log.info(TAG, "deregisterAllProperties : Subscribers not present hence not notifying the deregister event");
            return ResultCode.SUCCESSFUL;
        }
        // Fetched once and sent as the source device in every publisherDeregistered callback, so
        // subscribers learn which broker reported the removal.
        final Device device = WhisperLinkUtil.getLocalDevice(false);

        for (final DeviceCallback subscribingDevice : subscribingDevices) {
            // The refresh runs on the calling thread, before the task is queued.
            WhisperLinkUtil.refreshDeviceInCallback(subscribingDevice);
            // Each subscriber gets its own task, so a slow or unreachable subscriber does not
            // delay the others. Failures are only logged, and the method still returns SUCCESSFUL
            // whether or not any callback arrives.
            notificationWorkerPool.execute(new TaskExecutor.Task() {
                @Override
                protected void doRun() {
                    Connection<PropertyChangeCallback.Iface, PropertyChangeCallback.Client> connection = null;
                    try {
                        connection = new Connection<>(subscribingDevice, new PropertyChangeCallback.Client.Factory());
                        PropertyChangeCallback.Iface callbackClient = connection.connect(CONNECTION_TIMEOUT_IN_MILLIS);
                        callbackClient.publisherDeregistered(device, publisherDevice);

                    } catch (WPTException e) {
                        Log.error(TAG, "Connection failed when notifying subscribers about publisher deregistered, reason=" + e.getType());
                    } catch (TException e) {
                        Log.error(TAG, "Failed to notify all wpen subscribers publisher is deregistered", e);
                    } catch (Exception e) {
                        Log.error(TAG, "Failed ot deregister all properties");

                    } finally {
                        // The connection is null if its constructor threw, and it is closed here
                        // even when connect or the callback failed.
                        if (connection != null) {
                            connection.close();
                        }
                    }
                }
            });
        }

        return ResultCode.SUCCESSFUL;
    }

    @Override
    public ResultCode publisherPropertiesChanged(final Description publisherDevice, final List<Property> propertyList, final Device sourceDevice) throws TException {
        // Only the tracker's result is returned here; any fan-out to subscribers happens later
        // through propertiesChangedNotification.
        return PubSubTracker.getSingletonInstance().publisherPropertiesChanged(sourceDevice, publisherDevice, propertyList);
    }


    /**
     * Returns true only when the callback call completes without an exception; null or empty
     * inputs and any connection or Thrift failure give false. One property goes through
     * onPropertyChanged and more than one through onPropertiesChanged, so a list of 3 becomes a
     * single onPropertiesChanged call.
     */
    private boolean sendPropertiesUpdate(DeviceCallback subscriber, Description publisher, Device sourceDevice, List<Property> properties) {
        if ((properties == null) || (properties.size() == 0) || (subscriber == null) || (publisher == null) || (subscriber.device == null)) {
            Log.debug(TAG, "Update rejected: properties(" + properties + ") / subscriber(" + WhisperLinkUtil.printDeviceCallback(subscriber) + ") / publisher(" + publisher + ")");
            return false;
        }

        Log.debug(TAG, "Updating Properties : Publisher :" + publisher + ": properties :" + properties + ": subscriber :" + WhisperLinkUtil.printDeviceCallback(subscriber));
        WhisperLinkUtil.refreshDeviceInCallback(subscriber);
        Connection<PropertyChangeCallback.Iface, PropertyChangeCallback.Client> connection = null;

        try {
            connection = new Connection<>(subscriber, new PropertyChangeCallback.Client.Factory());
            PropertyChangeCallback.Iface client = connection.connect(CONNECTION_TIMEOUT_IN_MILLIS);
            if (properties.size() == 1) {
                client.onPropertyChanged(sourceDevice, publisher, properties.get(0));
            } else {
                client.onPropertiesChanged(sourceDevice, publisher, properties);
            }
        } catch (WPTException e) {
            Log.error(TAG, "Connection failed when notifying subscribers, reason=" + e.getType());
            return false;
        } catch (TException e) {
            Log.error(TAG, "Failed to notify subscriber property change, deivce=" + subscriber.device.uuid);
            return false;
        } catch (Exception e) {
            Log.error(TAG, "Failed to notify subscriber property change", e);
            return false;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

        return true;
    }

    /**
     * Works like sendPropertiesUpdate but targets ExtendedPropertyChangeCallback and passes
     * dataSource through unchanged. One property uses extendedPropertyUpdated; more use
     * extendedPropertiesUpdated.
     */
    private boolean sendExtendedPropertiesUpdate(DeviceCallback subscriber, Description publisher, Device sourceDevice, List<Property> properties, DeviceCallback dataSource) {
        if ((properties == null) || (properties.size() == 0) || (subscriber == null) || (publisher == null) || (subscriber.device == null)) {
            Log.debug(TAG, "Update rejected: properties(" + properties + ") / subscriber(" + WhisperLinkUtil.printDeviceCallback(subscriber) + ") / publisher(" + publisher + ")");
            return false;
        }
        Log.debug(TAG, "Updating Extended Properties : Publisher :" + publisher + ": properties :" + properties + ": subscriber :" + WhisperLinkUtil.printDeviceCallback(subscriber));
        WhisperLinkUtil.refreshDeviceInCallback(subscriber);

        Connection<ExtendedPropertyChangeCallback.Iface, ExtendedPropertyChangeCallback.Client> connection = null;
        try {
            connection = new Connection<>(subscriber, new ExtendedPropertyChangeCallback.Client.Factory());
            ExtendedPropertyChangeCallback.Iface callbackClient = connection.connect(CONNECTION_TIMEOUT_IN_MILLIS);
            if (properties.size() == 1) {
                callbackClient.extendedPropertyUpdated(sourceDevice, publisher, properties.get(0), dataSource);
            } else {
                callbackClient.extendedPropertiesUpdated(sourceDevice, publisher, properties, dataSource);
            }
        } catch (WPTException e) {
            Log.error(TAG, "Connection failed when notifying subscribers, reason=" + e.getType());
            return false;
        } catch (TException e) {
            Log.error(TAG, "TException when calling back subscribers to notify properties changed.", e);
            return false;
        } catch (Exception e) {
            Log.error(TAG, "Exception when calling back subscribers to notify properties changed.");
            return false;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

        return true;
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void propertiesChangedNotification(final Description publisherDevice, final List<Property> propertyList, final Device sourceDevice) {
        // Maps each subscriber to the plain and extended properties it should receive; null means
        // nobody is subscribed.
        Map<DeviceCallback, PropertiesList> notifiables = PubSubTracker.getSingletonInstance().getNotifiableSubscribers(sourceDevice, publisherDevice, propertyList, System.currentTimeMillis());
        if (notifiables == null) {
            Log.info(TAG, "publisherPropertiesChanged : Subscribers not present hence not publishing changes");
            return;
        }
        Log.info(TAG, "publisherPropertiesChanged : Publisher=" + publisherDevice + ", changed Properties size=" + propertyList.size() + ", valid subscribers=" + notifiables.size());

        // A null key is skipped instead of queued, because the send methods would reject it
        // anyway.
        for (final DeviceCallback subscriber : notifiables.keySet()) {
            if (subscriber == null) {
                Log.error(TAG, "Device callback is null");
                continue;
            }

            // Read before queuing so the task captures a final reference to this subscriber's
            // list.
            final PropertiesList propertiesList = notifiables.get(subscriber);
            notificationWorkerPool.execute(new TaskExecutor.Task() {
                @Override
                protected void doRun() {
                    // Local to the task, so each task reports only its own subscriber to the
                    // tracker.
                    Map<String, List<DeviceCallback>> updatedCallbacks = new HashMap<>();
                    if (propertiesList.arePropertiesPresent()) {
                        // The tracker filters the list again for this subscriber at send time. If
                        // nothing remains, sendPropertiesUpdate rejects the empty list and nothing
                        // is recorded.
                        List<Property> notifiableProps = PubSubTracker.getSingletonInstance().getNotifiableProperties(publisherDevice, sourceDevice,
                                subscriber, propertiesList.getProperties());
                        if (sendPropertiesUpdate(subscriber, publisherDevice, sourceDevice, notifiableProps)) {
                            addCallbackToUpdatedList(updatedCallbacks, notifiableProps, subscriber);
                        }
                    }
                    if (propertiesList.areExtendedPropertiesPresent()) {
                        // The data exporter is looked up inside the task, only when extended
                        // properties are present.
                        DeviceCallback dataSource = DataTransferUtil.getDataExporterFor(publisherDevice);
                        List<Property> notifiableProps = PubSubTracker.getSingletonInstance().getNotifiableProperties(publisherDevice, sourceDevice,
                                subscriber, propertiesList.getExtendedProperties());
                        if (sendExtendedPropertiesUpdate(subscriber, publisherDevice, sourceDevice, notifiableProps, dataSource)) {
                            addCallbackToUpdatedList(updatedCallbacks, notifiableProps, subscriber);
                        }
                    }
                    // Runs even when both sends fail or are skipped; the map is then empty.
                    PubSubTracker.getSingletonInstance().updatePropertyMetadata(publisherDevice, sourceDevice, updatedCallbacks, System.currentTimeMillis());
                }
            });
        }
    }

    /**
     * Files the subscriber under each property key. For example, properties "a" and "b" give
     * {a:[s], b:[s]}. If both the plain and extended lists contain "a", s is added twice under
     * "a".
     */
    private void addCallbackToUpdatedList(Map<String, List<DeviceCallback>> map, List<Property> properties, DeviceCallback subscriber){
        for (Property prop : properties) {
            if (!map.containsKey(prop.key)) {
                map.put(prop.key, new ArrayList<DeviceCallback>());
            }
            map.get(prop.key).add(subscriber);
        }
    }
}
