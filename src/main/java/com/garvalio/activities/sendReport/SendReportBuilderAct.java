/*
 * Activity that edits a SendReportParam on two tabbed pages, a report page and a destination page.
 * It reads the parameter and the form guid from its intent, builds both pages and shows them. On
 * OK it validates and commits the pages and returns the edited parameter with RESULT_OK. Leaving
 * with unsaved changes asks first: the back key shows a save/ignore alert whose answer arrives in
 * onActivityResult, and the title bar's back button shows a yes/no dialog. start() launches it for
 * a result from another activity.
 */
package com.garvalio.activities.sendReport;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.BasePermissionActivity;
import com.garvalio.activities.binding.Page;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.rx.LoggingSingleSubscriber;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

public class SendReportBuilderAct extends BasePermissionActivity implements TabView.OnTabChangedListener
{
    /**
     * Edited in place by the page commits and returned in the result intent.
     */
    private SendReportParam report;
    private String guid;
    /**
     * Index into pages, used to send onShow and activity results to one page.
     */
    private int currentIndex;
    private TabView tabView;
    private GroupContext params;

    /**
     * Index 0 holds the report page and index 1 the destination page, as createPage builds them.
     */
    private Page[] pages = new Page[2];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.send_report_builder_tab);
        Intent intent = getIntent();

        // params, report and guid must be set before createPage, because the page constructors
        // read them.
        params = new GroupContext(this, intent);
        report  = intent.getParcelableExtra("param");
        guid    = intent.getStringExtra("guid");

        pages[0] = createPage(0);
        pages[1] = createPage(1);

        tabView = findViewById(ViewIds.tabview);
        // Opens the first tab and registers this activity for tab changes.
        tabView.populate(0, this);
        setupTitleBar(ResourceIds.sendReportBuilder, v -> submit(), v -> confirmExit());
        // Fills every page's views from the model; the list boxes fill asynchronously.
        for (Page page : pages) page.display(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            // request code of the save/ignore alert
            case 1:
                switch (resultCode)
                {
                    case RESULT_OK:
                        // Save: submit() finishes only when validation passes. Otherwise the error
                        // dialog is shown and the activity stays open.
                        submit();
                        break;
                    case RESULT_CANCELED:
                        // Ignore: finishes without setting a result here.
                        finish();
                        break;
                }
                break;


            default:
                // Any other request code belongs to a page.
                currentPage().onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        PopupViewLayout popups = findViewById(ViewIds.popupviewlayout);
        // Open popups are closed first and use up the back press.
        if (popups.dismissAll()) return;
        // With changes, confirmSaveOnBack shows the alert. Without changes, confirmExit finishes
        // with RESULT_CANCELED.
        if (confirmSaveOnBack()) return;
        confirmExit();

    }

    private void confirmExit()
    {
        // A positive answer submits and an answer of 0 finishes cancelled. Any other answer leaves
        // the activity open.
        if (hasChanges())
            YesNoDialog.Companion.showSaveChanges(this, getString(ResourceIds.yourDataChanged))
                    .subscribe(new LoggingSingleSubscriber<Integer>()
                    {
                        @Override
                        public void onSuccess(Integer integer)
                        {
                            switch (integer)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    submit();
                                    break;
                                case 0:
                                    finishCancelled();
                                    break;
                            }
                        }
                    });

        else finishCancelled();
    }
    private void finishCancelled()
    {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        tabView.requestLayout();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onTabChanged(TabViewPage previous, TabViewPage newPage)
    {
        if (tabView != null && newPage != null)
            newPage.resetFocus();
        currentIndex = previous.getPageId();
        currentPage().onShow();
    }

    private Page currentPage()
    {
        return pages[currentIndex];
    }

    /**
     * True if any page has a change in a binder still marked valid.
     */
    private boolean hasChanges()
    {
        for (Page page : pages)
            if (page.hasUnsavedChanges()) return true;
        return false;
    }

    private Page createPage(int pageId)
    {
        switch (pageId)
        {
            case 0: return new ReportPage(params, findViewById(ViewIds.reportPage), guid, report);
            case 1: return new DestinationPage(params, findViewById(ViewIds.destinationPage), report);
            default: throw new IllegalArgumentException("SendReportBuilderAct.SendReportPage invalid page id" + pageId);
        }
    }

    private boolean submit()
    {
        // Validates all pages and commits them only if none failed. The same report object, now
        // updated, goes back on the launching intent.
        if (Page.commitIfValid(this, pages))
        {
            Intent intent = getIntent();
            intent.putExtra("param", report);
            setResult(RESULT_OK, intent);
            finish();
            return true;
        }
        return false;
    }


    private void setupTitleBar(int titleResId, View.OnClickListener okClickListener, View.OnClickListener cancelClickListener)
    {
        TextView title = findViewById(ViewIds.titlebarText);
        title.setText(titleResId);
        findViewById(ViewIds.actionOk)  .setOnClickListener(okClickListener);
        findViewById(ViewIds.actionBack).setOnClickListener(cancelClickListener);
    }

    /**
     * Puts the parameter and the form guid under the keys onCreate reads, then starts the activity
     * for a result from the host's activity.
     */
    public static void start(GroupContext host, String guid, SendReportParam param, int requestCode)
    {
        Intent intent = host.newIntent(SendReportBuilderAct.class);
        intent.putExtra("param", param);
        intent.putExtra("guid", guid);
        host.getActivity().startActivityForResult(intent, requestCode);
    }

    /**
     * Returns true when the save/ignore alert was shown, leaving the choice to onActivityResult
     * with request code 1.
     */
    private boolean confirmSaveOnBack()
    {
        if (hasChanges())
        {
            AlertAct.showSaveIgnore(this, ResourceIds.saveChanges, ResourceIds.yourDataChanged, 1, true);
            return true;
        }
        return false;
    }

}
