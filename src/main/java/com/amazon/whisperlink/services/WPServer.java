/*
 * start needs a running platform and walks the processors in list order. For each one it calls
 * initialize, finds its sid, adds its Thrift processor under that sid and records the sid. Only
 * after every processor is routed does it mark the server serving and call each onServerStart.
 * stop calls onServerStop on each processor, then removes the routes, deregistering the plain
 * services.
 */
package com.amazon.whisperlink.services;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.DeviceCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.TException;

/**
 * Hosts processors on the device's Thrift server. start() registers each service with the
 * registrar (a callback gets its DeviceCallback from it) and routes its calls to it by sid;
 * stop() undoes both.
 */
public class WPServer {
    private final List<WPProcessor> processors;
    /**
     * Index i holds the sid of processors index i; stop depends on this pairing.
     */
    private final List<String> routedSids = new ArrayList<String>();
    private boolean serving;

    public WPServer(Args args) {
        this.processors = args.processors;
    }

    public synchronized boolean isServing() {
        return serving;
    }

    public synchronized void start() throws TException {
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        if (platform == null) {
            throw new TException("The platform is not running");
        }
        // The platform check comes first, so a repeated start with no running platform throws even
        // while serving.
        if (serving) {
            return;
        }
        RegistrarService registrar = platform.getRegistrar();
        for (WPProcessor processor : processors) {
            processor.initialize();
            String sid;
            if (processor instanceof WPCallback) {
                WPCallback callback = (WPCallback) processor;
                DeviceCallback deviceCallback = registrar.registerCallback(callback.getDescription(), callback.getCallbackPrefix());
                callback.handleCallbackRegistered(deviceCallback);
                // The registrar makes this sid, so the route matches what the callback was handed.
                sid = deviceCallback.getCallbackService().getSid();
            } else {
                if (processor instanceof WPService) {
                    ((WPService) processor).register(registrar, Collections.singletonList("inet"));
                }
                sid = processor.getDescription().getSid();
            }
            platform.addProcessor(sid, processor.createProcessor());
            routedSids.add(sid);
        }
        // Set before onServerStart so that the processors see the server as serving when their
        // start hooks run.
        serving = true;
        for (WPProcessor processor : processors) {
            processor.onServerStart();
        }
    }

    public synchronized void stop() {
        if (!serving) {
            return;
        }
        serving = false;
        for (WPProcessor processor : processors) {
            processor.onServerStop();
        }
        PlatformCoreManager platform = PlatformCoreManager.getPlatform();
        // With no running platform, no routes are removed, but routedSids is still cleared.
        for (int i = 0; i < routedSids.size() && platform != null; i++) {
            platform.removeProcessor(routedSids.get(i));
            // Callbacks are skipped because registerCallback never put them in the registrar's
            // device map.
            if (processors.get(i) instanceof WPService && !(processors.get(i) instanceof WPCallback)) {
                platform.getRegistrar().deregisterService(routedSids.get(i));
            }
        }
        routedSids.clear();
    }

    public static class Args {
        private final List<WPProcessor> processors;

        public Args(List<WPProcessor> processors) {
            // Copied so that later changes to the caller's list do not affect the server.
            this.processors = new ArrayList<WPProcessor>(processors);
        }

        /** Calls are served by the device's one server; this bound is kept for callers only. */
        public Args maxWorkerThreads(int maxWorkerThreads) {
            return this;
        }
    }
}
