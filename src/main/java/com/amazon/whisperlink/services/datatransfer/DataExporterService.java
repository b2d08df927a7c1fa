package com.amazon.whisperlink.services.datatransfer;

import com.amazon.whisperlink.service.Description;
import com.amazon.whisperlink.service.datatransfer.DataExporter;
import com.amazon.whisperlink.services.DefaultCallback;
import com.amazon.whisperlink.services.WPProcessor;
import com.amazon.whisperlink.util.WhisperLinkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.thrift.TException;
import org.apache.thrift.TProcessor;

/**
 * Callback service that serves the data of its data providers, read by key through each provider's
 * getDataPath and the reader factory. While it serves, DataTransferUtil finds it for the
 * publishers of its providers.
 */
public class DataExporterService extends DefaultCallback implements DataExporter.Iface {
    private static final Set<DataExporterService> SERVING_EXPORTERS = new CopyOnWriteArraySet<DataExporterService>();
    private final Map<Description, WPProcessor> dataProviders = new HashMap<Description, WPProcessor>();
    private final DataReaderFactory readerFactory;

    public DataExporterService(DataReaderFactory readerFactory) {
        this.readerFactory = readerFactory;
    }

    public void addDataProvider(Description description, WPProcessor provider) {
        dataProviders.put(description, provider);
    }

    /**
     * Enabled when it holds a data provider.
     */
    public boolean isEnabled() {
        return !dataProviders.isEmpty();
    }

    /**
     * The serving exporter that holds the publisher's data provider, or null.
     */
    public static DataExporterService getServingExporterFor(Description publisher) {
        for (DataExporterService exporter : SERVING_EXPORTERS) {
            if (exporter.getDataProvider(publisher) != null) {
                return exporter;
            }
        }
        return null;
    }

    /**
     * The provider whose sid is the publisher's service id; an activity's publisher sid is a WPEN
     * id that starts with it.
     */
    private WPProcessor getDataProvider(Description publisher) {
        String serviceId = WhisperLinkUtil.getActivityKeyFromWPENId(publisher.getSid()).getServiceId();
        for (Map.Entry<Description, WPProcessor> entry : dataProviders.entrySet()) {
            if (serviceId.equals(entry.getKey().getSid())) {
                return entry.getValue();
            }
        }
        return null;
    }

    @Override
    public ByteBuffer readData(Description publisher, String dataKey) throws TException {
        WPProcessor provider = getDataProvider(publisher);
        String dataPath = provider == null ? null : provider.getDataPath(dataKey);
        if (dataPath == null) {
            throw new TException("No data for " + dataKey + " of " + publisher.getSid());
        }
        try (InputStream reader = readerFactory.createReader(dataPath)) {
            return ByteBuffer.wrap(reader.readAllBytes());
        } catch (IOException e) {
            throw new TException("Cannot read " + dataPath, e);
        }
    }

    @Override
    public TProcessor createProcessor() {
        return new DataExporter.Processor<DataExporter.Iface>(this);
    }

    @Override
    public Object getProcessorImpl() {
        return this;
    }

    @Override
    public void onServerStart() {
        SERVING_EXPORTERS.add(this);
    }

    @Override
    public void onServerStop() {
        SERVING_EXPORTERS.remove(this);
    }
}
