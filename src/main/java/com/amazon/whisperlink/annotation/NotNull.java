package com.amazon.whisperlink.annotation;

import java.lang.annotation.Documented;

/** The annotated parameter must not be null. */
@Documented
public @interface NotNull {
}
