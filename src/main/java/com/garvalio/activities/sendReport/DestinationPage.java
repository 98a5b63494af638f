/*
 * Destination page of the report sender. It binds the address, subject and message fields and the
 * export destination list to a SendReportParam. showDestination runs at construction and again on
 * every pick in the destination list, so the container for the chosen destination is the one
 * shown. A missing destination fails validation with a localized message, while the three text
 * fields have no validator.
 */
package com.garvalio.activities.sendReport;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.activities.binding.ListBoxBinder;
import com.garvalio.activities.binding.Page;
import com.garvalio.activities.binding.TextBinder;
import com.garvalio.data.GroupContext;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.export.report.ExportDestination;
import com.garvalio.views.listBox.ListBox;

class DestinationPage extends Page
{
    /**
     * Field initializers run after super() has stored rootView, so findView works here, before the
     * constructor body adds binders.
     */
    private final View emailContainer    = findView(ViewIds.emailContainer);
    private final View fileOnlyContainer = findView(ViewIds.fileOnlyContainer);
    private final View driveContainer    = findView(ViewIds.driveContainer);
    private final View dropBoxContainer  = findView(ViewIds.dropBoxContainer);

    DestinationPage(GroupContext params, View rootView, SendReportParam report)
    {
        super(params, rootView);
        addBinder(new TextBinder((EditText) findView(ViewIds.sendToAdr), report::getSendTo, report::setSendTo, null));
        addBinder(new TextBinder((EditText)findView(ViewIds.sendToSubject), report::getSubjectLine, report::setSubjectLine, null));
        addBinder(new TextBinder((EditText)findView(ViewIds.sendToMessage), report::getMessage, report::setMessage, null));

        // A pick in the destination list calls showDestination at once, before the value reaches
        // the model on commit.
        addBinder(new ListBoxBinder<>((ListBox) findView(ViewIds.lbSendReport),
                report::getDestination, report::setDestination, this::validateDestination, ExportDestination.companion::buildItemsAsync, this::showDestination));

        // Applies the model's current destination to the containers before any pick is made.
        showDestination(report.getDestination());
    }

    @Override
    public void onShow() { }

    /**
     * Error provider for the destination list. A null destination yields the rptDestNeeded string,
     * and any other value passes with null.
     */
    private String validateDestination(ExportDestination destination)
    {
        if (destination == null)
            return getResources().getString(ResourceIds.rptDestNeeded);
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    private void showDestination(ExportDestination destination)
    {
        // A null destination leaves the containers as they are, because switching on a null enum
        // throws NullPointerException.
        if (destination == null)
            return;
        // Each case shows its own container and hides the other three. A destination outside these
        // cases changes nothing.
        switch (destination)
        {
            case EMAIL:
                emailContainer.setVisibility(View.VISIBLE);
                fileOnlyContainer.setVisibility(View.GONE);
                driveContainer.setVisibility(View.GONE);
                dropBoxContainer.setVisibility(View.GONE);
                break;

            case FILE_ONLY:
                emailContainer.setVisibility(View.GONE);
                fileOnlyContainer.setVisibility(View.VISIBLE);
                driveContainer.setVisibility(View.GONE);
                dropBoxContainer.setVisibility(View.GONE);
                break;

            case GOOGLE_DRIVE:
                emailContainer.setVisibility(View.GONE);
                fileOnlyContainer.setVisibility(View.GONE);
                driveContainer.setVisibility(View.VISIBLE);
                dropBoxContainer.setVisibility(View.GONE);
                break;

            case DROPBOX:
                emailContainer.setVisibility(View.GONE);
                fileOnlyContainer.setVisibility(View.GONE);
                driveContainer.setVisibility(View.GONE);
                dropBoxContainer.setVisibility(View.VISIBLE);
                break;
        }
    }
}
