/*
 * Integration tests of activity subscriptions on a single local platform device "A", started once
 * for the whole class. They check that subscriptions drop when the activity provider service is
 * deregistered and recover when it returns, that an expired subscription misses changes until the
 * platform's wake-up notifications, that concurrent subscriptions from one callback share an id,
 * and that a provider's new expiration time comes back through the registrar's renewal.
 */
package com.amazon.whisperlink.core.activity;

import static com.amazon.whisperlink.core.activity.ActivityServicesTest.activity;
import static com.amazon.whisperlink.service.activity.SubscriptionCode.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.amazon.whisperlink.core.activity.ActivityServicesTest.Callback;
import com.amazon.whisperlink.core.eventnotifier.SubsExpirationTracker;
import com.amazon.whisperlink.core.platform.PlatformCoreManager;
import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.activity.ActivityProvider;
import com.amazon.whisperlink.service.activity.ActivityProviderSubscription;
import com.amazon.whisperlink.service.activity.ActivityRegistrar;
import com.amazon.whisperlink.service.activity.SubscriptionCode;
import com.amazon.whisperlink.testsupport.Devices;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;
import org.junit.*;

public class ActivityProviderLifecycleTest {
    /**
     * Shared by every test: startDevice sets them before the first test, and stopDevice stops the
     * platform after the last.
     */
    static PlatformCoreManager platform;
    static Device devA;
    static ActivityRegistrar.Iface reg;

    @BeforeClass
    public static void startDevice() throws Exception {
        platform = Devices.startLocal("uuid=A", "authLevel=1000");
        devA = platform.getLocalDevice();
        reg = ActivityServicesTest.registrar(devA);
    }

    @AfterClass
    public static void stopDevice() {
        platform.stop();
    }

    /**
     * Turns TException into an unchecked exception so the call can sit inside the condition lambda
     * given to Devices.await.
     */
    static SubscriptionCode renew(Callback cb) {
        try {
            return reg.renewSubscriptions(cb.cb).getCode();
        } catch (TException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void providerLeavingDropsSubscriptionsAndReturningSubscribes() throws Exception {
        Callback cb = Callback.start();
        assertEquals(SUCCESS, reg.subscribeToChanges(cb.cb).getCode());
        reg.registerActivity(devA, activity("5"));
        // Waits until the callback has heard the addition of activity "5" on device A.
        cb.await("added A svc:5 PUBLIC");

        Description provider = ActivityProviderService.getActivityProviderServiceDescription();
        // With the provider service gone, renewals must fail, searches come back empty and new
        // subscriptions fail with FAILURE_NO_DEVICES_AVAILABLE.
        platform.getRegistrar().deregisterService(provider.getSid());
        Devices.await("subscriptions dropped", () -> renew(cb) == FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS);
        assertTrue(reg.searchActivities(cb.cb).isEmpty());
        assertEquals(FAILURE_NO_DEVICES_AVAILABLE, reg.subscribeToChanges(Callback.start().cb).getCode());

        // Registering the provider again on "inet" must bring a "found" notification and make
        // renewal succeed once more.
        platform.getRegistrar().registerService(provider, Collections.singletonList("inet"));
        cb.await("found A svc:5");
        assertEquals(SUCCESS, renew(cb));
    }

    @Test
    public void expiredSubscriptionHearsNothingUntilWakeUpGivesGrace() throws Exception {
        Callback cb = Callback.start();
        // A separate manager, started and registered as a platform listener so it receives the
        // sleep, wake-up, time and network notifications below.
        ActivitySubscriptionManager manager = new ActivitySubscriptionManager();
        manager.start();
        platform.registerListener(manager);
        String id = manager.subscribeToChanges(cb.cb).getSubscriptionId();
        // The tracker is private, so it is reached by reflection to backdate this subscription.
        Field tracker = ActivitySubscriptionManager.class.getDeclaredField("expirationTracker");
        tracker.setAccessible(true);
        ((SubsExpirationTracker) tracker.get(manager)).startTracking(id, System.currentTimeMillis() - 660000, 600000);
        // Activity "6" arrives while the subscription is expired and must never be heard.
        reg.registerActivity(devA, activity("6"));
        platform.notifySleep();
        // After sleep, wake-up, time-change and network notifications the subscription hears
        // again: activity "7" arrives although "6" never did.
        platform.notifyWakeUp();
        platform.notifySystemTimeChanged();
        platform.notifyNetworkConnected("inet");
        reg.registerActivity(devA, activity("7"));
        cb.await("added A svc:7 PUBLIC");
        assertFalse(cb.heard.contains("added A svc:6 PUBLIC"));
        manager.stop();
    }

    @Test
    public void subscriptionsArrivingAtOnceGetOneIdPerSubscriber() throws Exception {
        ActivitySubscriptionManager manager = new ActivitySubscriptionManager();
        List<Callable<String>> requests = new ArrayList<Callable<String>>();
        // 400 requests from 200 callbacks: i / 2 makes each sid from "at-once-0" to "at-once-199"
        // appear twice.
        for (int i = 0; i < 400; i++) {
            DeviceCallback callback = new DeviceCallback().setDevice(devA)
                    .setCallbackService(new Description().setSid("at-once-" + i / 2));
            requests.add(() -> manager.subscribeToChanges(callback).getSubscriptionId());
        }
        // Eight threads run the requests at once, so the two requests of a pair can race.
        ExecutorService pool = Executors.newFixedThreadPool(8);
        Set<String> ids = new HashSet<String>();
        for (Future<String> id : pool.invokeAll(requests)) {
            ids.add(id.get());
        }
        pool.shutdown();
        // Exactly 200 ids means both requests of each pair got the same id and different callbacks
        // got different ids.
        assertEquals(200, ids.size());
        for (String id : ids) {
            // Cancels every id so no subscription outlives the test.
            manager.cancelSubscription(id);
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    public void renewalWithANewExpirationTimeKeepsTheSubscription() throws Exception {
        Callback cb = Callback.start();
        assertEquals(SUCCESS, reg.subscribeToChanges(cb.cb).getCode());
        // The platform's private map of processors by sid lets the test swap in a fake activity
        // provider.
        Field field = PlatformCoreManager.class.getDeclaredField("processors");
        field.setAccessible(true);
        Map<String, TProcessor> processors = (Map<String, TProcessor>) field.get(platform);
        String sid = ActivityProviderService.getActivityProviderServiceDescription().getSid();
        TProcessor provider = processors.get(sid);
        // The proxy answers every ActivityProvider call with a subscription whose id is the call's
        // first argument, with publisher devA and expiration 300000.
        ActivityProvider.Iface renewing = (ActivityProvider.Iface) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {ActivityProvider.Iface.class}, (p, m, args) -> new ActivityProviderSubscription()
                        .setSubscriptionId((String) args[0]).setPublisher(devA).setExpirationTimeInMillis(300000));
        processors.put(sid, new ActivityProvider.Processor<ActivityProvider.Iface>(renewing));
        try {
            // The registrar's renewal must pass on the provider's expiration of 300000.
            assertEquals(300000, reg.renewSubscriptions(cb.cb).getExpirationTimeInMillis());
            assertEquals(SUCCESS, renew(cb));
        } finally {
            // Puts the real provider back even when an assertion fails, so later tests see it.
            processors.put(sid, provider);
        }
    }
}
