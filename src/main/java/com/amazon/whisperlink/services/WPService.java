package com.amazon.whisperlink.services;

import com.amazon.whisperlink.service.Registrar;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A processor that registers itself with the registrar as a service of the local device.
 */
public interface WPService extends WPProcessor {
    void register(Registrar.Iface registrar, List<String> supportedTransports) throws TException;
}
