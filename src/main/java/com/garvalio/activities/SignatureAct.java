package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FormRenderer;
import com.garvalio.forms.views.SignatureView;

/**
 * Full-screen signature capture for a signature field. The strokes go back as JSON under "sig",
 * with the field's "item.name".
 */
public class SignatureAct extends Activity {

    private static final int REQUEST_SIGNATURE = 17;

    private SignatureView signatureView;

    public static void open(Activity activity, String itemName, String signature) {
        Intent intent = new Intent(activity, SignatureAct.class);
        intent.putExtra("item.name", itemName);
        intent.putExtra("sig", signature);
        activity.startActivityForResult(intent, REQUEST_SIGNATURE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.signature_act);

        signatureView = (SignatureView) findViewById(ViewIds.signature);
        signatureView.setup(FormRenderer.getInstance());
        signatureView.setSignatureEnabled(true);
        signatureView.setSignature(getIntent().getStringExtra("sig"));
    }

    public void onClear(View v) {
        signatureView.clearSignature();
    }

    public void onTitlebarActionClick(View v) {
        final Intent intent = getIntent();
        intent.putExtra("sig", signatureView.getSignature());
        setResult(RESULT_OK, intent);
        finish();
    }
}
