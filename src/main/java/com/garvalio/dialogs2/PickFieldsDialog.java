/*
 * Lists the hidden fields of a collection as checkable rows grouped under type headers, and
 * returns the ticked fields through a SaveListener. The constructor filters by isHidden, sorts
 * with fieldOrder and builds rows into an ItemListAdapter2. Each row's primary icon is one of two
 * shared ListItem states, which toggleClickListener swaps. Saving collects the tags of rows that
 * show the checked state, while back and cancel report null, so a caller can tell backing out
 * apart from an empty selection.
 */
package com.garvalio.dialogs2;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.text.SpannedString;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.ItemListAdapter2;
import com.garvalio.common.FormFieldType;
import com.garvalio.common.ListItem;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.items.FormItem;
import com.garvalio.views.ListRow;
import com.garvalio.views.ListTabView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PickFieldsDialog extends Dialog
{
	private SaveListener callback;
	private ItemListAdapter2 adapter;

	public PickFieldsDialog(Activity context, final Collection<FieldItem> fields, int hiddenLabelRsc, int messageRsc, final SaveListener callback) {
		super(context, StyleIds.CustomDlgNoDim);
		setContentView(ViewIds2.pick_fields_dlg);
		setCanceledOnTouchOutside(false);

		((ImageView)findViewById(ViewIds.titlebarIcon)).setVisibility(View.VISIBLE);
		((ImageView)findViewById(ViewIds.titlebarIcon)).setImageResource(DrawableIds.hide);
		((TextView)findViewById(ViewIds.title)).setText(ResourceIds.newHiddenFields);
		// Both secondary labels are built once and shared by every row; labelFor picks between
		// them.
		this.noLayoutText = new SpannedString(context.getString(ResourceIds.hasNoLayout));
		this.hiddenText = new SpannedString(context.getString(hiddenLabelRsc));
		((TextView)findViewById(ViewIds.message)).setText(messageRsc);

		// Cancelling, for example with the back key, reports null just as the title-bar back
		// button does.
		setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				callback.onSaved(null);
			}
		});
		((ImageButton)findViewById(ViewIds.titlebar_back)).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) { goBack(); }
		});
		((ImageButton)findViewById(ViewIds.titlebar_save)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty list, not null, is sent when nothing is ticked or when no hidden fields
				// existed and so no adapter was made.
				final List<FieldItem> selectedFields = new ArrayList<FieldItem>();
				if (adapter != null)
				{
					final int count = adapter.getCount();
					for (int i = 0; i < count; i++)
					{
						final ListRow row = adapter.getItem(i);
						// Identity comparison works because every field row shares the same two
						// ListItem instances. Category rows hold NO_PRIMARY_ICON and so are never
						// collected.
						if (row.getPrimaryIcon() == checkOnState) {
							selectedFields.add((FieldItem)row.getTag());
						}
					}
				}
				callback.onSaved(selectedFields);
				dismiss();
			}
		});

		this.callback = callback;
        FormFieldType lastType = null;
        final Comparator<FieldItem> order = fieldOrder;
        // sortedFields stays null until the first hidden field is found, which is how the
        // no-hidden-fields case is detected below.
        List<FieldItem> sortedFields = null;
        for (FieldItem fi : fields)
		{
			if (fi.isHidden())
			{
				if (sortedFields == null) {
					sortedFields = new ArrayList<PickFieldsDialog.FieldItem>();
				}
				sortedFields.add(fi);
			}
		}
        if (sortedFields == null)
        {
			((TextView)findViewById(ViewIds.message)).setText(ResourceIds.no_hidden_fields);
        }
        else // otherwise, present the list of fields that can be de-hidden
        {
	        adapter = new ItemListAdapter2();
	        Collections.sort(sortedFields, order);
	        for (FieldItem field : sortedFields)
	        {
				// read-only fields never start a new category header
				if (!field.isReadOnly() && lastType != FormFieldType.typeOfField(field.getDbItem()))
				{
					// lastType holds the type of the last header written. Sorting groups equal
					// types together, so fields of types A, A, B come out as header A, A, A,
					// header B, B.
					lastType = FormFieldType.typeOfField(field.getDbItem());
					final ListRow category = new ListRow(
							ListRow.RowStyle.SMALL_CATEGORY,
							null,
							0,
							new SpannedString(lastType.getLabel(context)) /* label */,
							null /* secondaryLabel */,
							ListRow.NO_PRIMARY_ICON,
							ListRow.NO_EXTRA_ICON,
							ListRow.NO_SECONDARY_ICON,
							ListRow.NO_CLICK_LISTENER,
							false /* disable */,
							null /* tag */,
							null /* cookie */);

					adapter.addItem(category, false);
					// The field's own row follows its header and has the same content as the row
					// built in the else branch.
					final ListRow field2 = new ListRow(
							ListRow.RowStyle.SUBLEVEL1,
							null,
							0,
							new SpannedString(field.getLabel()) /* label */,
							labelFor(field),
							checkOffState,
							ListRow.NO_EXTRA_ICON,
							ListRow.NO_SECONDARY_ICON,
							toggleClickListener,
							false /* disable */,
							field /* tag */,
							null /* cookie */);
					adapter.addItem(field2, false);
				}
				else
				{
					final ListRow row = new ListRow(
							ListRow.RowStyle.SUBLEVEL1,
							null,
							0,
							new SpannedString(field.getLabel()) /* label */,
							labelFor(field),
							checkOffState,
							ListRow.NO_EXTRA_ICON,
							ListRow.NO_SECONDARY_ICON,
							toggleClickListener,
							false /* disable */,
							field /* tag */,
							null /* cookie */);
					adapter.addItem(row, false);
				}
	        }
	        ((ListView)findViewById(ViewIds.listView)).setAdapter(adapter);
        }
    }

	private static Comparator<FieldItem> fieldOrder = new Comparator<FieldItem>() {
		@Override
		public int compare(FieldItem lhs, FieldItem rhs) {
			final FormDbItem lhsm = lhs.getDbItem();
			final FormDbItem rhsm = rhs.getDbItem();
			if ((lhsm == null) || (rhsm == null)) {
				// A field without a db item sorts before any field that has one, and two such
				// fields compare equal.
				return (lhsm == rhsm) ? 0 : ((lhsm == null) ? -1 : 1);
			}
			// Fields are ordered by the ordinal of their FormFieldType and then by display name.
			// For example, ordinals 2 and 5 give -3, which puts the left field first.
			final int c = FormFieldType.typeOfField(lhsm).ordinal() - FormFieldType.typeOfField(rhsm).ordinal();
			return ((c == 0) ? lhsm.getDisplayName().compareTo(rhsm.getDisplayName()) : c);
		}
	};

	private void goBack() {
		callback.onSaved(null);
		dismiss();
	}


	private Spanned noLayoutText;
	private Spanned hiddenText;
	private Spanned labelFor(FieldItem fi)
	{
		return fi.isMissingLayout() ? noLayoutText : hiddenText;
	}

	/**
	 * The view's tag is cast to the ListRow it shows. The row's icon flips to the other shared
	 * state and the view gets that state's click listener, then the adapter redraws.
	 */
	private View.OnClickListener toggleClickListener = new View.OnClickListener() { @Override public void onClick(View view) {
		final ListRow row = (ListRow)view.getTag();
		if (row.getPrimaryIcon() == checkOffState)
		{
			row.setPrimaryIcon(checkOnState);
			view.setOnClickListener(checkOnState.getClickListener());
		}
		else
		{
			row.setPrimaryIcon(checkOffState);
			view.setOnClickListener(checkOffState.getClickListener());
		}
		adapter.notifyDataSetChanged();
		((ListView)findViewById(ViewIds.listView)).invalidate();
	}};
	/**
	 * These are declared after toggleClickListener because field initializers run in order; this
	 * way both states receive a non-null listener.
	 */
	private ListItem checkOffState = new ListItem(DrawableIds.checkbox_btn_off, ListItem.Anchor.CENTER, toggleClickListener);
	private ListItem checkOnState = new ListItem(DrawableIds.checkbox_btn_on, ListItem.Anchor.CENTER, toggleClickListener);

	public interface SaveListener {
		void onSaved(List<FieldItem> newSelectedItems);
	}

	public interface FieldItem
	{
		boolean isMissingLayout();
		boolean isHidden();
		boolean isReadOnly();
		String getLabel();
		FormDbItem getDbItem();
	}

	/**
	 * Adapts a FormItem. It is never read-only, and isHidden also counts fields without a layout,
	 * which labelFor then marks with the no-layout text.
	 */
	public static class FormFieldItem implements FieldItem
	{
		public final FormItem formField;

		public FormFieldItem(FormItem item) {
			this.formField = item;
		}

		@Override
		public boolean isMissingLayout() {
			return formField.hasNoLayout();
		}

		@Override
		public String getLabel() {
			return formField.getDisplayName();
		}

		@Override
		public boolean isHidden() {
			return formField.isHiddenOrNoLayout();
		}

		@Override
		public FormDbItem getDbItem() {
			return formField.getFormDbItem();
		}

		@Override
		public boolean isReadOnly() {
			return false;
		}
	}

	/**
	 * Adapts a ListTabView, reading its label and db item from the view's model. It never reports
	 * a missing layout.
	 */
	public static class HiddenFieldItem implements FieldItem
	{
		public final ListTabView field;

		public HiddenFieldItem(ListTabView field) {
			this.field = field;
		}

		@Override
		public boolean isReadOnly() {
			return field.isEditable();
		}

		@Override
		public boolean isMissingLayout() {
			return false;
		}

		@Override
		public String getLabel() {
			return field.getModel().getDisplayName();
		}

		@Override
		public boolean isHidden() {
			return field.getModel().isVisible();
		}

		@Override
		public FormDbItem getDbItem() {
			return field.getModel().getDataType();
		}
	}
}
