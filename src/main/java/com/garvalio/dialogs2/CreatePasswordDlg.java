/*
 * A dialog that asks for a new password twice and returns it to OnPasswordCreatedListener once
 * both entries agree. On save, both fields are trimmed. If either is empty or they differ, a toast
 * is shown and the dialog stays open. Otherwise it dismisses and passes the entry through
 * SailUtils.md5String before the callback. Cancel and the back key report false with a null
 * password.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.SailUtils;

public class CreatePasswordDlg extends Dialog
{
	private final OnPasswordCreatedListener listener;

	private EditText password1Edit;
	private EditText password2Edit;
	
	public CreatePasswordDlg(Context context, OnPasswordCreatedListener _listener)
	{
		super(context, StyleIds.CustomDlg);
		
		setContentView(ViewIds2.dlg_create_password);

		listener = _listener;
		
		findViewById(ViewIds.actionSave).setOnClickListener(saveClickListener);
		findViewById(ViewIds.actionBack).setOnClickListener(cancelClickListener);
		
		password1Edit = (EditText)findViewById(ViewIds.password1);
		password2Edit = (EditText)findViewById(ViewIds.password2);
        setCanceledOnTouchOutside(false);
	}

	private View.OnClickListener saveClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Trimming means leading and trailing spaces never count, so " abc " and "abc" match.
			String password1 = password1Edit.getText().toString().trim();
			String password2 = password2Edit.getText().toString().trim();
			// The empty checks run first, so the toast names the first blank field rather than a
			// mismatch.
			if (TextUtils.isEmpty(password1)) {
				Toast.makeText(getContext(), ResourceIds.passwordEntry, Toast.LENGTH_SHORT).show();
				return;
			}
			if (TextUtils.isEmpty(password2)) {
				Toast.makeText(getContext(), ResourceIds.passwordMatching, Toast.LENGTH_SHORT).show();
				return;
			}
			// Only a match closes the dialog. The listener receives the SailUtils.md5String result
			// rather than the typed text.
			if (password1.equals(password2)) {
				dismiss();
				password1 = SailUtils.md5String(password1);
				listener.onResult(true, password1);
			}
			else {
				Toast.makeText(getContext(), ResourceIds.passwordsNotMatch, Toast.LENGTH_SHORT).show();
			}
		}
	};
	private View.OnClickListener cancelClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			dismiss();
			listener.onResult(false, null);
		}
	};

    @Override
    public void onBackPressed() {
        // Reuses the cancel path, so the listener is told false before the default back handling.
        cancelClickListener.onClick(null);
        super.onBackPressed();
    }

    public static interface OnPasswordCreatedListener {
		void onResult(boolean ok, String password);
	}
}
