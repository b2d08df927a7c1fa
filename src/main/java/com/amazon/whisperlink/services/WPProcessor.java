package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import org.apache.thrift.TProcessor;

/**
 * A Thrift processor that a WPServer hosts on the device. The defaults suit a processor that is
 * no data provider and needs no set-up.
 */
public interface WPProcessor {
    default void initialize() {
    }

    TProcessor createProcessor();

    Object getProcessorImpl();

    Description getDescription();

    default boolean isDataProvider() {
        return false;
    }

    default String getDataPath(String dataKey) {
        return null;
    }

    default void onServerStart() {
    }

    default void onServerStop() {
    }

    default TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.DEFAULT;
    }

    default int getConnectionTimeout() {
        return 0;
    }

    enum TransportPermission {
        DEFAULT
    }
}
