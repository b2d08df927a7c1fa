/*
 * Reports diagnostic state over Thrift: which services each device exposes to this side, and the
 * publish-subscribe subscriptions held by the shared tracker. getDeviceServicesInfo pairs the
 * registrar's accessible-services list with its tracked-services list by device UUID. getWPENInfo
 * walks the tracker's nested publisher store, from device UUID to publisher description to
 * string-keyed subscriptions, and splits each property's subscribers into valid and invalid at one
 * moment. Each call builds new result lists. createProcessor wraps this object so incoming
 * StateProvider calls are handled by these methods.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.eventnotifier.PropertySubscriptions;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.state.DeviceServiceAccessibilityInfo;
import com.amazon.whisperlink.service.state.PropertySubscribers;
import com.amazon.whisperlink.service.state.PublisherProperties;
import com.amazon.whisperlink.service.state.StateProvider;
import com.amazon.whisperlink.service.state.WPENInfo;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class StateProviderService extends DefaultSystemService implements StateProvider.Iface {
    private static final String TAG = "StateProviderService";

    /**
     * Get a list of accessible services, each mapped to its origin device together with the current authorization
     * level for that device. Optionally the known but inaccessible services of each device are included.
     * Returns a list of <code>DeviceServiceAccessibilityInfo</code>.
     */
    @Override
    public List<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(
            boolean includeInaccessibleServices) throws TException {
        // The registrar gives two views: the services reachable from here, and every service it
        // tracks; the second is used only to derive what is inaccessible.
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        List<DeviceServices> allAccessibleServices = registrar.getAllServices();
        List<DeviceServices> allKnownServices = registrar.getAllTrackedServices();

        // One entry per device in the accessible list; a device that appears only in the tracked
        // list is not reported at all.
        List<DeviceServiceAccessibilityInfo> allDeviceInfo = new ArrayList<DeviceServiceAccessibilityInfo>(
                allAccessibleServices.size());
        for (DeviceServices accessibleServices : allAccessibleServices) {
            // The authorization level is looked up per device at call time, not cached.
            DeviceServiceAccessibilityInfo info = new DeviceServiceAccessibilityInfo(
                    accessibleServices.getDevice(), WhisperLinkUtil
                            .getCurrentAuthorizationLevelForDevice(accessibleServices.getDevice()),
                    accessibleServices.getServices());
            allDeviceInfo.add(info);
            if (includeInaccessibleServices) {
                // Linear search of the tracked list for the same UUID; the break means only the
                // first match is used, and a device with no match keeps its inaccessible list
                // unset.
                for (DeviceServices knownServices : allKnownServices) {
                    if (knownServices.device.uuid.equals(accessibleServices.device.uuid)) {
                        // Set difference of tracked minus accessible, relying on Description
                        // equality; for example tracked {A, B, C} and accessible {A} gives {B, C},
                        // listed in hash-set order rather than registrar order.
                        Set<Description> allServicesSet = new HashSet<Description>(
                                knownServices.getServices().size() * 2);
                        allServicesSet.addAll(knownServices.getServices());
                        allServicesSet.removeAll(accessibleServices.getServices());
                        List<Description> inaccessibleServices = new ArrayList<Description>(
                                allServicesSet.size());
                        inaccessibleServices.addAll(allServicesSet);
                        info.setInaccessibleServices(inaccessibleServices);
                        break;
                    }
                }
            }
        }
        return allDeviceInfo;
    }

    /**
     * Get Pub-Sub properties information. Each property is mapped to its list of valid subscribers and,
     * if requested, its invalid subscribers. Returns a list of <code>WPENInfo</code> containing property information.
     */
    @Override
    public List<WPENInfo> getWPENInfo(boolean includeInvalidSubscribers) throws TException {
        Map<String, Map<Description, Map<String, PropertySubscriptions>>> devicePublisherStore = PubSubTracker
                .getSingletonInstance().getDevicePublisherStore();
        Map<String, Device> devicesStore = PubSubTracker.getSingletonInstance().getDevicesStore();
        SubsExpirationTracker tracker = PubSubTracker.getSingletonInstance().getExpirationTracker();
        // One timestamp taken before the loop, so every valid/invalid split in this report is
        // judged against the same instant.
        long updatedTimeInMillis = System.currentTimeMillis();
        List<WPENInfo> allWpenInfo = new ArrayList<WPENInfo>();
        for (String deviceUUID : devicePublisherStore.keySet()) {
            WPENInfo info = new WPENInfo();
            allWpenInfo.add(info);
            // The device record comes from a separate store, so a UUID can be present in the
            // publisher store without one.
            info.publisherDevice = devicesStore.get(deviceUUID);
            if (info.publisherDevice == null) {
                Log.error(TAG, "Registered device is not present in the devices store in WPEN :" + deviceUUID);
                // A placeholder keeps the entry in the report and marks the mismatch, so UUID
                // "abc" shows as "abc (Bad Device)".
                info.publisherDevice = new Device();
                info.publisherDevice.setUuid(deviceUUID + " (Bad Device)");
            }
            Map<Description, Map<String, PropertySubscriptions>> publisherProps = devicePublisherStore.get(deviceUUID);
            // A device with no publishers still appears, but with its publisher list left unset.
            if (publisherProps != null && !publisherProps.isEmpty()) {
                info.setPublisherProps(new ArrayList<PublisherProperties>(publisherProps.entrySet().size()));
                for (Description publisher : publisherProps.keySet()) {
                    PublisherProperties pubProps = new PublisherProperties();
                    info.getPublisherProps().add(pubProps);
                    pubProps.setPublisher(publisher);
                    Map<String, PropertySubscriptions> propSubscriptions = publisherProps.get(publisher);
                    // Likewise a publisher with no subscriptions gets an entry with no subscriber
                    // list.
                    if (propSubscriptions != null && !propSubscriptions.isEmpty()) {
                        pubProps.setPropertySubcribers(new ArrayList<PropertySubscribers>(propSubscriptions.entrySet().size()));
                        for (PropertySubscriptions propSubscription : propSubscriptions.values()) {
                            PropertySubscribers propSubscribers = new PropertySubscribers();
                            propSubscribers.setProperty(propSubscription.getProperty());
                            propSubscribers.setValidSubscribers(
                                    propSubscription.getLiveSubscribers(tracker, updatedTimeInMillis, 0L));
                            // Invalid subscribers are gathered only on request; otherwise that
                            // field stays unset rather than empty.
                            if (includeInvalidSubscribers) {
                                propSubscribers.setInvalidSubscribers(
                                        propSubscription.getExpiredSubscribers(tracker, updatedTimeInMillis, 0L));
                            }
                            pubProps.getPropertySubcribers().add(propSubscribers);
                        }
                    }
                }
            }
        }
        return allWpenInfo;
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public Description getSystemServiceDescription() {
        return WhisperLinkUtil.getStateProviderServiceDescription();
    }

    @Override
    public TProcessor createProcessor() {
        // The processor dispatches each incoming StateProvider call to this instance.
        return new StateProvider.Processor<StateProvider.Iface>(this);
    }

}
