namespace java com.amazon.whisperlink.service.state

include "whisperlink.thrift"
include "event.thrift"

struct DeviceServiceAccessibilityInfo {
  1: whisperlink.Device device,
  2: i32 authorizationLevel,
  3: list<whisperlink.Description> services,
  4: optional list<whisperlink.Description> inaccessibleServices
}

struct PropertySubscribers {
  1: optional event.Property property,
  2: optional list<whisperlink.DeviceCallback> validSubscribers,
  3: optional list<whisperlink.DeviceCallback> invalidSubscribers
}

struct PublisherProperties {
  1: optional whisperlink.Description publisher,
  2: optional list<PropertySubscribers> propertySubcribers
}

struct WPENInfo {
  1: optional whisperlink.Device publisherDevice,
  2: optional list<PublisherProperties> publisherProps
}

service StateProvider {
  list<DeviceServiceAccessibilityInfo> getDeviceServicesInfo(1: bool includeInaccessibleServices),
  list<WPENInfo> getWPENInfo(1: bool includeInvalidSubscribers)
}
