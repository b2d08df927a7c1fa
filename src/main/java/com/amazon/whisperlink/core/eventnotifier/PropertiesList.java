/*
 * Collects properties one at a time into two lists, plain and extended, and lets the caller test
 * each list for emptiness before reading it.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.event.Property;

import java.util.ArrayList;
import java.util.List;

/**
 * The changed properties one subscriber is to hear about, kept apart by whether they are extended.
 */
public class PropertiesList {
    private final List<Property> properties = new ArrayList<Property>();
    private final List<Property> extendedProperties = new ArrayList<Property>();

    public void addProperty(Property property) {
        properties.add(property);
    }

    public void addExtendedProperty(Property property) {
        extendedProperties.add(property);
    }

    public boolean arePropertiesPresent() {
        return !properties.isEmpty();
    }

    public boolean areExtendedPropertiesPresent() {
        return !extendedProperties.isEmpty();
    }

    /**
     * Both getters hand out the live lists rather than copies, so a caller's edits change what
     * this object holds.
     */
    public List<Property> getProperties() {
        return properties;
    }

    public List<Property> getExtendedProperties() {
        return extendedProperties;
    }
}
