/*
 * Wraps a service implementation in the Thrift Processor generated next to its Iface, so the
 * platform can serve it as a plain TProcessor. The constructor looks the Processor up by
 * reflection once, and process then hands every request to it.
 */
package com.amazon.whisperlink.thrift;

import com.amazon.whisperlink.impl.ServiceEndpointImplSerializer;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TProtocol;

/**
 * Serves an implementation of a generated service's Iface through that service's generated
 * Processor, found by reflection.
 *
 * @param <T> the service's Iface
 */
public class TProcessorImpl<T> implements TProcessor {
    private final TProcessor processor;

    public TProcessorImpl(Class<T> serviceIface, T serviceImpl, ServiceEndpointImplSerializer serializer) {
        try {
            // The generated Processor is a nested class of the same outer class as the Iface, so
            // Registrar$Iface leads to Registrar$Processor; it is loaded through the Iface's own
            // class loader.
            Class<?> processorClass = Class.forName(serviceIface.getDeclaringClass().getName() + "$Processor",
                    true, serviceIface.getClassLoader());
            processor = (TProcessor) processorClass.getConstructor(serviceIface).newInstance(serviceImpl);
        } catch (ReflectiveOperationException e) {
            // A missing class, a missing constructor that takes the Iface, or a failing
            // constructor all surface here as IllegalArgumentException, so a built instance always
            // has a processor.
            throw new IllegalArgumentException("No generated Processor for " + serviceIface.getName(), e);
        }
    }

    @Override
    public void process(TProtocol in, TProtocol out) throws TException {
        processor.process(in, out);
    }
}
