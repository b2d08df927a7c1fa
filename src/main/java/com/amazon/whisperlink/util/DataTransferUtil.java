package com.amazon.whisperlink.util;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.DeviceCallback;
import com.amazon.whisperlink.services.datatransfer.DataExporterService;

/**
 * Finds where the data of extended properties can be read.
 */
public class DataTransferUtil {
    /**
     * The DeviceCallback of the serving data exporter that holds the publisher's data provider, or
     * null when there is none.
     */
    public static DeviceCallback getDataExporterFor(Description publisher) {
        DataExporterService exporter = DataExporterService.getServingExporterFor(publisher);
        return exporter == null ? null : exporter.getRegisteredCallback();
    }
}
