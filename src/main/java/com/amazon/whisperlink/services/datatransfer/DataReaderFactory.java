package com.amazon.whisperlink.services.datatransfer;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the data that a data provider's path names.
 */
public interface DataReaderFactory {
    InputStream createReader(String dataPath) throws IOException;
}
