package com.amazon.whisperlink.impl;

/**
 * Handed to a hosted service's TProcessorImpl for the service endpoints its calls carry. The
 * generated services here carry none, so it holds nothing.
 */
public class ServiceEndpointImplSerializer {
}
