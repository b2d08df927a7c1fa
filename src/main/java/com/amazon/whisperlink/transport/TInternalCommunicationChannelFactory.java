package com.amazon.whisperlink.transport;

/**
 * A communication channel a processor may be offered on.
 */
public interface TInternalCommunicationChannelFactory {
}
