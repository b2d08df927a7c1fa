/*
 * The Builder gathers a service id from a Description, plus extended info from explicit key-value
 * pairs and a device loader. build() hands both to an endpoint whose getExtendedInfo asks the
 * shared ExtendedInfoImpl, where explicit values win over loaders.
 */
package com.amazon.whisperlink.impl;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperplay.ServiceEndpoint;

/**
 * A service of a device with its extended info; the device's keys come from a DeviceInfoLoader
 * seeded with the device.
 */
public class ServiceEndpointImpl implements ServiceEndpoint {
    private final String serviceId;
    private final ExtendedInfoImpl extendedInfo;

    private ServiceEndpointImpl(Builder builder) {
        serviceId = builder.serviceId;
        // The builder's ExtendedInfoImpl is shared, not copied, so builder calls made after
        // build() still change this endpoint.
        extendedInfo = builder.extendedInfo;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    @Override
    public String getExtendedInfo(String key) {
        return extendedInfo.getValue(key);
    }

    public static class Builder {
        private String serviceId;
        private final ExtendedInfoImpl extendedInfo = new ExtendedInfoImpl();

        /**
         * Each call adds another loader; when several loaders have a key, the first one added
         * answers.
         */
        public Builder fromDevice(Device device) {
            DeviceInfoLoader loader = new DeviceInfoLoader(device.getUuid());
            loader.seedFromDevice(device);
            extendedInfo.addLoader(loader);
            return this;
        }

        public Builder fromDescription(Description description) {
            // serviceId stays null unless fromDescription is called.
            serviceId = description.getSid();
            return this;
        }

        public Builder extendedInfo(String key, String value) {
            extendedInfo.put(key, value);
            return this;
        }

        public ServiceEndpointImpl build() {
            return new ServiceEndpointImpl(this);
        }
    }
}
