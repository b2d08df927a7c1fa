/*
 * Tracks every known device, including the local one, in a uuid-keyed map, together with the
 * services found for each. Explorers report through serviceFound, serviceLost and deviceLost, and
 * local registrations take the same paths with a null explorer. All reads and writes of the map
 * happen under this object's monitor, and queries hand out deep copies. Changes are decided inside
 * the lock, but listeners are told outside it: one task per listener goes onto the notifier, and
 * each task makes a Thrift call to that listener's callback.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Keeps each known device with its services, the local one included. A lost device is marked
 * unavailable and its services stay tracked. Registrar listeners hear of each service added or
 * removed.
 */
public class RegistrarService extends DefaultSystemService implements Registrar.Iface, DescriptionProvider {
    private static final String TAG = "RegistrarService";
    /**
     * Explorer id that listeners see for changes with no explorer, that is, from registerService
     * and deregisterService.
     */
    private static final String LOCAL_EXPLORER_ID = "local";
    private static final String DEFAULT_CALLBACK_PREFIX = "callback";
    public static final Description DESCRIPTION = new Description("amzn.reg", "Registrar", AccessLevel.ALL.getValue(), 0, 0, (short) 1);

    private final String localUuid;
    /**
     * LinkedHashMap is not thread-safe, so every access holds this monitor; insertion order puts
     * the local device first in listings. No code removes an entry, so the local entry is always
     * present.
     */
    private final Map<String, DeviceEntry> devices = new LinkedHashMap<String, DeviceEntry>();
    /**
     * Keyed by the printed form of the callback, so adding an equal callback twice keeps one
     * entry. It is concurrent because adding, removing and notifying run without the monitor.
     */
    private final Map<String, DeviceCallback> listeners = new ConcurrentHashMap<String, DeviceCallback>();
    /**
     * Makes callback sids distinct; the first registerCallback gets suffix 1.
     */
    private final AtomicLong callbackCounter = new AtomicLong();
    private final TaskExecutor notifier = new TaskExecutor(TAG);

    public RegistrarService(Device localDevice) {
        localUuid = localDevice.getUuid();
        // Entered up front so that devices.get(localUuid) is never null in the methods below.
        devices.put(localUuid, new DeviceEntry(localDevice));
        notifier.initialize(1);
    }

    /**
     * available turns false in deviceLost and back to true on the next serviceFound for that
     * device; services stay in the map either way.
     */
    private static class DeviceEntry {
        Device device;
        final Map<String, Description> services = new LinkedHashMap<String, Description>();
        boolean available = true;

        DeviceEntry(Device device) {
            this.device = device;
        }
    }

    @Override
    public Description getSystemServiceDescription() {
        return DESCRIPTION;
    }

    @Override
    public TProcessor createProcessor() {
        return new Registrar.Processor<Registrar.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void onServerStop() {
        // After shutdown, notifyListeners logs a warning for any task the executor rejects with
        // IllegalStateException instead of failing.
        notifier.shutDown(1000, 2000);
    }

    /** Every known device when filter is null; else those matching its sid and unavailable. */
    @Override
    public synchronized List<Device> getKnownDevices(DescriptionFilter filter) {
        List<Device> result = new ArrayList<Device>();
        for (DeviceEntry entry : devices.values()) {
            // sid filter: skips devices that have no service with that sid.
            if (filter != null && filter.isSetSid() && !entry.services.containsKey(filter.getSid())) {
                continue;
            }
            // Keeps an entry only when isUnavailable() differs from available, e.g.
            // unavailable=true keeps entries whose available is false.
            if (filter != null && filter.isSetUnavailable() && filter.isUnavailable() == entry.available) {
                continue;
            }
            result.add(entry.device.deepCopy());
        }
        return result;
    }

    @Override
    public synchronized List<Description> getServicesByDevice(Device device) {
        // A null device or an unknown uuid gives an empty list, never null.
        DeviceEntry entry = device == null ? null : devices.get(device.getUuid());
        return entry == null ? new ArrayList<Description>() : copy(entry.services.values());
    }

    @Override
    public void registerService(Description description, List<String> transports) {
        // The transports are ignored. The local service goes through serviceFound with a null
        // explorer, so listeners hear of it from "local"; route merging is skipped because the
        // uuid is the local one.
        serviceFound(null, description, devices.get(localUuid).device);
    }

    public void deregisterService(String sid) {
        Description description;
        synchronized (this) {
            // Read under the lock, but serviceLost removes again under its own lock and does
            // nothing if the sid is already gone.
            description = devices.get(localUuid).services.get(sid);
        }
        if (description != null) {
            serviceLost(null, description, getDevice(localUuid));
        }
    }

    @Override
    public void addRegistrarListener(DeviceCallback callback) {
        listeners.put(WhisperLinkUtil.printDeviceCallback(callback), callback);
    }

    @Override
    public void removeRegistrarListener(DeviceCallback callback) {
        listeners.remove(WhisperLinkUtil.printDeviceCallback(callback));
    }

    /**
     * A DeviceCallback on the local device for a callback processor: a copy of its description
     * under a fresh sid made from prefix, or a default prefix when that is null, and the local
     * uuid, so that it is unique across devices.
     */
    public DeviceCallback registerCallback(Description description, String prefix) {
        // A null description gives an empty Description with only the sid set; otherwise the
        // caller's object is left unchanged.
        Description service = description == null ? new Description() : description.deepCopy();
        // Example: a null prefix, local uuid u1 and a third call give the sid callback_u1_3.
        service.setSid((prefix == null ? DEFAULT_CALLBACK_PREFIX : prefix) + "_" + localUuid + "_" + callbackCounter.incrementAndGet());
        DeviceCallback callback = new DeviceCallback();
        callback.setDevice(getDevice(localUuid));
        callback.setCallbackService(service);
        return callback;
    }

    public synchronized Device getDevice(String uuid) {
        DeviceEntry entry = devices.get(uuid);
        return entry == null ? null : entry.device.deepCopy();
    }

    /** The services other devices may reach: those not HIDDEN, of available devices. */
    public synchronized List<DeviceServices> getAllServices() {
        List<DeviceServices> result = new ArrayList<DeviceServices>();
        for (DeviceEntry entry : devices.values()) {
            // Unavailable devices are left out entirely; an available device whose services are
            // all HIDDEN still appears, with an empty list.
            if (entry.available) {
                List<Description> reachable = new ArrayList<Description>();
                for (Description description : entry.services.values()) {
                    if (description.getAccessLevel() != AccessLevel.HIDDEN.getValue()) {
                        reachable.add(description.deepCopy());
                    }
                }
                result.add(new DeviceServices(entry.device.deepCopy(), reachable));
            }
        }
        return result;
    }

    /** Every device with every service tracked for it. */
    public synchronized List<DeviceServices> getAllTrackedServices() {
        List<DeviceServices> result = new ArrayList<DeviceServices>();
        for (DeviceEntry entry : devices.values()) {
            result.add(new DeviceServices(entry.device.deepCopy(), copy(entry.services.values())));
        }
        return result;
    }

    public synchronized List<Description> getLocalRegisteredServices() {
        return copy(devices.get(localUuid).services.values());
    }

    /**
     * Records the service for the device, merging the device's routes into what is known. A
     * service that is new, or whose device was unavailable, is announced.
     */
    @Override
    public void serviceFound(Explorer explorer, Description description, Device device) {
        List<Description> added = new ArrayList<Description>();
        Device known;
        synchronized (this) {
            DeviceEntry entry = devices.get(device.getUuid());
            // An unseen device is stored as a copy of what the explorer reported.
            if (entry == null) {
                entry = new DeviceEntry(device.deepCopy());
                devices.put(device.getUuid(), entry);
            } else if (!device.getUuid().equals(localUuid)) {
                Device updated = device.deepCopy();
                if (entry.device.getRoutes() != null) {
                    for (Map.Entry<String, Route> route : entry.device.getRoutes().entrySet()) {
                        if (updated.getRoutes() == null || !updated.getRoutes().containsKey(route.getKey())) {
                            updated.putToRoutes(route.getKey(), route.getValue());
                        }
                    }
                }
                entry.device = updated;
            }
            // old is the previous description under that sid, or null when the sid is new.
            Description old = entry.services.put(description.getSid(), description.deepCopy());
            // A device coming back announces every tracked service, the one just found included.
            if (!entry.available) {
                entry.available = true;
                added.addAll(entry.services.values());
            } else if (!description.equals(old)) {
                added.add(description);
            }
            // The device copy is taken under the lock so that every notification in this call
            // carries the same device.
            known = entry.device.deepCopy();
        }
        // Notifying after the lock is released keeps listener delivery from holding up other
        // registrar calls.
        for (Description service : added) {
            notifyListeners(true, known, service, explorerId(explorer));
        }
    }

    @Override
    public void serviceLost(Explorer explorer, Description description, Device device) {
        Device known;
        synchronized (this) {
            DeviceEntry entry = devices.get(device.getUuid());
            // An unknown device or sid ends here with no notification. An unavailable device still
            // has its removal announced.
            if (entry == null || entry.services.remove(description.getSid()) == null) {
                return;
            }
            known = entry.device.deepCopy();
        }
        notifyListeners(false, known, description, explorerId(explorer));
    }

    @Override
    public void deviceLost(Explorer explorer, Device device) {
        List<Description> removed;
        Device known;
        synchronized (this) {
            DeviceEntry entry = devices.get(device.getUuid());
            // An already unavailable device returns here, so a repeated deviceLost announces
            // nothing; the local device is never marked unavailable.
            if (entry == null || !entry.available || device.getUuid().equals(localUuid)) {
                return;
            }
            entry.available = false;
            // Copied for the notifications; the entry keeps its services so that serviceFound can
            // announce them again.
            removed = copy(entry.services.values());
            known = entry.device.deepCopy();
        }
        for (Description service : removed) {
            notifyListeners(false, known, service, explorerId(explorer));
        }
    }

    private static String explorerId(Explorer explorer) {
        return explorer == null ? LOCAL_EXPLORER_ID : explorer.getExplorerIdentifier();
    }

    private static List<Description> copy(Iterable<Description> descriptions) {
        List<Description> result = new ArrayList<Description>();
        for (Description description : descriptions) {
            result.add(description.deepCopy());
        }
        return result;
    }

    /**
     * Each task opens its own connection to the listener, makes one call and always closes the
     * connection. A TException is logged and not rethrown, so one failing listener does not affect
     * the others.
     */
    private void notifyListeners(final boolean added, final Device device, final Description description, final String explorerId) {
        for (final DeviceCallback listener : listeners.values()) {
            try {
                notifier.execute(new TaskExecutor.Task() {
                    @Override
                    protected void doRun() {
                        Connection<RegistrarCb.Iface, RegistrarCb.Client> connection = new Connection<RegistrarCb.Iface, RegistrarCb.Client>(listener, new RegistrarCb.Client.Factory());
                        try {
                            if (added) {
                                connection.connect().serviceAdded(device, description, explorerId);
                            } else {
                                connection.connect().serviceRemoved(device, description, explorerId);
                            }
                        } catch (TException e) {
                            Log.error(TAG, "Could not tell registrar listener " + WhisperLinkUtil.printDeviceCallback(listener), e);
                        } finally {
                            connection.close();
                        }
                    }
                });
            } catch (IllegalStateException e) {
                Log.warning(TAG, "Registrar stopped; not telling listeners");
            }
        }
    }
}
