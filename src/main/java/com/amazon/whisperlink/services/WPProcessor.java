package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import org.apache.thrift.TProcessor;

/**
 * A Thrift processor that a WPServer hosts on the device.
 */
public interface WPProcessor {
    void initialize();

    TProcessor createProcessor();

    Object getProcessorImpl();

    Description getDescription();

    boolean isDataProvider();

    String getDataPath(String dataKey);

    void onServerStart();

    void onServerStop();

    TransportPermission allowTransport(TInternalCommunicationChannelFactory channel);

    int getConnectionTimeout();

    enum TransportPermission {
        DEFAULT
    }
}
