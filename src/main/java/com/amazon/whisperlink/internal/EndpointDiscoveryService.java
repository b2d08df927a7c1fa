/*
 * Keeps one Search per filter and callback in a concurrent map, and runs all sends and completions
 * on one daemon scheduler thread, so they happen one at a time. onServerStart gets a registrar
 * callback, routes its sid to this object through the platform's Router and adds it as a registrar
 * listener. serviceAdded and serviceRemoved then arrive as Thrift calls and queue a send for every
 * search. Each send rebuilds the matches from the registrar and tells the callback only on a
 * change. A task whose Search was replaced or removed, or has ended, does nothing.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.EndpointDiscovery;
import com.amazon.whisperlink.service.EndpointDiscoveryCallback;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Matches each callback's filters against the registrar's services by their keys and sends the
 * matches to the callback at once and whenever they change. A timed search ends after a while with
 * refreshComplete and sends nothing more until it is refreshed. It hears of the registrar's
 * changes as a registrar listener.
 */
public class EndpointDiscoveryService extends DefaultSystemService implements EndpointDiscovery.Iface, RegistrarCb.Iface {
    private static final String TAG = "EndpointDiscoveryService";
    private static final Description DESCRIPTION = new Description("amzn.endpoint", null, 3, 0, 0, (short) 1);
    /**
     * A timed search gets refreshComplete this long after it starts: for example, a refresh at
     * time t sends at t+200 ms and completes at t+2000 ms.
     */
    private static final long TIMED_SEARCH_MILLIS = 2000L;
    /** The caller marks a refresh started only once it returns, so its matches follow a little later. */
    private static final long REFRESH_SEND_DELAY_MILLIS = 200L;

    /**
     * Keyed by the filter map and the callback's printed form, so equal filters from callbacks
     * that print alike share one entry.
     */
    private final Map<List<Object>, Search> searches = new ConcurrentHashMap<List<Object>, Search>();
    /**
     * With one thread, no two sends or completions run at once; as a daemon, the thread does not
     * hold the JVM open.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, TAG);
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Set in onServerStart and used again in onServerStop to undo the registration.
     */
    private DeviceCallback registrarCallback;

    /** A filter of a callback, with what was last sent to it. */
    private static class Search {
        final Map<String, String> filter;
        final DeviceCallback callback;
        final FilterMatcher matcher;
        /**
         * Volatile because refresh reads it on the caller's thread while the sender thread clears
         * it.
         */
        volatile boolean running;
        /**
         * Null for a new or refreshed search. No list equals null, so the first send always goes
         * out, even with zero matches.
         */
        List<ServiceEndpointData> sent;

        Search(Map<String, String> filter, DeviceCallback callback) {
            this.filter = filter;
            this.callback = callback;
            this.matcher = new FilterMatcher(filter);
        }
    }

    @Override
    public Description getSystemServiceDescription() {
        return DESCRIPTION;
    }

    @Override
    public TProcessor createProcessor() {
        return new EndpointDiscovery.Processor<EndpointDiscovery.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void onServerStart() {
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        registrarCallback = platform.getRegistrar().registerCallback(DESCRIPTION, "endpoint");
        // Routes the callback's sid to this object, so registrar notifications reach serviceAdded
        // and serviceRemoved through the platform's Router.
        platform.addProcessor(registrarCallback.getCallbackService().getSid(), new RegistrarCb.Processor<RegistrarCb.Iface>(this));
        platform.getRegistrar().addRegistrarListener(registrarCallback);
    }

    @Override
    public void onServerStop() {
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        // Undoes onServerStart in reverse order.
        platform.getRegistrar().removeRegistrarListener(registrarCallback);
        platform.removeProcessor(registrarCallback.getCallbackService().getSid());
        // Pending sends and completions are dropped.
        sender.shutdownNow();
    }

    /** Adds the filter, or starts it again, and sends its matches at once. */
    @Override
    public void addServiceFilter(Map<String, String> filter, DeviceCallback callback) {
        Search search = new Search(filter, callback);
        // Replaces any Search under the same key; the old Search's queued tasks then find it gone
        // and do nothing.
        searches.put(key(filter, callback), search);
        start(search, 0);
    }

    @Override
    public void removeServiceFilter(Map<String, String> filter, DeviceCallback callback) {
        // Tasks already queued for the removed search see it missing and stop.
        searches.remove(key(filter, callback));
    }

    /** Starts a timed search that has ended again; false for any other. */
    @Override
    public synchronized boolean refresh(Map<String, String> filter, DeviceCallback callback) {
        // The method is synchronized, so two refresh calls cannot both see running as false and
        // start the search twice.
        Search search = searches.get(key(filter, callback));
        if (search == null || !search.matcher.isTimedSearch() || search.running) {
            return false;
        }
        // Cleared so the first send after a refresh reports the matches even when they are
        // unchanged.
        search.sent = null;
        start(search, REFRESH_SEND_DELAY_MILLIS);
        return true;
    }

    @Override
    public void serviceAdded(Device device, Description description, String explorerId) {
        // Any added or removed service rechecks every search.
        servicesChanged();
    }

    @Override
    public void serviceRemoved(Device device, Description description, String explorerId) {
        servicesChanged();
    }

    @Override
    public void searchComplete(String serviceRegex) {
    }

    @Override
    public void discoveryComplete(String uuid) {
    }

    private static List<Object> key(Map<String, String> filter, DeviceCallback callback) {
        // Lists compare element by element, so the key matches by filter contents and callback
        // text, not by object identity.
        return Arrays.<Object>asList(filter, WhisperLinkUtil.printDeviceCallback(callback));
    }

    private void start(final Search search, long sendDelayMillis) {
        // Marked running before scheduling; otherwise send would return without sending.
        search.running = true;
        sender.schedule(() -> send(search), sendDelayMillis, TimeUnit.MILLISECONDS);
        if (search.matcher.isTimedSearch()) {
            // Only timed searches ever end; the others keep sending on each change until they are
            // removed.
            sender.schedule(() -> complete(search), TIMED_SEARCH_MILLIS, TimeUnit.MILLISECONDS);
        }
    }

    private void servicesChanged() {
        for (final Search search : searches.values()) {
            sender.execute(() -> send(search));
        }
    }

    /** Sends the search's matches when they differ from what it was last sent. */
    private void send(Search search) {
        // Checks identity, not equality: a Search that was replaced under the same key is stale.
        if (searches.get(key(search.filter, search.callback)) != search || !search.running) {
            return;
        }
        List<ServiceEndpointData> matches = new ArrayList<ServiceEndpointData>();
        for (DeviceServices deviceServices : PlatformCoreManager.getPlatform().getRegistrar().getAllServices()) {
            String channelIds = getChannelIds(deviceServices.getDevice());
            for (Description service : deviceServices.getServices()) {
                if (search.matcher.matches(deviceServices.getDevice(), service, channelIds)) {
                    matches.add(new ServiceEndpointData().setDevice(deviceServices.getDevice())
                            .setServiceDescription(service).setChannelIds(channelIds));
                }
            }
        }
        // The comparison is element by element, so the same matches in a different order count as
        // a change and are sent again.
        if (!matches.equals(search.sent)) {
            search.sent = matches;
            tell(search, matches);
        }
    }

    private void complete(Search search) {
        if (searches.get(key(search.filter, search.callback)) == search) {
            // Cleared before refreshComplete goes out, so a refresh the callback makes in response
            // is accepted.
            search.running = false;
            tell(search, null);
        }
    }

    /** Sends the matches to the search's callback, or its refreshComplete when matches is null. */
    private static void tell(Search search, List<ServiceEndpointData> matches) {
        // Opens a new connection per message and closes it in finally whether or not the call
        // succeeds. Failures are logged and not retried.
        Connection<EndpointDiscoveryCallback.Iface, EndpointDiscoveryCallback.Client> connection =
                new Connection<EndpointDiscoveryCallback.Iface, EndpointDiscoveryCallback.Client>(
                        search.callback, new EndpointDiscoveryCallback.Client.Factory());
        try {
            if (matches != null) {
                connection.connect().servicesUpdate(search.filter, matches);
            } else {
                connection.connect().refreshComplete(search.filter);
            }
        } catch (TException e) {
            Log.error(TAG, "Could not tell discovery callback " + WhisperLinkUtil.printDeviceCallback(search.callback), e);
        } finally {
            connection.close();
        }
    }

    /** The channels a device is reached on: the local network when it has a route with an address. */
    private static String getChannelIds(Device device) {
        // Null or empty routes, or routes without IPv4, give the empty string.
        if (device.getRoutes() != null) {
            for (Route route : device.getRoutes().values()) {
                if (route.isSetIpv4()) {
                    return "inet";
                }
            }
        }
        return "";
    }
}
