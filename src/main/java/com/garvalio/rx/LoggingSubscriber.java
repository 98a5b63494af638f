package com.garvalio.rx;

import com.garvalio.common.SailUtils;

import f.i;

/**
 * Subscriber that logs errors and ignores completion.
 */
public abstract class LoggingSubscriber<T> extends i<T> {
    @Override
    public void c(Throwable e) {
        // The throwable is only logged under the SF tag, never rethrown.
        SailUtils.logError("SF", e);
    }

    @Override
    public void e() {
    }
}
