/*
 * Bundles a device, a publisher description, a list of properties and an extended flag into one
 * holder that is read only through getters. The second constructor lets a single property stand in
 * for the list.
 */
package com.amazon.whisperlink.core.eventnotifier;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.event.Property;

import java.util.Collections;
import java.util.List;

/**
 * What PubSubTracker hands its Observers: properties of a publisher on a device, and whether they
 * are extended.
 */
public class PropertiesHolder {
    private final Device sourceDevice;
    private final Description publisher;
    private final List<Property> properties;
    private final boolean extended;

    public PropertiesHolder(Device sourceDevice, Description publisher, List<Property> properties, boolean extended) {
        this.sourceDevice = sourceDevice;
        this.publisher = publisher;
        // The list is stored as given, so later changes by whoever made it show through
        // getProperties().
        this.properties = properties;
        this.extended = extended;
    }

    public PropertiesHolder(Device sourceDevice, Description publisher, Property property, boolean extended) {
        // Collections.singletonList gives a one-element list that throws on add or remove.
        this(sourceDevice, publisher, Collections.singletonList(property), extended);
    }

    public Device getSourceDevice() {
        return sourceDevice;
    }

    public Description getPublisher() {
        return publisher;
    }

    public List<Property> getProperties() {
        return properties;
    }

    public boolean isExtended() {
        return extended;
    }
}
