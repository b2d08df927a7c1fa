/*
 * Runs this JVM's platform as device "A" and a child-JVM peer as device "B", each set to poll the
 * other, then checks over Thrift how the registrars learn each other's routes and services and
 * notify RegistrarCb listeners. It also checks how DiscoveryUtil drops devices for a disabled
 * explorer, how connections to a closed port fail, and how WPServer serves calls and reports its
 * lifecycle. The fixture is shared by all tests, and b_ destroys the peer, so the tests depend on
 * running in name order. Reflection proxies stand in for the registrar, explorer and description
 * provider where only DiscoveryUtil logic is exercised.
 */
package com.amazon.whisperlink.core.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazon.whisperlink.core.android.explorers.util.DiscoveryUtil;
import com.amazon.whisperlink.exception.WPTException;
import com.amazon.whisperlink.internal.DescriptionProvider;
import com.amazon.whisperlink.internal.Explorer;
import com.amazon.whisperlink.internal.RegistrarService;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DescriptionFilter;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceManager;
import com.amazon.whisperlink.service.DeviceServices;
import com.amazon.whisperlink.service.Registrar;
import com.amazon.whisperlink.service.RegistrarCb;
import com.amazon.whisperlink.service.Route;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.WPServer;
import com.amazon.whisperlink.testsupport.Devices;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order makes a_ run while peer B is alive; b_ destroys it, so any test that needs the peer
 * must sort before b_.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlatformTest {
    private static PlatformCoreManager platform;
    /**
     * Child JVM for device B; it is destroyed in b_ and again at class teardown.
     */
    private static Process peer;
    private static int peerPort;

    @BeforeClass
    public static void startDevices() throws Exception {
        // Both ports are chosen before either device starts so each side's "peers" setting can
        // name the other; freePort closes its probe socket, so the port is only free, not held.
        peerPort = Devices.freePort();
        int localPort = Devices.freePort();
        platform = Devices.startLocal("uuid=A", "port=" + localPort, "peers=B@127.0.0.1:" + peerPort, "peers.interval=300");
        // startPeer blocks until the child prints its "Device " line, so B is serving when the
        // tests begin.
        peer = Devices.startPeer("uuid=B", "port=" + peerPort, "peers=A@127.0.0.1:" + localPort, "peers.interval=300");
    }

    @AfterClass
    public static void stopDevices() {
        peer.destroy();
        platform.stop();
    }

    /**
     * Opens a new Thrift connection to the registrar service on the given device and returns its
     * client interface; the connection is not closed here.
     */
    private static Registrar.Iface registrarOf(Device device) throws TException {
        return new Connection<Registrar.Iface, Registrar.Client>(device, RegistrarService.DESCRIPTION, new Registrar.Client.Factory()).connect();
    }

    /**
     * Linear search by uuid; null means the device is not known yet, which the await conditions
     * treat as "keep polling".
     */
    private static Device find(List<Device> devices, String uuid) {
        for (Device device : devices) {
            if (uuid.equals(device.getUuid())) {
                return device;
            }
        }
        return null;
    }

    @Test
    public void a_eachRegistrarKnowsTheOtherDeviceAndItsServices() throws Exception {
        Registrar.Iface local = WhisperLinkUtil.getRegistrarConnection().connect();
        // Polls every 100 ms for up to 15 s until A knows B with a route keyed "B"; call() is
        // needed because a BooleanSupplier cannot throw TException.
        Devices.await("peer reached", () -> {
            Device found = find(call(() -> local.getKnownDevices(null)), "B");
            return found != null && found.getRoutes().containsKey("B");
        });
        Device b = find(local.getKnownDevices(null), "B");
        assertEquals(new Route().setIpv4("127.0.0.1").setUnsecurePort(peerPort), b.getRoutes().get("B"));
        assertTrue(local.getServicesByDevice(b).contains(WhisperLinkUtil.getDeviceManagerServiceDescription()));

        // Checks the other direction by asking B's own registrar.
        Registrar.Iface remote = registrarOf(b);
        Devices.await("local found by peer", () -> find(call(() -> remote.getKnownDevices(null)), "A") != null);
        // B's view of A's services must equal exactly what A has registered locally.
        assertEquals(platform.getRegistrar().getLocalRegisteredServices(),
                remote.getServicesByDevice(find(remote.getKnownDevices(null), "A")));
    }

    @Test
    public void b_listenersHearServiceChangesAndAStoppedPeerTurnsUnavailable() throws Exception {
        // Synchronized because callbacks arrive on server threads while the test thread polls the
        // list.
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        RegistrarListener listener = new RegistrarListener(heard);
        // The listener is served by a running WPServer before it is registered, so the registrar
        // has an endpoint to call back.
        WPServer server = WhisperLinkUtil.createDefaultServer(new WPProcessor[] {listener});
        server.start();
        Registrar.Iface local = WhisperLinkUtil.getRegistrarConnection().connect();
        local.addRegistrarListener(listener.getRegisteredCallback());

        // C is known only through the device manager calls below, reported as found by the "mdns"
        // explorer.
        Device c = new Device().setUuid("C").setRoutes(Collections.singletonMap("inet", new Route().setIpv4("127.0.0.1").setUnsecurePort(1)));
        Description x = new Description("x", null, 3, 0, 0, (short) 1);
        Description y = new Description("y", null, 3, 0, 0, (short) 1);
        DeviceManager.Iface manager = new Connection<DeviceManager.Iface, DeviceManager.Client>(
                WhisperLinkUtil.getDeviceManagerServiceDescription(), new DeviceManager.Client.Factory()).connect();
        // Sending C with x and y, then with y only, should yield "added x", "added y" and "removed
        // x"; the size check of 3 rules out a second "added y" for the repeated service.
        manager.exchangeDeviceServices(new DeviceServices(c, Arrays.asList(x, y)), "mdns");
        manager.exchangeDeviceServices(new DeviceServices(c, Arrays.asList(y)), "mdns");
        Devices.await("added and removed", () -> heard.containsAll(Arrays.asList("added C x", "added C y", "removed C x")));
        assertEquals(3, heard.size());

        // Killing B should make A report B's device manager removed, after which B is listed under
        // a filter with unavailable set.
        peer.destroy();
        Devices.await("peer lost", () -> heard.contains("removed B amzn.dmgr"));
        DescriptionFilter unavailable = new DescriptionFilter();
        unavailable.setUnavailable(true);
        // Expects B first among the unavailable devices.
        assertEquals("B", local.getKnownDevices(unavailable).get(0).getUuid());
        local.removeRegistrarListener(listener.getRegisteredCallback());
        server.stop();
    }

    @Test
    public void c_disableDiscoveredDevicesLosesDevicesByTheExplorersRouteType() throws Exception {
        // Four devices cover the route kinds: inet, cloud with a URI, cloud with an empty URI, and
        // this device itself.
        Device inet = new Device().setUuid("inet");
        inet.putToRoutes("inet", new Route());
        Device cloud = new Device().setUuid("cloud");
        cloud.putToRoutes("cloud", new Route().setUri("wss://cloud"));
        Device emptyCloud = new Device().setUuid("emptyCloud");
        emptyCloud.putToRoutes("cloud", new Route().setUri(""));
        Device local = WhisperLinkUtil.getLocalDevice(false);
        Registrar.Iface knows = registrar(Arrays.asList(inet, cloud, emptyCloud, local));

        // Expected: "mdns" drops only the inet device, "tcomm" only the cloud device with a URI,
        // any other explorer id none, and nothing is dropped when the registrar lists no devices
        // or throws.
        assertEquals(Arrays.asList("inet"), lost("mdns", knows));
        assertEquals(Arrays.asList("cloud"), lost("tcomm", knows));
        assertEquals(Collections.emptyList(), lost("other", knows));
        assertEquals(Collections.emptyList(), lost("mdns", registrar(Collections.<Device>emptyList())));
        assertEquals(Collections.emptyList(), lost("mdns", registrar(null)));
    }

    @Test
    public void d_anUnreachableDeviceFailsWithWPTException() throws Exception {
        // freePort has already closed its socket, so nothing listens here and the connect should
        // fail as NOT_OPEN.
        Route closed = new Route().setIpv4("127.0.0.1").setUnsecurePort(Devices.freePort());
        Device gone = new Device().setUuid("gone");
        gone.putToRoutes("inet", closed);
        try {
            new Connection<Registrar.Iface, Registrar.Client>(gone, new Description(), new Registrar.Client.Factory()).connect();
            fail();
        } catch (WPTException expected) {
            assertEquals(WPTException.NOT_OPEN, expected.getType());
        }
        // With the same closed route, DiscoveryUtil reports failure as false and as a null uuid.
        Explorer explorer = explorer("mdns");
        assertFalse(DiscoveryUtil.exchangeServices("gone", closed, explorer));
        assertNull(DiscoveryUtil.exchangeServicesAndGetUuid("gone", closed, explorer));
    }

    @Test
    public void e_wpServerRoutesCallsWhileStartedAndTellsItsProcessors() throws Exception {
        List<String> heard = Collections.synchronizedList(new ArrayList<String>());
        RegistrarListener callback = new RegistrarListener(heard);
        WPServer server = WhisperLinkUtil.createDefaultServer(new WPProcessor[] {callback});
        // Starting the server calls onServerStart on each processor, recorded as "start".
        server.start();
        assertEquals(Arrays.asList("start"), callback.events);
        assertTrue(WhisperLinkUtil.isLocalDevice(callback.getRegisteredCallback().getDevice()));
        // A direct RegistrarCb call to the callback's own device and service lands in the listener
        // as "added D z".
        new Connection<RegistrarCb.Iface, RegistrarCb.Client>(callback.getRegisteredCallback(), new RegistrarCb.Client.Factory())
                .connect().serviceAdded(new Device().setUuid("D"), new Description().setSid("z"), "mdns");
        assertEquals(Arrays.asList("added D z"), heard);
        server.stop();
        assertEquals(Arrays.asList("start", "stop"), callback.events);
        // After stop, the call must fail with a TException.
        try {
            new Connection<RegistrarCb.Iface, RegistrarCb.Client>(callback.getRegisteredCallback(), new RegistrarCb.Client.Factory())
                    .connect().serviceAdded(new Device(), new Description(), "mdns");
            fail();
        } catch (TException expected) {
        }

        final Description sid = new Description("test.service", null, 3, 0, 0, (short) 1);
        // A DefaultSystemService subclass with a fixed description, whose processor forwards
        // RegistrarCb calls to the same listener.
        WPServer system = WhisperLinkUtil.createDefaultServer(new WPProcessor[] {new DefaultSystemService() {
            @Override
            public Description getSystemServiceDescription() {
                return sid;
            }

            @Override
            public TProcessor createProcessor() {
                return new RegistrarCb.Processor<RegistrarCb.Iface>(callback);
            }

            @Override
            public Object getProcessorImpl() {
                return callback;
            }
        }});
        // Starting it should register sid with the local registrar, and stopping it should remove
        // the registration.
        system.start();
        assertTrue(platform.getRegistrar().getLocalRegisteredServices().contains(sid));
        new Connection<RegistrarCb.Iface, RegistrarCb.Client>(sid, new RegistrarCb.Client.Factory()).connect().searchComplete("s");
        // Index 1 because "added D z" from the first part is still at index 0.
        assertEquals("search s", heard.get(1));
        system.stop();
        assertFalse(platform.getRegistrar().getLocalRegisteredServices().contains(sid));
        try {
            new Connection<RegistrarCb.Iface, RegistrarCb.Client>(sid, new RegistrarCb.Client.Factory()).connect().searchComplete("s");
            fail();
        } catch (TException expected) {
        }
    }

    /**
     * Runs disableDiscoveredDevices with a provider proxy that treats every call as a lost device,
     * recording the uuid of its second argument as a Device.
     */
    private static List<String> lost(String explorerId, Registrar.Iface registrar) {
        List<String> lost = new ArrayList<String>();
        DiscoveryUtil.disableDiscoveredDevices(explorer(explorerId), (DescriptionProvider) Proxy.newProxyInstance(
                PlatformTest.class.getClassLoader(), new Class<?>[] {DescriptionProvider.class},
                (proxy, method, args) -> lost.add(((Device) args[1]).getUuid())), registrar);
        return lost;
    }

    /**
     * Fake registrar: every method answers with known, or throws TException when known is null to
     * model an unreachable registrar.
     */
    private static Registrar.Iface registrar(List<Device> known) {
        return (Registrar.Iface) Proxy.newProxyInstance(PlatformTest.class.getClassLoader(), new Class<?>[] {Registrar.Iface.class},
                (proxy, method, args) -> {
                    if (known == null) {
                        throw new TException("registrar down");
                    }
                    return known;
                });
    }

    /**
     * Fake explorer: every method call returns id.
     */
    private static Explorer explorer(String id) {
        return (Explorer) Proxy.newProxyInstance(PlatformTest.class.getClassLoader(), new Class<?>[] {Explorer.class},
                (proxy, method, args) -> id);
    }

    /**
     * Like a Supplier, but allowed to throw TException.
     */
    private interface ThriftCall<T> {
        T call() throws TException;
    }

    /**
     * Rethrows TException unchecked so Thrift calls can sit inside the BooleanSupplier lambdas
     * given to Devices.await.
     */
    private static <T> T call(ThriftCall<T> call) {
        try {
            return call.call();
        } catch (TException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * RegistrarCb handler that is also a WPServer processor; callbacks become strings "added
     * <uuid> <sid>", "removed <uuid> <sid>" or "search <regex>" in the shared heard list, and
     * server lifecycle goes to events.
     */
    private static class RegistrarListener extends DefaultCallback implements RegistrarCb.Iface {
        /**
         * Written only by onServerStart and onServerStop, which e_ checks right after start and
         * stop.
         */
        final List<String> events = new ArrayList<String>();
        private final List<String> heard;

        RegistrarListener(List<String> heard) {
            this.heard = heard;
        }

        @Override
        public void serviceAdded(Device device, Description description, String explorerId) {
            heard.add("added " + device.getUuid() + " " + description.getSid());
        }

        @Override
        public void serviceRemoved(Device device, Description description, String explorerId) {
            heard.add("removed " + device.getUuid() + " " + description.getSid());
        }

        @Override
        public void searchComplete(String serviceRegex) {
            heard.add("search " + serviceRegex);
        }

        @Override
        public void discoveryComplete(String uuid) {
        }

        /**
         * Wraps this object so calls on the served RegistrarCb reach the methods above.
         */
        @Override
        public TProcessor createProcessor() {
            return new RegistrarCb.Processor<RegistrarCb.Iface>(this);
        }

        @Override
        public Object getProcessorImpl() {
            return this;
        }

        @Override
        public void onServerStart() {
            events.add("start");
        }

        @Override
        public void onServerStop() {
            events.add("stop");
        }
    }
}
