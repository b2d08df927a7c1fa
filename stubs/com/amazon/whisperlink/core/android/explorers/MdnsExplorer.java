/*
 * Stand-in for the mDNS explorer. A real one finds devices by multicast, which may not leave
 * this machine here; this one takes the peers listed in the "whisperlink.peers" setting
 * (uuid@host:port, comma-separated) and exchanges services with each at an interval.
 */
package com.amazon.whisperlink.core.android.explorers;

import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Route;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class MdnsExplorer implements Explorer {
    private final Map<String, Route> peers = new HashMap<String, Route>();
    private final Map<String, DeviceServices> found = new HashMap<String, DeviceServices>();
    private final long intervalMillis;
    private ScheduledExecutorService scheduler;
    private DescriptionProvider provider;

    public MdnsExplorer(String peerList, long intervalMillis) {
        for (String peer : peerList.split(",")) {
            String[] uuidAndAddress = peer.trim().split("@");
            int colon = uuidAndAddress[1].lastIndexOf(':');
            peers.put(uuidAndAddress[0], new Route().setIpv4(uuidAndAddress[1].substring(0, colon))
                    .setUnsecurePort(Integer.parseInt(uuidAndAddress[1].substring(colon + 1))));
        }
        this.intervalMillis = intervalMillis;
    }

    @Override
    public String getExplorerIdentifier() {
        return "mdns";
    }

    @Override
    public synchronized void start(DescriptionProvider provider) {
        this.provider = provider;
        scheduler = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "MdnsExplorer");
            thread.setDaemon(true);
            return thread;
        });
        scheduler.scheduleWithFixedDelay(this::exchangeWithPeers, 0, intervalMillis, TimeUnit.MILLISECONDS);
    }

    private synchronized void exchangeWithPeers() {
        for (Map.Entry<String, Route> peer : peers.entrySet()) {
            DeviceServices previous = found.get(peer.getKey());
            DeviceServices current = DiscoveryUtil.exchangeServicesAndGetUuid(peer.getKey(), peer.getValue(), this);
            if (current != null) {
                List<Description> old = previous == null ? null : previous.getServices();
                DiscoveryUtil.diffServices(provider, this, current.getDevice(), old, current.getServices());
                found.put(peer.getKey(), current);
            } else if (previous != null) {
                provider.deviceLost(this, previous.getDevice());
                found.remove(peer.getKey());
            }
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            scheduler.shutdownNow();
        }
        DiscoveryUtil.disableDiscoveredDevices(this, provider, PlatformCoreManager.getPlatform().getRegistrar());
    }
}
