/*
 * Integration tests for the activity registrar and its property events, run across three devices:
 * A runs in this JVM, and B and C are peer processes. A knows both peers, and B and C each know A,
 * but only A and B run with authLevel=1000. A Callback served on its own server turns each
 * notification into a text line in heard, and the tests wait for exact lines. The device and
 * registrar fields are set once in startDevices and torn down in stopDevices. main is the entry
 * point of the extra peers E and F that one test starts, and it prints what they hear.
 */
package com.amazon.whisperlink.core.activity;

import static com.amazon.whisperlink.service.activity.ActivityAccessLevel.PRIVATE;
import static com.amazon.whisperlink.service.activity.ActivityAccessLevel.PUBLIC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.*;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertyBroker;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.activity.ActivityRegistrarUtil;
import com.amazon.whisperlink.services.datatransfer.DataExporterService;
import com.amazon.whisperlink.services.event.WPENPublisherUtil;
import com.amazon.whisperlink.testsupport.Devices;
import com.amazon.whisperlink.util.Connection;
import com.amazon.whisperlink.util.SimpleFilter;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.*;
import java.util.concurrent.*;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.junit.*;

public class ActivityServicesTest {
    /**
     * Kept so the subscriptions test can point the extra peers E and F at B.
     */
    static int portB;
    static Process b, c;
    static Device devA, devB, devC;
    /**
     * Registrar clients for A, B and C, each connected once in startDevices and shared by every
     * test.
     */
    static ActivityRegistrar.Iface regA, regB, regC;

    /**
     * Receives provider callbacks and records each one as a line such as "added A svc:1 PUBLIC".
     * It uses concurrent collections because callbacks arrive on server threads while the test
     * thread reads them.
     */
    static class Callback extends DefaultCallback implements ActivityProviderCallback.Iface {
        final List<String> heard = new CopyOnWriteArrayList<String>();
        /**
         * Keeps the last activity added under each activity id, so a test can check the properties
         * carried by a later re-add.
         */
        final Map<String, WPActivity> added = new ConcurrentHashMap<String, WPActivity>();
        DeviceCallback cb;

        /**
         * Serves the callback on a fresh default server, then takes its registered DeviceCallback,
         * which tests pass to subscribe and search calls.
         */
        static Callback start() throws TException {
            Callback callback = new Callback();
            WhisperLinkUtil.createDefaultServer(new WPProcessor[] {callback}).start();
            callback.cb = callback.getRegisteredCallback();
            return callback;
        }

        void await(String event) throws InterruptedException {
            await(event, 1);
        }

        void await(String event, int times) throws InterruptedException {
            // Waits until exactly this many matching lines exist. If more lines match than
            // expected, the wait is never met, so an unwanted extra event also fails.
            Devices.await(event + " x" + times + " in " + heard, () -> heard.stream().filter(event::equals).count() == times);
        }

        void hear(String what, Device device, BasicActivityKey key, Object detail) {
            // Example: hear("added", devA, key("1"), PUBLIC) records "added A svc:1 PUBLIC" for a
            // device whose uuid is A.
            heard.add(what + " " + device.getUuid() + " " + key.getServiceId() + ":" + key.getActivityId() + (detail == null ? "" : " " + detail));
        }

        /**
         * Records one "found" line per activity in the batch.
         */
        public void activitiesFound(Device d, List<WPActivity> as) { as.forEach(a -> hear("found", d, a.getKey(), null)); }
        public void activityRemoved(Device d, BasicActivityKey k) { hear("removed", d, k, null); }
        public void propertyChanged(Device d, BasicActivityKey k, Property p) { hear("property", d, k, p.getKey() + "=" + p.getValue()); }
        /**
         * Only the number of changed properties is recorded, so two registered properties give
         * "properties A svc:1 2".
         */
        public void propertiesChanged(Device d, BasicActivityKey k, List<Property> ps) { hear("properties", d, k, ps.size()); }
        public void extendedPropertyChanged(Device d, BasicActivityKey k, Property p, DeviceCallback ds) {
            // Records the property key and the sid of the service that serves the data.
            hear("extended", d, k, p.getKey() + " " + ds.getCallbackService().getSid());
        }
        public void extendedPropertiesChanged(Device d, BasicActivityKey k, List<Property> ps, DeviceCallback ds) {
            hear("extendeds", d, k, ps.size() + " " + ds.getCallbackService().getSid());
        }
        public void activityAccessLevelChanged(Device d, BasicActivityKey k, ActivityAccessLevel l, Device by) {
            hear("level", d, k, l + " by " + by.getUuid());
        }
        /**
         * Only the first device of the modified list is recorded.
         */
        public void activityDevicesModified(Device d, BasicActivityKey k, List<Device> ds) { hear("devices", d, k, ds.get(0).getUuid()); }
        public void activityAdded(Device d, WPActivity a) {
            added.put(a.getKey().getActivityId(), a);
            hear("added", d, a.getKey(), a.getAccessLevel());
        }

        public TProcessor createProcessor() {
            return new ActivityProviderCallback.Processor<ActivityProviderCallback.Iface>(this);
        }

        public Object getProcessorImpl() {
            return this;
        }
    }

    /**
     * Builds a public "video" activity under service id "svc".
     */
    static WPActivity activity(String id) {
        return new WPActivity().setKey(key(id)).setType("video").setAccessLevel(PUBLIC);
    }

    static BasicActivityKey key(String id) {
        return new BasicActivityKey().setServiceId("svc").setActivityId(id);
    }

    static Description publisher(String id) {
        // The sid is "svc:" plus the id. The tests expect this publisher's property events to
        // arrive under the activity key svc:id.
        return new Description("svc:" + id, "publisher", 0, 0, 0, (short) 1);
    }

    static ActivityRegistrar.Iface registrar(Device device) throws TException {
        return new Connection<ActivityRegistrar.Iface, ActivityRegistrar.Client>(device,
                ActivityRegistrarUtil.getInstance().getActivityRegistrarServiceDescription(),
                new ActivityRegistrar.Client.Factory()).connect();
    }

    static PropertyBroker.Iface broker() throws TException {
        // The broker connection has no device argument, so it goes to the property broker on this
        // device.
        return new Connection<PropertyBroker.Iface, PropertyBroker.Client>(WPENPublisherUtil.getPropertyBrokerServiceDescription(),
                new PropertyBroker.Client.Factory()).connect();
    }

    @BeforeClass
    public static void startDevices() throws Exception {
        // portB is stored because the extra peers started later also need B's port.
        int a = Devices.freePort(), pb = portB = Devices.freePort(), pc = Devices.freePort();
        // A lists B and C as peers and polls them every 500 ms. C starts without authLevel, and
        // the tests rely on that difference.
        PlatformCoreManager platform = Devices.startLocal("uuid=A", "port=" + a, "authLevel=1000",
                "peers=B@127.0.0.1:" + pb + ",C@127.0.0.1:" + pc, "peers.interval=500");
        b = Devices.startPeer("uuid=B", "port=" + pb, "authLevel=1000", "peers=A@127.0.0.1:" + a);
        c = Devices.startPeer("uuid=C", "port=" + pc, "peers=A@127.0.0.1:" + a);
        // Three devices offer "amzn.act.sub" once A itself and both peers are known.
        Devices.await("providers of B and C", () -> platform.getRegistrar()
                .getKnownDevices(new SimpleFilter.ServiceIdFilter("amzn.act.sub")).size() == 3);
        devA = WhisperLinkUtil.getLocalDevice(false);
        devB = WhisperLinkUtil.getDevice("B");
        devC = WhisperLinkUtil.getDevice("C");
        regA = registrar(devA);
        regB = registrar(devB);
        regC = registrar(devC);
    }

    /** A subscriber device: subscribes a callback at B, prints what it hears, and cancels on a new line. */
    public static void main(String[] args) throws Exception {
        // Starts its own platform, waits until B is discovered, then subscribes a Callback at B.
        new PlatformCoreManager().start();
        Devices.await("device B", () -> WhisperLinkUtil.getDevice("B") != null);
        Callback cb = Callback.start();
        registrar(WhisperLinkUtil.getDevice("B")).subscribeToChanges(cb.cb);
        System.out.println("Device subscribed");
        // Polls every 100 ms; printed counts the lines already written, so each heard line is
        // printed once and in order.
        for (int printed = 0;; Thread.sleep(100)) {
            while (printed < cb.heard.size()) {
                System.out.println(cb.heard.get(printed++));
            }
            // A newline on stdin cancels the subscription at B. The loop keeps printing
            // afterwards, so any event heard after "cancelled" would still show.
            if (System.in.available() > 0 && System.in.read() == '\n') {
                registrar(WhisperLinkUtil.getDevice("B")).cancelSubscriptions(cb.cb);
                System.out.println("cancelled");
            }
        }
    }

    @AfterClass
    public static void stopDevices() {
        b.destroy();
        c.destroy();
        PlatformCoreManager.getPlatform().stop();
    }

    @Test
    public void registrarChangesAndPropertyEventsReachSubscribers() throws Exception {
        // The callback subscribes before registering, so it sees the "added" event.
        Callback cb = Callback.start();
        assertEquals(SubscriptionCode.SUCCESS, regA.subscribeToChanges(cb.cb).getCode());
        regA.registerActivity(devA, activity("1"));
        cb.await("added A svc:1 PUBLIC");
        regA.activityDevicesModified(devA, key("1"), Collections.singletonList(devB));
        cb.await("devices A svc:1 B");

        Description publisher = publisher("1");
        PropertyBroker.Iface broker = broker();
        // Registering two properties yields a single "properties" event with count 2.
        broker.registerProperties(publisher, Arrays.asList(new Property("p", "1"), new Property("q", "1")), devA);
        cb.await("properties A svc:1 2");
        broker.publisherPropertiesChanged(publisher, Collections.singletonList(new Property("p", "2")), devA);
        cb.await("property A svc:1 p=2");

        // The exporter names cb as data provider for "svc", so extended property events carry the
        // exporter's sid as their source.
        DataExporterService exporter = new DataExporterService(null);
        exporter.addDataProvider(new Description("svc", "data", 0, 0, 0, (short) 1), cb);
        WhisperLinkUtil.createDefaultServer(new WPProcessor[] {exporter}).start();
        String source = exporter.getRegisteredCallback().getCallbackService().getSid();
        broker.registerExtendedProperties(publisher, Arrays.asList(new Property("x", "1"), new Property("y", "1")), devA);
        cb.await("extendeds A svc:1 2 " + source);
        broker.publisherPropertiesChanged(publisher, Collections.singletonList(new Property("x", "2")), devA);
        cb.await("extended A svc:1 x " + source);

        // Deregistering is expected to produce a "removed" event.
        regA.deregisterActivity(devA, key("1"));
        cb.await("removed A svc:1");
    }

    @Test
    public void searchSendsAuthorizedProvidersActivities() throws Exception {
        Callback cb = Callback.start();
        regA.registerActivity(devA, activity("2a"));
        regB.registerActivity(devB, activity("2b"));
        regC.registerActivity(devC, activity("2c"));
        assertEquals(3, regA.searchActivities(cb.cb).size());
        cb.await("found A svc:2a");
        cb.await("found B svc:2b");
        // Allows one second for a late result from C before asserting it never came.
        Thread.sleep(1000);
        assertFalse(cb.heard.toString(), cb.heard.contains("found C svc:2c"));
        // A search with a null callback returns an empty result.
        assertTrue(regA.searchActivities(null).isEmpty());
    }

    @Test
    public void subscriptionsAcrossDevicesWithTheirCodes() throws Exception {
        Callback cb = Callback.start();
        // Renewing before any subscribe reports FAILURE_NO_CURRENT_SUBSCRIPTIONS.
        assertEquals(SubscriptionCode.FAILURE_NO_CURRENT_SUBSCRIPTIONS, regA.renewSubscriptions(cb.cb).getCode());
        assertTrue(regA.subscribeToChanges(cb.cb).getExpirationTimeInMillis() > 0);
        // An activity registered on B reaches a subscriber at A, so a subscription at A also
        // covers events from the peer.
        regB.registerActivity(devB, activity("3"));
        cb.await("added B svc:3 PUBLIC");
        assertEquals(SubscriptionCode.SUCCESS, regA.renewSubscriptions(cb.cb).getCode());
        regA.cancelSubscriptions(cb.cb);
        assertEquals(SubscriptionCode.FAILURE_NO_CURRENT_SUBSCRIPTIONS, regA.renewSubscriptions(cb.cb).getCode());
        regB.deregisterActivity(devB, key("3"));
        regA.registerActivity(devA, activity("3"));
        Thread.sleep(1000);
        // After the cancel, neither A's new activity nor B's removal may be heard within the
        // one-second wait.
        assertFalse(cb.heard.toString(), cb.heard.contains("added A svc:3 PUBLIC") || cb.heard.contains("removed B svc:3"));

        // A copy of the callback claiming device C, which lacks authLevel, so subscribing fails
        // with FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS.
        DeviceCallback unauthorized = new DeviceCallback(cb.cb).setDevice(devC);
        assertEquals(SubscriptionCode.FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS, regA.subscribeToChanges(unauthorized).getCode());

        List<String> heardE = new CopyOnWriteArrayList<String>(), heardF = new CopyOnWriteArrayList<String>();
        // E and F each run main and subscribe at B. The lines they print are expected in heardE
        // and heardF.
        Process e = Devices.startPeer(ActivityServicesTest.class, heardE, "uuid=E", "authLevel=1000", "peers=B@127.0.0.1:" + portB, "peers.interval=500");
        Process f = Devices.startPeer(ActivityServicesTest.class, heardF, "uuid=F", "authLevel=1000", "peers=B@127.0.0.1:" + portB, "peers.interval=500");
        try {
            // The newline makes E cancel, and the test waits for "cancelled" so the cancel lands
            // before the new activity is registered.
            e.getOutputStream().write('\n');
            e.getOutputStream().flush();
            Devices.await("E cancelled", () -> heardE.contains("cancelled"));
            regA.registerActivity(devA, activity("3e"));
            // F hearing the event shows it was sent, so the later check on E means the cancel took
            // effect.
            Devices.await("F hears", () -> heardF.contains("added A svc:3e PUBLIC"));
        } finally {
            // Kills both peers even when an await fails.
            e.destroy();
            f.destroy();
        }
        assertFalse(heardE.toString(), heardE.contains("added A svc:3e PUBLIC"));
    }

    @Test
    public void accessLevelChangesLocalForwardedAndPrivateMode() throws Exception {
        Callback cb = Callback.start();
        regA.subscribeToChanges(cb.cb);
        regA.registerActivity(devA, activity("4a"));
        regB.registerActivity(devB, activity("4b"));
        cb.await("added A svc:4a PUBLIC");
        // This property should appear in the activity when it is re-added, which is checked
        // further down.
        broker().registerProperties(publisher("4a"), Collections.singletonList(new Property("p", "4")), devA);

        // B changes A's activity to private, and the event reports B as the device that made the
        // change.
        assertEquals(AccessLevelChangeCode.SUCCESS, regB.changeActivityAccessLevel(devA, devA, key("4a"), PRIVATE));
        cb.await("level A svc:4a PRIVATE by B");
        // A request with a null requesting device is refused with FAILURE_NO_PERMISSION_TO_MODIFY.
        assertEquals(AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY,
                regA.changeActivityAccessLevel(null, devA, key("4a"), PUBLIC));
        // Returning to PUBLIC is reported as a second "added" event, not as a "level" event.
        assertEquals(AccessLevelChangeCode.SUCCESS, regB.changeActivityAccessLevel(devA, devA, key("4a"), PUBLIC));
        cb.await("added A svc:4a PUBLIC", 2);
        assertTrue(cb.added.get("4a").getProperties().contains(new Property("p", "4")));

        // The reverse case: A changes B's activity.
        assertEquals(AccessLevelChangeCode.SUCCESS, regA.changeActivityAccessLevel(devB, devB, key("4b"), PRIVATE));
        cb.await("level B svc:4b PRIVATE by A");
        assertEquals(AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY,
                regB.changeActivityAccessLevel(null, devB, key("4b"), PUBLIC));

        ActivityStore store = ActivityStore.getSingletonInstance();
        // Private mode makes A's activity private, attributed to A. It stays visible to A but not
        // to B, and leaving private mode re-adds it a third time.
        store.setIsInPrivateMode(true);
        cb.await("level A svc:4a PRIVATE by A");
        assertTrue(store.isActivityVisible(devA, devA, key("4a")));
        assertFalse(store.isActivityVisible(devB, devA, key("4a")));
        store.setIsInPrivateMode(false);
        cb.await("added A svc:4a PUBLIC", 3);
        assertTrue(store.isActivityVisible(devB, devA, key("4a")));
    }
}
