/*
 * Exercises the WhisperPlay discovery and hosting APIs against a local platform "local" and a peer
 * JVM "peer" that the local one polls. Discovery tests register Recorder listeners with filters
 * and poll their recorded updates and completion counts until the expected endpoints appear.
 * Hosting tests serve ANSWER, a device manager that echoes the caller's word, and reach it through
 * call(). The last test checks how DeviceInfoLoader maps device fields to endpoint info keys.
 * WhisperPlayImpl and the platform are shared by the class and torn down together.
 */
package com.amazon.whisperlink.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.WhisperPlayImpl;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.EndpointDiscovery;
import com.amazon.whisperlink.service.EndpointDiscoveryCallback;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.service.ServiceEndpointData;
import com.amazon.whisperlink.testsupport.Devices;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.ServiceEndpoint;
import com.amazon.whisperplay.discovery.Filter;
import com.amazon.whisperplay.discovery.Filter.Channel;
import com.amazon.whisperplay.discovery.Filter.Proximity;
import com.amazon.whisperplay.discovery.ServiceDiscovery;
import com.amazon.whisperplay.hosting.ServiceDescription;
import com.amazon.whisperplay.hosting.ServiceHosting;
import com.amazon.whisperplay.hosting.ServiceListener;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.thrift.TException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ServiceDiscoveryHostingTest {
    /**
     * Echoes the request's services and names the device "answer " plus the word, so call()
     * expects "answer hello".
     */
    private static final DeviceManager.Iface ANSWER = (services, word) ->
            new DeviceServices(new Device().setFriendlyName("answer " + word), services.getServices());
    /**
     * Expected info row for the local device manager, in infos() order: service id, friendly name,
     * account, device type, CDS id, channels; it mirrors the name, authLevel 1000, deviceType and
     * cdsId given to startLocal, with 1000 mapping to "HOUSEHOLD" as the loader test shows.
     */
    private static final List<String> LOCAL_DMGR = Arrays.asList("amzn.dmgr", "Local", "HOUSEHOLD", "tv", "cds-1", "inet");
    private static PlatformCoreManager platform;
    private static Process peer;
    private static int peerPort;

    @BeforeClass
    public static void startDevices() throws Exception {
        peerPort = Devices.freePort();
        // The peer gets no peers setting; only the local device polls it, every 500 ms.
        peer = Devices.startPeer("port=" + peerPort, "uuid=peer", "name=Peer");
        platform = Devices.startLocal("uuid=local", "name=Local", "authLevel=1000", "deviceType=tv", "cdsId=cds-1",
                "peers=peer@127.0.0.1:" + peerPort, "peers.interval=500");
    }

    @AfterClass
    public static void stopDevices() {
        WhisperPlayImpl.shutDown();
        platform.stop();
        peer.destroy();
    }

    /**
     * Collects every endpoint list and counts refresh completions; the fields are thread-safe
     * because callbacks arrive off the test thread while await polls them.
     */
    private static class Recorder implements ServiceDiscovery.DiscoveryListener {
        final List<List<ServiceEndpoint>> updates = new CopyOnWriteArrayList<List<ServiceEndpoint>>();
        final AtomicInteger completes = new AtomicInteger();

        @Override
        public void servicesAvailable(List<ServiceEndpoint> endpoints) {
            updates.add(endpoints);
        }

        @Override
        public void refreshComplete() {
            completes.incrementAndGet();
        }

        /**
         * Latest endpoint list, or null before the first update.
         */
        List<ServiceEndpoint> last() {
            return updates.isEmpty() ? null : updates.get(updates.size() - 1);
        }
    }

    /**
     * One row per endpoint in LOCAL_DMGR's order; a set, so endpoint order does not matter and
     * identical rows collapse.
     */
    private static Set<List<String>> infos(List<ServiceEndpoint> endpoints) {
        Set<List<String>> infos = new HashSet<List<String>>();
        for (ServiceEndpoint endpoint : endpoints) {
            infos.add(Arrays.asList(endpoint.getServiceId(), endpoint.getExtendedInfo("deviceFriendlyName"),
                    endpoint.getExtendedInfo("ACCOUNT_INFO"), endpoint.getExtendedInfo("deviceAmazonType"),
                    endpoint.getExtendedInfo("DEVICE_CDS_ID"), endpoint.getExtendedInfo("DISCOVERED_CHANNEL_IDS")));
        }
        return infos;
    }

    private static Description description(String sid) {
        return new Description(sid, null, 3, 0, 0, (short) 1);
    }

    /**
     * Calls the device manager at the service with this sid, sending the word "hello", and returns
     * the answered friendly name; the connection is closed even when the call throws.
     */
    private static String call(String sid) throws TException {
        Connection<DeviceManager.Iface, DeviceManager.Client> connection = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                description(sid), new DeviceManager.Client.Factory());
        try {
            return connection.connect().exchangeDeviceServices(new DeviceServices(new Device(), Collections.emptyList()), "hello")
                    .getDevice().getFriendlyName();
        } finally {
            connection.close();
        }
    }

    @Test
    public void listenerHearsServiceOnBothDevicesUntilRemoved() throws Exception {
        ServiceDiscovery discovery = WhisperPlayImpl.getInstance().getServiceDiscovery();
        Filter filter = new Filter().setServiceId("amzn.dmgr");
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        discovery.addListener(first, filter);
        // Expects both devices' managers; the peer row has account "OTHER" and no type or CDS id.
        Devices.await("both devices", () -> first.last() != null && first.last().size() == 2);
        assertEquals(new HashSet<List<String>>(Arrays.asList(LOCAL_DMGR,
                Arrays.asList("amzn.dmgr", "Peer", "OTHER", null, null, "inet"))), infos(first.last()));

        // Adding the same listener twice, a null listener or a null filter are all rejected.
        assertThrows(IllegalArgumentException.class, () -> discovery.addListener(first, filter));
        assertThrows(IllegalArgumentException.class, () -> discovery.addListener(null, filter));
        assertThrows(IllegalArgumentException.class, () -> discovery.addListener(second, null));
        // After removal, first must get no further updates while second sees both devices.
        discovery.removeListener(first);
        int heard = first.updates.size();
        discovery.addListener(second, filter);
        Devices.await("second listener", () -> second.last() != null && second.last().size() == 2);
        assertEquals(heard, first.updates.size());

        // After shutDown, the discovery object fetched earlier refuses new listeners.
        WhisperPlayImpl.shutDown();
        assertThrows(IllegalStateException.class, () -> discovery.addListener(first, filter));
    }

    @Test
    public void filterKeysNarrowTheMatches() throws Exception {
        ServiceDiscovery discovery = WhisperPlayImpl.getInstance().getServiceDiscovery();
        Recorder cloud = new Recorder();
        Recorder account = new Recorder();
        // Waits for the peer so that the empty cloud result below comes from the filter, not from
        // the peer being unknown.
        Devices.await("peer known", () -> WhisperLinkUtil.getDevice("peer") != null);
        // Cloud channel only: expected empty. Same account on Bluetooth or local network: only the
        // local device, since the peer reports "OTHER".
        discovery.addListener(cloud, new Filter().setServiceId("amzn.dmgr").setChannels(Arrays.asList(Channel.CLOUD)));
        discovery.addListener(account, new Filter().setServiceId("amzn.dmgr").setSameAccount(true)
                .setChannels(Arrays.asList(Channel.BLUETOOTH, Channel.LOCAL_NETWORK)));
        Devices.await("both answered", () -> cloud.last() != null && account.last() != null);
        assertTrue(cloud.last().isEmpty());
        assertEquals(Collections.singleton(LOCAL_DMGR), infos(account.last()));
    }

    @Test
    public void timedSearchesCompleteOnTheirOwnFilterAndRefresh() throws Exception {
        WhisperPlayImpl whisperPlay = WhisperPlayImpl.getInstance();
        ServiceDiscovery discovery = whisperPlay.getServiceDiscovery();
        Recorder timed = new Recorder();
        Recorder other = new Recorder();
        Recorder continuous = new Recorder();
        // With NEAR proximity the search is expected to end with refreshComplete; the same service
        // id without proximity keeps listening.
        discovery.addListener(timed, new Filter().setServiceId("test.timed").setProximity(Proximity.NEAR));
        discovery.addListener(continuous, new Filter().setServiceId("test.timed"));
        // The delay makes the other timed search start later, so when timed completes, other must
        // still be at zero, showing that each completion belongs to its own filter.
        Thread.sleep(1000);
        discovery.addListener(other, new Filter().setServiceId("amzn.reg").setProximity(Proximity.NEAR));
        Devices.await("timed search ends", () -> timed.completes.get() == 1);
        assertEquals(0, other.completes.get());
        Devices.await("other search ends", () -> other.completes.get() == 1);

        // Hosting and advertising test.timed after the timed search ended: only the continuous
        // listener should see it, and timed stays at its one update.
        whisperPlay.getServiceHosting().hostService(new ServiceDescription("test.timed", true, null, null),
                DeviceManager.Iface.class, ANSWER);
        Devices.await("continuous search hears", () -> continuous.last().size() == 1);
        assertEquals(1, timed.updates.size());
        // Refreshing restarts the timed search, which then reports the endpoint as its second
        // update.
        discovery.refresh(continuous);
        discovery.refresh(timed);
        Devices.await("refresh hears", () -> timed.updates.size() == 2);
        assertEquals(1, timed.last().size());
        // A further refresh should complete the search a second time without another update;
        // continuous ends with exactly two updates.
        discovery.refresh(timed);
        Devices.await("refresh ends", () -> timed.completes.get() == 2);
        assertEquals(2, timed.updates.size());
        assertEquals(2, continuous.updates.size());
        whisperPlay.getServiceHosting().stopService("test.timed");
    }

    @Test
    public void hostedServiceAnswersAndOnlyAdvertisedOneIsFoundByPeer() throws Exception {
        ServiceHosting hosting = WhisperPlayImpl.getInstance().getServiceHosting();
        List<String> heard = new CopyOnWriteArrayList<String>();
        ServiceListener listener = new ServiceListener() {
            @Override
            public void serviceStarted() {
                heard.add("started");
            }

            @Override
            public void serviceStopped() {
                heard.add("stopped");
            }
        };
        // test.hidden is hosted without advertising and test.open with it; the listener must hear
        // "started" by the time hostService returns.
        hosting.hostService(new ServiceDescription("test.hidden", false, null, null), DeviceManager.Iface.class, ANSWER);
        ServiceEndpoint open = hosting.hostService(new ServiceDescription("test.open", true, "data", (short) 2),
                DeviceManager.Iface.class, ANSWER, listener);
        assertEquals("test.open", open.getServiceId());
        assertEquals(Arrays.asList("started"), heard);
        assertEquals("answer hello", call("test.open"));

        Map<String, List<ServiceEndpointData>> found = new ConcurrentHashMap<String, List<ServiceEndpointData>>();
        // A callback service with no id is hosted; its assigned id, read from the returned
        // endpoint, tells the peer where to send results.
        ServiceEndpoint callback = hosting.hostService(new ServiceDescription(null, false, null, null),
                EndpointDiscoveryCallback.Iface.class, new EndpointDiscoveryCallback.Iface() {
                    @Override
                    public void servicesUpdate(Map<String, String> filter, List<ServiceEndpointData> endpoints) {
                        // Results are keyed by the filter's SERVICE_ID so each query's answer can
                        // be checked separately.
                        found.put(filter.get("SERVICE_ID"), endpoints);
                    }

                    @Override
                    public void refreshComplete(Map<String, String> filter) {
                    }
                });
        Device peerDevice = new Device().setUuid("peer");
        peerDevice.putToRoutes("inet", new Route().setIpv4("127.0.0.1").setUnsecurePort(peerPort));
        // Talks straight to the peer's "amzn.endpoint" service and registers one filter per
        // service, with the local callback as destination.
        Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client> peerDiscovery = new Connection<EndpointDiscovery.Iface, EndpointDiscovery.Client>(
                peerDevice, description("amzn.endpoint"), new EndpointDiscovery.Client.Factory());
        DeviceCallback to = new DeviceCallback().setDevice(WhisperLinkUtil.getLocalDevice(false))
                .setCallbackService(new Description().setSid(callback.getServiceId()));
        peerDiscovery.connect().addServiceFilter(Collections.singletonMap("SERVICE_ID", "test.hidden"), to);
        peerDiscovery.connect().addServiceFilter(Collections.singletonMap("SERVICE_ID", "test.open"), to);
        peerDiscovery.close();
        // The peer should see only the advertised service, on device "local"; the hidden query
        // gets an empty list.
        Devices.await("peer finds the advertised one", () -> found.containsKey("test.open") && found.get("test.open").size() == 1);
        assertEquals("local", found.get("test.open").get(0).getDevice().getUuid());
        assertTrue(found.get("test.hidden").isEmpty());

        // Stopping fires serviceStopped, and the service then refuses calls.
        hosting.stopService(open);
        assertEquals(Arrays.asList("started", "stopped"), heard);
        assertThrows(TException.class, () -> call("test.open"));
    }

    @Test
    public void declaredServiceIsHostedAndUndeclaredOneThrows() throws Exception {
        ServiceHosting hosting = WhisperPlayImpl.getInstance().getServiceHosting();
        Connection<Registrar.Iface, Registrar.Client> registrar = WhisperLinkUtil.getRegistrarConnection();
        // Declares test.declared with the registrar for the inet channel before hosting it; an id
        // never declared is rejected below.
        registrar.connect().registerService(description("test.declared"), Arrays.asList("inet"));
        registrar.close();
        assertEquals("test.declared", hosting.hostDeclaredService("test.declared", DeviceManager.Iface.class, ANSWER).getServiceId());
        assertEquals("answer hello", call("test.declared"));
        assertThrows(IllegalArgumentException.class,
                () -> hosting.hostDeclaredService("test.undeclared", DeviceManager.Iface.class, ANSWER));
    }

    @Test
    public void deviceInfoLoaderReadsDeviceKeysAndFetchesOnce() {
        // Parallel arrays pair each hinted auth level with the ACCOUNT_INFO value the loader
        // should give; 5 yields null.
        int[] levels = {1337, 1000, 100, 0, 5};
        String[] accounts = {"ACCOUNT", "HOUSEHOLD", "GUEST", "OTHER", null};
        for (int i = 0; i < levels.length; i++) {
            DeviceInfoLoader loader = new DeviceInfoLoader("seeded");
            // Only the first device has a CDS id; the others set it empty and expect null.
            loader.seedFromDevice(new Device().setUuid("seeded").setFriendlyName("Seeded").setDeviceType("tv")
                    .setCdsId(i == 0 ? "cds" : "").setHintedAuthLevel(levels[i]));
            assertEquals(Arrays.asList("Seeded", "tv", i == 0 ? "cds" : null, accounts[i]),
                    Arrays.asList(loader.getValue("deviceFriendlyName"), loader.getValue("deviceAmazonType"),
                            loader.getValue("DEVICE_CDS_ID"), loader.getValue("ACCOUNT_INFO")));
        }
        Description service = description("test.fake");
        // serviceFound puts device "fetched" into the registrar; the loader below looks it up on
        // its first getValue.
        platform.getRegistrar().serviceFound(null, service, new Device().setUuid("fetched").setFriendlyName("First"));
        DeviceInfoLoader fetched = new DeviceInfoLoader("fetched");
        assertEquals("First", fetched.getValue("deviceFriendlyName"));
        // After the registrar's copy changes to "Second", the existing loader still answers
        // "First" because it fetched once; a new loader sees "Second".
        platform.getRegistrar().serviceFound(null, service, new Device().setUuid("fetched").setFriendlyName("Second"));
        assertEquals("First", fetched.getValue("deviceFriendlyName"));
        assertEquals("Second", new DeviceInfoLoader("fetched").getValue("deviceFriendlyName"));
    }
}
