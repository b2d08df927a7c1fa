package com.amazon.whisperlink.platform;

import com.amazon.whisperplay.discovery.ServiceDiscovery;
import com.amazon.whisperplay.hosting.ServiceHosting;

/**
 * Service discovery and service hosting on the running platform. It is ready once the discovery's
 * callback serves.
 */
public class WhisperPlayImpl {
    private static WhisperPlayImpl instance;

    private final ServiceDiscoveryImpl serviceDiscovery = new ServiceDiscoveryImpl(this);
    private final ServiceHostingImpl serviceHosting = new ServiceHostingImpl();
    private volatile boolean ready;

    /**
     * This device's WhisperPlay, readied on the running platform; it stays not ready while no
     * platform runs.
     */
    public static synchronized WhisperPlayImpl getInstance() {
        if (instance == null) {
            instance = new WhisperPlayImpl();
        }
        instance.serviceDiscovery.onPlatformReady();
        return instance;
    }

    /** Removes the discovery's listeners and stops its callback; the next getInstance makes a new one. */
    public static synchronized void shutDown() {
        if (instance != null) {
            instance.serviceDiscovery.shutDown();
            instance.ready = false;
            instance = null;
        }
    }

    public ServiceDiscovery getServiceDiscovery() {
        return serviceDiscovery;
    }

    public ServiceHosting getServiceHosting() {
        return serviceHosting;
    }

    public boolean isReady() {
        return ready;
    }

    void onServiceDiscoveryReady() {
        ready = true;
    }
}
