/*
 * Base for system services: a subclass supplies one description, and both registration and
 * getDescription() use it, so a service is registered under the same description it reports.
 */
package com.amazon.whisperlink.core.platform;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPService;

import java.util.List;

import org.apache.thrift.TException;

/**
 * A service of the platform itself, registered under getSystemServiceDescription().
 */
public abstract class DefaultSystemService implements WPService {
    public abstract Description getSystemServiceDescription();

    @Override
    public void register(Registrar.Iface registrar, List<String> supportedTransports) throws TException {
        // The transports are passed to the registrar unchanged.
        registrar.registerService(getSystemServiceDescription(), supportedTransports);
    }

    @Override
    public Description getDescription() {
        return getSystemServiceDescription();
    }
}
