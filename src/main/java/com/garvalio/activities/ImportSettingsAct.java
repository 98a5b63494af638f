/*
 * Lets the user choose how imported entries are applied: create a new form, or use an existing
 * form by appending, replacing on a matching field, clearing first, or copying its layout. The
 * starting choices arrive as intent extras, and onCreate uses them to set the radio buttons and
 * labels. Radio clicks set the mode and enable or disable the sub-options, and the pick buttons
 * open dialogs to choose the form and the matching field. The title bar action checks what the
 * mode requires and returns the same extra keys with RESULT_OK.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.DatabaseManager;
import com.garvalio.dialogs2.PickValueDialog;
import com.garvalio.grouplist.GroupListItem;
import com.garvalio.grouplist.ListLoaders;
import com.garvalio.grouplist.SelectAdapter;

public class ImportSettingsAct extends BasePermissionActivity {


    /**
     * The name travels through extras as toString and valueOf. describe puts formName and matchKey
     * into the HTML unescaped, so any markup in them becomes part of the rendered text.
     */
    public enum ImportMode {
        CREATE_NEW,
        APPEND_TO,
        REPLACE_TO,
        TRUNCATE_TO,
        COPY_FROM;


        public Spanned toSpanned(String formName, String matchKey) {
            return Html.fromHtml(describe(formName, matchKey));
        }

        public String describe(String formName, String matchKey) {
            switch (this) {
            case CREATE_NEW:
                return "Create a <b>New</b> form from list.";
            case APPEND_TO:
                return "Add entries to <b>" + formName + "</b>.";
            case REPLACE_TO:
                return "Add or Replace matching entries in <b>" + formName + "</b> that match <b>" + matchKey + "</b>.";
            case TRUNCATE_TO:
                return "Clear all and add entries to <b>" + formName + "</b>.";
            case COPY_FROM:
                return "Create new form using <b>" + formName + "</b> layout.";
            }
            return "Something is broken";
        }
    }

    /**
     * Stays CREATE_NEW when the mode extra is missing or empty. An unknown name makes valueOf
     * throw in onCreate.
     */
    private ImportMode mode = ImportMode.CREATE_NEW;
    private String formName;
    /**
     * Key of the chosen form. The pick-key button works only while it is set, and onPickKey looks
     * the form up by it.
     */
    private String formGuid;
    /**
     * Key of the matching field, required for REPLACE_TO. fieldItemName is the secondary label
     * shown beside it.
     */
    private String fieldName;
    private String fieldItemName;
    private GroupAccess groupAccess;

    /**
     * Disabling also unchecks the button, so a disabled option can never stay selected.
     */
    private void setRadioEnabled(int viewId, boolean isEnabled) {
        RadioButton rb = (RadioButton) findViewById(viewId);
        rb.setEnabled(isEnabled);
        if (!isEnabled) {
            rb.setChecked(false);
        }
    }

    /**
     * An empty or null key clears fieldName and restores the default label. The label shows both
     * names only when they differ. Example: key "sku" with item name "Item code" reads "Matching
     * on sku (Item code)".
     */
    private void setMatchingKey(String fieldKey) {
        if (!TextUtils.isEmpty(fieldKey)) {
            fieldName = fieldKey;
            if (fieldKey.equals(fieldItemName)) {
                ((Button) findViewById(ViewIds.import_pick_key)).setText(Html.fromHtml(
                        "Matching on <b>" + fieldName + "</b>"));
            } else {
                ((Button) findViewById(ViewIds.import_pick_key)).setText(Html.fromHtml(
                        "Matching on <b>" + fieldName + "</b> (" + fieldItemName + ")"));
            }

        } else {
            fieldName = null;
            ((Button) findViewById(ViewIds.import_pick_key)).setText(ResourceIds.import_pick_key);
        }
    }

    private void showFormName(String formKey) {
        // Kept in the field because onTitlebarActionClick checks formName and returns it.
        formName = formKey;
        ((Button) findViewById(ViewIds.import_pick_form)).setText(Html.fromHtml(
                "Using Form <b>" + formName + "</b>"));
    }

    /**
     * Disable selecting Pick Key if we have no pick key list to pick from
     */
    private void updatePickKeyEnabled() {
        RadioButton importReplace = (RadioButton) findViewById(ViewIds.import_replace_entries);
        Button pickKey = ((Button) findViewById(ViewIds.import_pick_key));
        // Example: replace is enabled and checked but no form is picked yet, so the button stays
        // disabled until onPickForm sets formGuid.
        pickKey.setEnabled(importReplace.isEnabled() &&
                importReplace.isChecked() &&
                !TextUtils.isEmpty(formGuid));
    }

    private void setReplaceEnabled(boolean isEnabled) {
        RadioButton rb = (RadioButton) findViewById(ViewIds.import_replace_entries);
        rb.setEnabled(isEnabled);
        if (!isEnabled) {
            rb.setChecked(false);
        }
        updatePickKeyEnabled();
    }

    /**
     * Every sub-option depends on the use-existing radio. Unchecking it disables the sub-options
     * and clears their checks. setReplaceEnabled also refreshes the pick-key button after the
     * replace radio changes.
     */
    private void refreshModeControls() {
        boolean isEnabled = ((RadioButton) findViewById(ViewIds.import_use_existing)).isChecked();
        ((Button) findViewById(ViewIds.import_pick_form)).setEnabled(isEnabled);
        setRadioEnabled(ViewIds.import_add_entries, isEnabled);
        setReplaceEnabled(isEnabled);
        setRadioEnabled(ViewIds.import_use_layout, isEnabled);
        setRadioEnabled(ViewIds.import_clear_old, isEnabled);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(ViewIds2.import_settings);

        Intent intent = getIntent();
        String mode = intent.getStringExtra("ImportSettingsAct.mode");
        if (!TextUtils.isEmpty(mode)) {
            this.mode = ImportMode.valueOf(mode);
        }
        formName = intent.getStringExtra("ImportSettingsAct.formName");
        formGuid = intent.getStringExtra("formGuid");

        fieldName = intent.getStringExtra("ImportSettingsAct.fieldName");
        fieldItemName = intent.getStringExtra("ImportSettingsAct.fieldItemName");
        groupAccess = intent.getParcelableExtra("groupAccess");
        // The label is shown only when both name and guid came in, but formName keeps the extra's
        // value either way and is what the validation checks.
        if (!TextUtils.isEmpty(formName) && !TextUtils.isEmpty(formGuid)) {
            showFormName(formName);
        }

        if (!TextUtils.isEmpty(fieldName) && !TextUtils.isEmpty(fieldItemName)) {
            setMatchingKey(fieldName);
        }

        // The mode's sub-option is checked before refreshModeControls, which leaves checks alone
        // on enabled buttons, so the restored choice survives.
        switch (this.mode) {
        case CREATE_NEW:
            ((RadioButton) findViewById(ViewIds.import_create_new)).setChecked(true);
            break;
        case APPEND_TO:
            ((RadioButton) findViewById(ViewIds.import_use_existing)).setChecked(true);
            ((RadioButton) findViewById(ViewIds.import_add_entries)).setChecked(true);
            break;
        case REPLACE_TO:
            ((RadioButton) findViewById(ViewIds.import_use_existing)).setChecked(true);
            ((RadioButton) findViewById(ViewIds.import_replace_entries)).setChecked(true);
            break;
        case TRUNCATE_TO:
            ((RadioButton) findViewById(ViewIds.import_use_existing)).setChecked(true);
            ((RadioButton) findViewById(ViewIds.import_clear_old)).setChecked(true);
            break;
        case COPY_FROM:
            ((RadioButton) findViewById(ViewIds.import_use_existing)).setChecked(true);
            ((RadioButton) findViewById(ViewIds.import_use_layout)).setChecked(true);
            break;
        }

        refreshModeControls();
    }

    /**
     * On confirm, picking a different form clears the matching key, since it belonged to the old
     * form. Cancelling leaves everything unchanged.
     */
    public void onPickForm(View v) {
        PickValueDialog.FormPickListener listener = new PickValueDialog.FormPickListener() {
            @Override
            public void onFormPicked(boolean isConfirmed, FormAccess access, String title, String readableKey) {
                if (isConfirmed) {
                    String guid = access.formAccess;
                    if (!guid.equals(formGuid)) {
                        // Another form was picked, so the matching key no longer applies
                        fieldItemName = null;
                        setMatchingKey(null);
                    }
                    showFormName(title);
                    formGuid = guid;
                    updatePickKeyEnabled();
                }
            }
        };

        PickValueDialog.showFormPicker(this, DatabaseManager.getInstance().getSource(), listener);
    }

    public void onPickKey(View v) {
        // Looks the form up in the groupAccess from the intent extra. If it is not found, the
        // button does nothing.
        FormAccess formAccess = groupAccess.findForm(formGuid);
        if (formAccess != null) {
            ListLoaders.loadFormChoices(this, formAccess, null, true, false, null, new SelectAdapter.ResultCallback() {
                @Override
                public void onResult(SelectAdapter result, int count) {
                    new PickValueDialog(
                            ImportSettingsAct.this,
                            ResourceIds.selectField,
                            -1,
                            result,
                            new PickValueDialog.ValuePickListener() {
                                @Override
                                public void onValuePicked(boolean isConfirmed, GroupListItem item) {
                                    if (isConfirmed) {
                                        // Stored before setMatchingKey so the label compares the
                                        // new key against the new item name.
                                        fieldItemName = item.getSubLabel2();
                                        setMatchingKey(item.getSubLabel().toString());
                                    }
                                }
                            }
                    ).show();
                }
            });
        }
    }

    /**
     * The first refresh applies the new radio state. Choosing use-existing also checks add-entries
     * and refreshes again, which makes APPEND_TO the default. Clicking a sub-option only changes
     * the mode.
     */
    public void onRadioButton(View v) {
        refreshModeControls();

        int id = v.getId();
        if (id == ViewIds.import_create_new) {
            refreshModeControls();
            this.mode = ImportMode.CREATE_NEW;
        } else if (id == ViewIds.import_use_existing) {
            ((RadioButton) findViewById(ViewIds.import_add_entries)).setChecked(true);
            refreshModeControls();
            this.mode = ImportMode.APPEND_TO;
        } else if (id == ViewIds.import_add_entries) {
            this.mode = ImportMode.APPEND_TO;
        } else if (id == ViewIds.import_replace_entries) {
            this.mode = ImportMode.REPLACE_TO;
        } else if (id == ViewIds.import_use_layout) {
            this.mode = ImportMode.COPY_FROM;
        } else if (id == ViewIds.import_clear_old) {
            this.mode = ImportMode.TRUNCATE_TO;
        }
    }

    public void onTitlebarActionClick(View v) {

        ScannerView scannerView;
        // check that they've already made the selection
        switch (mode) {
        case REPLACE_TO:
            if (TextUtils.isEmpty(formName)) {
                scannerView = (ScannerView) getApplication();
                scannerView.showToast(ResourceIds.lookupForm, Toast.LENGTH_SHORT);
                return;
            }
            if (TextUtils.isEmpty(fieldName)) {
                scannerView = (ScannerView) getApplication();
                scannerView.showToast(ResourceIds.lookupField, Toast.LENGTH_SHORT);
                return;
            }
            break;
        case TRUNCATE_TO:
        case APPEND_TO:
        case COPY_FROM:
            if (TextUtils.isEmpty(formName)) {
                scannerView = (ScannerView) getApplication();
                scannerView.showToast(ResourceIds.lookupForm, Toast.LENGTH_SHORT);
                return;
            }
            break;
        case CREATE_NEW:
            break;
        }

        // Reuses the launching intent, so extras not overwritten here, such as groupAccess, are
        // returned as well. fieldName and fieldItemName may be null.
        Intent retData = getIntent();
        retData.putExtra("ImportSettingsAct.mode", mode.toString());
        retData.putExtra("ImportSettingsAct.formName", formName);
        retData.putExtra("formGuid", formGuid);
        retData.putExtra("ImportSettingsAct.fieldName", fieldName);
        retData.putExtra("ImportSettingsAct.fieldItemName", fieldItemName);

        setResult(RESULT_OK, retData);
        finish();
    }
}
