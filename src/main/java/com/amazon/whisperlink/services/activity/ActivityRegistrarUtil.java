/*
 * A single shared instance builds the activity registrar's service description: sid
 * "amzn.act.reg", open to all, version 1, minimum supported version 1.
 */
package com.amazon.whisperlink.services.activity;

import com.amazon.whisperlink.service.AccessLevel;
import com.amazon.whisperlink.service.Description;

public class ActivityRegistrarUtil {
    private static final ActivityRegistrarUtil INSTANCE = new ActivityRegistrarUtil();

    public static ActivityRegistrarUtil getInstance() {
        return INSTANCE;
    }

    public Description getActivityRegistrarServiceDescription() {
        // A new object each call, so callers may change it freely.
        Description sd = new Description();
        sd.sid = "amzn.act.reg";
        sd.friendlyName = "ActivityRegistrar";
        sd.accessLevel = AccessLevel.ALL.getValue();
        sd.setVersion((short) 1);
        sd.setMinSupportedVersion((short) 1);
        return sd;
    }
}
