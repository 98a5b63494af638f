/*
 * Report page of the report sender. It binds the file name, timestamp flag, report format,
 * encoding, separator, saved report lists, PDF layout, page size and orientation to a
 * SendReportParam. Choosing a format calls showTypeOptions, which switches the visible option
 * containers and which of the two saved-list binders takes part in change checks and commit.
 * Several binders use this page's own methods as getter and setter, converting between the model's
 * PDF guid, point sizes and portrait flag and the objects the lists and radio buttons hold. The
 * list loaders fetch reports and layouts for the form given by reportGuid.
 */
package com.garvalio.activities.sendReport;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.activities.binding.CheckBoxBinder;
import com.garvalio.activities.binding.ListBoxBinder;
import com.garvalio.activities.binding.Page;
import com.garvalio.activities.binding.RadioGroupBinder;
import com.garvalio.activities.binding.TextBinder;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.database.LayoutStore;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.o.param.ReportListBuilder;
import com.garvalio.o.param.ReportParam;
import com.garvalio.o.param.SendReportParam;
import com.garvalio.report.EncodingType;
import com.garvalio.report.PaperSize;
import com.garvalio.report.ReportLoader;
import com.garvalio.report.ReportSeparator;
import com.garvalio.export.report.ReportFormat;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxObjectItem;

import rx.Single;

import java.util.ArrayList;
import java.util.List;

/**
 * Report format page. Which sections are visible depends on the chosen ReportFormat. The
 * saved-list binder for the hidden section is marked invalid so it is ignored by the
 * unsaved-changes check and by commit().
 */
class ReportPage extends Page
{
    /**
     * Identifies the form whose reports and layouts are listed; it is passed to FormStore and
     * LayoutStore.
     */
    private final String reportGuid;
    private final SendReportParam params;

    /**
     * Kept as fields so showTypeOptions can switch their validity.
     */
    private ListBoxBinder txtSavedList, csvSavedList;

    /**
     * Looked up in field initializers, which run after super() has stored rootView.
     */
    private final View encodingContainer     = findView(ViewIds.encoding_type_container);
    private final View separatorContainer    = findView(ViewIds.separator_type_container);
    private final View saveListsContainer1   = findView(ViewIds.reportSaveListsContainer1);
    private final View saveListsContainer2   = findView(ViewIds.reportSaveListsContainer2);
    private final View pdfLayoutContainer    = findView(ViewIds.pdfLayoutContainer);
    private final View pdfPageSizeContainer  = findView(ViewIds.pdfPageSizeContainer);
    private final View pdfOrientationContainer = findView(ViewIds.pdfOrientationContainer);

    ReportPage(GroupContext host, View rootView, String reportGuid, SendReportParam params)
    {
        super(host, rootView);
        this.reportGuid = reportGuid;
        this.params = params;

        // The file name must not be empty.
        addBinder(new TextBinder((EditText) findView(ViewIds.fileName), params::getFileName, params::setFileName, this::validateFileName));
        addBinder(new CheckBoxBinder((CheckBox) findView(ViewIds.lbAddTimestamp), params::isAddTimestamp, params::setAddTimestamp, null));
        // The report type must be chosen. A pick in this list calls showTypeOptions right away.
        addBinder(new ListBoxBinder<>((ListBox) findView(ViewIds.lbReportType), params::getReportType, params::setReportType, this::validateReportType, ReportFormat::choicesAsync, this::showTypeOptions));
        // Encoding and separator have no validator and no pick listener.
        addBinder(new ListBoxBinder<>((ListBox) findView(ViewIds.lb_encoding_type), params::getEncoding, params::setEncoding, null, EncodingType::loadItems, null));
        addBinder(new ListBoxBinder<>((ListBox) findView(ViewIds.separator), params::getSeparator, params::setSeparator, null, ReportSeparator::buildItemsAsync, null));
        // Both saved lists read and write reportGuid. commit() loads only the valid binders, so
        // the list shown for the report type is the one kept.
        addBinder(txtSavedList = new ListBoxBinder<>((ListBox) findView(ViewIds.reportSavedList1), params::getReportGuid, params::setReportGuid, null, this::loadTxtList, null));
        addBinder(csvSavedList = new ListBoxBinder<>((ListBox) findView(ViewIds.reportSavedList2), params::getReportGuid, params::setReportGuid, null, this::loadCsvList, null));

        // The list holds PageLayoutSet objects while the model keeps only a guid;
        // createFileChooser and setSavedFile convert between the two.
        addBinder(new ListBoxBinder<>((ListBox) findView(ViewIds.pdfLayout), this::createFileChooser, this::setSavedFile, null, this::loadPdfLayouts, null));
        // Page size goes through PaperSize objects that are built from, and written back as, point
        // sizes.
        addBinder(new ListBoxBinder<>((ListBox) findView(ViewIds.pdfPageSize), this::getPageSize, this::setPageSize, null, PaperSize::lazyChoices, null));
        // Orientation is held as whichever of the two radio buttons matches the portrait flag.
        addBinder(new RadioGroupBinder(this::getOrientation, this::setOrientation, null, (RadioButton) findView(ViewIds.orientationPortrait), (RadioButton) findView(ViewIds.orientationLandscape)));

        // Must run after txtSavedList and csvSavedList are assigned, or the setValid() calls
        // throw. The report type may still be null here.
        showTypeOptions(params.getReportType());
    }

    /**
     * The Default item has a null value, so choosing it clears the PDF guid.
     */
    private void setSavedFile(PageLayoutSet layout)
    {
        if (layout != null)
            params.setPdfGuid(layout.getGuid());
        else
            params.setPdfGuid(null);
    }

    private void setPageSize(PaperSize size)
    {
        // Stores the chosen paper's width and height in points.
        params.setPointSizes(size.widthPoints, size.heightPoints);
    }

    private void setOrientation(RadioButton selected)
    {
        // Ignores its argument and reads the portrait button directly. load() only gets here after
        // a button was found checked, so false means landscape.
        boolean portrait = ((RadioButton)findView(ViewIds.orientationPortrait)).isChecked();
        params.setPortrait(portrait);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) { }

    @Override
    public void onShow() { }

    private void showTypeOptions(ReportFormat fmt)
    {
        // A null fmt leaves the sections as they are. TXT, CSV and PDF_LIST show saved list 1, and PDF_DETAILS shows
        // list 2. Encoding appears for TXT and CSV, the separator for CSV only, page size and
        // orientation for PDF_LIST only, and the layout for PDF_DETAILS only.
        if (fmt == null)
            return;
        // A format outside these four cases leaves both the containers and the binders' validity
        // unchanged.
        switch (fmt)
        {
            case TXT:
                encodingContainer.setVisibility(View.VISIBLE);
                separatorContainer.setVisibility(View.GONE);
                pdfLayoutContainer.setVisibility(View.GONE);
                saveListsContainer1.setVisibility(View.VISIBLE);
                txtSavedList.setValid(true);
                saveListsContainer2.setVisibility(View.GONE);
                csvSavedList.setValid(false);
                pdfPageSizeContainer.setVisibility(View.GONE);
                pdfOrientationContainer.setVisibility(View.GONE);
                break;
            case CSV:
                encodingContainer.setVisibility(View.VISIBLE);
                separatorContainer.setVisibility(View.VISIBLE);
                pdfLayoutContainer.setVisibility(View.GONE);
                saveListsContainer1.setVisibility(View.VISIBLE);
                txtSavedList.setValid(true);
                saveListsContainer2.setVisibility(View.GONE);
                csvSavedList.setValid(false);
                pdfPageSizeContainer.setVisibility(View.GONE);
                pdfOrientationContainer.setVisibility(View.GONE);
                break;

            case PDF_LIST:
                encodingContainer.setVisibility(View.GONE);
                separatorContainer.setVisibility(View.GONE);
                pdfLayoutContainer.setVisibility(View.GONE);
                saveListsContainer1.setVisibility(View.VISIBLE);
                txtSavedList.setValid(true);
                saveListsContainer2.setVisibility(View.GONE);
                csvSavedList.setValid(false);
                pdfPageSizeContainer.setVisibility(View.VISIBLE);
                pdfOrientationContainer.setVisibility(View.VISIBLE);
                break;

            case PDF_DETAILS:
                encodingContainer.setVisibility(View.GONE);
                separatorContainer.setVisibility(View.GONE);
                pdfLayoutContainer.setVisibility(View.VISIBLE);
                saveListsContainer1.setVisibility(View.GONE);
                txtSavedList.setValid(false);
                saveListsContainer2.setVisibility(View.VISIBLE);
                csvSavedList.setValid(true);
                pdfPageSizeContainer.setVisibility(View.GONE);
                pdfOrientationContainer.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Error provider for the file name. Null or empty text fails with the needFileNameToSave
     * string, and any other text passes.
     */
    private String validateFileName(String fileName)
    {
        if (TextUtils.isEmpty(fileName))
            return getResources().getString(ResourceIds.needFileNameToSave);
        return null;
    }

    /**
     * Error provider for the report type. Null fails with the needReportType string.
     */
    private String validateReportType(ReportFormat fmt)
    {
        if (fmt == null)
            return getResources().getString(ResourceIds.needReportType);
        return null;
    }

    /**
     * Getter for the layout binder. It resolves the model's PDF guid into a PageLayoutSet for this
     * report's form.
     */
    private PageLayoutSet createFileChooser()
    {
        String layoutGuid = params.getPdfGuid();
        return LayoutStore.findLayout(getHost().groupAccess, reportGuid, layoutGuid);
    }

    /**
     * Getter for the page size binder. It maps the stored point width and height to a PaperSize
     * and passes PaperSize.Standard as the third argument.
     */
    private PaperSize getPageSize()
    {
        return PaperSize.fromPoints(params.getPointWidthValue(), params.getPointHeightValue(), PaperSize.Standard);

    }

    /**
     * Getter for the orientation binder. findView returns the same button objects on each call, so
     * RadioGroupBinder's reference comparison with the checked button works.
     */
    private RadioButton getOrientation()
    {
        RadioButton orientation = null;
        if (params.isPortrait())
            orientation = (RadioButton) findView(ViewIds.orientationPortrait);
        else
            orientation = (RadioButton) findView(ViewIds.orientationLandscape);

        return orientation;
    }

    /**
     * Loader for saved list 1. Here the local params is the host GroupContext and hides the
     * SendReportParam field. The form is loaded first and ReportLoader.createIfMissing runs on it.
     * Then the builder lists the reports, with chosen passed along for the selection.
     */
    public Single<List<ListBoxObjectItem<ReportParam>>> loadTxtList(Context context, ReportParam chosen)
    {
        GroupContext params = getHost();
        String formTableName = FormStore.lookupDbName(params.groupAccess, reportGuid);
        ReportListBuilder builder = new ReportListBuilder(context, params.groupAccess, formTableName, false, false);
        return FormManager.getInstance().loadFormSingle(params, reportGuid).flatMap(set2 -> { ReportLoader.createIfMissing(params, set2); return builder.loadReports(chosen); });
    }

    /**
     * Same as loadTxtList, except that the last ReportListBuilder argument is true.
     */
    public Single<List<ListBoxObjectItem<ReportParam>>> loadCsvList(Context context, ReportParam chosen)
    {
        GroupContext params = getHost();
        String formTableName = FormStore.lookupDbName(params.groupAccess, reportGuid);
        ReportListBuilder builder = new ReportListBuilder(context, params.groupAccess, formTableName, false, true);
        return FormManager.getInstance().loadFormSingle(params, reportGuid).flatMap(set2 -> { ReportLoader.createIfMissing(params, set2); return builder.loadReports(chosen); });
    }


    public Single<List<ListBoxObjectItem<PageLayoutSet>>> loadPdfLayouts(Context context, PageLayoutSet chosen)
    {
        // Single.defer puts off the LayoutStore query until subscription, so every display() call
        // queries again.
        return Single.defer(() -> LayoutStore.observeList(getHost().groupAccess, reportGuid, true))
                .flatMap(observedList ->
                {
                    String selectionId = chosen == null ? null : chosen.getGuid();
                    List<ListBoxObjectItem<PageLayoutSet>> items = new ArrayList<>();
                    // A Default entry with a null value heads the list. It is selected when chosen
                    // is null or has an empty guid. Example: with chosen null, selectionId is
                    // null, so Default is marked selected and each layout's guid is compared with
                    // null.
                    items.add(new ListBoxObjectItem<PageLayoutSet>(null, "Default", TextUtils.isEmpty(selectionId), -1, -1, -1));
                    // Each layout is marked selected when its guid equals the chosen guid.
                    for (PageLayoutSet layout : observedList)
                        items.add(new ListBoxObjectItem<>(layout, layout.getTitle(), layout.getGuid().equals(selectionId), -1, -1, -1));
                    return Single.just(items);
                });
    }

}
