package com.amazon.whisperlink.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An endpoint's extended info: values given by key, and keys answered by loaders.
 */
public class ExtendedInfoImpl {
    private final Map<String, String> values = new HashMap<String, String>();
    private final List<ExtendedInfoLoader> loaders = new ArrayList<ExtendedInfoLoader>();

    void put(String key, String value) {
        values.put(key, value);
    }

    void addLoader(ExtendedInfoLoader loader) {
        loaders.add(loader);
    }

    /** The value given for key, else the one of the first loader that has the key, else null. */
    public String getValue(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        for (ExtendedInfoLoader loader : loaders) {
            if (loader.getKeys().contains(key)) {
                return loader.getValue(key);
            }
        }
        return null;
    }

    /**
     * Answers a fixed set of keys, loading their values when asked.
     */
    interface ExtendedInfoLoader {
        List<String> getKeys();

        String getValue(String key);
    }
}
