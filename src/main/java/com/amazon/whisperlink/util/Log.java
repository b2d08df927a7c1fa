/*
 * Routes platform messages to the java.util.logging logger "whisperlink", each written as "tag:
 * message". debug and perf log at FINE, so they appear only when that logger and its handlers pass
 * FINE; info, warning and error map to INFO, WARNING and SEVERE.
 */
package com.amazon.whisperlink.util;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Platform log, written through java.util.logging under the logger "whisperlink".
 */
public class Log {
    private static final Logger LOGGER = Logger.getLogger("whisperlink");

    public static void debug(String tag, String message) {
        LOGGER.log(Level.FINE, tag + ": " + message);
    }

    public static void info(String tag, String message) {
        LOGGER.log(Level.INFO, tag + ": " + message);
    }

    public static void warning(String tag, String message) {
        LOGGER.log(Level.WARNING, tag + ": " + message);
    }

    public static void error(String tag, String message) {
        // A null throwable logs the message without a stack trace.
        error(tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        LOGGER.log(Level.SEVERE, tag + ": " + message, throwable);
    }

    /** Marks the start or end of a timed section, named by tag and event. */
    public static void perf(String tag, String event, String message, LogHandler.PerfIndicator indicator) {
        // Produces lines such as "Net: PERF connect START opening at 123456789"; nanoTime values
        // compare only within one JVM, so an END minus its START gives elapsed nanoseconds.
        LOGGER.log(Level.FINE, tag + ": PERF " + event + " " + indicator + " " + message + " at " + System.nanoTime());
    }

    /**
     * Here it only carries the START and END markers that perf prints.
     */
    public interface LogHandler {
        enum PerfIndicator {
            START, END
        }
    }
}
