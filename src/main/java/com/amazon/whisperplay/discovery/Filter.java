/*
 * Builds a discovery filter: each setter stores its value under its Key in one map and returns the
 * filter for chaining. Setting a key again replaces the earlier value, and keys never set are
 * absent. Values keep their own types: strings, a Proximity, a Boolean or a List of Channel.
 */
package com.amazon.whisperplay.discovery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a discovery looks for. A filter that asks for a proximity makes a timed search.
 */
public class Filter {
    /**
     * A HashMap accepts null values, so setServiceId(null) still makes the key present.
     */
    private final Map<Key, Object> filterMap = new HashMap<Key, Object>();

    public Filter setServiceId(String serviceId) {
        filterMap.put(Key.SERVICE_ID, serviceId);
        return this;
    }

    public Filter setProximity(Proximity proximity) {
        filterMap.put(Key.PROXIMITY, proximity);
        return this;
    }

    public Filter setRadiusValue(String radiusValue) {
        filterMap.put(Key.RADIUS_VALUE, radiusValue);
        return this;
    }

    public Filter setChannels(List<Channel> channels) {
        filterMap.put(Key.CHANNELS, channels);
        return this;
    }

    public Filter setSameAccount(boolean sameAccount) {
        filterMap.put(Key.SAME_ACCOUNT, sameAccount);
        return this;
    }

    public Map<Key, Object> getFilterMap() {
        // The live map is returned, not a copy, so changes made through it alter this filter.
        return filterMap;
    }

    public enum Key {
        SERVICE_ID, PROXIMITY, RADIUS_VALUE, CHANNELS, SAME_ACCOUNT
    }

    public enum Channel {
        LOCAL_NETWORK, CLOUD, WIFI_DIRECT, DIAL, BLUETOOTH
    }

    public enum Proximity {
        NEAR
    }
}
