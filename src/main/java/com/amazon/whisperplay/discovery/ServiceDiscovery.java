package com.amazon.whisperplay.discovery;

import com.amazon.whisperplay.ServiceEndpoint;

import java.util.List;

/**
 * Finds the services that match a filter and tells their listener of them.
 */
public interface ServiceDiscovery {
    void addListener(DiscoveryListener listener, Filter filter);

    void removeListener(DiscoveryListener listener);

    /** Starts a completed timed search again. */
    void refresh(DiscoveryListener listener);

    /**
     * Hears the services that match its filter, and the end of a timed search.
     */
    interface DiscoveryListener {
        void servicesAvailable(List<ServiceEndpoint> serviceEndpoints);

        void refreshComplete();
    }
}
