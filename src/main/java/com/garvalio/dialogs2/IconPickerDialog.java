/*
 * Shows a four-column grid of icons and passes the user's choice to an IconSelectListener. A tap
 * sends true with the tapped entry's name and resource id, and the back key sends false, null and
 * -1.
 */
package com.garvalio.dialogs2;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.StyleIds;
import com.garvalio.adapters.IconListAdapter;

public class IconPickerDialog extends Dialog
{
	public interface IconSelectListener
	{
		public void onIconSelected(boolean selected, final String iconName, final int iconId);
	}

	IconSelectListener listener;

	public IconPickerDialog(Activity context, final IconSelectListener listener)
	{
		super(context, StyleIds.CustomDlgNoDim);
		setContentView(ViewIds2.dlg_icon_picker);
		this.listener = listener;

		final GridView icons = ((GridView)findViewById(ViewIds.icons));
		icons.setNumColumns(4);
		icons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid's adapter is always the IconListAdapter set below, so the cast holds
				// and position is the tapped one.
				final IconListAdapter.IconEntry entry = ((IconListAdapter)parent.getAdapter()).getItem(position);
				// The listener runs before dismiss, so it is called while the dialog is still
				// showing.
				IconPickerDialog.this.listener.onIconSelected(true, entry.getName(), entry.getResId());
				dismiss();
			}
		});
		icons.setAdapter(new IconListAdapter(getContext()));
	}


	@Override
	public void onBackPressed() {
		// Listeners should check the first argument before using the name or the id, because here
		// the name is null and the id is -1.
		listener.onIconSelected(false, null, -1);
		dismiss();
	}

}
