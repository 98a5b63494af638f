package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;

/**
 * Confirms an import. A new form ("com.garvalio.editname") gets its name here; an existing form
 * may be backed up first. Returns "com.garvalio.form_name" and "com.garvalio.backup".
 */
public class StartImportAct extends BasePermissionActivity {

    private boolean editName;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.start_import);

        Intent intent = getIntent();
        editName = intent.getBooleanExtra("com.garvalio.editname", false);
        ((TextView) findViewById(ViewIds.message)).setText(Html.fromHtml(intent.getStringExtra("com.garvalio.message")));
        ((EditText) findViewById(ViewIds.form_name)).setText(intent.getStringExtra("com.garvalio.form_name"));
        // A new form has nothing to back up; an existing one has no name to change.
        if (editName) {
            findViewById(ViewIds.backuplayout).setVisibility(View.GONE);
        } else {
            findViewById(ViewIds.formNamelayout).setVisibility(View.GONE);
        }
    }

    public void onTitlebarActionClick(View v) {
        Intent intent = getIntent();
        if (editName) {
            String name = ((EditText) findViewById(ViewIds.form_name)).getText().toString().trim();
            if (TextUtils.isEmpty(name)) {
                ((ScannerView) getApplication()).showToast(ResourceIds.ErrorNeedFormName, Toast.LENGTH_SHORT);
                return;
            }
            intent.putExtra("com.garvalio.form_name", name);
            intent.putExtra("com.garvalio.backup", false);
        } else {
            intent.putExtra("com.garvalio.backup", ((CheckBox) findViewById(ViewIds.cb_backup)).isChecked());
        }
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onTitlebarBackClick(View v) {
        finish();
    }
}
