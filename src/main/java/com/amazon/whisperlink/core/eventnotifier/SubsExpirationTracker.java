package com.amazon.whisperlink.core.eventnotifier;

import java.util.HashMap;
import java.util.Map;

/**
 * Tracks when subscriptions expire, by id. Times are wall-clock milliseconds given by the caller.
 */
public class SubsExpirationTracker {
    /**
     * Id -> wall-clock time at which the subscription expires.
     */
    private final Map<String, Long> expirationTimes = new HashMap<String, Long>();
    /**
     * Wall clock minus the monotonic clock, as of the last system time change.
     */
    private long clockOffset = getClockOffset();

    public synchronized void startTracking(String id, long currentTimeInMillis, long expirationTimeInMillis) {
        expirationTimes.put(id, currentTimeInMillis + expirationTimeInMillis);
    }

    public synchronized void stopTracking(String id) {
        expirationTimes.remove(id);
    }

    /**
     * An id that is not tracked counts as expired. extraWaitInMillis widens the window.
     */
    public synchronized boolean isExpired(String id, long currentTimeInMillis, long extraWaitInMillis) {
        Long expirationTime = expirationTimes.get(id);
        return expirationTime == null || currentTimeInMillis > expirationTime + extraWaitInMillis;
    }

    /**
     * Moves every expiration time by the jump of the wall clock against the monotonic clock, so a
     * jump neither expires nor prolongs what is tracked.
     */
    public synchronized void handleSystemTimeChange() {
        long offset = getClockOffset();
        long jump = offset - clockOffset;
        clockOffset = offset;
        for (Map.Entry<String, Long> entry : expirationTimes.entrySet()) {
            entry.setValue(entry.getValue() + jump);
        }
    }

    private static long getClockOffset() {
        return System.currentTimeMillis() - System.nanoTime() / 1000000L;
    }
}
