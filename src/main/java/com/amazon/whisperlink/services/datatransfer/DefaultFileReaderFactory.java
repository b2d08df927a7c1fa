/*
 * Opens each data path as a file; a missing file fails with FileNotFoundException.
 */
package com.amazon.whisperlink.services.datatransfer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads data paths as files.
 */
public class DefaultFileReaderFactory implements DataReaderFactory {
    @Override
    public InputStream createReader(String dataPath) throws IOException {
        return new FileInputStream(dataPath);
    }
}
