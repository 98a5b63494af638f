/*
 * Base type for per-item access checks: each subclass answers asynchronously whether an item may
 * be opened, and every check carries an enabled flag that callers can change.
 */
package com.garvalio.grouplist;

import android.content.Context;

import rx.Observable;

public abstract class AccessCheck {
    private boolean enabled;

    public abstract Observable<Boolean> check(Context context, String itemId);

    public AccessCheck(boolean enabled)
    {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
