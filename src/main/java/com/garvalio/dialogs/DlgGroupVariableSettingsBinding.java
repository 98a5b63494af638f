/*
 * Binds the views of the dlg_group_variable_settings layout, found by ID under a PopupViewLayout
 * root, into one object a dialog can use. inflate builds the layout without attaching it,
 * optionally adds it to the parent itself, then hands it to bind. bind looks up each expected view
 * in turn and throws on the first one that is absent. Only some of the looked-up views are kept as
 * public fields; the two value titles, the message and the title group are checked but discarded.
 */
package com.garvalio.dialogs;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.views.listBox.ListBox;

public final class DlgGroupVariableSettingsBinding {
    /**
     A reference to the root view.
     */
    private final PopupViewLayout root;

    /**
     The actionBack view.
     */
    public final ImageButton actionBack;

    /**
     The actionSave view.
     */
    public final ImageButton actionSave;

    /**
     The cbBackup view.
     */
    public final CheckBox cbBackup;

    /**
     The currentValue view.
     */
    public final EditText currentValue;

    /**
     The defaultValue view.
     */
    public final EditText defaultValue;

    /**
     The entryTypes view.
     */
    public final ListBox entryTypes;

    /**
     The separatorTitle view.
     */
    public final HelpTextView separatorTitle;

    /**
     The title view.
     */
    public final TextView title;

    /**
     * Takes every looked-up view in bind's order but stores only the root and the views exposed as
     * fields; currentTitle, defaultTitle, message, layout and titleGroup are accepted and dropped.
     */
    private DlgGroupVariableSettingsBinding(PopupViewLayout root, ImageButton actionBack, ImageButton actionSave, CheckBox cbBackup, HelpTextView currentTitle, EditText currentValue, HelpTextView defaultTitle, EditText defaultValue, ListBox entryTypes, TextView message, PopupViewLayout layout, HelpTextView separatorTitle, TextView title, RelativeLayout titleGroup) {
        this.root = root;
        this.actionBack = actionBack;
        this.actionSave = actionSave;
        this.cbBackup = cbBackup;
        this.currentValue = currentValue;
        this.defaultValue = defaultValue;
        this.entryTypes = entryTypes;
        this.separatorTitle = separatorTitle;
        this.title = title;
    }

    /**
     * Each lookup sets id before searching so that, after a break out of the labelled block, the
     * code below can name the view that was missing.
     */
    public static DlgGroupVariableSettingsBinding bind(View rootView) {
        int id;
        missingId: {
            id = ViewIds.actionBack;
            ImageButton actionBack = rootView.findViewById(id);
            if (actionBack == null) {
                break missingId;
            }

            id = ViewIds.actionSave;
            ImageButton actionSave = rootView.findViewById(id);
            if (actionSave == null) {
                break missingId;
            }

            id = ViewIds.cb_backup;
            CheckBox cbBackup = rootView.findViewById(id);
            if (cbBackup == null) {
                break missingId;
            }

            id = ViewIds.current_title;
            HelpTextView currentTitle = rootView.findViewById(id);
            if (currentTitle == null) {
                break missingId;
            }

            id = ViewIds.currentValue;
            EditText currentValue = rootView.findViewById(id);
            if (currentValue == null) {
                break missingId;
            }

            id = ViewIds.default_title;
            HelpTextView defaultTitle = rootView.findViewById(id);
            if (defaultTitle == null) {
                break missingId;
            }

            id = ViewIds.defaultValue;
            EditText defaultValue = rootView.findViewById(id);
            if (defaultValue == null) {
                break missingId;
            }

            id = ViewIds.entryTypes;
            ListBox entryTypes = rootView.findViewById(id);
            if (entryTypes == null) {
                break missingId;
            }

            id = ViewIds.message;
            TextView message = rootView.findViewById(id);
            if (message == null) {
                break missingId;
            }

            // The root is cast before the last three lookups, so a root of another type fails here
            // with ClassCastException before those IDs are checked.
            PopupViewLayout root = (PopupViewLayout) rootView;

            id = ViewIds.separatorTitle;
            HelpTextView separatorTitle = rootView.findViewById(id);
            if (separatorTitle == null) {
                break missingId;
            }

            id = ViewIds.title;
            TextView title = rootView.findViewById(id);
            if (title == null) {
                break missingId;
            }

            id = ViewIds.titleGroup;
            RelativeLayout titleGroup = rootView.findViewById(id);
            if (titleGroup == null) {
                break missingId;
            }

            // The root is passed twice, once as the stored root and once as the unused layout
            // argument.
            return new DlgGroupVariableSettingsBinding((PopupViewLayout) rootView, actionBack, actionSave, cbBackup, currentTitle, currentValue, defaultTitle, defaultValue, entryTypes, message, root, separatorTitle, title, titleGroup);
        }
        // Reached only through a break, with id holding the first ID whose view was not found; its
        // resource name goes into the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }

    /**
     * With no parent, the inflated root's XML layout parameters are not applied until it is added
     * to a container.
     */
    public static DlgGroupVariableSettingsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static DlgGroupVariableSettingsBinding inflate(LayoutInflater inflater, ViewGroup parent,
            boolean attachToParent) {
        // parent is passed only so its layout parameters shape the root; attaching is done by hand
        // afterwards, so a null parent with attachToParent true throws NullPointerException.
        View root = inflater.inflate(ViewIds2.dlg_group_variable_settings, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public PopupViewLayout getRoot() {
        return root;
    }
}
