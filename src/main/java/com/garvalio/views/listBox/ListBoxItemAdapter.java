/*
 * Binds a list of ListBoxItem rows to an Android adapter, inflating one row layout and filling its
 * category header, label, checkbox, help button and icon from each item. Selectable items show a
 * checkbox: a click on the label toggles the checkbox, and the checkbox listener writes the new
 * state back into the item. Non-selectable items hide the checkbox, show the checked flag on the
 * label itself and send label clicks, tagged with the row position, to the listener given to the
 * constructor.
 */
package com.garvalio.views.listBox;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.HelpButton;

import java.util.List;

public class ListBoxItemAdapter extends BaseAdapter {

	private List<? extends ListBoxItem> items;

	public ListBoxItemAdapter(List<? extends ListBoxItem> items, View.OnClickListener listener) {
		this.items = items;
		this.helpClickListener = listener;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so an id follows the row only while the list order stays
		// the same.
		return position;
	}

	private View.OnClickListener helpClickListener;

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		final Context context = parent.getContext();
		if (convertView == null) {
			// Recycled views are reused as they are, so each branch below sets visibility and
			// content explicitly; otherwise values from an earlier row would remain.
			convertView = LayoutInflater.from(context).inflate(ViewIds2.listbox_item, null);
		}
		ListBoxItem item = (ListBoxItem) items.get(pos);
		convertView.setTag(item);

		TextView category = (TextView) convertView.findViewById(ViewIds.category);
		String text = item.getText(context);
		// The category header shows only for non-empty text. A positive background resource is
		// applied; otherwise the layout's category_background is restored.
		if( !TextUtils.isEmpty(text) ) {
			category.setVisibility(View.VISIBLE);
			category.setText( text );
			int bg = item.getBackgroundRes() ;
			if (bg > 0) {
				category.setBackgroundResource(bg);
			} else {
				category.setBackgroundResource(DrawableIds.category_background);
			}
		} else {
			category.setVisibility(View.GONE);
		}

		CheckedTextView label = (CheckedTextView) convertView.findViewById(ViewIds.checkedTextView);
		// For ListBoxTextItem rows getSubLabel returns the primary label, so this is the main row
		// text.
		label.setText(item.getSubLabel());

		CheckBox checkBox = (CheckBox) convertView.findViewById(ViewIds.checkBox);


		if (item.isSelectable()) {
			checkBox.setVisibility(View.VISIBLE);
			// Detaching the listener before setChecked stops a recycled checkbox from writing this
			// row's state into the item it was bound to before.
			checkBox.setOnCheckedChangeListener(null);
			checkBox.setChecked( item.isChecked() );
			label.setChecked(false);
			label.setOnClickListener(clickListener);
			// The label carries its checkbox so clickListener can toggle it; that toggle then
			// reaches the item through checkChangeListener.
			label.setTag( checkBox );
			checkBox.setTag(item);
			checkBox.setOnCheckedChangeListener( checkChangeListener );
		} else {
			checkBox.setVisibility(View.GONE);
			label.setChecked( item.isChecked() );
			label.setOnClickListener(helpClickListener);
			// The position tag lets the shared click listener tell which row was tapped.
			label.setTag(pos);
		}

		HelpButton helpBtn = (HelpButton) convertView.findViewById(ViewIds.help);
		int help = item.getHelpRes();
		if (help > 0) {
			helpBtn.setVisibility(View.VISIBLE);
			helpBtn.setHelp(help);
		} else {
			helpBtn.setVisibility(View.GONE);
		}

		ImageView icon = (ImageView) convertView.findViewById(ViewIds.icon);
		int iconRes = item.getIconRes();
		if (iconRes > 0) {
			icon.setVisibility(View.VISIBLE);
			icon.setImageResource(iconRes);
		} else {
			icon.setVisibility(View.GONE);
		}
		return convertView;
	}

	private CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton view, boolean checked) {
			ListBoxItem item = (ListBoxItem) view.getTag();
			item.setChecked(checked);
		}
	};
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CheckBox cb = (CheckBox) v.getTag();
			cb.setChecked(!cb.isChecked());
		}
	};

}
