/*
 * Item page for a layout element that is a label, paragraph, box, line or image. In
 * setDisplayName, the element type is taken from the "item.format" extra, with LABEL as the
 * default. applyItemType stores the type and switches the prompt, paragraph, image and
 * prompt-colour groups, and the type list box is then filled with that single type. The base
 * setDisplayName runs after this and applies the flags. getPrompt switches on the stored type, so
 * it relies on setDisplayName having run first.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garvalio.ViewIds;
import com.garvalio.common.HelpTextView;
import com.garvalio.data.GroupContext;
import com.garvalio.form.element.ElementType;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

public class ItemTypeActivity extends PromptItemActivity
{
	/**
	 * Unset until setDisplayName runs; populateTypeSpinner and getPrompt both read it.
	 */
	private ElementType itemType;

	ItemTypeActivity(GroupContext _groupContext, TabView _tabView, TabViewPage _tabViewPage, Intent _intent, boolean _isNew, boolean _isTable)
	{
		super(_groupContext, _tabView, _tabViewPage, _intent, _isNew, _isTable);
	}
	
	/**
	 * Adds the current type as the only, selected entry. The second setEnabled call wins, so the
	 * list box is enabled exactly when the page is not read-only.
	 */
	private void populateTypeSpinner(ListBox formatSpinner)
	{
		formatSpinner.setEnabled(true);
		java.util.List<ListBoxObjectItem<ElementType>> values = new java.util.ArrayList<ListBoxObjectItem<ElementType>>();
		ListBoxObjectItem<ElementType> item = new ListBoxObjectItem<ElementType>(itemType, itemType.getTitle(activity), true, -1, -1, -1);
		values.add(item);
		formatSpinner.setVisibility(View.VISIBLE);
		formatSpinner.setEnabled(!isReadOnly());
		formatSpinner.setValues(values);
	}

	private void applyItemType(ElementType itemType_)
	{
		this.itemType = itemType_;
		View promptLayout = findView(ViewIds.promptLayout);
		View paragraphLayout = findView(ViewIds.paragraphLayout);
		View imageGroup = findView(ViewIds.imageGroup);
		View promptColorGroup = findView(ViewIds.promptColorGroup);
		// LABEL shows the prompt layout, PARAGRAPH the paragraph layout, and IMAGE the image group
		// with the prompt colour hidden; BOX and LINE show only the colour group.
		switch(itemType)
		{
		case LABEL:
			imageGroup.setVisibility(View.GONE);
			promptLayout.setVisibility(View.VISIBLE);
			// The prompt and paragraph layouts each hold a help view with the same labelHelp id,
			// so the lookup is scoped to the layout being shown.
			HelpTextView htv = promptLayout.findViewById(ViewIds.labelHelp);
			htv.setHelpRes(itemType.getHelpResId());
			paragraphLayout.setVisibility(View.GONE);
			promptColorGroup.setVisibility(View.VISIBLE);
			break;
		case PARAGRAPH:
			imageGroup.setVisibility(View.GONE);
			promptLayout.setVisibility(View.GONE);
			paragraphLayout.setVisibility(View.VISIBLE);
			HelpTextView paragraphTextView = paragraphLayout.findViewById(ViewIds.labelHelp);
			paragraphTextView.setHelpRes(itemType.getHelpResId());
			promptColorGroup.setVisibility(View.VISIBLE);
			break;
		case BOX:
			imageGroup.setVisibility(View.GONE);
			promptLayout.setVisibility(View.GONE);
			paragraphLayout.setVisibility(View.GONE);
			promptColorGroup.setVisibility(View.VISIBLE);
			break;
		case LINE:
			imageGroup.setVisibility(View.GONE);
			promptLayout.setVisibility(View.GONE);
			paragraphLayout.setVisibility(View.GONE);
			promptColorGroup.setVisibility(View.VISIBLE);
			break;
		case IMAGE:
			imageGroup.setVisibility(View.VISIBLE);
			promptLayout.setVisibility(View.GONE);
			paragraphLayout.setVisibility(View.GONE);
			promptColorGroup.setVisibility(View.GONE);
		}
		// Refreshes the tab view after every type change, including the first call from
		// setDisplayName.
		tabView.refreshSelection();
	} // end applyItemType
	
	@Override
	void setDisplayName(Intent _intent, String _name)
	{
		String typeName = _intent.getStringExtra("item.format");
		ElementType type = ElementType.fromName(typeName, ElementType.LABEL);
		applyItemType(type);
		// Filled after applyItemType because populateTypeSpinner reads itemType.
		ListBox lbFormats = findView(ViewIds.sp_format);
		populateTypeSpinner(lbFormats);
		// Called last; PromptItemActivity then applies the stored layout flags.
		super.setDisplayName(_intent, _name);
	}

	@Override
	protected int adjustFlags(int _flags)
	{
		super.adjustFlags(_flags);
		return _flags;
	}

	@Override
	String getPrompt()
	{
		EditText et = null;
		// Only LABEL and PARAGRAPH have their own text view. The other types leave et null and
		// return the prompt read from the intent.
		switch(itemType)
		{
		case LABEL:
			et = (EditText)tabViewPage.findViewById(ViewIds.label_prompt);
			break;
		case PARAGRAPH:
			et = (EditText)tabViewPage.findViewById(ViewIds.label_paragraph);
			break;
		}
		if(et != null)
			return et.getText().toString();
		return super.getPrompt();
	}

	@Override
	protected void applyFlags(int _flags)
	{
		super.applyFlags(_flags);
	}

	@Override
	void onSetup()
	{
		
	}

	@Override
	void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}
}
