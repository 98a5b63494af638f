package com.garvalio.rx;

import com.garvalio.common.SailUtils;

import f.i;

/**
 * Do-nothing subscriber that only logs errors.
 */
public class SimpleSubscriber<T> extends i<T> {

    @Override
    public void c(Throwable e) {
        SailUtils.logError("SF", e);
    }

    @Override
    public void e() {
    }

    /**
     * Every value is discarded; only c, which logs, has any output.
     */
    @Override
    public void g(T response) {
    }
}
