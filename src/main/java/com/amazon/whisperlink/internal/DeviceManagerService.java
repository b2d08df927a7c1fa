/*
 * Handles the DeviceManager exchange call. It wraps the caller's explorer id in an Explorer whose
 * start and stop do nothing. It then gives DiscoveryUtil.diffServices the services the registrar
 * holds for the remote device next to the ones the caller sent. Finally it returns this device
 * with its locally registered services. The registration description and the Thrift processor come
 * from the DefaultSystemService hooks below.
 */
package com.amazon.whisperlink.internal;

import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import org.apache.thrift.TProcessor;

/**
 * Answers another device's exchange of services: records the caller's services and returns the
 * local device's.
 */
public class DeviceManagerService extends DefaultSystemService implements DeviceManager.Iface {
    @Override
    public DeviceServices exchangeDeviceServices(DeviceServices remote, final String explorerId) {
        RegistrarService registrar = PlatformCoreManager.getPlatform().getRegistrar();
        // Built per call, so each exchange is handed over under the explorer id the caller passed.
        Explorer explorer = new Explorer() {
            @Override
            public String getExplorerIdentifier() {
                return explorerId;
            }

            @Override
            public void start(DescriptionProvider provider) {
            }

            @Override
            public void stop() {
            }
        };
        DiscoveryUtil.diffServices(registrar, explorer, remote.getDevice(),
                registrar.getServicesByDevice(remote.getDevice()), remote.getServices());
        return new DeviceServices(WhisperLinkUtil.getLocalDevice(false), registrar.getLocalRegisteredServices());
    }

    @Override
    public Description getSystemServiceDescription() {
        return WhisperLinkUtil.getDeviceManagerServiceDescription();
    }

    @Override
    public TProcessor createProcessor() {
        // The generated processor dispatches incoming calls to this object's Iface methods.
        return new DeviceManager.Processor<DeviceManager.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }
}
