package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;

/**
 * Helpers for property subscribers.
 */
public class PropertySubscriberUtil {
    /**
     * The description of the platform's property subscription service.
     */
    public static Description getPropertySubscriptionManagerDescription() {
        return new Description("amzn.wpen.subs", "PropertySubscriptionManager", AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }
}
