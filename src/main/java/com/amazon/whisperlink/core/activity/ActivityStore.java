package com.amazon.whisperlink.core.activity;

import com.amazon.whisperlink.core.activity.ActivityNotification.NotificationType;
import com.amazon.whisperlink.core.eventnotifier.PubSubTracker;
import com.amazon.whisperlink.internal.feature.ActivityPrivacyManager;
import com.amazon.whisperlink.service.Device;
import com.amazon.whisperlink.service.activity.AccessLevelChangeCode;
import com.amazon.whisperlink.service.activity.ActivityAccessLevel;
import com.amazon.whisperlink.service.activity.BasicActivityKey;
import com.amazon.whisperlink.service.activity.WPActivity;
import com.amazon.whisperlink.util.Log;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ActivityStore extends Observable implements
        ActivityPrivacyManager {
	
    private static final String TAG = "ActivityStore";

    /**
     * Main map that keeps track of all the activities :
     * deviceUID => [activityKey :ActivityDescription,...]
     */
    Map<String, Map<BasicActivityKey, ActivityHolder>> deviceActivityStore = new ConcurrentHashMap<String, Map<BasicActivityKey, ActivityHolder>>();

    /**
     * A map in which all the devices that we care about are contained.
     * deviceUID => Device
     */
    Map<String, Device> deviceStore =  new ConcurrentHashMap<String, Device>();
    
    /**
     * Use to keep track of local device for private mode rule
     */
    Device localDevice = null;
    
    /**
     * The private mode flag.
     */
    boolean isInPrivateMode = false;

    /**
     * The holder class defers creating the instance until its first use, and the JVM's class
     * initialization makes that creation thread-safe.
     */
    private static class SingletonHolder {
    	public static final ActivityStore INSTANCE = new ActivityStore();
	}

    public static ActivityStore getSingletonInstance() {
        return SingletonHolder.INSTANCE;
    }
    
    /**
     * Other instances can be created here, but ActivityHolder.isActivityVisible always reads the
     * private mode flag and local device from the singleton, not from the store that holds it.
     */
    ActivityStore() {}

    @Override
    public void setIsInPrivateMode(boolean isInPrivateMode) {
        Log.debug(TAG, "Changing private mode from :"+this.isInPrivateMode+": to :"+isInPrivateMode);
        if (this.isInPrivateMode == isInPrivateMode) {
            //Nothing to do here
            return;
        }
        
        //Change private mode flag. But make sure we only change it to false if we did not change it to true before it.
        if (!isInPrivateMode) {
            // Leaving private mode clears the flag before any notification and entering sets it
            // only after all of them, so observers handling these notifications always see the
            // normal visibility rules, never private-mode rules.
            this.isInPrivateMode = isInPrivateMode;
        }
        
        //Notify observers about every activity that we have not already marked private ourselves.
        Device localDevice = getLocalDevice();
        for (String deviceUuid : deviceActivityStore.keySet()) {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(deviceUuid);
            for (Entry<BasicActivityKey, ActivityHolder> entry : activityStore.entrySet()) {
                ActivityHolder activityHolder = entry.getValue();
                // Activities the local device itself marked PRIVATE are skipped in both
                // directions. Entering private mode changes nothing for them, and leaving it must
                // not announce them as added, since they stay private.
                if (ActivityAccessLevel.PRIVATE.equals(activityHolder.getActivity().getAccessLevel())
                        && getLocalDevice().getUuid().equals(activityHolder.getAccessLevelModifier().getUuid())) {
                    //Nothing to do here. We already have private access level set for the activity by ourselves
                    continue;
                }

                // A copy is sent so the stored activity keeps its own access level. That stored
                // level is what the ACTIVITY_ADDED notification restores when private mode ends.
                WPActivity activityForNotification = new WPActivity(activityHolder.getActivity());
                activityForNotification.setAccessLevel(ActivityAccessLevel.PRIVATE);
                ActivityHolder activityHolderForNotification = new ActivityHolder(activityForNotification, localDevice);
                // Observable.notifyObservers delivers only while the changed flag is set and then
                // clears it, so setChanged must be called again before each notification in this
                // loop.
                setChanged();
                if (isInPrivateMode) {
                    //We are entering private Mode
                    notifyObservers(new ActivityNotification(NotificationType.ACCESS_LEVEL_CHANGED, activityHolderForNotification, deviceStore.get(deviceUuid)));
                } else {
                    //We are exiting private mode, we must tell activity adapter to put back in the previous access level
                    notifyObservers(new ActivityNotification(NotificationType.ACTIVITY_ADDED, activityHolder.getActivity(), deviceStore.get(deviceUuid)));
                }
            }
        }

        //Change private mode flag. But make sure we only change it to true after we set all activities to private.
        if (isInPrivateMode) {
            this.isInPrivateMode = isInPrivateMode;
        }
    }

    @Override
    public boolean isInPrivateMode() {
        return isInPrivateMode;
    }
    
    private Device getLocalDevice() {
        // The localDevice field takes precedence when set; otherwise the local device is looked up
        // on every call.
        return (localDevice != null) ? localDevice: WhisperLinkUtil.getLocalDevice(false);
    }
    
    /**
     * This API is called when we receive register activity from an event (which is the event that we pub/sub'ed about)
     */
    public void registerActivity(Device sourceDevice, WPActivity activity) {
        // Every identifying part must be present, since the UUID and key are used as map keys and
        // the key fields form the WPEN id.
        if (activity == null || activity.key == null || activity.type == null || sourceDevice == null || sourceDevice.getUuid() == null) {
            throw new IllegalArgumentException("Null values are not allowed for activity description, key and type or device and it's UUID");
        }

        // The Device object is recorded only when its UUID has no activity map yet. Later
        // registrations from the same UUID keep the first Device until the map is emptied by
        // deregistration.
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            //A new device with an activity, create appropriate entries in activity store and device store.
            deviceActivityStore.put(sourceDevice.getUuid(), new HashMap<BasicActivityKey, ActivityHolder>());
            deviceStore.put(sourceDevice.getUuid(), sourceDevice);
        }
        Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
        // The holder keeps the same WPActivity reference, so the properties assigned below also
        // show up in the stored activity. Registering an existing key again replaces its holder
        // and resets the access level modifier to the local device.
        activityStore.put(activity.key, new ActivityHolder(activity, getLocalDevice()));
        
        //Get the optional properties of this activity from PubSubTracker,
        //using the wpenId that we formulate from the activity key.
        activity.properties = PubSubTracker.getSingletonInstance().getPropertiesForPublisher(sourceDevice, WhisperLinkUtil.getWPENId(activity.key.serviceId, activity.key.activityId));
        //Notify observers about the new activity
        setChanged();
        notifyObservers(new ActivityNotification(NotificationType.ACTIVITY_ADDED, activity, sourceDevice));
    }

    /**
     * This API is called when we receive deregister activity from an event (which is the event that we pub/sub'ed about)
     * @param sourceDevice device the activity belongs to
     * @param key key of the activity to remove
     */
    public void deregisterActivity(Device sourceDevice, BasicActivityKey key) {
        if (key == null) {
            throw new IllegalArgumentException("Null value is not allowed for key");
        }

        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity "+key+"not present in the device "+WhisperLinkUtil.printDeviceUuid(sourceDevice)+" anymore");
        } else {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
            if (activityStore.containsKey(key)) {
                setChanged();
                // Observers are notified before the removal, so while handling the notification
                // they can still find the activity in the store.
                notifyObservers(new ActivityNotification(NotificationType.ACTIVITY_REMOVED, key, sourceDevice));
                activityStore.remove(key);

                // Only the activity map is dropped; deviceStore keeps the Device. The next
                // registration from this UUID then records a fresh Device object.
                if (activityStore.isEmpty()) {
                    //There are no activities present in this device currently. Safe to get rid of the entries.
                    deviceActivityStore.remove(sourceDevice.getUuid());
                }
            }
        }
    }

    /**
     * Returns device information and it's activities that the requester is allowed to view.
     */
    public Map<Device, List<WPActivity>> getActivities(Device requester) {
        Map<Device, List<WPActivity>> deviceActivities = new HashMap<Device, List<WPActivity>>();
        List<WPActivity> activities;
        for (String deviceUUID : deviceActivityStore.keySet()) {
            activities = new ArrayList<WPActivity>();
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(deviceUUID);
            Set<BasicActivityKey> keys = activityStore.keySet();
            if (keys == null) {
                deviceActivities = null;
                break;
            }
            Log.debug(TAG, "# activities present :"+keys.size());
            for (BasicActivityKey activityKey : keys) {
                Log.debug(TAG, "Looking at activity :"+activityKey);
                ActivityHolder activityHolder = activityStore.get(activityKey);
                // Hidden activities are left out, but their device still gets an entry below,
                // possibly with an empty list.
                if (activityHolder.isActivityVisible(requester)) {
                    Log.debug(TAG, "Activity is visible to requester :");
                    //Get the activity
                    WPActivity activity = activityHolder.getActivity();
                    //Get the optional properties of this activity from PubSubTracker,
                    //using the wpenId that we formulate from the activity key.
                    activity.properties = PubSubTracker.getSingletonInstance().getPropertiesForPublisher(deviceStore.get(deviceUUID), WhisperLinkUtil.getWPENId(activityKey.serviceId, activityKey.activityId));
                    //Add
                    activities.add(activity);
                }
            }
            deviceActivities.put(deviceStore.get(deviceUUID), activities);
        }
        return deviceActivities;
    }
    
    /**
     * This API is called when we receive activity device involved changed event (which is the event that we pub/sub'ed about)
     * @param sourceDevice device the activity belongs to
     * @param key key of the modified activity
     * @param devices the new devices involved
     */
    public void activityDevicesModified(Device sourceDevice, BasicActivityKey key, List<Device> devices) {
        if (key == null) {
            throw new IllegalArgumentException("Null value is not allowed for key");
        }

        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity "+key+"not present in the device "+WhisperLinkUtil.printDeviceUuid(sourceDevice)+" anymore");
        } else {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
            if (activityStore.containsKey(key)) {
                //Get activity holder
                ActivityHolder activityHolder = activityStore.get(key);
                //Set the new devices involved
                activityHolder.getActivity().devicesInvolved = devices;
                setChanged();
                notifyObservers(new ActivityNotification(NotificationType.DEVICES_INVOLVED_MODIFIED, activityHolder.getActivity(), sourceDevice));
            }
        }
    }

    public AccessLevelChangeCode modifyAccessLevel(Device requester, Device sourceDevice, BasicActivityKey key, ActivityAccessLevel newAccessLevel) {
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity "+key+"not present in the device "+WhisperLinkUtil.printDeviceUuid(sourceDevice)+" anymore");
            return AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT;
        }
        //Get the device's activity store.
        Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
        //Get data related to particular activity present in the device specified.
        ActivityHolder activityHolder = activityStore.get(key);
        //If this activity is not being tracked, then we cannot modify it's access level
        if (activityHolder == null) {
            return AccessLevelChangeCode.FAILURE_ACTIVITY_NOT_PRESENT;
        }

        // Only a requester who can currently see the activity may change its level. For a PRIVATE
        // activity that is its modifier, or anyone when no modifier is set. In private mode it is
        // only the local device.
        if (activityHolder.isActivityVisible(requester)) {
            //Requester has the proper access to change the access level field
            ActivityAccessLevel oldAccessLevel = activityHolder.getActivity().getAccessLevel();
            // A null old level never counts as unchanged, so it always produces a notification.
            if (oldAccessLevel != null && oldAccessLevel.equals(newAccessLevel)) {
                //Nothing to do here, since no change in access level was requested
                return AccessLevelChangeCode.SUCCESS;
            } else {
                // Observers get a copy carrying the new level. On a move out of PRIVATE the stored
                // activity takes the new level and modifier before they are notified, so that every
                // subscriber may see it again; otherwise it is changed only after they are notified.
                WPActivity activityForNotification = new WPActivity(activityHolder.getActivity());
                activityForNotification.setAccessLevel(newAccessLevel);
                ActivityHolder activityHolderForNotification = new ActivityHolder(activityForNotification, requester);
                //An actual change in access level is in effect
                setChanged();
                if (ActivityAccessLevel.PRIVATE.equals(oldAccessLevel)) {
                    //Old access level was private, to tell the adapter that the access level has moved from private to other access level, send a add activity notification with the new access level set in the activity meta data
                    WPActivity activity = activityHolderForNotification.getActivity();
                    //Get the optional properties of this activity from PubSubTracker, queried by the wpenId of the activity key.
                    activity.properties = PubSubTracker.getSingletonInstance().getPropertiesForPublisher(sourceDevice, WhisperLinkUtil.getWPENId(activity.key.serviceId, activity.key.activityId));
                    activityHolder.getActivity().setAccessLevel(newAccessLevel);
                    activityHolder.setAccessLevelModifier(requester);
                    notifyObservers(new ActivityNotification(NotificationType.ACTIVITY_ADDED, activity, sourceDevice));
                } else {
                    //Old access level was not private, we can tell the adapter to simply alter the meta data and keep my activity the same.
                    notifyObservers(new ActivityNotification(NotificationType.ACCESS_LEVEL_CHANGED, activityHolderForNotification, sourceDevice));
                    // The requester becomes the modifier. If the new level is PRIVATE, the requester
                    // is then the only device, besides the local one in private mode, that can still
                    // see it.
                    activityHolder.getActivity().setAccessLevel(newAccessLevel);
                    activityHolder.setAccessLevelModifier(requester);
                }
                return AccessLevelChangeCode.SUCCESS;
            }
        } else {
            //Requester does not have the proper access to change the access level field
            return AccessLevelChangeCode.FAILURE_NO_PERMISSION_TO_MODIFY;
        }
    }

    public BasicActivityKey getActivityKeyFromWPENId(Device sourceDevice, String wpenId) {
        if (wpenId == null) {
            return null;
        }
        
        BasicActivityKey key = WhisperLinkUtil.getActivityKeyFromWPENId(wpenId);

        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity "+key+"not present in the device "+WhisperLinkUtil.printDeviceUuid(sourceDevice)+" anymore");
            return null;
        } else {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
            // When the parsed key is not an exact map key, keys are matched on serviceId and
            // activityId alone. The stored key is returned, so callers get the instance the map
            // tracks. A null serviceId never matches; null activityIds match each other.
            if (!activityStore.containsKey(key)) {
                //Do a linear search over the tracked keys.
                for (Iterator<BasicActivityKey> iterator = activityStore.keySet().iterator(); iterator.hasNext();) {
                    BasicActivityKey activityKey = iterator.next();
                    if ((key.serviceId != null && key.serviceId.equals(activityKey.serviceId)) && ((key.activityId != null && key.activityId.equals(activityKey.activityId)) || (key.activityId == null && activityKey.activityId == null))) {
                        //Found a matching key.
                        return activityKey;
                    }
                }

                //WPENId did not match any of the keys we are tracking
                return null;
            } else {
                return key;
            }
        }
    }

    public boolean isActivityVisible(Device requester, Device sourceDevice, BasicActivityKey key) {
        // Returns false for an unknown device or an untracked key, as well as for an activity the
        // requester may not see.
        if (!deviceActivityStore.containsKey(sourceDevice.getUuid())) {
            Log.error(TAG, "Activity "+key+" not present in the device "+WhisperLinkUtil.printDeviceUuid(sourceDevice)+" anymore");
        } else {
            Map<BasicActivityKey, ActivityHolder> activityStore = deviceActivityStore.get(sourceDevice.getUuid());
            ActivityHolder activityHolder = activityStore.get(key);
            if (activityHolder == null) {
                Log.error(TAG, "Activity "+key+" is not being tracked");
            } else if (activityHolder.isActivityVisible(requester)) {
                return true;
            }
        }
        
        return false;
    }

    
    /**
     * Pairs an activity with the device that last set its access level; that device decides who
     * may see a PRIVATE activity.
     */
    public static class ActivityHolder {
        private final WPActivity activity;
        private Device accessLevelModifier;

        public ActivityHolder(WPActivity activity, Device accessLevelModifier) {
            super();
            if (activity == null) {
                throw new IllegalArgumentException("Activity description cannot be null");
            }
            this.activity = activity;
            this.accessLevelModifier = accessLevelModifier;
        }

        public WPActivity getActivity() {
            return activity;
        }

        public Device getAccessLevelModifier() {
            return accessLevelModifier;
        }

        public void setAccessLevelModifier(Device accessLevelModifier) {
            this.accessLevelModifier = accessLevelModifier;
        }

        /**
         * Outside private mode, only PRIVATE activities are hidden. They stay visible when no
         * modifier is set or when the requester has the modifier's UUID. A null requester sees
         * them only when there is no modifier.
         */
        public boolean isActivityVisible(Device requester) {
            boolean activityIsVisible = true;
            Log.debug(TAG, "Access level modifier :"+WhisperLinkUtil.printDeviceUuid(accessLevelModifier)+": requester :"+WhisperLinkUtil.printDeviceUuid(requester));
            //Check if we are in private mode
            if (ActivityStore.getSingletonInstance().isInPrivateMode()) {
                //In private mode no device other than the local device can see the activities.
                Log.debug(TAG, "In Private Mode :"+WhisperLinkUtil.printDeviceUuid(requester)+": local :"+ WhisperLinkUtil.printDeviceUuid(ActivityStore.getSingletonInstance().getLocalDevice()));
                // In private mode only the local device's UUID may see any activity, whatever its
                // access level.
                activityIsVisible = ActivityStore.getSingletonInstance().getLocalDevice().getUuid().equals(requester.getUuid());
            } else {
                //Not in private mode. Normal rules apply
                if (ActivityAccessLevel.PRIVATE.equals(activity.accessLevel)) {
                    //Cannot view activity with access level private unless you are the one who specified the access level
                    if (accessLevelModifier == null || (requester != null && accessLevelModifier.getUuid() != null && accessLevelModifier.getUuid().equals(requester.getUuid()))) {
                        //No one set the access level, or it was requester who marked the activity private
                        activityIsVisible = true;
                    } else {
                        //Requester does not have the proper access permissions to view the activity 
                        activityIsVisible = false;
                    }
                }
            }
            
            return activityIsVisible;
        }

        @Override
        public String toString() {
            return "ActivityHolder [[Activity :"+activity+"] [Access Level Modifier :"+WhisperLinkUtil.printDeviceUuid(accessLevelModifier)+"]]";
        }
    }
}
