/*
 * Tests the property broker, the subscription manager, the state provider and the data exporter
 * factory against one local platform started once for the class. Each Sub is served on its own
 * server and queues every delivered change as text such as "a=2". next waits up to 10 s for one
 * entry, and assertHeardNothingMore waits 300 ms and then requires all queues to be empty. Every
 * server started through host is kept in servers and stopped after the class. Each test uses its
 * own publisher sids, so subscriptions left from other tests do not affect it.
 */
package com.amazon.whisperlink.core.eventnotifier;

import static org.junit.Assert.*;

import com.amazon.whisperlink.core.platform.DefaultSystemService;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.platform.feature.DataExporterFactoryImpl;
import com.amazon.whisperlink.service.*;
import com.amazon.whisperlink.service.datatransfer.DataExporter;
import com.amazon.whisperlink.service.event.*;
import com.amazon.whisperlink.service.state.*;
import com.amazon.whisperlink.services.*;
import com.amazon.whisperlink.services.event.*;
import com.amazon.whisperlink.testsupport.Devices;
import com.amazon.whisperlink.util.*;

import java.io.File;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;

import org.apache.thrift.*;
import org.junit.*;

public class PropertyEventsTest {
    /**
     * Subscription key meaning every property of the publisher. The tests show it covers
     * properties already registered when the subscription is made.
     */
    private static final String ALL = "com.amzn.whisperlink.ALL_AVAILABLE_PROPERTIES";
    private static PlatformCoreManager platform;
    private static final List<WPServer> servers = new ArrayList<WPServer>();
    private static PropertyBroker.Iface broker;
    private static PropertySubscriptionManager.Iface subscriptions;
    private static Device local;

    @BeforeClass
    public static void start() throws Exception {
        platform = Devices.startLocal();
        local = WhisperLinkUtil.getLocalDevice(false);
        broker = client(WPENPublisherUtil.getPropertyBrokerServiceDescription(), new PropertyBroker.Client.Factory());
        subscriptions = client(PropertySubscriberUtil.getPropertySubscriptionManagerDescription(), new PropertySubscriptionManager.Client.Factory());
    }

    @SuppressWarnings("unchecked")
    static <I, C extends TServiceClient> I client(Description service, TServiceClientFactory<C> factory) throws TException {
        return (I) new Connection<I, C>(service, factory).connect();
    }

    @AfterClass
    public static void stop() {
        servers.forEach(WPServer::stop);
        platform.stop();
    }

    /**
     * One object handles both plain and extended callbacks. base wraps it under the sid prefix
     * "sub" and is what gets hosted and registered.
     */
    static class Sub extends DefaultCallback implements ExtendedPropertyChangeCallback.Iface, PropertyChangeBaseCallback.PropertyChangeCallbackIface {
        final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
        final PropertyChangeBaseCallback base = new PropertyChangeBaseCallback("sub", this);
        DeviceCallback dataSource;

        public void onPropertyChanged(Device d, Description p, Property property) { heard.add(property.key + "=" + property.value); }

        public void onPropertiesChanged(Device d, Description p, List<Property> properties) {
            // A multi-property change becomes one queue entry, e.g. "a=3,b=2".
            heard.add(String.join(",", properties.stream().map(q -> q.key + "=" + q.value).toList()));
        }

        public void publisherDeregistered(Device d, Description p) { heard.add("deregistered " + p.sid); }

        /**
         * Remembers which service serves the data, then records the change like a plain one.
         */
        public void extendedPropertyUpdated(Device d, Description p, Property property, DeviceCallback source) {
            dataSource = source;
            onPropertyChanged(d, p, property);
        }

        public void extendedPropertiesUpdated(Device d, Description p, List<Property> properties, DeviceCallback source) { }
        public TProcessor createProcessor() { return new ExtendedPropertyChangeCallback.Processor<Sub>(this); }
        public Object getProcessorImpl() { return this; }
        /**
         * Only valid once base has been hosted, because it reads the registered callback.
         */
        DeviceCallback cb() { return base.getRegisteredCallback(); }
        /**
         * Returns null after 10 s, so a missing event fails an assertEquals instead of hanging.
         */
        String next() throws InterruptedException { return heard.poll(10, TimeUnit.SECONDS); }
    }

    /**
     * A data-provider service that only answers the key "blob", with the stored path. Its
     * processor ignores every call.
     */
    static class Provider extends DefaultSystemService {
        final String sid;
        final String data;

        Provider(String sid, String data) {
            this.sid = sid;
            this.data = data;
        }

        public Description getSystemServiceDescription() { return pub(sid); }
        public TProcessor createProcessor() { return (in, out) -> { }; }
        public Object getProcessorImpl() { return this; }
        public boolean isDataProvider() { return true; }
        public String getDataPath(String key) { return "blob".equals(key) ? data : null; }
    }

    static Description pub(String sid) {
        return new Description(sid, "publisher", AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }

    /**
     * Splits each entry at "=", so "a=1" gives key a and value 1. An entry without "=" throws
     * ArrayIndexOutOfBoundsException.
     */
    static List<Property> props(String... keyValues) {
        List<Property> list = new ArrayList<Property>();
        for (String keyValue : keyValues) {
            list.add(new Property(keyValue.split("=")[0], keyValue.split("=")[1]));
        }
        return list;
    }

    static void host(WPProcessor... processors) throws TException {
        WPServer server = WhisperLinkUtil.createDefaultServer(processors);
        server.start();
        servers.add(server);
    }

    static Sub[] subs(int n) throws TException {
        Sub[] subs = new Sub[n];
        for (int i = 0; i < n; i++) {
            subs[i] = new Sub();
            host(subs[i].base);
        }
        return subs;
    }

    /**
     * Builds one subscription entry per key, all with the same policy, which may be null.
     */
    static SubscriptionReply subscribe(String sid, DeviceCallback callback, NotificationPolicy policy, String... keys) throws TException {
        List<PropertySubscriptionInfo> infos = new ArrayList<PropertySubscriptionInfo>();
        for (String key : keys) {
            infos.add(new PropertySubscriptionInfo().setKey(key).setNotificationPolicy(policy));
        }
        return subscriptions.subscribeListener(pub(sid), callback, infos);
    }

    static String subscribe(String sid, Sub sub, String... keys) throws TException {
        return subscribe(sid, sub.cb(), null, keys).subscriptionId;
    }

    static void expire(String subscriptionId) {
        // Tracks the subscription from a time 1,300,000 ms in the past with a 600,000 ms period,
        // which the tests treat as already expired.
        PubSubTracker.getSingletonInstance().getExpirationTracker().startTracking(subscriptionId, System.currentTimeMillis() - 1300000L, 600000L);
    }

    static void change(String sid, String... keyValues) throws TException {
        assertEquals(ResultCode.SUCCESSFUL, broker.publisherPropertiesChanged(pub(sid), props(keyValues), local));
    }

    static void assertHeardNothingMore(Sub... subs) throws InterruptedException {
        // Gives late deliveries time to arrive before the queues are checked.
        Thread.sleep(300);
        for (Sub sub : subs) {
            assertEquals(Collections.emptyList(), new ArrayList<String>(sub.heard));
        }
    }

    @Test
    public void subscriberHearsOneThenTwoChangedValues() throws Exception {
        Sub[] s = subs(1);
        assertTrue(s[0].cb().getCallbackService().getSid().startsWith("sub"));
        assertEquals(ResultCode.SUCCESSFUL, broker.registerProperties(pub("p1"), props("a=1", "b=1"), local));
        subscribe("p1", s[0], "a", "b");
        change("p1", "a=2");
        assertEquals("a=2", s[0].next());
        // Changing two properties in one call yields one callback holding both, not two entries.
        change("p1", "a=3", "b=2");
        assertEquals("a=3,b=2", s[0].next());
    }

    @Test
    public void extendedChangeNamesTheExporterThatServesItsData() throws Exception {
        // A temporary file holding "hello", which the exporter should serve for key "blob".
        File data = File.createTempFile("blob", ".bin");
        data.deleteOnExit();
        Files.writeString(data.toPath(), "hello");
        Provider provider = new Provider("p2", data.getPath());
        WPProcessor exporter = new DataExporterFactoryImpl().buildExporterService(new WPProcessor[] {provider});
        Sub sub = new Sub();
        // The provider, its exporter and the Sub share one server. The Sub is hosted directly, so
        // its own registered callback is the one subscribed.
        host(provider, exporter, sub);
        assertEquals(ResultCode.SUCCESSFUL, broker.registerExtendedProperties(pub("p2"), props("blob=1"), local));
        subscribe("p2", sub.getRegisteredCallback(), null, "blob");
        change("p2", "blob=2");
        assertEquals("blob=2", sub.next());
        // The extended change names the exporter's callback as the data source, and reading "blob"
        // through that source returns the file contents.
        assertEquals(((WPCallback) exporter).getRegisteredCallback(), sub.dataSource);
        DataExporter.Iface reader = new Connection<DataExporter.Iface, DataExporter.Client>(sub.dataSource, new DataExporter.Client.Factory()).connect();
        assertEquals("hello", new String(reader.readData(pub("p2"), "blob").array()));
    }

    @Test
    public void notificationPoliciesDecideWhoHears() throws Exception {
        Sub[] s = subs(3);
        broker.registerProperties(pub("p3"), props("t=10"), local);
        NotificationPolicyType[] types = NotificationPolicyType.values();
        // The three subscribers get the policy types in enum order with values null, "3000" and
        // "1.0". The calls below trace who hears each change.
        String[] values = {null, "3000", "1.0"};
        for (int i = 0; i < 3; i++) {
            subscribe("p3", s[i].cb(), new NotificationPolicy().setPolicyType(types[i]).setPolicyValue(values[i]), "t");
        }
        long first = System.currentTimeMillis();
        // First change, 10.5: all three hear it.
        changeAndHear(s, "10.5", true, true, true);
        // 10.7 reaches only the first subscriber; it is 0.2 from 10.5, below the third's 1.0, and
        // the second's 3000 ms have not passed.
        changeAndHear(s, "10.7", true, false, false);
        // 12 is 1.5 from the last value the third heard (10.5), so the third hears it along with
        // the first.
        changeAndHear(s, "12", true, false, true);
        // Waits until 3300 ms after the first change, so the second subscriber's 3000 ms have
        // passed; 12.1 is then heard by the first and second but not the third.
        Thread.sleep(Math.max(0, first + 3300 - System.currentTimeMillis()));
        changeAndHear(s, "12.1", true, true, false);
    }

    /**
     * hears gives one flag per subscriber, in the order of s. Afterwards no subscriber may have
     * heard anything extra.
     */
    static void changeAndHear(Sub[] s, String value, boolean... hears) throws Exception {
        change("p3", "t=" + value);
        for (int i = 0; i < s.length; i++) {
            if (hears[i]) {
                assertEquals("t=" + value, s[i].next());
            }
        }
        assertHeardNothingMore(s);
    }

    @Test
    public void renewedSubscriptionsHearAndCancelledOrExpiredOnesDoNot() throws Exception {
        Sub[] s = subs(3);
        broker.registerProperties(pub("p4"), props("r=0"), local);
        // s[0] is expired and then renewed, s[1] is only expired, and s[2] stays live. So r=1
        // reaches s[0] and s[2], and after s[0] cancels, r=2 reaches only s[2].
        String renewed = subscribe("p4", s[0], "r");
        expire(renewed);
        expire(subscribe("p4", s[1], "r"));
        subscribe("p4", s[2], "r");
        assertEquals(SubscriptionResult.RENEWED, subscriptions.renewSubscription(renewed).result);
        change("p4", "r=1");
        assertEquals("r=1", s[0].next());
        assertEquals("r=1", s[2].next());
        assertEquals(ResultCode.SUCCESSFUL, subscriptions.cancelSubscription(renewed));
        change("p4", "r=2");
        assertEquals("r=2", s[2].next());
        assertHeardNothingMore(s);
    }

    @Test
    public void allPropertiesAndEarlySubscriptionsDeliverAsSubscribed() throws Exception {
        Sub[] s = subs(3);
        broker.registerProperties(pub("p4a"), props("x=0"), local);
        // Subscribing to every property reports ALL_PROPERTIES_SUBSCRIBED and returns the current
        // list, here only x=0.
        SubscriptionReply all = subscribe("p4a", s[0].cb(), null, ALL);
        assertEquals(SubscriptionResult.ALL_PROPERTIES_SUBSCRIBED, all.result);
        assertEquals(props("x=0"), all.subscribedProperties);
        // These subscriptions are made before publishers p4b and p4c have registered anything.
        subscribe("p4b", s[1], "y");
        subscribe("p4c", s[2], ALL);
        // late is registered after s[0] subscribed to every property, so its change is not
        // delivered to s[0]; only x=1 is.
        broker.registerProperties(pub("p4a"), props("late=0"), local);
        broker.registerProperties(pub("p4b"), props("y=0", "z=0"), local);
        broker.registerProperties(pub("p4c"), props("w=0"), local);
        change("p4a", "late=1");
        change("p4a", "x=1");
        assertEquals("x=1", s[0].next());
        // z was not subscribed, so only y reaches s[1].
        change("p4b", "z=1");
        change("p4b", "y=1");
        assertEquals("y=1", s[1].next());
        // A subscription to every property made before registration still hears w=1.
        change("p4c", "w=1");
        assertEquals("w=1", s[2].next());
        assertHeardNothingMore(s);
    }

    @Test
    public void deregisteringTellsLiveSubscribers() throws Exception {
        Sub[] s = subs(2);
        broker.registerProperties(pub("p5"), props("d=0"), local);
        subscribe("p5", s[0], "d");
        // Only the live subscriber is told of the deregistration; the expired one hears nothing.
        expire(subscribe("p5", s[1], "d"));
        assertEquals(ResultCode.SUCCESSFUL, broker.deregisterAllProperties(pub("p5"), local));
        assertEquals("deregistered p5", s[0].next());
        assertHeardNothingMore(s);
    }

    @Test
    public void invalidInputIsRejectedAndChangesNothing() throws Exception {
        Sub[] s = subs(1);
        assertEquals(ResultCode.SUCCESSFUL, broker.registerProperties(pub("p6"), props("k=0"), local));
        subscribe("p6", s[0], "k");
        // The second entry has an empty key.
        List<Property> bad = Arrays.asList(new Property("k", "1"), new Property("", "1"));
        ResultCode invalid = ResultCode.UNSUCCESSFUL_INVALID_PARAMS;
        // Expected codes, in order: an empty key is invalid, an empty sid is invalid, and an empty
        // Device for extended properties is invalid. An empty change list is invalid, and a list
        // holding any empty key is invalid even though k itself is valid. An unregistered key
        // gives PROPERTIES_NOT_REGISTERED, and an unknown publisher gives
        // PUBLISHER_NOT_REGISTERED.
        assertEquals(Arrays.asList(invalid, invalid, invalid, invalid, invalid, ResultCode.UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED, ResultCode.UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED),
                Arrays.asList(broker.registerProperties(pub("p6"), bad.subList(1, 2), local),
                        broker.registerProperties(pub(""), props("k=1"), local),
                        broker.registerExtendedProperties(pub("p6"), props("k=1"), new Device()),
                        broker.publisherPropertiesChanged(pub("p6"), new ArrayList<Property>(), local),
                        broker.publisherPropertiesChanged(pub("p6"), bad, local),
                        broker.publisherPropertiesChanged(pub("p6"), props("k=1", "nope=1"), local),
                        broker.publisherPropertiesChanged(pub("p6x"), props("k=1"), local)));
        // A callback without a device subscribes to nothing, and an empty key yields no
        // subscription id.
        DeviceCallback noDevice = s[0].cb().deepCopy().setDevice(null);
        assertEquals(SubscriptionResult.NO_PROPERTIES_SUBSCRIBED, subscribe("p6", noDevice, null, "k").result);
        assertEquals(null, subscribe("p6", s[0].cb(), null, "").subscriptionId);
        // k still holds 0, so none of the rejected calls changed it, and s[0] heard nothing.
        assertTrue(PubSubTracker.getSingletonInstance().getPropertiesForPublisher(local, "p6").contains(new Property("k", "0")));
        assertHeardNothingMore(s);
    }

    @Test
    public void stateProviderReportsServicesAndSubscribers() throws Exception {
        Description hidden = new Description("p7.hidden", "hidden", AccessLevel.HIDDEN.getValue(), 0, 0, (short) 1);
        platform.getRegistrar().registerService(hidden, Collections.singletonList("inet"));
        Sub[] s = subs(2);
        broker.registerProperties(pub("p7"), props("v=0"), local);
        subscribe("p7", s[0], "v");
        expire(subscribe("p7", s[1], "v"));
        StateProvider.Iface state = client(WhisperLinkUtil.getStateProviderServiceDescription(), new StateProvider.Client.Factory());
        // The brief listing leaves out the hidden service and does not set inaccessibleServices.
        // With true, the hidden service is the only inaccessible entry.
        DeviceServiceAccessibilityInfo brief = state.getDeviceServicesInfo(false).get(0);
        assertEquals(local.uuid, brief.device.uuid);
        assertTrue(brief.services.contains(WPENPublisherUtil.getPropertyBrokerServiceDescription()));
        assertTrue(!brief.services.contains(hidden) && !brief.isSetInaccessibleServices());
        assertEquals(Collections.singletonList(hidden), state.getDeviceServicesInfo(true).get(0).inaccessibleServices);
        // Valid subscribers list only the live s[0]. The expired s[1] appears as invalid only when
        // invalid entries are requested; otherwise that field is null.
        for (boolean invalid : new boolean[] {false, true}) {
            PropertySubscribers v = state.getWPENInfo(invalid).get(0).publisherProps.stream().filter(p -> p.publisher.sid.equals("p7"))
                    .findFirst().get().propertySubcribers.stream().filter(p -> p.property.key.equals("v")).findFirst().get();
            assertEquals(Collections.singletonList(s[0].cb()), v.validSubscribers);
            assertEquals(invalid ? Collections.singletonList(s[1].cb()) : null, v.invalidSubscribers);
        }
    }

    @Test
    public void exporterFactoryHoldsOnlyDataProviders() throws Exception {
        DataExporterFactoryImpl factory = new DataExporterFactoryImpl();
        // With no data provider among the processors the factory returns null; null entries and
        // non-providers are passed over.
        assertNull(factory.buildExporterService(new WPProcessor[] {new Sub(), null}));
        WPProcessor exporter = factory.buildExporterService(new WPProcessor[] {new Provider("p8", null), new Sub(), null});
        host(exporter);
        // The hosted exporter is found for the provider's sid p8 and for no other sid.
        assertEquals(((WPCallback) exporter).getRegisteredCallback(), DataTransferUtil.getDataExporterFor(pub("p8")));
        assertNull(DataTransferUtil.getDataExporterFor(pub("p8.other")));
    }
}
