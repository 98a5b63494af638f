/*
 * Holds the display state shared by list-box rows: checked flag, optional category text, indent,
 * level and resource ids for background, help and icon, with the label left to subclasses. The int
 * fields default to -1, and ListBoxItemAdapter treats only positive ids as present.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.text.Editable;
import android.text.SpannedString;

public abstract class ListBoxItem {
    private String text;
    private boolean checked;
    private int indent = -1;
    private int level = -1;
    private int backgroundRes = -1;
    private int helpRes = -1;
    private int iconRes = -1;
    private boolean selectable;
    /**
     * Subclasses set this directly; the content classes look for rows where it is 1.
     */
    protected int state = 0;


    /**
     * This form leaves text null, so the adapter hides the category header, and forces
     * backgroundRes to -1.
     */
    public ListBoxItem(boolean checked, int indent, int level, int help, int iconRes, boolean selectable) {
        this.checked = checked;
        this.indent = indent;
        this.level = level;
        this.helpRes = help;
        this.backgroundRes = -1;
        this.iconRes = iconRes;
        this.selectable = selectable;
    }

    public boolean isSelectable() {
        return selectable;
    }

    public abstract SpannedString getLabel();

    public abstract SpannedString getSubLabel();

    public int getIndent() {
        return indent;
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    /**
     * The context is not used; the stored text comes back as is.
     */
    public String getText(Context context) {
        return text;
    }

    /**
     * A new Editable is built from getLabel on each call, so edits to it do not change the item.
     */
    public Editable getEditable() {
        Editable.Factory factory = Editable.Factory.getInstance();
        return factory.newEditable(getLabel());
    }

    public int getHelpRes() {
        return helpRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getState() {
        return state;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Level 0 counts as set; only negative values, such as the -1 default, mean none.
     */
    public boolean hasLevel() {
        return level >= 0;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public ListBoxItem(String text, int backgroundRes, boolean checked, int indent, int level, int helpRes, int iconRes, boolean selectable) {
        this.text = text;
        this.checked = checked;
        this.indent = indent;
        this.helpRes = helpRes;
        this.backgroundRes = backgroundRes;
        this.iconRes = iconRes;
        this.selectable = selectable;
        this.level = level;
    }
}
