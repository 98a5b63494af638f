/*
 * Edits an expandable item whose field format comes from the item.format extra; the format list
 * shows only that one format. The format decides which options apply: remote tables expose the
 * auto-expand checkbox, while the page-break option is hidden and cleared. adjustFlags writes the
 * outline and expand checkboxes into the flag bits, and hasUnsavedChanges compares the expand and
 * page-break checkboxes against initialFlags. fieldFormat stays null until setDisplayName runs, so
 * setDisplayName must come before applyFlags and adjustFlags.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.garvalio.ViewIds;
import com.garvalio.data.GroupContext;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.tablecontrol.ControlType;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import java.util.ArrayList;
import java.util.List;

public class ExpandableItemEditor extends PromptItemActivity
{
    private ControlType fieldFormat;

    ExpandableItemEditor(GroupContext runtime, TabView tabView, TabViewPage tabViewPage, Intent intent,
                         boolean isNew, boolean readOnly)
    {
        super(runtime, tabView, tabViewPage, intent, isNew, readOnly);
    }

    /**
     * The list holds only the current format, marked selected, so the user sees the format but has
     * no other entry to switch to.
     */
    private void setupFormatList(ListBox spinner)
    {
        spinner.setEnabled(true);

        List<ListBoxObjectItem<ControlType>> fieldFormats = new ArrayList<>();
        fieldFormats.add(new ListBoxObjectItem<>(fieldFormat, fieldFormat.getLabel(activity),
                                                 true, -1, -1, -1));

        spinner.setVisibility(View.VISIBLE);
        spinner.setEnabled(!isReadOnly());
        spinner.setValues(fieldFormats);
    }

    /**
     * The page-break checkbox is unchecked and its group hidden whatever the flags hold.
     */
    private void applyExpandOptions(int flags)
    {
        setVisible(ViewIds.expandGroup,
                   fieldFormat.isRemoteTable());
        ((CheckBox) findView(ViewIds.cbExpand)).setChecked(LayoutItem.ItemFlag.AUTO_EXPAND
                                                                   .isSet(flags));
        setVisible(ViewIds.pageBreakGroup, false);
        ((CheckBox) findView(ViewIds.cbPageBreak)).setChecked(false);
    }

    @Override
    boolean hasUnsavedChanges()
    {
        // Each checkbox is compared bit by bit with initialFlags. For example, expand checked
        // while AUTO_EXPAND was clear in initialFlags counts as a change.
        return super.hasUnsavedChanges() ||
               ((CheckBox) findView(
                       ViewIds.cbExpand)).isChecked() != LayoutItem.ItemFlag.AUTO_EXPAND.isSet(initialFlags) ||
               ((CheckBox) findView(
                       ViewIds.cbPageBreak)).isChecked() != LayoutItem.ItemFlag.PAGE_BREAK.isSet(initialFlags);
    }

    @Override
    void setDisplayName(Intent data, String displayName)
    {
        // fieldFormat must be set before the list is built and before the base class rewrites the
        // name field, since setupFormatList reads it.
        fieldFormat = ControlType.fromName(data.getStringExtra("item.format"),
                                           ControlType.REMOTE_FIELD);
        setupFormatList((com.garvalio.views.listBox.ListBox) findView(ViewIds.sp_format));

        super.setDisplayName(data, displayName);
    }

    @Override
    protected int adjustFlags(int flags)
    {
        // Outline always follows its checkbox. Auto-expand follows its checkbox only for remote
        // tables and is cleared otherwise, and page break is cleared in both cases. For example, a
        // remote table with outline and expand checked ends with SHOW_OUTLINE and AUTO_EXPAND set
        // and PAGE_BREAK clear.
        flags = LayoutItem.ItemFlag.SHOW_OUTLINE.withValue(((CheckBox) findView(ViewIds.cb_outline)).isChecked(),
                                                                 flags);
        if(fieldFormat.isRemoteTable())
        {
            flags = LayoutItem.ItemFlag.AUTO_EXPAND.withValue(((CheckBox) findView(ViewIds.cbExpand))
                                                                    .isChecked(), flags);
            flags = LayoutItem.ItemFlag.PAGE_BREAK.withValue(false, flags);
        }
        else
        {
            flags = LayoutItem.ItemFlag.AUTO_EXPAND.withValue(false, flags);
            flags = LayoutItem.ItemFlag.PAGE_BREAK.withValue(false, flags);
        }

        super.adjustFlags(flags);
        return flags;
    }

    /**
     * Takes the prompt field's text as typed, without the trimming that readText applies. It falls
     * back to the parent's prompt when this page has no prompt field.
     */
    @Override
    String getPrompt()
    {
        String result = null;

        EditText text = (EditText) tabViewPage.findViewById(ViewIds.entry_prompt);

        if(text != null)
        {
            result = text.getText().toString();
        }
        else
        {
            result = super.getPrompt();
        }
        return result;
    }

    @Override
    protected void applyFlags(int flags)
    {
        // The parent applies its flags first, then the expand options, which need fieldFormat to
        // be set.
        super.applyFlags(flags);
        applyExpandOptions(flags);
    }

    @Override
    void onSetup()
    {

    }

    @Override
    void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // does nothing
    }
}
