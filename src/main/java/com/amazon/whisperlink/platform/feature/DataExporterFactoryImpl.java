package com.amazon.whisperlink.platform.feature;

import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.services.datatransfer.DataExporterService;
import com.amazon.whisperlink.services.datatransfer.DataReaderFactory;
import com.amazon.whisperlink.services.datatransfer.DefaultFileReaderFactory;

/**
 * Class implements DataExporterFactory APIs and create the exporter service.
 */
public class DataExporterFactoryImpl implements DataExporterFactory {

    /**
     * Generates the data exporter service with registered data providers.
     * @param providers List of WPProcessor instances implementing DataProvider
     * @return DataExporterService instance, or null if it is not enabled
     */
    public WPProcessor buildExporterService(WPProcessor[] providers) {
        // Build the exporter service
        return buildExporterService(providers, new DefaultFileReaderFactory());
    }

    /**
     * Generates the data exporter service with registered data providers and reader factory.
     * @param providers List of WPProcessor instances implementing DataProvider
     * @param readerFactory dataReader factory instance
     * @return DataExporterService instance, or null if it is not enabled
     */
    @Override
    public WPProcessor buildExporterService(WPProcessor[] providers, DataReaderFactory readerFactory) {

        // Build the exporter service
        DataExporterService service = new DataExporterService(readerFactory);
        // providers must not be null. Null entries and processors that are not data providers are
        // skipped, and each provider is added under its own description.
        for (WPProcessor provider : providers) {
            if (provider != null && provider.isDataProvider()) {
                service.addDataProvider(provider.getDescription(), provider);
            }
        }

        // Callers get null instead of a disabled service, so the result must be checked before
        // use.
        if (!service.isEnabled()) {
            service = null;
        }
        return service;
    }
}
