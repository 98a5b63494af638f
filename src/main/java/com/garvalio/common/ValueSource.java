/*
 * Declares a value that can be read as a number or as text, and refreshed against a group context.
 */
package com.garvalio.common;

import com.garvalio.data.GroupContext;

public interface ValueSource {
    public double getValueNumber();
    public String getValueText();
    public void refreshFormula(GroupContext job, boolean formatResult, boolean forceRegister);
    public void refreshDefault(GroupContext job, boolean formatResult);
}
