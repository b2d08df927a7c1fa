/*
 * Gives a lazily opened Thrift client to one service of a device, over a TCP socket and
 * multiplexed by the service's sid. connect picks a route with findRoute, opens the socket and
 * caches the client, and later connect or getClient calls return that cached client until close
 * clears it. connect and close are synchronized on the connection, so one thread's connect cannot
 * interleave with another's close.
 */
package com.amazon.whisperlink.util;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Route;

import java.util.Map;

import org.apache.thrift.TConfiguration;
import org.apache.thrift.TException;
import org.apache.thrift.TServiceClient;
import org.apache.thrift.TServiceClientFactory;
import org.apache.thrift.protocol.TBinaryProtocol;
import org.apache.thrift.protocol.TMultiplexedProtocol;
import org.apache.thrift.transport.TSocket;
import org.apache.thrift.transport.TTransportException;

/**
 * A client connection to one service of a device. The socket goes to the device's "inet" route,
 * else to any route that has an address; calls are routed to the service by its sid.
 *
 * @param <I> the service's Iface
 * @param <C> the service's Client
 */
public class Connection<I, C extends TServiceClient> {
    /**
     * In milliseconds: 10 s to open the socket unless the caller gives a timeout, and 60 s for
     * each read once it is open.
     */
    private static final int DEFAULT_CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 60000;

    private final Device device;
    private final Description description;
    private final TServiceClientFactory<C> factory;
    /**
     * socket and client are set by connect and cleared together by close; a non-null client means
     * connected.
     */
    private TSocket socket;
    private C client;

    /** A connection to a service of the local device. */
    public Connection(Description description, TServiceClientFactory<C> factory) {
        // A null device makes findRoute use the platform's local device.
        this(null, description, factory);
    }

    public Connection(Device device, Description description, TServiceClientFactory<C> factory) {
        this.device = device;
        this.description = description;
        this.factory = factory;
    }

    public Connection(DeviceCallback callback, TServiceClientFactory<C> factory) {
        this(callback.getDevice(), callback.getCallbackService(), factory);
    }

    public I connect() throws TException {
        return connect(DEFAULT_CONNECT_TIMEOUT);
    }

    @SuppressWarnings("unchecked")
    public synchronized I connect(int timeoutMillis) throws TException {
        // The cached client is returned without checking whether its socket is still open; only
        // close makes the next connect open a new socket.
        if (client != null) {
            return (I) client;
        }
        Route route = findRoute();
        if (route == null) {
            throw new WPTException(TTransportException.NOT_OPEN, "No route to device " + WhisperLinkUtil.printDeviceUuid(device));
        }
        try {
            // The fourth argument is the read timeout and the fifth the connect timeout.
            socket = new TSocket(new TConfiguration(), route.getIpv4(), route.getUnsecurePort(), READ_TIMEOUT, timeoutMillis);
            socket.open();
        } catch (TTransportException e) {
            // Dropping the unopened socket lets a later connect start afresh; the WPTException
            // keeps the transport error's type.
            socket = null;
            throw new WPTException(e.getType(), "Can't reach " + route.getIpv4() + ":" + route.getUnsecurePort(), e);
        }
        // TMultiplexedProtocol tags each call with the sid, so the far side can route it to the
        // processor registered under that sid.
        client = factory.getClient(new TMultiplexedProtocol(new TBinaryProtocol(socket), description.getSid()));
        return (I) client;
    }

    /** The client, connecting first when not yet connected. */
    public I getClient() throws TException {
        return connect();
    }

    public synchronized void close() {
        if (socket != null) {
            socket.close();
        }
        socket = null;
        client = null;
    }

    /**
     * For the local device only its "inet" route is used, and the result is null when no platform
     * is running or that route is absent. For another device an "inet" route with IPv4 wins;
     * otherwise the first route with IPv4 in the map's iteration order is used, else null.
     */
    private Route findRoute() {
        if (device == null || WhisperLinkUtil.isLocalDevice(device)) {
            PlatformCoreManager platform = PlatformCoreManager.getPlatform();
            return platform == null ? null : platform.getLocalDevice().getRoutes().get("inet");
        }
        Map<String, Route> routes = device.getRoutes();
        if (routes == null) {
            return null;
        }
        Route inet = routes.get("inet");
        if (inet != null && inet.isSetIpv4()) {
            return inet;
        }
        for (Route route : routes.values()) {
            if (route != null && route.isSetIpv4()) {
                return route;
            }
        }
        return null;
    }
}
