/*
 * Builds PDF output for a form. prepareLayout loads the form, picks the page size and layout JSON,
 * creates the writer and form controller, and chooses the output file; it must return true before
 * generatePdf, printRecord or writeRows, which use those fields. exportReport chains the two for
 * one record, printing inside a ProcessingTask that deletes the file on a nonzero code. writeRows
 * instead renders every row of a PrintAdapter into one document, placing each row's pages after
 * those of the previous rows.
 */
package com.garvalio.reports;

import android.content.Intent;
import android.graphics.Rect;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.PickReportFileAct;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.CursorHolder;
import com.garvalio.data.CursorManager;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.database.LayoutStore;
import com.garvalio.dialogs.progressRx.ProcessingTask;
import com.garvalio.dialogs2.ErrorCodeException;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.FormDataSet;
import com.garvalio.export.report.ReportExporter;
import com.garvalio.form.items.FormController;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.form.layout.ScreenSize;
import com.garvalio.form.layout.ScreenSizeManager;
import com.garvalio.model.table.PrintAdapter;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class PdfReportBuilder {
  private final String formId;
  private final String formGuid;
  private final GroupContext context;
  private File outputFile;
  private JSONObject layoutJson;
  private PdfWriter pdfDocument;
  private FormController formFiller;
  private FormDb form;
  private FormDataSet dataSet;

  public PdfReportBuilder(GroupContext context, String formId, String formGuid, FormDataSet dataSet) {
    // Builds a new GroupContext from the caller's activity and group access instead of keeping the
    // caller's instance.
    this.context = new GroupContext(context.getActivity(), context.groupAccess);
    this.formId = formId;
    this.formGuid = formGuid;
    this.dataSet = dataSet;
  }

  public static Rect toRect(PdfStyle style) {
    return new Rect(style.getRect());
  }

  /**
   * Loads every field of the record, points the writer at a one-record cursor and lays out from
   * page position 0; the controller stop and cursor release run even when layout throws, and
   * writeReport runs only when nothing threw.
   */
  private void printRecord(long recId, DialogActions dlg) throws ErrorCodeException {
    QueryBuilder query = new QueryBuilder();
    query.buildSingleQuery(dataSet);

    CursorHolder holder = CursorManager.getInstance().createHolderWithId(context.groupAccess, query, recId, "Print Rec");

    try {
      dataSet.loadRecord(context, recId, FormDataSet.LoadMode.LOAD_ALL_FIELDS, 0);
      pdfDocument.setDataSource(holder);
      pdfDocument.open(outputFile);
      formFiller.layoutRows(pdfDocument, dlg, 0, layoutJson, 0, "Type1", "Helvetica");
      pdfDocument.writeDocument(dlg);
    } finally {
      formFiller.stopAll();
      holder.release();
    }

    ReportExporter.writeReport(form.getTableName(), outputFile);
  }

  public void cancel() {
    formFiller.stopAll();
  }

  /**
   * A code of 0 keeps the file; any other code deletes it, and codes other than -1 also show an
   * error alert. For a new document, the picker activity opens after printing with the file name
   * and the form's table and name.
   */
  public void generatePdf(final long recId, final boolean newDocument) {
    ProcessingTask task = new ProcessingTask(null, null, false, new ProcessingTask.ProcessingTaskHost() {
      @Override
      public void onFinished(DialogActions dlg, Integer code) {
        if (code != 0) {
          if (outputFile != null) {
            outputFile.delete();
          }

          if (code != -1) {
            AlertAct.showMessage(context.context, ResourceIds.reportError, code);
          }
        }
      }

      @Override
      public int runTask(DialogActions dlg, Object data, boolean testMode) throws ErrorCodeException {
        printRecord(recId, dlg);

        if (newDocument) {
          Intent i = PickReportFileAct.createIntent(context, outputFile.getName(), form.getTableName(), form.getName());

          context.context.startActivity(i);
        }
        return 0;
      }
    });
    task.execute();
  }

  public File getFile() {
    return outputFile;
  }

  public FormDataSet getDataSet() {
    return dataSet;
  }

  public void exportReport(GroupAccess groupAccess, long recId, boolean newDocument) {
    // Record ids of -1 or below get an alert before any layout work is done.
    if (recId <= -1) {
      AlertAct.showMessage(context.context, ResourceIds.pdfError, ResourceIds.pdfErrorMessage);
    } else if (prepareLayout(groupAccess, null, null, true))
      generatePdf(recId, newDocument);
  }

  /**
   * Each row's layout starts at pos, the pages already used. For example, rows of 2 and 3 pages
   * leave pos at 5. Rows that fail renderRow add no pages.
   */
  public void writeRows(PrintAdapter dbHelper, DialogActions dlg) throws ErrorCodeException {
    pdfDocument.setDbHelper(dbHelper);
    pdfDocument.open(outputFile);

    int count = dbHelper.getCount();

    dlg.setProgressRange(ResourceIds.writingRows, count);
    dlg.setCancelable(true);

    if (count > 0) {
      int pos = 0;
      for (int i = 0; i < count; ++i) {
        // Between rows the dialog is reset while not cancelable, then made cancelable again for
        // the row's render.
        dlg.setCancelable(false);
        dlg.reset();
        dlg.setCancelable(true);

        if (dbHelper.renderRow(context, i)) {
          // New pages take the document height (0), not the record index.
          int pages = formFiller.layoutRows(pdfDocument, dlg, 0, layoutJson, pos, "Type1", "Helvetica");
          pos += pages;
          pdfDocument.flushDocument(dlg);
        }
      }
    } else {
      // With no rows, page 0 is still selected and flushed before the document is written.
      pdfDocument.selectPage(0, "Type1", "Helvetica", 0, false, null);
      pdfDocument.flushDocument(dlg);
    }

    // Cancel is turned off for the final write.
    dlg.setCancelable(false);
    pdfDocument.writeDocument(dlg);
  }

  /**
   * Shows an alert and returns false when the form fails to load, no layout fields result or no
   * output file can be chosen; fields assigned before the failure keep their values.
   */
  public boolean prepareLayout(final GroupAccess groupAccess, File targetFile, String title, boolean isReport) {
    form = FormManager.getInstance().loadAndCache(context, formId, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.IGNORE_ERRORS, null);
    if (form == null) {
      AlertAct.showMessage(context.context, ResourceIds.pdfError, ResourceIds.pdfNoFormMessage);
      return false;
    }

    if (dataSet == null)
      dataSet = form.openRecord(context, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "Form Print");

    formFiller = FormController.create(context, form, dataSet, false, new ArrayList<String>());

    FormRenderer.getInstance();
    // Page size used when no stored default size is found.
    int pageWidth = 612;
    int pageHeight = 792;

    if (!TextUtils.isEmpty(formGuid)) {
      JSONObject formObject = LayoutStore.getJson(groupAccess, form.getFormId(), formGuid);

      if (formObject != null) {
        JSONObject defaultSize = PageLayoutSet.optChildObject(formObject, "defaultSize");

        if (defaultSize != null) {
          // For example, a stored size of 612 wide and 792 high with landscape set gives pageWidth
          // 792 and pageHeight 612.
          if (defaultSize.optBoolean("landscape", false)) {
            // landscape swaps the stored width and height
            pageHeight = defaultSize.optInt("pageWidth", 612);
            pageWidth = defaultSize.optInt("pageHeight", 792);
          } else {
            pageWidth = defaultSize.optInt("pageWidth", 612);
            pageHeight = defaultSize.optInt("pageHeight", 792);
          }
          // layoutJson is set here only when a default size exists; a guid without one skips the
          // stacked-area branch too and fails the empty-layout check below.
          layoutJson = FormController.getLayout(defaultSize, true);
        }
      }
    }

    pdfDocument = new PdfWriter(context.context, pageWidth, pageHeight, 25);

    if (TextUtils.isEmpty(formGuid)) {
      // without a stored layout, stack 20 page-sized areas vertically
      Rect[] margins = new Rect[20];
      int xo, yo;
      // Area size is the page size divided by the writer's scale; for example, with scale 2 a 612
      // by 792 page gives 306 by 396 areas with tops at 0, 396, 792 and so on.
      xo = (int) (pageWidth / pdfDocument.getScale());
      yo = (int) (pageHeight / pdfDocument.getScale());

      int top = 0;
      for (int i = 0; i < 20; ++i) {
        margins[i] = new Rect(0, top, xo, top + yo);
        top += yo;
      }

      ScreenSize size = ScreenSizeManager.getInstance().getCurrentSize();
      PageLayoutSet set = PageLayoutSet.resolveLayout(context.context, form, size, null, false);
      layoutJson = formFiller.buildLayoutJson(set.getDefaultLayout(), margins, 0, 0, pdfDocument.getScale());
    }

    // length counts the object's keys, so an empty object fails the same way as null.
    if (layoutJson == null || layoutJson.length() == 0) {
      AlertAct.showMessage(context.context, ResourceIds.pdfError, ResourceIds.pdfnoFieldsMessage);
      return false;
    }

    formFiller.applyValues(pdfDocument, layoutJson);

    // Without a title, the form's encoded name names the file.
    if (TextUtils.isEmpty(title))
      title = form.getEncodedName();

    if (targetFile != null) {
      outputFile = targetFile;
    } else {
      outputFile = SailUtils.getFile(isReport, "garvalio/reports", title, "pdf");
    }

    // Reached when the supplied file is null and getFile also gives null.
    if (outputFile == null) {
      AlertAct.showMessage(context.context, ResourceIds.pdfError, ResourceIds.pdfnoFileMessage);
      return false;
    }
    return true;
  }
}
