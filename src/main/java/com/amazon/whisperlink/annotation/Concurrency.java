package com.amazon.whisperlink.annotation;

import java.lang.annotation.Documented;

/**
 * Documentation annotations for how a class or field is shared between threads.
 */
public final class Concurrency {
    private Concurrency() {
    }

    /** The field is only read or written while holding the named lock. */
    @Documented
    public @interface GuardedBy {
        String value();
    }

    /** Instances may be used from several threads at once. */
    @Documented
    public @interface ThreadSafe {
    }
}
