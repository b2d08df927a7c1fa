package com.amazon.whisperplay.hosting;

import com.amazon.whisperplay.ServiceEndpoint;

/**
 * Hosts an implementation of a generated service's Iface on this device.
 */
public interface ServiceHosting {
    /** Hosts a service id the registrar already lists for this device. */
    <T> ServiceEndpoint hostDeclaredService(String serviceId, Class<T> serviceIface, T serviceImpl);

    <T> ServiceEndpoint hostDeclaredService(String serviceId, Class<T> serviceIface, T serviceImpl, ServiceListener listener);

    <T> ServiceEndpoint hostService(ServiceDescription serviceDescription, Class<T> serviceIface, T serviceImpl);

    <T> ServiceEndpoint hostService(ServiceDescription serviceDescription, Class<T> serviceIface, T serviceImpl, ServiceListener listener);

    void stopService(ServiceEndpoint endpoint);

    void stopService(String serviceId);
}
