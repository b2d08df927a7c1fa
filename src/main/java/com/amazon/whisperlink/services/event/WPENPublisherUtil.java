package com.amazon.whisperlink.services.event;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;

/**
 * Helpers for property publishers.
 */
public class WPENPublisherUtil {
    /**
     * The description of the platform's property broker service.
     */
    public static Description getPropertyBrokerServiceDescription() {
        return new Description("amzn.wpen.broker", "PropertyBroker", AccessLevel.ALL.getValue(), 0, 0, (short) 1);
    }
}
