/*
 * Receives PropertyChangeCallback Thrift calls and forwards each of the three methods unchanged to
 * a listener given at construction. The processor wraps this instance itself, and every instance
 * reports the same statically built description.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyChangeCallback;
import com.amazon.whisperlink.services.DefaultCallback;

import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class PropertyChangeBaseCallback extends DefaultCallback implements PropertyChangeCallback.Iface {
    private static final String TAG = "WPEN.PropertyBrokerService";
    private String callbackPrefix;
    private PropertyChangeCallbackIface listener;
    /**
     * Built once in the static block, with access level, flags and security all set to zero, and
     * shared by every instance.
     */
    private static final Description callbackDescription;

    /**
     * A null listener is rejected here, so the forwarding methods can call it without checks; a
     * null prefix is not rejected.
     */
    public PropertyChangeBaseCallback(final String callbackPrefix, final PropertyChangeCallbackIface listener) throws IllegalArgumentException {
        if (listener == null) {
            throw new IllegalArgumentException("EventListener cannot be null");
        }

        this.callbackPrefix = callbackPrefix;
        this.listener = listener;
    }

    @Override
    public TProcessor createProcessor() {
        return (new PropertyChangeCallback.Processor<>(this));
    }

    @Override
    public void onPropertyChanged(Device sourceDevice, Description publisher, Property changedProperty) throws TException {
        listener.onPropertyChanged(sourceDevice, publisher, changedProperty);
    }

    @Override
    public void onPropertiesChanged(Device sourceDevice, Description publisher, List<Property> changedProperties) throws TException {
        listener.onPropertiesChanged(sourceDevice, publisher, changedProperties);
    }

    @Override
    public void publisherDeregistered(Device sourceDevice, Description publisher) throws TException {
        listener.publisherDeregistered(sourceDevice, publisher);
    }

    @Override
    public String getCallbackPrefix() {
        return callbackPrefix;
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public Description getDescription() {
        return callbackDescription;
    }
    
    /**
     * Mirrors the three Thrift callback methods, letting plain Java code receive events without
     * implementing the generated interface.
     */
    public interface PropertyChangeCallbackIface {
        void onPropertyChanged(Device sourceDevice, Description publisher, Property changedProperty) throws TException;

        void onPropertiesChanged(Device sourceDevice, Description publisher, List<Property> changedProperties) throws TException;

        void publisherDeregistered(Device sourceDevice, Description publisher) throws TException;
    }

    static {
        // Runs at class load, before any instance can return the description.
        callbackDescription = new Description();
        callbackDescription.accessLevel = 0;
        callbackDescription.flags = 0;
        callbackDescription.security = 0;
    }
}
