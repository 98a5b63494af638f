/*
 * Builds a home-screen shortcut intent for a form from a settings dialog. show2 creates the dialog
 * with an adapter listener. The dialog lets the user pick a launch mode, title, icon and optional
 * password, and reports them through OnSettingsResultListener. The adapter passes them to
 * buildShortcutIntent, which builds an ACTION_CREATE_SHORTCUT intent and hands it to
 * OnShortcutResultListener. Icon choice flows through IconClickListener and IconPickCallback,
 * which write the package-private iconRes field and refresh the icon view. A touch outside, the
 * back button and the back key all report false with no intent.
 */
package com.garvalio.dialogs2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.activities.FormListChartAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.LaunchCmdsAct;
import com.garvalio.adapters.IconListAdapter;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormAccess;
import com.garvalio.database.FormStore;

public class FormShortcutDlg extends Dialog
{
	/**
	 * Assigned last in the constructor. The cancel and save handlers read it only when fired,
	 * which is after construction.
	 */
	private OnSettingsResultListener listener;
    /**
     * Loaded from FormStore. When true, saving needs two matching, non-empty passwords.
     */
    private boolean passwordRequired;

    private EditText titleEdit;
    private EditText password1Edit;
    private EditText password2Edit;

    /**
     * Starts as the stored icon's drawable id; IconPickCallback overwrites it after a pick. A
     * value of -1 means the default form icon is shown and used.
     */
    int iconRes;  // id of icon drawable

	private FormShortcutDlg(final Activity activity, final FormAccess access,
        final String formTitle, OnSettingsResultListener _listener)
	{
		super(activity, StyleIds.CustomDlgNoDim);

		setContentView(ViewIds2.dlg_form_shortcut);
        setCanceledOnTouchOutside(true);

        titleEdit = (EditText)findViewById(ViewIds.shortcutTitle);
        titleEdit.setText(formTitle);

        // If stored launch commands exist, the commands option is selected and the entry and list
        // options are hidden. Otherwise entry is preselected and the commands option is hidden,
        // leaving entry and list.
        org.json.JSONObject launchCmds = FormStore.getShortcutCommand(access);
        if (launchCmds != null) {
            ((RadioButton)findViewById(ViewIds.launchCommands)).setChecked(true);
            findViewById(ViewIds.launchEntry).setVisibility(View.GONE);
            findViewById(ViewIds.launchList).setVisibility(View.GONE);
        }
        else {
            RadioButton entry = ((RadioButton)findViewById(ViewIds.launchEntry));
            entry.setChecked(true);
            findViewById(ViewIds.launchCommands).setVisibility(View.GONE);
        }

        // A touch outside cancels the dialog, and this reports false. The back key goes through
        // onBackPressed instead.
        OnCancelListener cancelListener = new OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                listener.onResult(false, false, false, -1, null, null);
            }
        };
        setOnCancelListener(cancelListener);

        findViewById(ViewIds.actionBack).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The back button shares the back-key path, so both report false once and dismiss.
                onBackPressed();
            }
        });

        findViewById(ViewIds.actionSave).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // On failure, validatePasswords shows its own toast and the dialog stays open.
                if (validatePasswords(passwordRequired)) {
                    String password = password1Edit.getText().toString().trim();
                    // An empty password becomes null, so buildShortcutIntent adds no password
                    // extra.
                    if (!TextUtils.isEmpty(password)) {
                        password = SailUtils.md5String(password);
                    }
                    else {
                        password = null;
                    }

                    String title = titleEdit.getText().toString().trim();
                    // A blank title falls back to the form title passed in.
                    if (TextUtils.isEmpty(title)) {
                        title = formTitle;
                    }

                    // When neither the commands nor the entry option is checked,
                    // buildShortcutIntent targets the chart list activity.
                    listener.onResult(true,
                        ((RadioButton)findViewById(ViewIds.launchCommands)).isChecked(),
                        ((RadioButton)findViewById(ViewIds.launchEntry)).isChecked(),
                        iconRes, title, password);
                    dismiss();
                }
            }
        });

        // show2 replaces this text right after construction with a localized message that includes
        // the form title.
        setMessage("Settings for Form Shortcut.");

        // Maps the stored icon name to a drawable id. The -1 check below shows the default form
        // icon when no id is found.
        iconRes = IconListAdapter.findIconResource(FormStore.getIconRes(access)); // current icon
        ImageView iconButton = ((ImageView)findViewById(ViewIds.iconButton));
        if (iconRes == -1) {
            iconButton.setImageResource(DrawableIds.ic_form);
        }
        else {
            iconButton.setImageResource(iconRes);
        }


        // Tapping the icon area opens the icon picker. A successful pick updates iconRes and this
        // button's image.
        findViewById(ViewIds.iconGroup).setOnClickListener(new IconClickListener(this, activity, iconButton));

        password1Edit = (EditText)findViewById(ViewIds.password1);
        password2Edit = (EditText)findViewById(ViewIds.password2);

        // When set, the label switches to the required text in red, and validatePasswords then
        // enforces entry.
        passwordRequired = FormStore.hasShortcutPwFlag(access);
        TextView tv = (TextView)findViewById(ViewIds.passwordRequired);
        if (passwordRequired) {
            tv.setText(ResourceIds.passwordRequred);
            tv.setTextColor(Color.RED);
        }

		listener = _listener;
	}

    /**
     * Wraps sresult so the dialog's settings become a shortcut intent. ok is true only when
     * buildShortcutIntent returned an intent, and any cancel reports false with null.
     */
    public static void show2(final Activity activity, final FormAccess access, final String dbName,
            final String title, final OnShortcutResultListener sresult)
	{
		FormShortcutDlg.OnSettingsResultListener listener = new FormShortcutDlg.OnSettingsResultListener() {
			public void onResult(boolean ok, boolean launchCmds, boolean launchEntry,
				int iconRes, String title, String password) {
				if (ok) {
					// create shortcut
					Intent shortcutIntent = buildShortcutIntent(activity, access, title, dbName, 
						launchCmds, launchEntry, password, iconRes);
					sresult.onResult(shortcutIntent != null, shortcutIntent);
				}
				else {
					sresult.onResult(false, null);
				}
			}
		};
		
		FormShortcutDlg dlg = new FormShortcutDlg(activity, access, title, listener);
		dlg.setMessage(activity.getString(ResourceIds.howToLaunch, title));
		dlg.show();
	}
	
	/**
	 * Picks the target activity by launch mode: commands uses LaunchCmdsAct with a custom action,
	 * entry uses FormRunAct with ACTION_EDIT, and the rest use FormListChartAct with ACTION_VIEW.
	 * It shows a toast and returns null when the access gives an empty JSON string.
	 */
	private static Intent buildShortcutIntent(Context context, FormAccess access, String title,
			String dbname, boolean launchCmds, boolean launchEntry, String password, int iconRes) 
	{
		Intent shortcutIntent = new Intent(Intent.ACTION_CREATE_SHORTCUT);
	    Intent in; 
		if (launchCmds) {
	        in = new Intent("android.intent.action.LAUNCH_CMDS");
	        in.setClassName(context, LaunchCmdsAct.class.getName());
		}
		else if (launchEntry) {
			in = new Intent(Intent.ACTION_EDIT);
			in.setClassName(context, FormRunAct.class.getName());
		}
		else {
			in = new Intent(Intent.ACTION_VIEW);
			in.setClassName(context, FormListChartAct.class.getName());
		}
		// NEW_TASK together with MULTIPLE_TASK makes each launch start in a new task, even if one
		// for this activity already exists.
		in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
		String s = access.toJsonString();
		if (TextUtils.isEmpty(s)) {
			Toast.makeText(context, ResourceIds.failedCreatingShortcut, Toast.LENGTH_SHORT).show();
			return null;
		}
        
        // The target receives the form access both as full JSON and as its formAccess field, plus
        // the database name and, if set, the processed password.
        in.putExtra("formAccessJson", s);
        in.putExtra("formGuid", access.formAccess);

        in.putExtra("com.sailform.dbname", dbname);
        if (!TextUtils.isEmpty(password))
            in.putExtra("password", password);

        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, in);
		shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
		// A value of -1 falls back to the default form icon; otherwise the picked or stored
		// drawable id is used.
		if (iconRes == -1) {
            Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, DrawableIds.ic_form);
            shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		}
		else {
			Intent.ShortcutIconResource iconResource = Intent.ShortcutIconResource.fromContext(context, iconRes);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
		    
		}
		return shortcutIntent;
	}

    /**
     * Both filled and equal passes; both filled and different fails. When required, an empty field
     * fails, with the toast naming the first empty one. When not required, both empty passes, and
     * exactly one filled fails as a mismatch.
     */
    private boolean validatePasswords(boolean required)
    {
        String password1 = password1Edit.getText().toString().trim();
        String password2 = password2Edit.getText().toString().trim();
        if (!TextUtils.isEmpty(password1) && !TextUtils.isEmpty(password2)) {
            if (!password1.equals(password2)) {
                Toast.makeText(getContext(), ResourceIds.passwordsNotMatch, Toast.LENGTH_SHORT).show();
                return false;
            }
        }
        else if (required) {
            if (TextUtils.isEmpty(password1)) {
                Toast.makeText(getContext(), ResourceIds.passwordEntry, Toast.LENGTH_SHORT).show();
                return false;
            }
            if (TextUtils.isEmpty(password2)) {
                Toast.makeText(getContext(), ResourceIds.passwordMatching, Toast.LENGTH_SHORT).show();
                return false;
            }
            Toast.makeText(getContext(), ResourceIds.passwordsNotMatch, Toast.LENGTH_SHORT).show();
            return false;
        }
        else if (!TextUtils.isEmpty(password1) || !TextUtils.isEmpty(password2)) {
            Toast.makeText(getContext(), ResourceIds.passwordsNotMatch, Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

	public void setMessage(CharSequence message)
	{
		((TextView)findViewById(ViewIds.message)).setText(message);
	}

    @Override
    public void onBackPressed() {
        // Reports false and then dismisses without calling the default back handling. The cancel
        // listener therefore does not fire, so the listener is told false only once.
        listener.onResult(false, false, false, -1, null, null);
        dismiss();
    }

    /**
     * ok is true only with a non-null shortcut intent.
     */
    public interface OnShortcutResultListener {
        void onResult(boolean ok, Intent shortcutIntent);
    }

    public interface OnSettingsResultListener {
        void onResult(boolean ok, boolean launchCmds, boolean launchEntry, int iconRes,
                String title, String password);
    }
}
