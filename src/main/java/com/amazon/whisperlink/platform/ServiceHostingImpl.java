/*
 * Hosts an application object as a WhisperLink service, with one WPServer per hosted service. Each
 * public host method wraps the interface and implementation in an adapter. A ServiceAdapter is
 * used when a service id is given, and a CallbackAdapter when the description carries no id.
 * hostServiceInternal then builds a single-processor server, starts it, records it in
 * sidsToServers under the adapter's sid, and returns an endpoint made from the adapter's device
 * and description. stopService finds the server by id and stops it, logging instead when no server
 * matches.
 */
package com.amazon.whisperlink.platform;

import com.amazon.whisperlink.annotation.NotNull;
import com.amazon.whisperlink.impl.ServiceEndpointImpl;
import com.amazon.whisperlink.impl.ServiceEndpointImplSerializer;
import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.services.WPCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.services.WPService;
import com.amazon.whisperlink.thrift.TProcessorImpl;
import com.amazon.whisperlink.transport.TInternalCommunicationChannelFactory;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.hosting.ServiceDescription;
import com.amazon.whisperplay.hosting.ServiceHosting;
import com.amazon.whisperplay.hosting.ServiceListener;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

public class ServiceHostingImpl implements ServiceHosting {
    /**
     * Passed as maxWorkerThreads to every server built here, so each hosted service handles at
     * most this many requests at once.
     */
    private static final int DEFAULT_MAX_THREADS = 10;
    private static final String TAG = "ServiceHosting";
    /**
     * Keyed by the sid read from the adapter after its server started. Because put is used,
     * hosting a second service with the same sid replaces the earlier entry.
     */
    private Map<String, WPServer> sidsToServers = new HashMap<>();

    /**
     * Only a TException from start is caught. It is logged and turned into false, which makes
     * hostServiceInternal return a null endpoint; other exceptions propagate to the caller.
     */
    private boolean startServer(WPServer server) {
        boolean result = true;
        try {
            server.start();
        } catch (TException te) {
            Log.error(TAG, "Couldn't start WPServer", te);
            result = false;
        }
        return result;
    }

    /**
     * The processor list holds exactly the one adapter, so every hosted service gets its own
     * server.
     */
    private WPServer buildServer(WPProcessor wpProcessor) {
        List<WPProcessor> processorList = Collections.singletonList(wpProcessor);
        return new WPServer(new WPServer.Args(processorList).maxWorkerThreads(DEFAULT_MAX_THREADS));
    }

    @Override
    public <T> ServiceEndpoint hostDeclaredService(String serviceId, Class<T> serviceIface, T serviceImpl) {
        // Delegates with a null listener; the adapter's onServerStart and onServerStop skip the
        // callbacks when listener is null.
        return this.hostDeclaredService(serviceId, serviceIface, serviceImpl, null);
    }

    @Override
    public <T> ServiceEndpoint hostDeclaredService(String serviceId, Class<T> serviceIface, T serviceImpl, ServiceListener listener) {
        // The ServiceAdapter string constructor throws IllegalArgumentException when the registrar
        // has no such id for the local device. In that case this method throws instead of
        // returning null.
        WPProcessorAdapter processorAdapter = new ServiceAdapter(serviceId, serviceIface, serviceImpl, listener);
        return this.hostServiceInternal(processorAdapter);
    }

    @Override
    public <T> ServiceEndpoint hostService(ServiceDescription serviceDescription, Class<T> serviceIface, T serviceImpl) {
        return this.hostService(serviceDescription, serviceIface, serviceImpl, null);
    }

    @Override
    public <T> ServiceEndpoint hostService(ServiceDescription serviceDescription, Class<T> serviceIface, T serviceImpl, ServiceListener listener) {
        // Maps the public ServiceDescription onto a Thrift Description: advertised becomes
        // AccessLevel.ALL and not advertised becomes HIDDEN. App data and version are set only
        // when non-null, so absent values stay unset rather than being set to null.
        Description dynamicService = new Description();
        dynamicService.setSid(serviceDescription.serviceIdentifier);
        if (serviceDescription.isAdvertised) {
            dynamicService.setAccessLevel(AccessLevel.ALL.getValue());
        } else {
            dynamicService.setAccessLevel(AccessLevel.HIDDEN.getValue());
        }

        if (serviceDescription.applicationData != null) {
            dynamicService.setAppData(serviceDescription.applicationData);
        }

        if (serviceDescription.version != null) {
            dynamicService.setVersion(serviceDescription.version);
        }

        WPProcessorAdapter processorAdapter;
        // With no identifier the callback adapter is chosen, and its description is later replaced
        // by the one in the registered DeviceCallback. With an identifier, the built description
        // is used as is, with no registrar lookup.
        if (serviceDescription.serviceIdentifier == null) {
            processorAdapter = new CallbackAdapter(dynamicService, serviceIface, serviceImpl, listener);
        } else {
            processorAdapter = new ServiceAdapter(dynamicService, serviceIface, serviceImpl, listener);
        }

        return this.hostServiceInternal(processorAdapter);
    }

    private ServiceEndpoint hostServiceInternal(WPProcessorAdapter processorAdapter) {
        WPServer hostingServer = this.buildServer(processorAdapter);
        boolean result = this.startServer(hostingServer);
        ServiceEndpoint endpoint;
        if (result) {
            // Read only after a successful start. For a CallbackAdapter, the sid therefore comes
            // from the description installed by handleCallbackRegistered, if that has run by now.
            String serviceId = processorAdapter.getDescription().getSid();
            this.sidsToServers.put(serviceId, hostingServer);
            Log.info(TAG, "hosting service id: " + serviceId);
            ServiceEndpointImpl.Builder endpointBuilder = new ServiceEndpointImpl.Builder();
            // Device source depends on the adapter: the local device for ServiceAdapter, the
            // callback's device for CallbackAdapter.
            endpointBuilder.fromDevice(processorAdapter.getDevice());
            endpointBuilder.fromDescription(processorAdapter.getDescription());
            endpoint = endpointBuilder.build();
        } else {
            Log.info(TAG, "unable to host service id: " + processorAdapter.getDescription().getSid());
            endpoint = null;
        }
        return endpoint;
    }

    @Override
    public void stopService(ServiceEndpoint endpoint) {
        // A null endpoint is only logged; nothing is stopped.
        if (endpoint != null) {
            this.stopService(endpoint.getServiceId());
        } else {
            Log.warning(TAG, "tried to stop a null callbackEndpoint");
        }

    }

    @Override
    public void stopService(String serviceId) {
        // An unknown or null id finds no server and only logs a warning.
        WPServer server = this.sidsToServers.get(serviceId);
        if (server != null) {
            server.stop();
        } else {
            Log.warning(TAG, "tried to stop service id " + serviceId + " but couldn't find a matching service!");
        }

    }


    /**
     * Serves a service bound to the local device. Its description is either looked up in the
     * registrar by id or supplied by the caller.
     */
    private class ServiceAdapter<T> extends WPProcessorAdapter implements WPService {
        private Device localDevice;

        public ServiceAdapter(String serviceIdentifier, Class<T> serviceIface, T serviceImpl, ServiceListener listener) {
            super();
            this.localDevice = WhisperLinkUtil.getLocalDevice(false);
            // A null result covers both cases: the id was not found, or the registrar call failed.
            this.serviceDescription = this.getDescriptionFromRegistrar(serviceIdentifier, this.localDevice);
            if (this.serviceDescription == null) {
                throw new IllegalArgumentException(String.format("Could not find service with service id %s", serviceIdentifier));
            } else {
                // TProcessorImpl dispatches incoming Thrift calls to serviceImpl through
                // serviceIface, using ServiceEndpointImplSerializer for endpoint values.
                this.thriftProcessor = new TProcessorImpl<T>(serviceIface, serviceImpl, new ServiceEndpointImplSerializer());
                this.impl = serviceImpl;
                this.listener = listener;
            }
        }

        public ServiceAdapter(@NotNull Description dynamicService, Class<T> serviceIface, T serviceImpl, ServiceListener listener) {
            super();
            this.localDevice = WhisperLinkUtil.getLocalDevice(false);
            this.serviceDescription = dynamicService;
            this.thriftProcessor = new TProcessorImpl<T>(serviceIface, serviceImpl, new ServiceEndpointImplSerializer());
            this.impl = serviceImpl;
            this.listener = listener;
        }

        /**
         * Registers the stored description itself, not the copy that getDescription returns.
         */
        public void register(Registrar.Iface registrar, List<String> supportedTransports) throws TException {
            registrar.registerService(this.serviceDescription, supportedTransports);
        }

        public Device getDevice() {
            return this.localDevice;
        }

        /**
         * Lists the local device's services from the registrar and returns the first one whose sid
         * equals serviceId. The finally block closes the connection on every path, including the
         * early return. A TException is logged and falls through to the not-found log and null.
         */
        private Description getDescriptionFromRegistrar(String serviceId, Device localDevice) {
            Connection<Registrar.Iface, Registrar.Client> regConn = null;
            try {
                regConn = WhisperLinkUtil.getRegistrarConnection();
                List<Description> descriptions = regConn.getClient().getServicesByDevice(localDevice);
                Iterator<Description> iterator = descriptions.iterator();

                while (iterator.hasNext()) {
                    Description description = iterator.next();
                    if (description.getSid().equals(serviceId)) {
                        return description;
                    }
                }
            } catch (TException e) {
                Log.error(TAG, "Exception when getting registrar connection:", e);
            } finally {
                if (regConn != null) {
                    regConn.close();
                }
            }
            Log.error(TAG, "Could not find declared service with service id " + serviceId);
            return null;
        }
    }

    /**
     * Starts with a description that has no sid. The description and device come from the
     * DeviceCallback handed to handleCallbackRegistered.
     */
    private class CallbackAdapter<T> extends ServiceHostingImpl.WPProcessorAdapter implements WPCallback {
        public DeviceCallback callbackAddress;

        public CallbackAdapter(Description serviceDescription, Class<T> serviceIface, T serviceImpl, ServiceListener listener) {
            super();
            this.serviceDescription = serviceDescription;
            this.thriftProcessor = new TProcessorImpl<T>(serviceIface, serviceImpl, new ServiceEndpointImplSerializer());
            this.impl = serviceImpl;
            this.listener = listener;
        }

        public String getCallbackPrefix() {
            return null;
        }

        @Override
        public void handleCallbackRegistered(DeviceCallback callback) {
            this.callbackAddress = callback;
            // deepCopy keeps this adapter's description independent of later changes to the
            // callback's service object.
            this.serviceDescription = this.callbackAddress.getCallbackService().deepCopy();
        }

        @Override
        public DeviceCallback getRegisteredCallback() {
            return this.callbackAddress;
        }

        @Override
        public Device getDevice() {
            // Requires handleCallbackRegistered to have run first, since callbackAddress is null
            // until then.
            return this.callbackAddress.getDevice();
        }
    }

    /**
     * Shared base for both adapters. Subclass constructors fill the public fields directly, and
     * the WPProcessor methods here read them.
     */
    private abstract class WPProcessorAdapter implements WPProcessor {
        public Description serviceDescription;
        public TProcessor thriftProcessor;
        public Object impl;
        public ServiceListener listener;

        /**
         * A private constructor, so only classes nested in ServiceHostingImpl can extend this
         * adapter.
         */
        private WPProcessorAdapter() {
        }

        @Override
        public final void initialize() {
        }

        @Override
        public TProcessor createProcessor() {
            return this.thriftProcessor;
        }

        @Override
        public Object getProcessorImpl() {
            return this.impl;
        }

        @Override
        public Description getDescription() {
            // Returns a fresh copy each call, so callers cannot change the stored description.
            return new Description(this.serviceDescription);
        }

        @Override
        public final boolean isDataProvider() {
            return false;
        }

        @Override
        public final String getDataPath(String dataKey) {
            return null;
        }

        @Override
        public void onServerStart() {
            if (this.listener != null) {
                this.listener.serviceStarted();
            }
        }

        @Override
        public void onServerStop() {
            if (this.listener != null) {
                this.listener.serviceStopped();
            }

        }

        @Override
        public WPProcessor.TransportPermission allowTransport(TInternalCommunicationChannelFactory channel) {
            return WPProcessor.TransportPermission.DEFAULT;
        }

        @Override
        public int getConnectionTimeout() {
            return 0;
        }

        public abstract Device getDevice();
    }
}
