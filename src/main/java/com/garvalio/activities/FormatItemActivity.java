/*
 * Item page for an entry-format field. The constructor reads the format name from the
 * "item.format" extra, with FORMAT_TEXT as the fallback. It fills the group list box with that
 * format's entry type and the format list box with the format itself. The stored format then
 * decides, in applyFlags, whether the scale group is shown (picture format) and whether the font
 * group is shown and wired to its click listener (formats where isNever holds). Flags pass both
 * ways with the base page: adjustFlags merges the outline and crop check boxes into the flag word,
 * and applyFlags sets the crop box before the base class sets the outline box.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garvalio.ViewIds;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.views.SFButton;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

public class FormatItemActivity extends PromptItemActivity
{
	/**
	 * Format picked at construction; applyFlags reads it to choose which option groups are
	 * visible.
	 */
	private EntryFormat format;
	FormatItemActivity(GroupContext _groupContext, TabView _tabView, TabViewPage _tabViewPage, Intent _intent, boolean isNew, boolean isTable)
	{
		super(_groupContext, _tabView, _tabViewPage, _intent, isNew, isTable);
		String formatName = _intent.getStringExtra("item.format");
		// format is dereferenced just below and in applyFlags, so fromName is relied on to return
		// a value, with FORMAT_TEXT passed as the default.
		format = EntryFormat.fromName(formatName, EntryFormat.FORMAT_TEXT);
		ListBox lbGroup = findView(ViewIds.sp_format_group);
		populateFormatGroup(lbGroup, format.getEntryType());
		
		ListBox lbFormats = findView(ViewIds.sp_format);
		populateFormat(lbFormats, format);
	}

	/**
	 * Fills the group list box with a single entry for the given entry type, labelled through the
	 * activity context; a selection listener is attached only when more than one entry is present.
	 */
	private void populateFormatGroup(ListBox groupSpinner, EntryType curGroup)
	{
		groupSpinner.setEnabled(true);
		java.util.List<ListBoxObjectItem<EntryType>> values = new java.util.ArrayList<ListBoxObjectItem<EntryType>>();

		ListBoxObjectItem<EntryType> item = new ListBoxObjectItem<EntryType>(curGroup, curGroup.getLabel(activity), curGroup == curGroup, -1, -1, -1);
		values.add(item);
		groupSpinner.setValues(values);
		if(values.size() > 1)
		{
			groupSpinner.setOnItemSelectedListener(new ListBox.ItemSelectionListener<ListBoxObjectItem<EntryType>>()
			{
				@Override
				public void onItemSelected(View view, int id, ListBoxObjectItem<EntryType> item)
				{
					EntryType group = item.getValue();
				}

				@Override
				public boolean onItemSelectable(View view, int id, ListBoxObjectItem<EntryType> item)
				{
					return true;
				}
			});
		}
	}

	/**
	 * Puts the given format in as the selected entry. When the list has entries, the list box and
	 * its formatGroup container are made visible and enabled; otherwise both are set to GONE so no
	 * empty picker is shown.
	 */
	private void populateFormat(ListBox formatSpinner, EntryFormat newFormat)
	{
		java.util.List<ListBoxObjectItem<EntryFormat>> values = new java.util.ArrayList<ListBoxObjectItem<EntryFormat>>();
		ListBoxObjectItem<EntryFormat> item = new ListBoxObjectItem<EntryFormat>(newFormat, newFormat.getTitle(), true, -1, -1, -1);
		values.add(item);
		if(values.size() > 0)
		{
			formatSpinner.setVisibility(View.VISIBLE);
			findView(ViewIds.formatGroup).setVisibility(View.VISIBLE);
			formatSpinner.setEnabled(true);
			formatSpinner.setValues(values);
			formatSpinner.setOnItemSelectedListener(new ListBox.ItemSelectionListener<ListBoxObjectItem<EntryFormat>>()
			{
				@Override
				public void onItemSelected(View view, int id, ListBoxObjectItem<EntryFormat> item)
				{
					EntryFormat format = item.getValue();
				}

				@Override
				public boolean onItemSelectable(View view, int id, ListBoxObjectItem<EntryFormat> item)
				{
					return true;
				}
			});
		}
		else
		{
			formatSpinner.setVisibility(View.GONE);
			findView(ViewIds.formatGroup).setVisibility(View.GONE);
		}
	}

	@Override
	protected int adjustFlags(int _flags)
	{
		// Outline and crop check boxes are merged into the running flag word in turn, each through
		// its own ItemFlag. The word is returned to applyName and hasUnsavedChanges in the base
		// page.
		_flags = LayoutItem.ItemFlag.SHOW_OUTLINE.withValue(((CheckBox)findView(ViewIds.cb_outline)).isChecked(), _flags);
		_flags = LayoutItem.ItemFlag.CROP_PICTURE.withValue(((CheckBox)findView(ViewIds.cbScale)).isChecked(), _flags);
		super.adjustFlags(_flags);
		return _flags;
	}

	@Override
	String getPrompt()
	{
		// Uses the entry_prompt edit text on this tab page; if the page has no such view, the
		// prompt stored by the base page is returned.
		EditText et = (EditText)tabViewPage.findViewById(ViewIds.entry_prompt);
		if(et != null)
			return et.getText().toString();
		return super.getPrompt();
	}

	@Override
	protected void applyFlags(int _flags)
	{
		// The scale group appears only for FORMAT_PICTURE, but the crop box is set from the flags
		// in every case, so a hidden box still holds the stored value.
		setVisible(ViewIds.scaleGroup, (format == EntryFormat.FORMAT_PICTURE));
		((CheckBox)findView(ViewIds.cbScale)).setChecked(LayoutItem.ItemFlag.CROP_PICTURE.isSet(_flags));

		// Add a handler and allow selection of a font if this is "Never"
		if(format.isNever())
		{
			setVisible(ViewIds.fontGroup, true);
			SFButton fontButton = findView(ViewIds.fontButton);
			fontButton.setOnClickListener(fontClickListener);
		}
		else
			setVisible(ViewIds.fontGroup, false);

		// Runs last and sets the outline check box from the same flags.
		super.applyFlags(_flags);
	}

	/**
	 * Click handler attached to the font button whenever the font group is shown.
	 */
	private View.OnClickListener fontClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	@Override
	void onSetup()
	{
	}

	@Override
	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
