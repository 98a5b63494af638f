/*
 * Lists the command categories, each with a fixed display label.
 */
package com.garvalio.commands;

import android.content.Context;

import com.garvalio.DrawableIds;

public enum CommandCategory {
    FORM_ACTIONS("Form Actions"),
    LIST_ACTIONS("List Actions"),
    ENTRY_ACTIONS("Entry Actions"),
    EXECUTION_CONTROL("Execution Control"),
    REPORT_ACTIONS("Reports & Export"),
    RETURN_BACK("Return Back"),
    PUT_VALUES("Put & Get Values"),
    ENTRY_FIELDS("Entry Fields"),
    SEARCH_FORMS("Search Remote Forms"),
    CHART_ACTIONS("Chart Actions"),
    OTHER_COMMANDS("Other Commands"),
    LIST_SETTINGS("LIST SETTINGS"),
    FORM_SETTINGS("FORM SETTINGS"),
    REMOTES("REMOTES"),
    CORE_LIST("CORE LIST"),
    CORE_FORM("CORE FORM")

    ;

    final String label;

    CommandCategory(String label) {
        this.label = label;
    }

    /**
     * Every category returns the same drawable id.
     */
    public int getBackgroundColor() {
        return DrawableIds.selected_category_background;
    }

    /**
     * The context is unused, so the result is always the fixed string passed to the constructor.
     */
    public String getLabel(Context context) {
        return label;
    }

}
