/*
 * Gives a row a primary label and an optional sub label, with selectable always false except in
 * the text-and-flag form.
 */
package com.garvalio.views.listBox;

import android.text.SpannedString;

public class ListBoxTextItem extends ListBoxItem {
    private SpannedString label;
    private SpannedString subLabel;

    public ListBoxTextItem( SpannedString label, SpannedString subLabel, boolean checked, int indent, int level, int help, int iconRes) {
        super(checked, indent, level, help, iconRes, false);
        this.label = label;
        this.subLabel = subLabel;
    }

    @Override
    public SpannedString getLabel() {
        // The sub label wins when set: with label "Paris" and subLabel "France" this returns
        // "France", while getSubLabel returns "Paris", the text the adapter shows.
        return ( subLabel == null )? label : subLabel;
    }

    @Override
    public SpannedString getSubLabel() {
        return label;
    }

    public void setSubLabel(SpannedString label) {
        this.subLabel = label;
    }

    public void setLabel(SpannedString label) {
        this.label = label;
    }

    /**
     * The text becomes the label with no sub label, so both getters return it; indent, level, help
     * and icon stay -1.
     */
    public ListBoxTextItem(String text, boolean checked, boolean selectable) {
        super(checked, -1, -1, -1, -1, selectable);
        this.label = new SpannedString( text );
    }

    public ListBoxTextItem(String text, int backgroundRes, SpannedString label, boolean checked, int indent, int level, int help, int iconRes) {
        super(text, backgroundRes, checked, indent, level, help, iconRes, false);
        this.label = label;
    }
}
