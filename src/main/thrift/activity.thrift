namespace java com.amazon.whisperlink.service.activity

include "whisperlink.thrift"
include "event.thrift"

enum ActivityAccessLevel {
  PUBLIC = 0,
  PRIVATE = 1
}

enum AccessLevelChangeCode {
  SUCCESS = 0,
  FAILURE_ACTIVITY_NOT_PRESENT = 1,
  FAILURE_NO_PERMISSION_TO_MODIFY = 2
}

enum SubscriptionCode {
  SUCCESS = 0,
  FAILURE_NO_DEVICES_AVAILABLE = 1,
  FAILURE_NO_SUCCESSFUL_SUBSCRIPTIONS = 2,
  FAILURE_NO_CURRENT_SUBSCRIPTIONS = 3
}

struct BasicActivityKey {
  1: optional string serviceId,
  2: optional string activityId
}

struct WPActivity {
  1: optional BasicActivityKey key,
  2: optional string type,
  3: optional ActivityAccessLevel accessLevel,
  4: optional list<event.Property> properties,
  5: optional list<whisperlink.Device> devicesInvolved
}

// expirationTimeInMillis is assigned as a field, so it is always written.
struct ActivityProviderSubscription {
  1: optional string subscriptionId,
  2: optional whisperlink.Device publisher,
  3: i64 expirationTimeInMillis
}

struct ActivityRegistrarSubscription {
  1: SubscriptionCode code,
  2: i64 expirationTimeInMillis
}

service ActivityProvider {
  void getCurrentActivities(1: whisperlink.DeviceCallback callback),
  ActivityProviderSubscription subscribeToChanges(1: whisperlink.DeviceCallback callback),
  ActivityProviderSubscription renewSubscription(1: string subscriptionId),
  void cancelSubscription(1: string subscriptionId),
  AccessLevelChangeCode changeActivityAccessLevel(1: whisperlink.Device requester, 2: BasicActivityKey key, 3: ActivityAccessLevel level)
}

service ActivityRegistrar {
  void registerActivity(1: whisperlink.Device sourceDevice, 2: WPActivity activity),
  void deregisterActivity(1: whisperlink.Device sourceDevice, 2: BasicActivityKey key),
  list<whisperlink.Device> searchActivities(1: whisperlink.DeviceCallback callback),
  ActivityRegistrarSubscription subscribeToChanges(1: whisperlink.DeviceCallback callback),
  ActivityRegistrarSubscription renewSubscriptions(1: whisperlink.DeviceCallback callback),
  void cancelSubscriptions(1: whisperlink.DeviceCallback callback),
  AccessLevelChangeCode changeActivityAccessLevel(1: whisperlink.Device changeOrigin, 2: whisperlink.Device sourceDevice, 3: BasicActivityKey key, 4: ActivityAccessLevel level),
  void activityDevicesModified(1: whisperlink.Device sourceDevice, 2: BasicActivityKey key, 3: list<whisperlink.Device> devices)
}

service ActivityProviderCallback {
  void activitiesFound(1: whisperlink.Device device, 2: list<WPActivity> activities),
  void activityAdded(1: whisperlink.Device device, 2: WPActivity activity),
  void activityRemoved(1: whisperlink.Device device, 2: BasicActivityKey key),
  void propertyChanged(1: whisperlink.Device device, 2: BasicActivityKey key, 3: event.Property property),
  void propertiesChanged(1: whisperlink.Device device, 2: BasicActivityKey key, 3: list<event.Property> properties),
  void extendedPropertyChanged(1: whisperlink.Device device, 2: BasicActivityKey key, 3: event.Property property, 4: whisperlink.DeviceCallback dataSource),
  void extendedPropertiesChanged(1: whisperlink.Device device, 2: BasicActivityKey key, 3: list<event.Property> properties, 4: whisperlink.DeviceCallback dataSource),
  void activityAccessLevelChanged(1: whisperlink.Device device, 2: BasicActivityKey key, 3: ActivityAccessLevel level, 4: whisperlink.Device requester),
  void activityDevicesModified(1: whisperlink.Device device, 2: BasicActivityKey key, 3: list<whisperlink.Device> devices)
}
