/*
 * A click handler for the shortcut dialog's icon area that opens IconPickerDialog with an
 * IconPickCallback. It keeps the dialog and the icon view so that callback can update the dialog's
 * iconRes and refresh the image.
 */
package com.garvalio.dialogs2;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

class IconClickListener implements View.OnClickListener {
	final FormShortcutDlg dialog;
	final Activity activity;
	final ImageView iconView;

	IconClickListener(FormShortcutDlg dialog, Activity activity, ImageView iconView) {
		this.dialog = dialog;
		this.activity = activity;
		this.iconView = iconView;
	}

	@Override
	public void onClick(View view) {
		new IconPickerDialog(activity, new IconPickCallback(this)).show();
	}
}
