/*
 * Lets the user edit an AlertParam's title, message and button labels, then returns the edited
 * object. startAlertBuilder passes the param as a parcelable extra, and onCreate fills the fields
 * from it and wires the controls. Tapping the ok or cancel button opens a ChangeNameDlg to rename
 * that label, and the okOnly and okCancel radio buttons hide or show the cancel button. actionOk
 * writes everything back into the param and returns it with RESULT_OK, while actionBack returns
 * RESULT_CANCELED.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.dialogs2.ChangeNameDlg;
import com.garvalio.o.param.AlertParam;

public class AlertBuilderAct extends Activity {

    /**
     * The param from the launching intent; actionOk mutates this same object and sends it back.
     */
    private AlertParam alert;

    /**
     * The edited param comes back in onActivityResult under the "alertParam" extra, with the given
     * request ID.
     */
    public static void startAlertBuilder(Activity activity, AlertParam param, int requestId) {
        Intent intent = new Intent(activity, AlertBuilderAct.class);
        intent.putExtra("alertParam", param);
        activity.startActivityForResult(intent, requestId);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.alert_builder);
        this.alert = getIntent().getParcelableExtra("alertParam");

        TextView message = (TextView)findViewById(ViewIds.message);
        message.setText(Html.fromHtml(getString(ResourceIds.create_alert)));
        final EditText titleEdit = (EditText)findViewById(ViewIds.alertTitle);
        final EditText messageEdit = (EditText)findViewById(ViewIds.alertMessage);
        final Button okButton = (Button)findViewById(ViewIds.ok);
        final Button cancelButton = (Button)findViewById(ViewIds.cancel);
        findViewById(ViewIds.actionOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Title and message are trimmed and may be empty; only the ok label is required.
                String title = titleEdit.getText().toString().trim();
                String message = messageEdit.getText().toString().trim();
                // Always require ok button
                String okTxt = okButton.getText().toString().trim();
                // A blank ok label shows a toast and keeps the screen open, returning nothing.
                if (TextUtils.isEmpty(okTxt)) {
                    Toast.makeText(AlertBuilderAct.this, ResourceIds.okButtonNeedsValue, Toast.LENGTH_SHORT).show();
                    return;
                }
                String cancelTxt = cancelButton.getText().toString().trim();
                // Ok-only drops the cancel label, so the saved param has a null cancel button
                // whatever the cancel button shows.
                if (((RadioButton)findViewById(ViewIds.okOnly)).isChecked()) {
                    cancelTxt = null;
                }
                // Reuses the launching intent so the result keeps its extras, with alertParam
                // overwritten by the edited one.
                Intent intent = getIntent();
                alert.setValues(title, message, okTxt, cancelTxt);
                intent.putExtra("alertParam", alert);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        titleEdit.setText(alert.getTitle());
        messageEdit.setText(alert.getMessage());
        findViewById(ViewIds.actionBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        ((RadioButton)findViewById(ViewIds.okCancel)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                // Ignores the unchecking event, so only the newly chosen option's listener changes
                // the cancel button's visibility.
                if (selected) {
                    findViewById(ViewIds.cancel).setVisibility(View.VISIBLE);
                }
            }
        });
        ((RadioButton)findViewById(ViewIds.okOnly)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
                if (selected) {
                    findViewById(ViewIds.cancel).setVisibility(View.GONE);
                }
            }
        });
        if (!TextUtils.isEmpty(alert.getCancelButton())) {
            ((RadioButton)findViewById(ViewIds.okOnly)).setChecked(true);
        }
        String ok = alert.getOkButton();
        // An empty label in the param keeps the layout's default text.
        if (!TextUtils.isEmpty(ok)) {
            okButton.setText(ok);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens with the current label. When update is false, or the entry is
                // blank after trimming, the label is left unchanged.
                ChangeNameDlg dlg = new ChangeNameDlg(AlertBuilderAct.this, new ChangeNameDlg.OnNameChangedListener() {
                    @Override
                    public void onResult(boolean update, CharSequence newName) {
                        if (update && !TextUtils.isEmpty(newName.toString().trim())) {
                            okButton.setText(newName);
                        }
                    }
                });
                dlg.setTitle(ResourceIds.changeButtonName);
                dlg.setValueInfo(ResourceIds.enterOkName, ResourceIds.enterOkNameHelp, okButton.getText().toString(),
                                 ResourceIds.enterButtonName);
                dlg.show();
            }
        });
        String cancel = alert.getCancelButton();
        if (!TextUtils.isEmpty(cancel)) {
            cancelButton.setText(cancel);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same rename flow as the ok button, using the stop-name prompts.
                ChangeNameDlg dlg = new ChangeNameDlg(AlertBuilderAct.this, new ChangeNameDlg.OnNameChangedListener() {
                    @Override
                    public void onResult(boolean update, CharSequence newName) {
                        if (update && !TextUtils.isEmpty(newName.toString().trim())) {
                            cancelButton.setText(newName);
                        }
                    }
                });
                dlg.setTitle(ResourceIds.changeButtonName);
                dlg.setValueInfo(ResourceIds.enterStopName, ResourceIds.enterStopNameHelp, cancelButton.getText().toString(),
                                 ResourceIds.enterButtonName);
                dlg.show();
            }
        });
        // Runs after every listener is attached and settles the starting option, overriding any
        // earlier check: ok-only when the param has an ok label but no cancel label, otherwise
        // ok-and-cancel. A state change runs the listeners above, which set the cancel button's
        // visibility.
        if (!TextUtils.isEmpty(alert.getOkButton()) && TextUtils.isEmpty(alert.getCancelButton())) {
            ((RadioButton)findViewById(ViewIds.okOnly)).setChecked(true);
        } else {
            ((RadioButton)findViewById(ViewIds.okCancel)).setChecked(true);
        }
    }
}
