package com.amazon.whisperlink.exception;

import org.apache.thrift.transport.TTransportException;

/**
 * A transport failure of the platform, such as a device that can't be reached. getType() gives
 * the TTransportException type.
 */
public class WPTException extends TTransportException {
    public WPTException(int type, String message) {
        super(type, message);
    }

    public WPTException(int type, String message, Throwable cause) {
        super(type, message, cause);
    }
}
