/*
 * Platform events for a network channel, given by its id, connecting or disconnecting.
 */
package com.amazon.whisperlink.platform.listener;

public interface NetworkStateListener {
    void onNetworkConnected(String channelId);

    void onNetworkDisconnected(String channelId);
}
