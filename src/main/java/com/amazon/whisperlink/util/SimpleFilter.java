package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.DescriptionFilter;

public class SimpleFilter {
    /** Matches devices that offer the service with the given id. */
    public static class ServiceIdFilter extends DescriptionFilter {
        public ServiceIdFilter(String sid) {
            setSid(sid);
        }
    }
}
