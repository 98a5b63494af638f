/*
 * Selection states for list items; stateFor gives NONE without a value list, ON when the key is
 * listed, and OFF otherwise.
 */
package com.garvalio.grouplist;

import java.util.List;

public enum SelectState {
    NONE, OFF, ON, ICON, FAVORITE;

    public static SelectState stateFor(String key, List<String> values) {
        if (values != null) {
            for (String value : values) {
                if (value.equals(key)) {
                    return ON;
                }
            }
            return OFF;
        }
        return NONE;
    }
}
