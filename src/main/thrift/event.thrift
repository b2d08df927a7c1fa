namespace java com.amazon.whisperlink.service.event

include "whisperlink.thrift"

enum NotificationPolicyType {
  IMMEDIATE = 0,
  RATE_BASED = 1,
  VALUE_BASED = 2
}

enum ResultCode {
  SUCCESSFUL = 0,
  UNSUCCESSFUL_INVALID_PARAMS = 1,
  UNSUCCESSFUL_PUBLISHER_NOT_REGISTERED = 2,
  UNSUCCESSFUL_PROPERTIES_NOT_REGISTERED = 3
}

enum SubscriptionResult {
  ALL_PROPERTIES_SUBSCRIBED = 0,
  FEW_PROPERTIES_SUBSCRIBED = 1,
  NO_PROPERTIES_SUBSCRIBED = 2,
  RENEWED = 3
}

enum SubscriptionResultReason {
  ALL_PROPERTIES_AVAILABLE = 0,
  PROPERTY_NOT_EXPOSED = 1,
  INVALID_PARAMS = 2,
  RENEWAL_SUCCESSFUL = 3
}

struct Property {
  1: string key,
  2: string value
}

struct NotificationPolicy {
  1: optional NotificationPolicyType policyType,
  2: optional string policyValue
}

struct PropertySubscriptionInfo {
  1: optional string key,
  2: optional NotificationPolicy notificationPolicy
}

// expirationTimeInMillis is assigned as a field, so it is always written.
struct SubscriptionReply {
  1: optional string subscriptionId,
  2: i64 expirationTimeInMillis,
  3: optional list<Property> subscribedProperties,
  4: optional SubscriptionResult result,
  5: optional SubscriptionResultReason reason
}

service PropertyBroker {
  ResultCode registerProperties(1: whisperlink.Description publisher, 2: list<Property> properties, 3: whisperlink.Device device),
  ResultCode registerExtendedProperties(1: whisperlink.Description publisher, 2: list<Property> properties, 3: whisperlink.Device device),
  ResultCode deregisterAllProperties(1: whisperlink.Description publisher, 2: whisperlink.Device device),
  ResultCode publisherPropertiesChanged(1: whisperlink.Description publisher, 2: list<Property> properties, 3: whisperlink.Device device)
}

service PropertySubscriptionManager {
  SubscriptionReply subscribeListener(1: whisperlink.Description publisher, 2: whisperlink.DeviceCallback callback, 3: list<PropertySubscriptionInfo> propertiesInfo),
  SubscriptionReply renewSubscription(1: string subscriptionId),
  ResultCode cancelSubscription(1: string subscriptionId)
}

service PropertyChangeCallback {
  void onPropertyChanged(1: whisperlink.Device device, 2: whisperlink.Description publisher, 3: Property property),
  void onPropertiesChanged(1: whisperlink.Device device, 2: whisperlink.Description publisher, 3: list<Property> properties),
  void publisherDeregistered(1: whisperlink.Device device, 2: whisperlink.Description publisher)
}

service ExtendedPropertyChangeCallback extends PropertyChangeCallback {
  void extendedPropertyUpdated(1: whisperlink.Device device, 2: whisperlink.Description publisher, 3: Property property, 4: whisperlink.DeviceCallback dataSource),
  void extendedPropertiesUpdated(1: whisperlink.Device device, 2: whisperlink.Description publisher, 3: list<Property> properties, 4: whisperlink.DeviceCallback dataSource)
}
