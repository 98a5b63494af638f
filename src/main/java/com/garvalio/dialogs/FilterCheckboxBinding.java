/*
 * Builds a binding over the filter_checkbox layout, whose root is a PopupViewLayout, by inflating
 * it and then resolving each required view ID under that root. inflate never lets the inflater
 * attach; it adds the root to the parent itself when asked, then passes it to bind. bind stops at
 * the first lookup that returns null and throws with that view's resource name, so a layout
 * missing any one of the eleven IDs cannot produce an instance.
 */
package com.garvalio.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.PopupViewLayout;

/**
 * View binding for the filter_checkbox layout. Five views are stored as fields, but bind requires
 * every listed view to be present.
 */
public final class FilterCheckboxBinding {
    /**
     A reference to the root view.
     */
    private final PopupViewLayout root;

    /**
     The cbValue view.
     */
    public final CheckBox cbValue;

    /**
     The field_title view.
     */
    public final TextView fieldTitle;

    /**
     The filter_field_name view.
     */
    public final TextView filterFieldName;

    /**
     The help view.
     */
    public final TextView help;

    /**
     The varText view.
     */
    public final TextView varText;

    /**
     * Receives the three action buttons, the filter icon, the group variable button and the title
     * bar only to mirror bind's lookups; none of them is stored.
     */
    private FilterCheckboxBinding(PopupViewLayout root, ImageButton actionButton, ImageButton actionBack, ImageButton actionClear, CheckBox cbValue, TextView fieldTitle, TextView filterFieldName, ImageView filterIcon, ImageButton groupVariable, TextView help, PopupViewLayout layout, RelativeLayout titlebar, TextView varText) {
        this.root = root;
        this.cbValue = cbValue;
        this.fieldTitle = fieldTitle;
        this.filterFieldName = filterFieldName;
        this.help = help;
        this.varText = varText;
    }

    /**
     * id is assigned before each lookup so the error path after the labelled block reports the
     * exact view that failed.
     */
    public static FilterCheckboxBinding bind(View rootView) {
        int id;
        missingId: {
            id = ViewIds.action;
            ImageButton actionButton = rootView.findViewById(id);
            if (actionButton == null) {
                break missingId;
            }

            id = ViewIds.actionback;
            ImageButton actionBack = rootView.findViewById(id);
            if (actionBack == null) {
                break missingId;
            }

            id = ViewIds.actionclear;
            ImageButton actionClear = rootView.findViewById(id);
            if (actionClear == null) {
                break missingId;
            }

            id = ViewIds.cb_value;
            CheckBox cbValue = rootView.findViewById(id);
            if (cbValue == null) {
                break missingId;
            }

            id = ViewIds.field_title;
            TextView fieldTitle = rootView.findViewById(id);
            if (fieldTitle == null) {
                break missingId;
            }

            id = ViewIds.filter_field_name;
            TextView filterFieldName = rootView.findViewById(id);
            if (filterFieldName == null) {
                break missingId;
            }

            id = ViewIds.filtericon;
            ImageView filterIcon = rootView.findViewById(id);
            if (filterIcon == null) {
                break missingId;
            }

            id = ViewIds.groupVariable;
            ImageButton groupVariable = rootView.findViewById(id);
            if (groupVariable == null) {
                break missingId;
            }

            id = ViewIds.help;
            TextView help = rootView.findViewById(id);
            if (help == null) {
                break missingId;
            }

            // The root is cast after the help lookup; a root that is not a PopupViewLayout throws
            // ClassCastException before the titlebar and var_text IDs are checked.
            PopupViewLayout root = (PopupViewLayout) rootView;

            id = ViewIds.titlebar;
            RelativeLayout titlebar = rootView.findViewById(id);
            if (titlebar == null) {
                break missingId;
            }

            id = ViewIds.var_text;
            TextView varText = rootView.findViewById(id);
            if (varText == null) {
                break missingId;
            }

            // root fills both the stored root and the unused layout parameter.
            return new FilterCheckboxBinding(root, actionButton, actionBack, actionClear, cbValue, fieldTitle, filterFieldName, filterIcon, groupVariable, help, root, titlebar, varText);
        }
        // Only a break reaches here; id then holds the first ID whose view was not found.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * No parent means the root's XML layout parameters are not applied until it is added
     * somewhere.
     */
    public static FilterCheckboxBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static FilterCheckboxBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // Inflated with attach set to false so bind receives the layout root itself; when
        // attaching, parent must be non-null or addView throws NullPointerException.
        View root = inflater.inflate(ViewIds2.filter_checkbox, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public PopupViewLayout getRoot() {
        return root;
    }
}
