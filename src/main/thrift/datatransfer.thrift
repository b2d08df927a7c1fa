namespace java com.amazon.whisperlink.service.datatransfer

include "whisperlink.thrift"

// Served by a data exporter: the data of a publisher's data provider, by key.
service DataExporter {
  binary readData(1: whisperlink.Description publisher, 2: string dataKey)
}
