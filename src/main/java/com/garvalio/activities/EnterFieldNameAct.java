package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;

/**
 * Names an import column of a new form. The name comes in and goes back under
 * "com.garvalio.field_name".
 */
public class EnterFieldNameAct extends BasePermissionActivity {

    private EditText nameText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.enter_field_name);

        nameText = (EditText) findViewById(ViewIds.field_name);
        nameText.setText(getIntent().getStringExtra("com.garvalio.field_name"));
        nameText.selectAll();
    }

    public void onTitlebarActionClick(View v) {
        String name = nameText.getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            ((ScannerView) getApplication()).showToast(ResourceIds.ToastEnterFieldName, Toast.LENGTH_SHORT);
            return;
        }
        Intent intent = getIntent();
        intent.putExtra("com.garvalio.field_name", name);
        setResult(RESULT_OK, intent);
        finish();
    }

    public void onTitlebarBackClick(View v) {
        finish();
    }
}
