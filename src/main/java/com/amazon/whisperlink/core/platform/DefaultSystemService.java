package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A service of the platform itself, registered under getSystemServiceDescription().
 */
public abstract class DefaultSystemService implements WPService {
    public abstract Description getSystemServiceDescription();

    @Override
    public void register(Registrar.Iface registrar, List<String> supportedTransports) throws TException {
        registrar.registerService(getSystemServiceDescription(), supportedTransports);
    }

    @Override
    public Description getDescription() {
        return getSystemServiceDescription();
    }

    @Override
    public void initialize() {
    }

    @Override
    public boolean isDataProvider() {
        return false;
    }

    @Override
    public String getDataPath(String dataKey) {
        return null;
    }

    @Override
    public void onServerStart() {
    }

    @Override
    public void onServerStop() {
    }

    @Override
    public TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
        return TransportPermission.DEFAULT;
    }

    @Override
    public int getConnectionTimeout() {
        return 0;
    }
}
