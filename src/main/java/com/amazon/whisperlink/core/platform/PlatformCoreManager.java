/*
 * Runs one local device. start() reads the device's identity and address from system properties,
 * binds a Thrift socket served on daemon threads through Router, creates the registrar, installs
 * this object as the platform, starts a WPServer hosting the system services, announces the "inet"
 * network and, when peers are configured, starts an explorer. Router splits each multiplexed call
 * name into a service id and a method and passes the call to the processor added under that id.
 * Listeners of any type share one list, and each notify method reaches only those of its
 * interface. stop() undoes start() and clears the platform.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.core.activity.ActivityProviderService;
import com.amazon.whisperlink.core.activity.ActivityRegistrarService;
import com.amazon.whisperlink.core.android.explorers.MdnsExplorer;
import com.amazon.whisperlink.core.eventnotifier.PropertyBrokerService;
import com.amazon.whisperlink.core.eventnotifier.PropertySubscriptionService;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.internal.DeviceManagerService;
import com.amazon.whisperlink.internal.EndpointDiscoveryService;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.internal.StateProviderService;
import com.amazon.whisperlink.platform.PlatformManager;
import com.amazon.whisperlink.platform.listener.DeviceStateListener;
import com.amazon.whisperlink.platform.listener.NetworkStateListener;
import com.amazon.whisperlink.platform.listener.TimeChangeEventListener;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.util.Log;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.apache.thrift.TApplicationException;
import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMessage;
import org.apache.thrift.protocol.TMessageType;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolDecorator;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TType;
import org.apache.thrift.server.TServer;
import org.apache.thrift.server.TThreadPoolServer;
import org.apache.thrift.transport.TServerSocket;

/**
 * The platform of this JVM's one device: its Thrift server, the registrar, the system services,
 * the registered listeners and the explorer. Settings are the system properties named in the
 * README.
 */
public class PlatformCoreManager extends PlatformManager {
    private static final String TAG = "PlatformCoreManager";

    /**
     * Maps a sid to its processor. It is concurrent because Router reads it on worker threads
     * while services add and remove entries.
     */
    private final Map<String, TProcessor> processors = new ConcurrentHashMap<String, TProcessor>();
    /**
     * Copy-on-write, so notifyListeners iterates a snapshot while listeners register or leave from
     * other threads.
     */
    private final List<Object> listeners = new CopyOnWriteArrayList<Object>();
    private Device localDevice;
    private RegistrarService registrar;
    /**
     * Doubles as the started flag: stop() does nothing while it is null.
     */
    private TServer server;
    private WPServer systemServer;
    private Explorer explorer;

    /**
     * Returns the instance that start() installed through setPlatform, cast to this class.
     */
    public static PlatformCoreManager getPlatform() {
        return (PlatformCoreManager) PlatformManager.getPlatform();
    }

    /**
     * The server threads are daemons, so the final join on the main thread, which never returns,
     * is what keeps the JVM alive. The shutdown hook runs stop() on exit.
     */
    public static void main(String[] args) throws Exception {
        final PlatformCoreManager platform = new PlatformCoreManager();
        platform.start();
        Runtime.getRuntime().addShutdownHook(new Thread(platform::stop));
        // start() always puts an "inet" route, so this lookup finds one.
        Route route = platform.getLocalDevice().getRoutes().get("inet");
        System.out.println("Device " + platform.getLocalDevice().getUuid() + " serving on " + route.getIpv4() + ":" + route.getUnsecurePort());
        Thread.currentThread().join();
    }

    /** Binds the device's server, hosts the system services and starts the explorer. */
    public synchronized void start() throws TException {
        String host = System.getProperty("whisperlink.host", "127.0.0.1");
        // Port 0, the default, lets the system pick a free port; the port actually bound is read
        // back below for the route.
        TServerSocket socket = new TServerSocket(new InetSocketAddress(host, Integer.getInteger("whisperlink.port", 0)));
        localDevice = new Device();
        // Without the property a new random UUID is drawn, so the device's identity changes on
        // each run.
        localDevice.setUuid(System.getProperty("whisperlink.uuid", UUID.randomUUID().toString()));
        localDevice.setFriendlyName(System.getProperty("whisperlink.name", "WhisperLink device"));
        localDevice.setHintedAuthLevel(Integer.getInteger("whisperlink.authLevel", 0));
        // Left null when the property is unset, as is the CDS id below.
        localDevice.setDeviceType(System.getProperty("whisperlink.deviceType"));
        localDevice.setCdsId(System.getProperty("whisperlink.cdsId"));
        // Uses the port actually bound: for example, 0 requested and 50123 assigned gives a route
        // on 50123.
        localDevice.putToRoutes("inet", new Route().setIpv4(host).setUnsecurePort(socket.getServerSocket().getLocalPort()));

        // Workers are daemons so that open client connections don't keep the JVM running.
        ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "WPDeviceServer");
            thread.setDaemon(true);
            return thread;
        });
        // Every connection is read with the binary protocol, and each call on it goes through
        // Router.
        server = new TThreadPoolServer(new TThreadPoolServer.Args(socket).processor(new Router())
                .protocolFactory(new TBinaryProtocol.Factory()).executorService(workers));
        // serve() blocks until the server stops, so it gets its own thread and start() returns at
        // once.
        Thread serving = new Thread(server::serve, "WPDeviceServerAccept");
        serving.setDaemon(true);
        serving.start();

        // The registrar exists and the platform is installed before the system services are built,
        // because services such as EndpointDiscoveryService reach the registrar through
        // getPlatform().
        registrar = new RegistrarService(localDevice);
        setPlatform(this);
        systemServer = new WPServer(new WPServer.Args(createSystemServices()));
        systemServer.start();
        // Comes after the system services, so the listener registered in createSystemServices is
        // already in the list when this is sent.
        notifyNetworkConnected("inet");

        String peers = System.getProperty("whisperlink.peers");
        if (peers != null && !peers.isEmpty()) {
            // Runs only with a non-empty peer list; the interval defaults to 2000 ms.
            explorer = new MdnsExplorer(peers, Long.getLong("whisperlink.peers.interval", 2000L));
            explorer.start(registrar);
        }
    }

    /**
     * Building the list also registers the PubSubTracker singleton as a listener.
     */
    private List<WPProcessor> createSystemServices() {
        List<WPProcessor> services = new ArrayList<WPProcessor>();
        services.add(registrar);
        services.add(new DeviceManagerService());
        services.add(new EndpointDiscoveryService());
        services.add(new PropertyBrokerService());
        services.add(new PropertySubscriptionService());
        services.add(new StateProviderService());
        services.add(new ActivityRegistrarService());
        services.add(new ActivityProviderService());
        registerListener(PubSubTracker.getSingletonInstance());
        return services;
    }

    public synchronized void stop() {
        // Not started, or already stopped: a second call returns here.
        if (server == null) {
            return;
        }
        // The explorer is stopped before the services it reports to.
        if (explorer != null) {
            explorer.stop();
            explorer = null;
        }
        systemServer.stop();
        server.stop();
        server = null;
        setPlatform(null);
    }

    /**
     * Null until start() creates it.
     */
    public RegistrarService getRegistrar() {
        return registrar;
    }

    /** A copy of the local device. */
    public Device getLocalDevice() {
        // Deep copy, so callers cannot change the device this platform serves.
        return localDevice.deepCopy();
    }

    /** Routes calls for sid to processor. */
    public void addProcessor(String sid, TProcessor processor) {
        // A second processor for the same sid replaces the first.
        processors.put(sid, processor);
    }

    public void removeProcessor(String sid) {
        processors.remove(sid);
    }

    @Override
    public void registerListener(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void deregisterListener(Object listener) {
        listeners.remove(listener);
    }

    /**
     * The channel id, such as "inet" from start(), is passed to each NetworkStateListener.
     */
    public void notifyNetworkConnected(String channelId) {
        notifyListeners(NetworkStateListener.class, listener -> listener.onNetworkConnected(channelId));
    }

    public void notifyNetworkDisconnected(String channelId) {
        notifyListeners(NetworkStateListener.class, listener -> listener.onNetworkDisconnected(channelId));
    }

    public void notifySleep() {
        notifyListeners(DeviceStateListener.class, DeviceStateListener::onSleep);
    }

    public void notifyWakeUp() {
        notifyListeners(DeviceStateListener.class, DeviceStateListener::onWakeUp);
    }

    public void notifySystemTimeChanged() {
        notifyListeners(TimeChangeEventListener.class, TimeChangeEventListener::handleSystemTimeChange);
    }

    /** Hands the event to each registered listener of the given type. */
    private <T> void notifyListeners(Class<T> type, Consumer<T> event) {
        // A listener implementing several interfaces receives each matching event. Because the
        // loop runs over a snapshot, a listener added during delivery waits for the next event.
        for (Object listener : listeners) {
            if (type.isInstance(listener)) {
                event.accept(type.cast(listener));
            }
        }
    }

    /** Hands each call to the processor of the sid that TMultiplexedProtocol put before its name. */
    private class Router implements TProcessor {
        @Override
        public void process(TProtocol in, TProtocol out) throws TException {
            final TMessage message = in.readMessageBegin();
            // Names look like "sid:method": for example, "amzn.endpoint:addServiceFilter" gives
            // sid "amzn.endpoint" and method "addServiceFilter".
            int index = message.name.indexOf(TMultiplexedProtocol.SEPARATOR);
            // A name without the separator, or with an unknown sid, yields no processor.
            TProcessor processor = index < 0 ? null : processors.get(message.name.substring(0, index));
            if (processor == null) {
                // Reading past the arguments keeps the stream in step for the next call on this
                // connection.
                TProtocolUtil.skip(in, TType.STRUCT);
                in.readMessageEnd();
                Log.warning(TAG, "No service for call " + message.name);
                // The reply reuses the call's name and seqid so the client can match the error to
                // its call.
                out.writeMessageBegin(new TMessage(message.name, TMessageType.EXCEPTION, message.seqid));
                new TApplicationException(TApplicationException.UNKNOWN_METHOD, "No service for " + message.name).write(out);
                out.writeMessageEnd();
                // Flushed here, since no processor will do it for this call.
                out.getTransport().flush();
                return;
            }
            // The header is rebuilt without the sid prefix, keeping the same type and seqid.
            final TMessage call = new TMessage(message.name.substring(index + 1), message.type, message.seqid);
            // The header was already read from the input, so the decorator returns the rebuilt one
            // and passes every other read through.
            processor.process(new TProtocolDecorator(in) {
                @Override
                public TMessage readMessageBegin() {
                    return call;
                }
            }, out);
        }
    }
}
