/*
 * Receives the icon picker's result. Only on success does it store the picked drawable id in the
 * shortcut dialog's iconRes and show it in the icon view; a failure leaves both unchanged.
 */
package com.garvalio.dialogs2;

class IconPickCallback implements IconPickerDialog.IconSelectListener {
	final IconClickListener clickListener; // outer class
	IconPickCallback(IconClickListener clickListener) {
		this.clickListener = clickListener;
	}

	@Override
	public void onIconSelected(boolean success, String iconName, int iconRes) {
		if (success) {
			clickListener.dialog.iconRes = iconRes;
			clickListener.iconView.setImageResource(clickListener.dialog.iconRes);
		}
	}
}
