package com.garvalio.common;

import com.garvalio.data.GroupContext;

/**
 * A value readable as a number or as text, bound to a GroupContext.
 */
public interface ValueSource {
    public double asDouble();
    public String asString();
    public void bindTo(GroupContext job, boolean formatResult, boolean forceRegister);
    public void bindToOnce(GroupContext job, boolean formatResult);
}
