/*
 * Hosts three tabbed property pages for one PDF item, each built over the same intent and
 * GroupContext. A page is created the first time its tab is shown and cached after that, and the
 * current page decides whether there are unsaved changes and whether its name is acceptable. The
 * "com.sailform.type" extra chooses the starting tab, and the pageType it produces is returned
 * when saving. Type 0 maps to tab 0, type 1 to tab 2 and type 2 to tab 1, and onTabChanged maps
 * them back. Saving can run from the title bar, the menu or the save prompt.
 */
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
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

public class PDFPropertyAct extends BasePermissionActivity implements TabView.OnTabChangedListener
{
    private GroupContext dataHelper;
    private BaseItemActivity currentPage;
    private FormatItemActivity generalPage;
    private ItemTypeActivity formatPage;
    private ExpandableItemEditor fontPage;
    private TabView tabView;
    private boolean replace;
    private boolean saved;
    private int pageType;

    private boolean isResultValid(Intent data)
    {
        // applyName both writes the page's name into data and reports whether it is acceptable.
        return currentPage.applyName(data);
    }

    private boolean hasUnsavedChanges()
    {
        // Before any tab has been shown there is no current page, so there are no unsaved changes.
        return currentPage != null && currentPage.hasUnsavedChanges();
    }

    /**
     * hideField is returned as "garvalio.deleteField". Nothing finishes unless the current page
     * accepts its name.
     */
    private void finishWithResult(boolean hideField)
    {
        // Built from a fresh Intent rather than getIntent(), so only what applyName adds plus the
        // three extras below reach the caller.
        Intent data = new Intent();
        if (isResultValid(data))
        {
            data.putExtra("com.sailform.type", pageType);
            data.putExtra("com.sailform.replace", replace);
            data.putExtra("garvalio.deleteField", hideField);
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
        // Carries the name from the page being left, so a name typed on one tab follows the user
        // to the next.
        String label = null;
        if (currentPage != null)
            label = currentPage.getDisplayName();

        switch (newTab.getPageId())
        {
            case 0:
                pageType = 0;
                // A first visit builds the page and seeds its name from the intent and the carried
                // label; later visits only update the label.
                if (generalPage == null)
                {
                    generalPage = new FormatItemActivity(dataHelper, tabView, newTab, getIntent(), replace, saved);
                    generalPage.setDisplayName(getIntent(), label);
                }
                else
                    generalPage.setDisplayNameLabel(label);
                currentPage = generalPage;
                break;

            case 1:
                pageType = 2;
                if (formatPage == null)
                {
                    formatPage = new ItemTypeActivity(dataHelper, tabView, newTab, getIntent(), replace, saved);
                    formatPage.setDisplayName(getIntent(), label);
                }
                else
                    formatPage.setDisplayNameLabel(label);
                currentPage = formatPage;
                break;

            case 2:
                pageType = 1;
                if (fontPage == null)
                {
                    fontPage = new ExpandableItemEditor(dataHelper, tabView, newTab, getIntent(), replace, saved);
                    fontPage.setDisplayName(getIntent(), label);
                }
                else
                    fontPage.setDisplayNameLabel(label);
                currentPage = fontPage;
                break;
        }
        // Runs on every switch, including a return to a page that was already built.
        currentPage.onSetup();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // Answer to the save/ignore prompt: result code 1 keeps the screen open, OK tries to
            // save, and anything else finishes without a result.
            case 1:
                switch (resultCode)
                {
                    case 1:
                        return;

                    case Activity.RESULT_OK:
                        finishWithResult(false);
                        break;
                    default:
                        finish();
                }
                break;

            default:
                // Any other request belongs to the current page.
                currentPage.onActivityResult(requestCode, resultCode, data);
        }
        // Not reached when the prompt returns result code 1, since that branch returns early.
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
        setContentView(ViewIds2.pdf_properties_tab);

        Intent intent = getIntent();
        dataHelper = new GroupContext(this, intent);
        // Defaults to 0 when the extra is missing. A value outside 0 to 2 populates no tab.
        pageType = intent.getIntExtra("com.sailform.type", 0);
        replace = intent.getBooleanExtra("com.sailform.replace", false);
        saved = intent.getBooleanExtra("com.sailform.saved", false);

        tabView = (TabView) findViewById(ViewIds.tabview);
        switch (pageType)
        {
            case 0:
                tabView.populate(0, this);
                break;

            case 1:
                tabView.populate(2, this);
                break;

            case 2:
                tabView.populate(1, this);
                break;
        }

        // While replacing, the tabs are disabled, so the page type cannot change.
        tabView.setEnabled(!replace);
    }

    public void onTitlebarActionClick(View view)
    {
        finishWithResult(false);
    }

    public void onTitlebarMenuClick(View view)
    {
        final PopupViewLayout popupViewLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        // Menu item 1 saves, item 2 saves with the delete flag set, and item 3 closes the popup
        // before checking for unsaved changes.
        MenuPopup popup = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback()
        {
            @Override
            public void onSelected(Popup popup, int selectedId, boolean complete)
            {
                switch (selectedId)
                {
                    case 1:
                        finishWithResult(false);
                        break;

                    case 2:
                        finishWithResult(true);
                        break;

                    case 3:
                        popupViewLayout.dismissPopup(popup.getPopupId());
                        if (!confirmDiscard())
                            finish();
                        break;
                }
            }
        });
        // Item 1 is labelled Replace or Save according to replace. Item 2 passes replace as its
        // last argument, while the others pass true.
        popup.addMenuItem(this, 1, DrawableIds.replace_sm, replace ? ResourceIds.Replace : ResourceIds.Save, true);
        popup.addMenuItem(this, 2, DrawableIds.hide_sm, ResourceIds.hideField, replace);
        popup.addMenuItem(this, 3, DrawableIds.back_sm, ResourceIds.back, true);

        Rect rect = SailUtils.getScreenRect(view);
        // Shown below the tapped button, centred on it horizontally.
        popupViewLayout.showPopupAt(popup, rect.centerX(), rect.bottom, true);
    }
}
