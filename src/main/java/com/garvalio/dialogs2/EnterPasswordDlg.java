/*
 * A password gate for a protected group. showIfProtected looks up the group's stored password and
 * either shows this dialog or reports success at once. The dialog passes the trimmed entry through
 * SailUtils.md5String and compares it with the stored value. A match dismisses and reports true; a
 * mismatch shows a toast and keeps the dialog open. The back button and the back key report false.
 */
package com.garvalio.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.database.GroupStore;

public class EnterPasswordDlg extends Dialog
{
	private final OnPasswordEnteredListener listener;

	private EditText passwordEdit;
	
	/**
	 * showIfProtected only passes a non-empty value. equals is called on this field, so a null
	 * would throw on save.
	 */
	private String storedPassword;
	
	public EnterPasswordDlg(Context context, String _storedPassword, OnPasswordEnteredListener _listener)
	{
		super(context, StyleIds.CustomDlg);
		
		setContentView(ViewIds2.dlg_enter_password);

		FormRenderer r = FormRenderer.getInstance();
		TextView tv = (TextView)findViewById(ViewIds.message);
		// The message is HTML from a string resource, with inline images resolved by the
		// FormRenderer image getter.
		tv.setText(Html.fromHtml(context.getString(ResourceIds.enterPw), r.getImageGetter(), null));

		// The handlers are created before listener and storedPassword are assigned. This works
		// because they read the fields only when clicked, which happens after the constructor
		// finishes.
		findViewById(ViewIds.actionBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				dismiss();
				listener.onResult(false);
			}
		});
		findViewById(ViewIds.actionSave).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String password1 = passwordEdit.getText().toString().trim();
				// The comparison is between processed values, so the stored string must come from
				// the same SailUtils.md5String step, as in CreatePasswordDlg.
				password1 = SailUtils.md5String(password1);
				if (storedPassword.equals(password1)) {
					dismiss();
					listener.onResult(true);
				}
				else {
					Toast.makeText(getContext(), ResourceIds.passwordNotValid, Toast.LENGTH_SHORT).show();
				}
			}
		});

		storedPassword = _storedPassword;
		listener = _listener;

		passwordEdit = (EditText)findViewById(ViewIds.password1);
        setCanceledOnTouchOutside(false);
	}

	public static void showIfProtected(Context context, GroupAccess groupAccess, 
        OnPasswordEnteredListener listener) {
		String storedPassword = GroupStore.getPassword(groupAccess);

		// An empty or null stored password means the group is unprotected, so the caller proceeds
		// without a dialog.
		if (!TextUtils.isEmpty(storedPassword)) {
			EnterPasswordDlg dlg = new EnterPasswordDlg(context, storedPassword, listener);
			dlg.show();
		}
		else {
			listener.onResult(true);
		}
	}

    @Override
    public void onBackPressed() {
        // The listener is told false before the default back handling closes the dialog.
        listener.onResult(false);
        super.onBackPressed();
    }

    public static interface OnPasswordEnteredListener {
		void onResult(boolean ok);
	}
}
