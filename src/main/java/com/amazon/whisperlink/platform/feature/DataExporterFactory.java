package com.amazon.whisperlink.platform.feature;

import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.datatransfer.DataReaderFactory;

/**
 * Builds the data exporter service of a set of processors.
 */
public interface DataExporterFactory {
    /**
     * The exporter holding the data providers among providers, or null when there is none.
     */
    WPProcessor buildExporterService(WPProcessor[] providers, DataReaderFactory readerFactory);
}
