namespace java com.amazon.whisperlink.service

enum AccessLevel {
  HIDDEN = 0,
  ALL = 3
}

struct Route {
  1: optional string ipv4,
  2: optional i32 unsecurePort,
  3: optional string uri
}

struct Device {
  1: optional string friendlyName,
  2: optional string uuid,
  3: optional string deviceType,
  4: optional map<string, Route> routes,
  5: optional string cdsId,
  6: optional i32 hintedAuthLevel
}

struct Description {
  1: string sid,
  2: string friendlyName,
  3: i32 accessLevel,
  4: i32 flags,
  5: i32 security,
  6: i16 version,
  7: optional string appData,
  8: optional i16 minSupportedVersion
}

struct DeviceCallback {
  1: optional Device device,
  2: optional Description callbackService
}

struct DeviceServices {
  1: Device device,
  2: list<Description> services
}

struct DescriptionFilter {
  1: optional string sid,
  2: optional bool unavailable
}

struct ServiceEndpointData {
  1: optional Device device,
  2: optional Description serviceDescription,
  3: optional string channelIds
}

service Registrar {
  list<Device> getKnownDevices(1: DescriptionFilter filter),
  list<Description> getServicesByDevice(1: Device device),
  void registerService(1: Description description, 2: list<string> transports),
  void addRegistrarListener(1: DeviceCallback callback),
  void removeRegistrarListener(1: DeviceCallback callback)
}

service RegistrarCb {
  void serviceAdded(1: Device device, 2: Description description, 3: string explorerId),
  void serviceRemoved(1: Device device, 2: Description description, 3: string explorerId),
  void searchComplete(1: string serviceRegex),
  void discoveryComplete(1: string uuid)
}

service DeviceManager {
  DeviceServices exchangeDeviceServices(1: DeviceServices deviceServices, 2: string explorerId)
}

service EndpointDiscovery {
  void addServiceFilter(1: map<string, string> filter, 2: DeviceCallback callback),
  void removeServiceFilter(1: map<string, string> filter, 2: DeviceCallback callback),
  bool refresh(1: map<string, string> filter, 2: DeviceCallback callback)
}

service EndpointDiscoveryCallback {
  void servicesUpdate(1: map<string, string> filter, 2: list<ServiceEndpointData> endpoints),
  void refreshComplete(1: map<string, string> filter)
}
