/*
 * Platform event delivered when the system time changes.
 */
package com.amazon.whisperlink.platform.listener;

public interface TimeChangeEventListener {
    void handleSystemTimeChange();
}
