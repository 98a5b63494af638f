/*
 * An editor dialog for a group variable's settings: entry type, default value, current value and a
 * backup flag. These are returned through a Kotlin Function5 callback. Callers construct it with
 * the callback, then call bind with a FormEntry. bind loads the values, shows the variable name in
 * the message and fills the entry-type picker, whose choice is tracked in selectedEntryType. Save
 * dismisses and invokes the callback with true and the live Editables; cancel and back pass false
 * and nulls.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.adapters.FormatListAdapter;
import com.garvalio.dialogs.DlgGroupVariableSettingsBinding;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import kotlin.Unit;
import kotlin.jvm.functions.Function5;

public final class GroupVariableDlg extends Dialog {
    /**
     * Set by bind from the FormEntry and replaced on each picker selection. It stays null if bind
     * was never called, and save then reports a null type.
     */
    private EntryFormat selectedEntryType;
    private final DlgGroupVariableSettingsBinding binding;

    /**
     * Declared before listener, but it reads that field only when clicked, after the constructor
     * has assigned it.
     */
    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            dismiss();
            Function5<Boolean, EntryFormat, CharSequence, CharSequence, Boolean, Unit> callback = listener;
            Boolean ok = true;
            EntryFormat entryType = selectedEntryType;
            EditText defaultValueEdit = binding.defaultValue;
            Editable defaultValue = defaultValueEdit.getText();
            EditText currentValueEdit = binding.currentValue;
            Editable currentValue = currentValueEdit.getText();
            CheckBox backupBox = binding.cbBackup;
            // The callback receives the current value before the default value, the reverse of the
            // order the fields are read above. Both are the live Editables, not String copies.
            callback.invoke(ok, entryType, currentValue, defaultValue, backupBox.isChecked());
        }
    };
    private final Function5<Boolean, EntryFormat, CharSequence, CharSequence, Boolean, Unit> listener;

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public final void onClick(View view) {
            dismiss();
            Function5<Boolean, EntryFormat, CharSequence, CharSequence, Boolean, Unit> callback = listener;
            Boolean notOk = false;
            // Cancel passes false for both the ok flag and the backup flag, with a null type and
            // null values.
            callback.invoke(notOk, null, null, null, notOk);
        }
    };

    @SuppressWarnings("unchecked")
    public GroupVariableDlg(Context context,
            Function5<? super Boolean, ? super EntryFormat, ? super CharSequence, ? super CharSequence, ? super Boolean, Unit> onSettingsListener) {
        super(context, StyleIds.CustomDlg);
        // The cast drops the wildcards so invoke can take concrete types. Every call passes values
        // of these types, which the ? super bounds accept.
        this.listener = (Function5<Boolean, EntryFormat, CharSequence, CharSequence, Boolean, Unit>) onSettingsListener;
        this.binding = DlgGroupVariableSettingsBinding.inflate(this.getLayoutInflater());
        this.setContentView(this.binding.getRoot());
        this.setTitleText(ResourceIds.groupVariableTitle);
        this.binding.separatorTitle.setText(ResourceIds.varTypeTitle);
        this.binding.actionSave.setOnClickListener(this.okClickListener);
        this.binding.actionBack.setOnClickListener(this.cancelClickListener);
        this.setCanceledOnTouchOutside(false);
    }

    private final void showMessage(String message) {
        // Formats the message resource with an empty argument. The name, context, offset 0 and
        // this text then go to SpannableTextKt.insertVariableSpan before being shown.
        Editable text = Editable.Factory.getInstance()
            .newEditable(this.getContext().getString(ResourceIds.groupVariableMessage, ""));
        Context context = this.getContext();
        SpannableTextKt.insertVariableSpan(message, context, 0, text);
        View messageView = this.findViewById(ViewIds.message);
        ((TextView)messageView).setText(text);
    }

    public final GroupVariableDlg setTitleText(int title) {
        this.binding.title.setText(title);
        return this;
    }

    public final GroupVariableDlg bind(FormEntry groupVariable) {
        ListBox entryTypes = this.binding.entryTypes;
        this.selectedEntryType = groupVariable.getEntryType();
        String defaultValue = groupVariable.getDefaultValue();
        // An empty or null value leaves the edit field as inflated instead of writing an empty
        // string.
        if (!TextUtils.isEmpty(defaultValue)) {
            this.binding.defaultValue.setText(defaultValue);
        }

        String currentValue = groupVariable.getCurrentValue();
        if (!TextUtils.isEmpty(currentValue)) {
            this.binding.currentValue.setText(currentValue);
        }

        CheckBox backupBox = this.binding.cbBackup;
        backupBox.setChecked(groupVariable.getBackupValue());
        showMessage(groupVariable.getName());
        // The picker starts at the entry's own type and every item is selectable. Each selection
        // replaces selectedEntryType, so save reports the latest choice.
        entryTypes.setContent(FormatListAdapter.createFormatPicker(this.getContext(), this.selectedEntryType,
                new ListBox.ItemSelectionListener<ListBoxObjectItem<EntryFormat>>() {
            @Override
            public void onItemSelected(View view, int index, ListBoxObjectItem<EntryFormat> item) {
                GroupVariableDlg.this.selectedEntryType = item.getValue();
            }

            @Override
            public boolean onItemSelectable(View view, int index, ListBoxObjectItem<EntryFormat> item) {
                return true;
            }
        }));
        return this;
    }

    @Override
    public void onBackPressed() {
        // Routes the back key through cancel, so the callback is told false before the default
        // handling.
        this.cancelClickListener.onClick(null);
        super.onBackPressed();
    }
}
