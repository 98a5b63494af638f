package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.layout.property.LayoutValueKey;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

/**
 * Field property editor of the form editor, built like PDFPropertyAct. The tab page ids are the
 * item's data type ("com.sailform.type"): 0 an entry field (FieldEditorPage, inner tabs general,
 * advanced, layout), 1 a label element (PromptItemEditor), 2 a control (LinkPropertyEditor, inner
 * tabs general, layout). The result carries the page's extras plus the type and the replace flag;
 * "garvalio.deleteField" asks to delete the field and "hide" to hide it.
 */
public class FieldPropertiesAct extends BasePermissionActivity implements TabView.OnTabChangedListener
{
    private GroupContext dataHelper;
    private BaseItemActivity currentPage;
    private FieldEditorPage entryPage;
    private PromptItemEditor labelPage;
    private LinkPropertyEditor controlPage;
    private TabView tabView;
    private TabView entryTabView;
    private TabView controlTabView;
    private boolean replace;
    private boolean saved;
    private int pageType;

    private boolean hasUnsavedChanges()
    {
        return currentPage != null && currentPage.hasUnsavedChanges();
    }

    private void finishWithResult(boolean deleteField, boolean hideField)
    {
        Intent data = new Intent();
        if (currentPage.applyName(data))
        {
            data.putExtra("com.sailform.type", pageType);
            data.putExtra("com.sailform.replace", replace);
            data.putExtra("garvalio.deleteField", deleteField);
            data.putExtra("hide", hideField);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    private boolean confirmDiscard()
    {
        if (hasUnsavedChanges())
        {
            AlertAct.showSaveIgnore(this, ResourceIds.saveChanges, ResourceIds.yourDataChanged, 1, true);
            return true;
        }
        return false;
    }

    @Override
    public void onTabChanged(TabViewPage newTab, TabViewPage oldTab)
    {
        // The name typed on the page being left carries over to the new page.
        String label = null;
        if (currentPage != null)
            label = currentPage.getDisplayName();

        pageType = newTab.getPageId();
        switch (pageType)
        {
            case 0:
                if (entryPage == null)
                {
                    entryPage = new FieldEditorPage(dataHelper, tabView, newTab, entryTabView, getIntent(), replace, saved);
                    entryPage.setDisplayName(getIntent(), label);
                }
                else
                    entryPage.setDisplayNameLabel(label);
                currentPage = entryPage;
                break;

            case 1:
                if (labelPage == null)
                {
                    labelPage = new PromptItemEditor(dataHelper, tabView, newTab, getIntent(), replace, saved);
                    labelPage.setDisplayName(getIntent(), label);
                }
                else
                    labelPage.setDisplayNameLabel(label);
                currentPage = labelPage;
                break;

            case 2:
                if (controlPage == null)
                {
                    controlPage = new LinkPropertyEditor(dataHelper, tabView, newTab, controlTabView, getIntent(), replace, saved);
                    controlPage.setDisplayName(getIntent(), label);
                }
                else
                    controlPage.setDisplayNameLabel(label);
                currentPage = controlPage;
                break;
        }
        currentPage.onSetup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request 1 is the save/ignore dialog, where result 1 returns to editing. Every other
        // request code belongs to the current page.
        switch (requestCode)
        {
            case 1:
                switch (resultCode)
                {
                    case 1:
                        return;

                    case Activity.RESULT_OK:
                        finishWithResult(false, false);
                        break;

                    default:
                        finish();
                }
                break;

            default:
                currentPage.onActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        PopupViewLayout popupViewLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        if (!popupViewLayout.dismissAll())
        {
            if (confirmDiscard())
                return;
            super.onBackPressed();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        tabView.requestLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.field_properties_tab);

        Intent intent = getIntent();
        dataHelper = new GroupContext(this, intent);
        pageType = intent.getIntExtra("com.sailform.type", 0);
        replace = intent.getBooleanExtra("com.sailform.replace", false);
        saved = intent.getBooleanExtra("com.sailform.saved", false);
        for (LayoutValueKey key : LayoutValueKey.values())
            if (!key.hasValueIn(intent))
                key.writeDefault(intent);

        tabView = (TabView) findViewById(ViewIds.tabview);
        entryTabView = (TabView) findViewById(ViewIds.entry_tabview);
        controlTabView = (TabView) findViewById(ViewIds.control_tabview);
        // An item without a layout (a field not placed on this layout) has no layout tabs.
        if (intent.getBooleanExtra("noLayout", false))
        {
            entryTabView.hidePage(2);
            controlTabView.hidePage(1);
        }
        // The inner tabs are set up before the outer populate builds the first page, which uses
        // them.
        entryTabView.populate(0, null);
        controlTabView.populate(0, null);
        tabView.populate(pageType, this);

        // An existing item keeps its kind, so the outer tabs are locked in replace mode.
        tabView.setEnabled(!replace);
    }

    public void onTitlebarActionClick(View view)
    {
        finishWithResult(false, false);
    }

    public void onTitlebarMenuClick(View view)
    {
        final PopupViewLayout popupViewLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        MenuPopup popup = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback()
        {
            @Override
            public void onSelected(Popup popup, int selectedId, boolean complete)
            {
                switch (selectedId)
                {
                    case 1:
                        finishWithResult(false, false);
                        break;

                    case 2:
                        finishWithResult(false, true);
                        break;

                    case 3:
                        finishWithResult(true, false);
                        break;

                    case 4:
                        popupViewLayout.dismissPopup(popup.getPopupId());
                        if (!confirmDiscard())
                            finish();
                        break;
                }
            }
        });
        popup.addMenuItem(this, 1, DrawableIds.replace_sm, replace ? ResourceIds.Replace : ResourceIds.Save, true);
        // Hide and delete apply to an existing field only.
        popup.addMenuItem(this, 2, DrawableIds.hide_sm, ResourceIds.hideField, replace);
        popup.addMenuItem(this, 3, DrawableIds.delete_sm, ResourceIds.deleteField, replace);
        popup.addMenuItem(this, 4, DrawableIds.back_sm, ResourceIds.back, true);

        Rect rect = SailUtils.getScreenRect(view);
        popupViewLayout.showPopupAt(popup, rect.centerX(), rect.bottom, true);
    }
}
