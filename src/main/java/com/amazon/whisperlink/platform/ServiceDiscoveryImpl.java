/*
 * Connects the public discovery API to a remote endpoint discovery service, using a new Thrift
 * connection for each request. Each listener's Filter is converted to a string map and stored.
 * Adding or removing a listener queues a task on a one-thread executor, which registers or
 * deregisters that map with the remote service, passing the callback held by serviceDiscoveryCB.
 * Remote callbacks arrive through servicesUpdate and refreshComplete, which find the affected
 * listeners by comparing filter maps. Timed searches move through refresh states kept in
 * listenerStateMap and refreshList under the refreshList lock, while continuous searches stay in
 * one state.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.annotation.Concurrency;
import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.EndpointDiscovery;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.StringUtil;
import com.amazon.whisperlink.util.TaskExecutor;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.discovery.Filter.Channel;
import com.amazon.whisperplay.discovery.Filter.Key;
import com.amazon.whisperplay.discovery.Filter.Proximity;
import com.amazon.whisperplay.discovery.ServiceDiscovery;
import com.amazon.whisperplay.impl.FilterMatcher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.thrift.TException;

public class ServiceDiscoveryImpl implements ServiceDiscovery {
    private static final String TAG = "ServiceDiscoveryImpl";

    /**
     * Overall bound for the executor's shutDown in shutDown(); the constant below is the shorter
     * wait passed before it.
     */
    private static final long TOTAL_TIMEOUT = 5000L;
    private static final long TIMEOUT_BEFORE_FORCE = 2000L;
    /**
     * With one worker thread, filter and refresh requests run one at a time, so the remote service
     * sees them in the order they were queued.
     */
    private static final int NUMBER_OF_THREADS = 1;
    /**
     * Identifies the remote service that every getDiscoveryConnection call connects to.
     */
    private static Description ENDPOINT_DISCOVERY_SERVICE_DESCRIPTION =
            new Description("amzn.endpoint", null, 3, 0, 0, (short) 1);
    /**
     * Maximum thread count for the callback server built in createCallbackHandler.
     */
    private static final int DEFAULT_MAX_THREADS = 10;

    /**
     * Null until createCallbackHandler runs; stopCallbackHandler checks for that.
     */
    private WPServer callbackHandler;
    /**
     * Supplies the registered callback sent with every add, remove and refresh request, so remote
     * notifications return to this object.
     */
    private ServiceDiscoveryCB serviceDiscoveryCB;

    private final TaskExecutor singleThreadedExecutor = new TaskExecutor(TAG);

    private final WhisperPlayImpl whisperPlayImpl;

    // mapping listener to its filter
    private ConcurrentMap<DiscoveryListener, Map<String, String>> listenerToFilterMap =
            new ConcurrentHashMap<DiscoveryListener, Map<String, String>>();

    /**
     * This list will contain refresh listeners based on their ServiceFilter.
     * Continuous searches will not be added.
     */
    @Concurrency.GuardedBy("refreshList")
    private List<RefreshListener> refreshList = new ArrayList<RefreshListener>();

    /**
     * ListenerStateMap will contain state of filter based on it's state, it
     * will allow us to process refresh_started, refresh_complete and
     * refresh_continuously states
     */
    @Concurrency.GuardedBy("refreshList")
    private ConcurrentMap<DiscoveryListener, ListenerState> listenerStateMap =
            new ConcurrentHashMap<DiscoveryListener, ListenerState>();

    /**
     * ctor for ServiceDiscovereyImpl
     *
     * @param wpImpl
     */
    ServiceDiscoveryImpl(WhisperPlayImpl wpImpl) {
        whisperPlayImpl = wpImpl;
        // Sets up the worker before any task is queued. refresh and addOrRemoveServiceFilterAsync
        // call initialize again before every submit.
        singleThreadedExecutor.initialize(NUMBER_OF_THREADS);
    }

    /**
     * Called when the platform is ready; if WhisperPlay is not ready yet,
     * create the callback handler and start it
     */
    synchronized void onPlatformReady() {
        Log.debug(TAG, "onPlatformReady");

        // If WhisperPlay is already ready, readiness is reported at once. Otherwise the callback
        // server is built and started first, and readiness is reported later through onCBStart.
        if (whisperPlayImpl.isReady()) {
            Log.debug(TAG, "onPlatformReady: wp was ready");
            whisperPlayImpl.onServiceDiscoveryReady();
        } else {
            Log.debug(TAG, "onPlatformReady: create and start up callback handler");
            createCallbackHandler();
            startCallbackHandler();
        }
    }

    /**
     * Performs needed actions after service discovery callback handler starts
     */
    protected void onCBStart() {
        // notify that the component is ready
        whisperPlayImpl.onServiceDiscoveryReady();
    }

    /**
     * Remove all listeners, stop the callback handler and shut down the executor
     */
    synchronized void shutDown() {
        // Filters are deregistered while the callback handler still exists, because the removal
        // calls pass its registered callback. Only then is the server stopped and the executor
        // shut down.
        removeAllDiscoveryListeners();
        stopCallbackHandler();

        // Waits up to TIMEOUT_BEFORE_FORCE before forcing, with TOTAL_TIMEOUT as the overall
        // bound.
        singleThreadedExecutor.shutDown(TIMEOUT_BEFORE_FORCE, TOTAL_TIMEOUT);
    }

    /**
     * Creates a new {@link #callbackHandler} if it is not already been created
     */
    private synchronized void createCallbackHandler() {
        // Guarded on serviceDiscoveryCB, so repeated calls reuse the same server and callback.
        if (serviceDiscoveryCB == null) {
            serviceDiscoveryCB = new ServiceDiscoveryCB(this);
            callbackHandler =
                    WhisperLinkUtil.createDefaultServer(
                            new WPProcessor[]{serviceDiscoveryCB}, DEFAULT_MAX_THREADS);
        }
    }

    /**
     * Starts the {@link #callbackHandler} if it has been created but not start
     * yet
     */
    private synchronized void startCallbackHandler() {
        // Expects callbackHandler to be non-null; onPlatformReady calls createCallbackHandler just
        // before this. A start failure is only logged.
        if (!callbackHandler.isServing()) {
            try {
                callbackHandler.start();
            } catch (TException e) {
                Log.error(TAG, "exception when starting registrar callback", e);
            }
        }
    }

    /**
     * Stops the {@link #callbackHandler} if it has been created
     */
    private synchronized void stopCallbackHandler() {
        // shutDown can run even though onPlatformReady never created the server.
        if (callbackHandler != null) {
            callbackHandler.stop();
        }
    }

    /**
     * Removes all discovery listeners
     */
    private void removeAllDiscoveryListeners() {
        // Local refresh tracking is dropped first. Then every listener's filter is deregistered
        // over a single connection.
        synchronized (refreshList) {
            listenerStateMap.clear();
            refreshList.clear();
        }
        synchronized (listenerToFilterMap) {
            // With no listeners, no connection is opened.
            if (listenerToFilterMap.isEmpty()) {
                return;
            }
            Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> conn = null;

            try {
                conn = getDiscoveryConnection();

                // remove all listeners
                for (DiscoveryListener listen : listenerToFilterMap.keySet()) {
                    // Each removal fails on its own: the error is logged and the loop goes on. A
                    // filter shared by several listeners is sent once per listener.
                    try {
                        conn.getClient().removeServiceFilter(
                                listenerToFilterMap.get(listen),
                                serviceDiscoveryCB.getRegisteredCallback());
                        Log.debug(
                                TAG,
                                String.format(
                                        "removeAllDiscoveryListeners: removed listener %s, callback:%s",
                                        listen, serviceDiscoveryCB.getRegisteredCallback()));
                    } catch (TException e) {
                        Log.error(TAG, "Exception when removing service filter:", e);
                    }
                }
            } catch (TException e) {
                Log.error(TAG, "Exception when getting registrar connection:", e);
            } finally {
                if (conn != null) {
                    conn.close();
                }
            }
            // Cleared even when the connection or some removals failed, so local state always ends
            // empty.
            listenerToFilterMap.clear();
        }
    }

    @Override
    public void addListener(@NotNull final DiscoveryListener listener, @NotNull final Filter filter) {
        // The readiness check comes before the null checks, so an unready platform gives
        // IllegalStateException even for null arguments.
        checkWPReady();
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        if (filter == null) {
            throw new IllegalArgumentException("filter cannot be null.");
        }

        if (listenerToFilterMap.containsKey(listener)) {
            throw new IllegalArgumentException("Listener is already added.");
        }

        final Map<String, String> convertedFilter = getConvertedFilter(filter);
        // A timed search starts as REFRESH_STARTED and goes into refreshList, so a later
        // refreshComplete for its filter can find it. A continuous search is only recorded as
        // REFRESH_CONTINUOUSLY.
        ListenerState state = getListenerState(convertedFilter);
        synchronized (refreshList) {
            listenerStateMap.put(listener, state);
            if (ListenerState.REFRESH_CONTINUOUSLY != state) {
                refreshList.add(new RefreshListener(convertedFilter, listener));
            }
        }
        synchronized (listenerToFilterMap) {
            // The mapping is stored before the async task runs. reverseLookUp then finds this
            // listener, and the task sends addServiceFilter unless the listener was removed in the
            // meantime.
            listenerToFilterMap.putIfAbsent(listener, convertedFilter);
            Log.debug(TAG, String.format("added listener %s for %s", listener, convertedFilter));
            addOrRemoveServiceFilterAsync(convertedFilter);
        }
    }

    private ListenerState getListenerState(Map<String, String> convertedFilter) {
        FilterMatcher filterMatcher = new FilterMatcher(convertedFilter);
        // Delegates to FilterMatcher on the converted map to decide whether the filter is a timed
        // search.
        return filterMatcher.isTimedSearch() ? ListenerState.REFRESH_STARTED
                : ListenerState.REFRESH_CONTINUOUSLY;
    }

    @Override
    public void removeListener(@NotNull final DiscoveryListener listener) {
        checkWPReady();
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        // Every refreshList entry for this listener is removed, not just the first, along with its
        // state.
        synchronized (refreshList) {
            Iterator<RefreshListener> iter = refreshList.iterator();
            while (iter.hasNext()) {
                if (listener.equals(iter.next().listener)) {
                    iter.remove();
                }
            }
            listenerStateMap.remove(listener);
        }
        synchronized (listenerToFilterMap) {
            // Returns null for a listener that was never added; addOrRemoveServiceFilterAsync then
            // does nothing.
            Map<String, String> convertedFilter = listenerToFilterMap.remove(listener);
            Log.debug(TAG, String.format("removed listener %s for %s", listener, convertedFilter));
            // If other listeners share an equal filter, the task sends addServiceFilter again.
            // Otherwise it removes the filter. Example: A and B both use {SERVICE_ID=x}; removing
            // A still adds, and removing B then removes.
            addOrRemoveServiceFilterAsync(convertedFilter);
        }
    }

    @Override
    public void refresh(@NotNull final DiscoveryListener listener) {
        checkWPReady();
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null.");
        }

        final Map<String, String> convertedFilter = listenerToFilterMap.get(listener);
        if (convertedFilter == null) {
            Log.warning(TAG, String.format("There is no filter set for listener %s", listener));
            return;
        }
        // Only a listener in REFRESH_COMPLETE, or with no recorded state, gets a refresh queued.
        if (canRefreshListener(listener)) {
            singleThreadedExecutor.initialize(NUMBER_OF_THREADS);
            singleThreadedExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    Log.debug(TAG, String.format("refresh listener %s, with filter %s", listener,
                            convertedFilter));
                    Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> conn = null;
                    try {
                        conn = getDiscoveryConnection();

                        // Only when the remote service accepts the refresh does the listener go
                        // back to REFRESH_STARTED and into refreshList. servicesUpdate then
                        // delivers results to it again until the next refreshComplete.
                        if (conn.getClient().refresh(convertedFilter,
                                serviceDiscoveryCB.getRegisteredCallback())) {
                            synchronized (refreshList) {
                                refreshList.add(new RefreshListener(convertedFilter, listener));
                                listenerStateMap.put(listener, ListenerState.REFRESH_STARTED);
                            }
                        }
                    } catch (TException e) {
                        Log.error(TAG, "Exception when adding service filter:", e);
                    } finally {
                        if (conn != null) {
                            conn.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * Reads the state under the refreshList lock but decides outside it. REFRESH_STARTED and
     * REFRESH_CONTINUOUSLY both block a refresh; any other value, including null, allows it.
     */
    private boolean canRefreshListener(DiscoveryListener listener) {
        boolean canRefresh = false;
        ListenerState state;
        synchronized (refreshList) {
            state = listenerStateMap.get(listener);
        }
        if (ListenerState.REFRESH_STARTED == state) {
            Log.warning(TAG, String.format("Refresh is ongoing, skipping refresh", listener));
        } else if (ListenerState.REFRESH_CONTINUOUSLY == state) {
            Log.debug(TAG, String.format("This is an ongoing filter, skipping refresh", listener));
        } else {
            canRefresh = true;
        }
        return canRefresh;
    }

    /**
     * Will be called when discovery service completes refresh
     *
     * @param convertedFilter
     *            Filter for which refresh is completed
     * @throws TException
     *             If Error occurs while communicating
     */
    protected void refreshComplete(Map<String, String> convertedFilter) throws TException {

        List<DiscoveryListener> refreshCompleteListeners = new ArrayList<DiscoveryListener>();
        synchronized (refreshList) {
            Iterator<RefreshListener> iter = refreshList.iterator();
            while (iter.hasNext()) {
                RefreshListener refreshListener = iter.next();

                if (refreshListener.convertedFilter.equals(convertedFilter)
                        && ListenerState.REFRESH_STARTED == listenerStateMap
                        .get(refreshListener.listener)) {
                    listenerStateMap.put(refreshListener.listener, ListenerState.REFRESH_COMPLETE);

                    refreshCompleteListeners.add(refreshListener.listener);
                    iter.remove();
                }
            }
        }

        // Listeners are called after the refreshList lock is released, so their code runs without
        // holding it.
        for (DiscoveryListener listener : refreshCompleteListeners) {
            listener.refreshComplete();
        }
    }

    /**
     * add or remove a filter from the server asynchronously
     *
     * @param convertedFilter
     *            convertedFilter
     */
    private void addOrRemoveServiceFilterAsync(final Map<String, String> convertedFilter) {
        // A null map comes from removing a listener that was never registered.
        if (convertedFilter != null) {
            singleThreadedExecutor.initialize(NUMBER_OF_THREADS);
            singleThreadedExecutor.execute(new Runnable() {

                @Override
                public void run() {
                    Log.debug(TAG,
                            String.format("addOrRemoveServiceFilterAsync: %s", convertedFilter));
                    Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> conn = null;

                    try {
                        conn = getDiscoveryConnection();
                        // Whether to add or remove is decided when the task runs, not when it is
                        // queued, so it reflects the listener map at that moment.
                        List<DiscoveryListener> listenerList = reverseLookUp(convertedFilter);
                        if (listenerList.isEmpty()) {
                            conn.getClient().removeServiceFilter(convertedFilter,
                                    serviceDiscoveryCB.getRegisteredCallback());
                            Log.debug(TAG, String.format("removed service filter for %s, callback: %s",
                                    convertedFilter, serviceDiscoveryCB.getRegisteredCallback()));
                        } else {
                            conn.getClient().addServiceFilter(convertedFilter,
                                    serviceDiscoveryCB.getRegisteredCallback());
                            Log.debug(TAG, String.format("added service filter for %s, callback: %s",
                                    convertedFilter, serviceDiscoveryCB.getRegisteredCallback()));
                        }
                    } catch (TException e) {
                        Log.error(TAG, "Exception when adding service filter:", e);
                    } finally {
                        if (conn != null) {
                            conn.close();
                        }
                    }
                }
            });
        }
    }

    /**
     * convert a Filter object to a filter map
     *
     * @param filter
     *            filter
     * @return a filter map converted from the Filter object
     */
    private Map<String, String> getConvertedFilter(@NotNull Filter filter) {
        // Each key becomes its Key.toString name, and each value is turned into a string by the
        // cast for that key. Keys outside the five cases are left out. Equal Filters yield equal
        // maps, which reverseLookUp and refreshComplete depend on through Map.equals.
        Map<String, String> convertedFilter = new HashMap<String, String>();

        Map<Key, Object> filterMap = filter.getFilterMap();
        Iterator<Entry<Key, Object>> iter = filterMap.entrySet().iterator();
        while (iter.hasNext()) {
            Entry<Key, Object> entry = iter.next();
            switch (entry.getKey()) {
                case SERVICE_ID:
                    convertedFilter.put(Key.SERVICE_ID.toString(), (String) entry.getValue());
                    break;
                case PROXIMITY:
                    convertedFilter.put(Key.PROXIMITY.toString(), ((Proximity) entry.getValue()).toString());
                    break;
                case RADIUS_VALUE:
                    convertedFilter.put(Key.RADIUS_VALUE.toString(), (String) entry.getValue());
                    break;
                case CHANNELS:
                    // Channels become the comma-joined internal names built by
                    // getInternalChannelNames.
                    convertedFilter.put(Key.CHANNELS.toString(), getInternalChannelNames((List<Channel>) entry.getValue()));
                    break;
                case SAME_ACCOUNT:
                    convertedFilter.put(Key.SAME_ACCOUNT.toString(), ((Boolean) entry.getValue()).toString());
                    break;
            }
        }

        Log.debug(TAG, String.format("getConvertedFilter returning: %s", convertedFilter));

        return convertedFilter;
    }

    /**
     * @param filter
     *            convertedFilter
     * @return listenerList returns a list of discovery listenerList for the corresponding
     *         filter
     */
    private List<DiscoveryListener> reverseLookUp(Map<String, String> filter) {
        // Scans the concurrent map without a lock and returns every listener whose filter equals
        // the given map by value. Returns an empty list when none match.
        List<DiscoveryListener> listenerList = new ArrayList<DiscoveryListener>();
        for (Entry<DiscoveryListener, Map<String, String>> entry : listenerToFilterMap.entrySet()) {
            if (entry.getValue().equals(filter)) {
                listenerList.add(entry.getKey());
            }
        }
        Log.debug(TAG, String.format("reverseLookUp returning: %s", listenerList));
        return listenerList;
    }

    private void checkWPReady() {
        if (!whisperPlayImpl.isReady()) {
            throw new IllegalStateException("WP not ready");
        }
    }

    /**
     * update the services to the corresponding discovery listener
     *
     * @param convertedFilter
     *            convertedFilter
     * @param serviceEndpointList
     *            discovered service endpoint list
     * @throws TException
     */
    protected void servicesUpdate(Map<String, String> convertedFilter,
                                  List<ServiceEndpointData> serviceEndpointList) throws TException {
        // Called for remote notifications. Each matching listener is told about the endpoints
        // unless its timed search has already completed.
        List<DiscoveryListener> listenerList = reverseLookUp(convertedFilter);
        if (listenerList == null || listenerList.isEmpty()) {
            Log.warning(
                    TAG,
                    String.format(
                            "servicesUpdated do not find the discovery listener for the corresponding filter: %s",
                            convertedFilter));
            return;
        }
        for (DiscoveryListener listener : listenerList) {
            // A finished timed search ignores updates until refresh sets it back to
            // REFRESH_STARTED. Continuous and in-progress listeners still receive them.
            if (ListenerState.REFRESH_COMPLETE == listenerStateMap.get(listener)) {
                Log.debug(TAG,
                        String.format("Skipped servicesUpdate for refresh complete listener: %s",
                                listener));
                continue;
            }
            // A fresh snapshot is built for each listener, so no two listeners share a list.
            updateListener(listener, getServiceEndpointsSnapshot(serviceEndpointList));
        }
    }

    private void updateListener(@NotNull DiscoveryListener listener,
                                @NotNull List<ServiceEndpoint> serviceEndpointsSnapshot) {
        listener.servicesAvailable(serviceEndpointsSnapshot);
    }

    private List<ServiceEndpoint> getServiceEndpointsSnapshot(
            @NotNull List<ServiceEndpointData> serviceEndpointList) {
        List<ServiceEndpoint> serviceEndpointsSnapshot = new ArrayList<ServiceEndpoint>();

        for (ServiceEndpointData serviceEndpointData : serviceEndpointList) {

            // Each endpoint merges device and description data and carries the discovered channel
            // ids under the DISCOVERED_CHANNEL_IDS extended key.
            ServiceEndpointImpl.Builder endpointBuilder = new ServiceEndpointImpl.Builder();
            endpointBuilder.fromDevice(serviceEndpointData.getDevice());
            endpointBuilder.fromDescription(serviceEndpointData.getServiceDescription());
            endpointBuilder.extendedInfo("DISCOVERED_CHANNEL_IDS",
                    serviceEndpointData.getChannelIds());
            serviceEndpointsSnapshot.add(endpointBuilder.build());
        }
        return serviceEndpointsSnapshot;
    }

    /**
     * Translates the external Channels to internal channel names
     *
     * @param channelList
     *            List of Channel objects from the external Filter object
     * @return Comma-separated string of internal channel names
     */
    private String getInternalChannelNames(List<Channel> channelList) {
        // A null list gives an empty string.
        if (channelList == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer();
        for (Channel channel : channelList) {
            String channelName = getChannelName(channel);
            // Channels with no internal name are logged and skipped. A comma is added only once
            // the buffer has content, so [LOCAL_NETWORK, BLUETOOTH] gives "inet,bt", and a skipped
            // first channel leaves no leading comma.
            if (StringUtil.isEmpty(channelName)) {
                Log.error(TAG, "Invalid filter channel name:" + channel);
                continue;
            }
            if (buffer.length() > 0) {
                buffer.append(",");
            }
            buffer.append(channelName);
        }
        return buffer.toString();
    }

    private String getChannelName(Channel channel) {
        String channelName = null;
        // Returns null for any constant without a case here, and getInternalChannelNames skips
        // those.
        switch (channel) {
            case LOCAL_NETWORK:
                channelName = "inet";
                break;
            case CLOUD:
                channelName = "cloud";
                break;
            case WIFI_DIRECT:
                channelName = "wfd";
                break;
            case DIAL:
                channelName = "dial";
                break;
            case BLUETOOTH:
                channelName = "bt";
                break;
        }
        return channelName;
    }

    Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> getDiscoveryConnection()
            throws TException {
        // Opens a new connection on every call, and the caller must close it. Every caller in this
        // class closes it in a finally block. A connect failure surfaces as TException.
        Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> conn =
                new Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client>(
                        ENDPOINT_DISCOVERY_SERVICE_DESCRIPTION,
                        new EndpointDiscovery.Client.Factory());
        conn.connect();
        return conn;
    }

    /**
     * Pairs a converted filter with the listener waiting for its refresh to finish.
     * refreshComplete matches entries by comparing filter maps by value.
     */
    private static class RefreshListener {
        Map<String, String> convertedFilter;
        DiscoveryListener listener;

        public RefreshListener(Map<String, String> convertedFilter, DiscoveryListener listener) {
            this.convertedFilter = convertedFilter;
            this.listener = listener;
        }

    }

    /**
     * REFRESH_STARTED becomes REFRESH_COMPLETE in refreshComplete, and REFRESH_COMPLETE returns to
     * REFRESH_STARTED in refresh. REFRESH_CONTINUOUSLY never changes while the listener is
     * registered.
     */
    enum ListenerState {
        REFRESH_STARTED, REFRESH_COMPLETE, REFRESH_CONTINUOUSLY,
    }

}
