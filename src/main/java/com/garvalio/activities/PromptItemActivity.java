/*
 * Keeps the prompt text, prompt colour and layout flags read from the intent at construction, as
 * the baseline for change detection. Subclasses supply the live values through getPrompt,
 * adjustFlags and applyFlags. applyName writes the current values back into the intent, and
 * hasUnsavedChanges compares them with the baseline. The same prompt goes into all three prompt
 * edit texts, so whichever one a subclass shows starts filled.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.widget.CheckBox;

import com.garvalio.ViewIds;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.layout.property.LayoutValueKey;
import com.garvalio.views.ColorButton;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

/**
 * Item page that edits a prompt, its text colour and the layout flags.
 */
public abstract class PromptItemActivity extends BaseItemActivity
{
	/**
	 * Values as received in the intent; these stay fixed for the comparison in hasUnsavedChanges.
	 */
	private String prompt;
	private int promptColor;
	private ColorButton promptColorButton;
	private int layoutFlags;

	PromptItemActivity(GroupContext _groupContext, TabView _tabView, TabViewPage _tabViewPage, Intent _intent, boolean isNew, boolean isTable)
	{
		super(_groupContext, _tabView, _tabViewPage, _intent, isNew, isTable);
		prompt = LayoutValueKey.PROMPT_VALUE.getStringFrom(_intent);
		promptColor = LayoutValueKey.PROMPT_TEXT_COLOR.getIntFrom(_intent);
		promptColorButton = findView(ViewIds.promptColorButton);
		promptColorButton.setColorValue(promptColor);
		// A missing layoutFlags extra reads as 0, so no flag is set.
		layoutFlags = _intent.getIntExtra("layoutFlags", 0);

		setEditText(ViewIds.entry_prompt, prompt);
		setEditText(ViewIds.label_prompt, prompt);
		setEditText(ViewIds.label_paragraph, prompt);
	}

	private void setOutlineChecked(boolean _isChecked)
	{
		// The lookup is scoped to this tab page, and pages without an outline box are skipped.
		CheckBox cb = (CheckBox)tabViewPage.findViewById(ViewIds.cb_outline);
		if(cb != null)
			cb.setChecked(_isChecked);
	}

	@Override
	boolean applyName(Intent _intent)
	{
		// Writes no prompt fields when the base page rejects the name.
		if(!super.applyName(_intent))
			return false;
		// Starting from 0 means the result holds only what the subclass reads from its controls,
		// not the stored flags.
		int flags = adjustFlags(0); // get the right flags
		LayoutValueKey.PROMPT_VALUE.putStringValue(_intent, getPrompt());
		LayoutValueKey.PROMPT_TEXT_COLOR.putIntValue(_intent, promptColorButton.getColorValue());
		_intent.putExtra("layoutFlags", flags);
		return true;
	}

	@Override
	boolean hasUnsavedChanges()
	{
		int flags = adjustFlags(0); // get the right flags
		// A difference in the base fields, prompt text, colour or rebuilt flags counts as an
		// unsaved change.
		boolean isChanged = super.hasUnsavedChanges() || SailUtils.isChanged(prompt, getPrompt()) || promptColorButton.getColorValue() != promptColor || flags != layoutFlags;
		return isChanged;
	}

	@Override
	void setDisplayName(Intent _intent, String _name)
	{
		super.setDisplayName(_intent, _name);
		// Sets the check boxes from the flags captured at construction.
		applyFlags(layoutFlags);
	}

	@Override
	protected int adjustFlags(int _flags)
	{
		super.adjustFlags(_flags);
		return _flags;
	}

	String getPrompt()
	{
		return prompt;
	}

	protected void applyFlags(int _flags)
	{
		setOutlineChecked(LayoutItem.ItemFlag.SHOW_OUTLINE.isSet(_flags));
	}
}
