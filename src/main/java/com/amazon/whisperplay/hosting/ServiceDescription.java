package com.amazon.whisperplay.hosting;

/**
 * A service to host. Without a service identifier it is hosted as a callback; an advertised one
 * is visible to other devices, any other is hidden.
 */
public class ServiceDescription {
    public final String serviceIdentifier;
    public final boolean isAdvertised;
    public final String applicationData;
    public final Short version;

    public ServiceDescription(String serviceIdentifier, boolean isAdvertised, String applicationData, Short version) {
        this.serviceIdentifier = serviceIdentifier;
        this.isAdvertised = isAdvertised;
        this.applicationData = applicationData;
        this.version = version;
    }
}
