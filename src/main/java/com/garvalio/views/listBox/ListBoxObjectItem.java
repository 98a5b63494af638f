/*
 * Pairs a text row with a value of type T, which the content classes compare with equals to select
 * rows. The constructors differ only in how they fill the label, header text, indent, level and
 * resources of ListBoxTextItem. Each one leaves selectable false, except the text-and-flag form.
 */
package com.garvalio.views.listBox;

import android.text.SpannedString;

import com.garvalio.commands.CommandParam;

public class ListBoxObjectItem<T> extends ListBoxTextItem {
    private T value;

    /**
     * Only this form sets state, which getFirstItem in the content classes compares with 1; the
     * value stays null, so selectObject(null) matches this row.
     */
    public ListBoxObjectItem( int state, SpannedString label, SpannedString subLabel, boolean checked, int indent, int helpRes, int iconRes) {
        super(label, subLabel, checked, indent, -1, helpRes, iconRes);
        this.state = state;
        value = null;
    }


    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public ListBoxObjectItem(T value, String text, boolean checked, boolean selectable) {
        super( text, checked, selectable);
        this.value = value;
    }

    public ListBoxObjectItem(T value, SpannedString label, SpannedString subLabel, boolean checked, int indent, int helpRes, int iconRes) {
        super(label, subLabel, checked, indent, -1, helpRes, iconRes);
        this.value = value;
    }

    public ListBoxObjectItem(T value, String label, boolean checked, int indent, int helpRes, int iconRes) {
        // With a null subLabel, getLabel falls back to this label.
        super(SpannedString.valueOf(label), null, checked, indent, -1, helpRes, iconRes);
        this.value = value;
    }

    public ListBoxObjectItem(T value, SpannedString label, boolean checked, int indent, int helpRes, int iconRes) {
        super(label, null, checked, indent, -1, helpRes, iconRes);
        this.value = value;
    }

    public ListBoxObjectItem(T value, String label, boolean checked, CommandParam param, int helpRes, int iconRes) {
        // The parameter's background and text colour go into the indent and level slots of the
        // text-item constructor, in that order.
        super(SpannedString.valueOf(label), null, checked, param.getBackground(), param.getTextColor(), helpRes, iconRes);
        this.value = value;
    }


    public ListBoxObjectItem(T value, SpannedString label, boolean checked, CommandParam param, int indent, int helpRes, int iconRes) {
        // Here the given indent is kept, and only the text colour is passed on, in the level slot.
        super(label, null, checked, indent, param.getTextColor(), helpRes, iconRes);
        this.value = value;
    }

    public ListBoxObjectItem(T value, String text, int backgroundRes, SpannedString label, boolean checked, int indent, int helpRes, int icon) {
        // The text and backgroundRes become the category header shown above the row, while label
        // is the row text.
        super(text, backgroundRes, label, checked, indent, -1, helpRes, icon);
        this.value = value;
    }

    public ListBoxObjectItem(T value, String text, int backgroundRes, SpannedString label, boolean checked, CommandParam param, int helpRes, int iconRes) {
        super(text, backgroundRes, label, checked, param.getBackground(), param.getTextColor(), helpRes, iconRes);
        this.value = value;
    }
}
