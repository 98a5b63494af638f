/*
 * Lets the user create or edit a group's title, optional password and icon. createIntent packs the
 * access object and group guid into extras, and onCreate reads them back; when a guid is present
 * it loads the stored title, password state and icon name through GroupStore. The icon picker only
 * changes the in-memory iconName and the preview. Nothing is written until onTitlebarActionClick,
 * which checks the name, builds ContentValues, updates or inserts the row, stores the icon and
 * closes the store before finishing.
 */
package com.garvalio.activities;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DrawableIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.IconListAdapter;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.SysAccess;
import com.garvalio.database.GroupStore;
import com.garvalio.dialogs2.IconPickerDialog;

public class FormGroupAct extends BasePermissionActivity {
	private SysAccess groupAccess;
	private String   groupGuid;
	private String   iconName;
	
	public static Intent createIntent(Context context, SysAccess groupAccess, String groupGuid) {
		Intent intent = new Intent(context, FormGroupAct.class);
		intent.putExtra("groupAccess", groupAccess);
		intent.putExtra("groupGuid",   groupGuid);
		return intent;
	}	
	/**
	 * Shows the password field and its warning in place of the button. onTitlebarActionClick reads
	 * this visibility to decide whether the password column is written at all.
	 */
	public void changePassword(View view) {
		findViewById(ViewIds.password).setVisibility(View.VISIBLE);
		findViewById(ViewIds.passwordBtn).setVisibility(View.GONE);
		findViewById(ViewIds.password_warning).setVisibility(View.VISIBLE);
	}
	public void onBackClick(View view) {
		this.finish();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewIds2.group_name);
		Intent intent = this.getIntent();
		groupAccess   = (SysAccess) intent.getParcelableExtra("groupAccess");
		groupGuid     = intent.getStringExtra("groupGuid");
		
		// With no guid the screen stays in create mode: the layout defaults remain and iconName
		// stays null.
		if (!TextUtils.isEmpty(groupGuid)) {
			// This local shadows the SysAccess field of the same name, so the field is reached
			// through this.groupAccess.
			GroupAccess groupAccess = this.groupAccess.makeGroupAccess(groupGuid);
			if (groupAccess != null) {
				String name = GroupStore.getTitle(groupAccess);
				((EditText) this.findViewById(ViewIds.name     )).setText(name);
				((TextView) this.findViewById(ViewIds.title    )).setText("Edit Group");

				// An existing password is hidden behind the change-password button
				String password = GroupStore.getPassword(groupAccess);
				// When a password is already stored, the field is hidden. Saving then leaves the
				// password column out of the values unless the user presses the change-password
				// button first.
				if (!TextUtils.isEmpty(password)) {
					findViewById(ViewIds.password        ).setVisibility(View.GONE);
					findViewById(ViewIds.passwordBtn     ).setVisibility(View.VISIBLE);
					findViewById(ViewIds.password_warning).setVisibility(View.GONE);
					}
				
				iconName = GroupStore.getIconRes(groupAccess);
				}
		}
		
        int iconRes = IconListAdapter.findIconResource(iconName);
        final ImageView iconView = (ImageView) this.findViewById(ViewIds.iconButton);
        // -1 means no icon matched, which includes a null iconName for a new group, so the default
        // forms drawable is shown.
        if (iconRes == -1) {
            iconView.setImageResource(DrawableIds.ic_forms);
        	}
        else {
            iconView.setImageResource(iconRes);
        	}
		this.findViewById(ViewIds.iconGroup).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new IconPickerDialog(FormGroupAct.this, new IconPickerDialog.IconSelectListener() {
					@Override
					public void onIconSelected(boolean selected, String objId, int objResId) {
						// A cancelled pick keeps the previous icon and name.
						if (selected) {
							iconName = objId;
							iconView.setImageResource(objResId);
							}
					}
				}).show();
			}
		});
	}
	public void onTitlebarActionClick(View view) {
		String name = ((EditText) this.findViewById(ViewIds.name)).getText().toString().trim();
		if (TextUtils.isEmpty(name)) {
			((ScannerView) this.getApplication()).showToast("Enter a Group Name then press Save", Toast.LENGTH_SHORT);
			return;
			}
		GroupStore groupStore = GroupStore.create(groupAccess);
		try {
			ContentValues values = new ContentValues();
			values.put("title", name);
			EditText passwordElement = (EditText) this.findViewById(ViewIds.password);
			// Only a visible field affects the password. A hidden field leaves the stored value
			// untouched, and a visible but empty field clears it to null.
			if (passwordElement.getVisibility() == View.VISIBLE) {
				String password = passwordElement.getText().toString().trim();
				if (!TextUtils.isEmpty(password)) {
					String md5Str = SailUtils.md5String(password);
					// The MD5 string is stored, not the typed text. An empty result gives a toast
					// and a null password, and the name is still saved.
					if (TextUtils.isEmpty(md5Str)) {
						((ScannerView) this.getApplication()).showToast("MD5 Encryption not available. Cannot save password.", Toast.LENGTH_LONG);
						values.putNull("password");
						}
					else {
						values.put("password", md5Str);
						}
					}
				else {
					values.putNull("password");
					}
				}

			if (!TextUtils.isEmpty(groupGuid)) {
				groupStore.updateBySyncId(groupGuid, values);
				}
			else {
				// The new guid is kept so that setIconRes below targets the row just inserted.
				groupGuid = groupStore.insertGroup(values, null);
				}
			groupStore.setIconRes(groupGuid, iconName);
			}
		finally {
			// The store is closed even when the write throws; finish is reached only when the
			// write returns normally.
			groupStore.close();
			}
		this.finish();		
	}
}
