package com.amazon.whisperlink.internal;

/**
 * Finds other devices and reports them to a DescriptionProvider.
 */
public interface Explorer {
    String getExplorerIdentifier();

    void start(DescriptionProvider provider);

    void stop();
}
