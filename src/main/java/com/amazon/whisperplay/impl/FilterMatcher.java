package com.amazon.whisperplay.impl;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.util.WhisperLinkUtil;
import com.amazon.whisperplay.discovery.Filter.Key;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * Matches services against a converted filter. A search is timed when its filter asks for a
 * proximity: it runs for a while and ends with refreshComplete. Proximity and radius are not
 * matched, as the platform does not know how far a device is.
 */
public class FilterMatcher {
    private static final int SAME_ACCOUNT_AUTH_LEVEL = 1337;

    private final Map<String, String> filter;

    public FilterMatcher(Map<String, String> filter) {
        this.filter = filter;
    }

    public boolean isTimedSearch() {
        return filter.containsKey(Key.PROXIMITY.toString());
    }

    /**
     * Whether the service of the device, reached on the comma-separated channelIds, has the filter's
     * service id, is on one of its channels, and, when it asks for the same account, is on the local
     * device or one of the account.
     */
    public boolean matches(Device device, Description service, String channelIds) {
        String serviceId = filter.get(Key.SERVICE_ID.toString());
        String channels = filter.get(Key.CHANNELS.toString());
        return (serviceId == null || serviceId.equals(service.getSid()))
                && (channels == null || !Collections.disjoint(Arrays.asList(channels.split(",")),
                        Arrays.asList(channelIds.split(","))))
                && (!Boolean.parseBoolean(filter.get(Key.SAME_ACCOUNT.toString()))
                        || WhisperLinkUtil.isLocalDevice(device)
                        || WhisperLinkUtil.getHintedAuthLevel(device) == SAME_ACCOUNT_AUTH_LEVEL);
    }
}
