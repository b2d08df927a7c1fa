package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.service.event.Property;
import com.amazon.whisperlink.service.event.PropertySubscriptionInfo;

import java.util.List;

/**
 * Checks of the input that property publishers and subscribers give.
 */
public class WPENValidationUtil {
    /**
     * A device with a uuid.
     */
    public static boolean isDeviceValid(Device device) {
        return device != null && !StringUtil.isEmpty(device.getUuid());
    }

    /**
     * A publisher with a sid.
     */
    public static boolean isPublisherValid(Description publisher) {
        return publisher != null && !StringUtil.isEmpty(publisher.getSid());
    }

    /**
     * A property with a key.
     */
    public static boolean isPropertyValid(Property property) {
        return property != null && !StringUtil.isEmpty(property.getKey());
    }

    /**
     * A non-empty list of properties, each with a key.
     */
    public static boolean arePropertiesValid(List<Property> properties) {
        if (properties == null || properties.isEmpty()) {
            return false;
        }
        for (Property property : properties) {
            if (!isPropertyValid(property)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A non-empty list of property infos, each with a key.
     */
    public static boolean arePropertiesInfoValid(List<PropertySubscriptionInfo> propertiesInfo) {
        if (propertiesInfo == null || propertiesInfo.isEmpty()) {
            return false;
        }
        for (PropertySubscriptionInfo info : propertiesInfo) {
            if (info == null || StringUtil.isEmpty(info.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * A callback with a device and a service.
     */
    public static boolean isCallbackValid(DeviceCallback callback) {
        return callback != null && callback.getDevice() != null && callback.getCallbackService() != null;
    }
}
