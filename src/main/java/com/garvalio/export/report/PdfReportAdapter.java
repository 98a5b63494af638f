/*
 * Renders report data into PDF, either through a PdfReportBuilder or by drawing a table view page
 * by page with drawTable. The constructor picks the path by format: for format 4 it creates the
 * output file and prepares the builder's layout, for format 7 it creates the PdfWriter and the
 * table bounds. runTask then opens the record set, stores title and subject and writes the rows,
 * and onFinished publishes the resulting file. drawTable sizes columns over all rows and totals
 * first, then lays rows out top to bottom, starting new pages or stopping at the reserved totals
 * area depending on PageLayout.
 */
package com.garvalio.export.report;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Rect;

import com.garvalio.ResourceIds;
import com.garvalio.common.FontScale;
import com.garvalio.common.SpanMeasure;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.dialogs2.ErrorCodeException;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.FormDataSet;
import com.garvalio.forms.views.TableView;
import com.garvalio.forms.views.TableViewPresenter;
import com.garvalio.model.table.PrintAdapter;
import com.garvalio.model.table.TableViewAdapter;
import com.garvalio.report.EncodingType;
import com.garvalio.report.ReportSeparator;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.ListTabView;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.RowAggregator;
import com.garvalio.views.RowView;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class PdfReportAdapter extends ReportExporter {
  /**
   * Record id passed to generatePdf for the single entry report.
   */
  private final long entryId;
  private PdfWriter pdfPage;
  private PdfReportBuilder pdfWriter;
  private String fileName;
  private String subject;
  private String title;
  private FontScale defaultPageStyle;
  private FormDataSet reportHandle;
  /**
   * Table view and its drawing area exist only for format 7 and are used by runTask.
   */
  private TableViewPresenter tableView;
  private Rect tableBounds;

  public PdfReportAdapter(
      GroupContext host,
      FormDb data,
      long entryId,
      String guid,
      SavedQuery settings,
      ExportTarget target,
      String entryUuid,
      boolean m_bIncludeDeleted,
      int m_nProfileId,
      ReportSeparator delimiterSource,
      EncodingType csvWriter,
      List<String> columnNames,
      boolean includeHeader,
      String formUuid,
      int pageWidth,
      int pageHeight) {
    super(
        host,
        data,
        guid,
        settings,
        target,
        entryUuid,
        m_bIncludeDeleted,
        m_nProfileId,
        columnNames,
        includeHeader);
    defaultPageStyle = PdfWriter.defaultFontSize;
    this.entryId = entryId;
    // Only clipboard exports need a text buffer.
    switch (this.target) {
      case TO_CLIPBOARD:
        clipboardText = new StringBuilder();
        break;
      default:
        break;
    }
    switch (format) {
      case 4:
        pdfWriter =
            new PdfReportBuilder(
                host, this.settings.getFormId(), formUuid, reportHandle);
        // If createFile throws, the error is only logged and out stays null, so the single entry
        // PDF below is not generated.
        File out = null;
        try {
          fileName = this.settings.getEncodedName();
          createFile(fileName, "pdf");
          out = file;
        } catch (ErrorCodeException e) {
          e.printStackTrace();
        }
        pdfWriter.prepareLayout(host.groupAccess, out, entryUuid, m_bIncludeDeleted);
        reportHandle = pdfWriter.getDataSet();
        // The single entry report is produced here; runTask then only picks up its file.
        if ("SingleEntryGuid".equals(this.reportName) && out != null) {
          pdfWriter.generatePdf(this.entryId, false);
        }
        break;
      case 7:
        pdfPage = new PdfWriter(this.host.context, pageWidth, pageHeight, 25);
        // Inset 25 on every side: a 612 by 792 page gives the rectangle from (25, 25) to (587,
        // 767).
        tableBounds = new Rect(25, 25, pageWidth - 25, pageHeight - 25);
        tableView =
            TableView.create(
                pdfPage, this.settings, this.reportName, tableBounds,
                TableView.ColumnBreakMode.ALLOW_BREAK_COLUMN);

        break;
      default:
        break;
    }
  }

  /**
   * How drawTable places rows: MULTIPLE_PAGES_START_RECT starts inside the given bounds and
   * continues onto new pages, MULTIPLE_PAGES_FULL_PAGE uses margin to content bottom on every
   * page, and SINGLE_LAYOUT keeps everything within the bounds, cutting off rows where the totals
   * begin.
   */
  public enum PageLayout {
    MULTIPLE_PAGES_FULL_PAGE,
    MULTIPLE_PAGES_START_RECT,
    SINGLE_LAYOUT
  }

  /**
   * Lays out the given total rows one under another from y, each starting at the previous row's
   * nextTop, with only the first flagged as the first summary. Returns the y below the last row,
   * or the input y when the list is null or empty.
   */
  private static int layoutDetailRows(
      PdfWriter page,
      SpanMeasure unit,
      FontScale style,
      List<RowView> summaryRows,
      Rect bounds,
      int x,
      int y,
      int nBottom,
      int nPageIncrement) {
    RowView.LayoutState oLayout = new RowView.LayoutState();
    if (summaryRows != null) {
      boolean isFirstSummary = true;
      Iterator<RowView> iter2 = summaryRows.iterator();
      while (iter2.hasNext()) {
        RowView row = iter2.next();
        // Right and bottom are set to zero; each row is placed by x and the running y.
        bounds.set(x, y, 0, 0);
        row.layoutRows(page, unit, style, oLayout, bounds, nBottom, nPageIncrement, isFirstSummary);
        y = oLayout.nextTop;
        isFirstSummary = false;
      }
    }
    return y;
  }

  /**
   * Draws the header cell of every unlocked column at top and returns the lowest bottom any of
   * them reports, which is where data rows start. With no unlocked columns it returns top
   * unchanged.
   */
  private static int measureButtonRows(
      PdfWriter page, FontScale style, List<ListTabView> rows, int top, int nPageIncrement) {
    Iterator i;
    ListTabView column;
    Rect rcClip = new Rect();
    int bottom = top;
    i = rows.iterator();
    while (i.hasNext()) {
      column = (ListTabView) i.next();
      if (!column.isLocked()) {
        int nTotalHeight = column.drawCell(page, style, top, rcClip, nPageIncrement);
        bottom = Math.max(bottom, nTotalHeight);
      }
    }
    return bottom;
  }

  /**
   * Draws a table in three passes. First it fixes top, bottom and clip for the chosen PageLayout
   * and reserves room for the total rows. Then it widens each column to fit its header, every row
   * and every total row, and places the columns left to right. Finally it draws the header, lays
   * out each row, calling layoutRows again while a row spans pages, and draws the totals and frame
   * lines. Page state is pushed at the start and popped at the end, and the adapter is closed
   * before returning.
   */
  public static void drawTable(
      DialogActions info,
      TableView tableScreen,
      Rect bounds,
      FontScale oldStyle,
      PageLayout layoutRect,
      boolean drawLines,
      PdfWriter page,
      SpanMeasure rules) {
    int nTop;
    int nBottom;
    int nLayoutBottom;
    Rect rcClip;
    boolean overflowsBounds = false;
    page.pushPage();

    Rect rcLayout = new Rect();

    int nPageIncrement = page.toPixels(10);
    List<ListTabView> rows = tableScreen.getBtnRowView().getBtnRowViewItemsAsSortedList();
    HorzScrollListView list = tableScreen.getListView();
    TableViewAdapter adapt = list.getTableViewAdapter();
    List<RowView> summaryRows = adapt.buildTotalViews();
    switch (layoutRect) {
      case MULTIPLE_PAGES_START_RECT:
        nTop = bounds.top;
        nLayoutBottom = page.getContentBottom();
        nBottom = bounds.bottom;
        rcClip =
            new Rect(bounds.left, bounds.top, bounds.right, page.getContentBottom());
        break;
      case MULTIPLE_PAGES_FULL_PAGE:
        nTop = page.getMargin();
        nLayoutBottom = page.getContentBottom();
        nBottom = page.getContentBottom();
        bounds.top = page.getMargin();
        rcClip =
            new Rect(bounds.left, page.getMargin(), bounds.right, page.getContentBottom());
        break;
      // In the single layout, rows stop above a band of (totals + 1) line heights at the bottom of
      // the bounds.
      default:
        nTop = bounds.top;
        nBottom = bounds.bottom;
        if (summaryRows != null)
          nLayoutBottom = (nBottom - (((summaryRows.size() + 1)) * (page.lineHeight(oldStyle))));
        else
          nLayoutBottom = nBottom;
        rcClip = new Rect(bounds);
        break;
    }
    page.clipRect(rcClip);

    // rows must stop above the space kept for the summary rows
    int nSummaryTop;
    // Example: nBottom 700, three total rows and a 12 pixel line height give 700 - 4 * 12 = 652.
    if (summaryRows != null)
      nSummaryTop = (nBottom - (((summaryRows.size() + 1)) * (page.lineHeight(oldStyle))));
    else
      nSummaryTop = nBottom;
    int nTotalRows = adapt.getCount();
    int nCurrentPage = page.getCursorY();
    // Each header is measured first so its own width is the starting point for growWidth below.
    for (ListTabView header : rows) {
      rules.applySpecByUnit(header);
      header.measureIfNeeded(rules, false);
    }
    info.setProgressRange(ResourceIds.getColumnSizes, nTotalRows);

    Iterator<ListTabView> iter;
    RowView convertView = null;
    // Width pass over all rows; convertView is handed back to getView for reuse.
    for (int p = 0; p < nTotalRows; p++) {
      info.reset();
      convertView = (RowView) adapt.getView(p, convertView, list);
      iter = rows.iterator();
      while (iter.hasNext()) {
        ListTabView header = iter.next();
        String id = header.getColumnId();
        rules.applySpecByUnit(header);
        header.growWidth(convertView.getRowValue(id, rules, oldStyle));
      }
    }
    if (summaryRows != null) {
      Iterator<RowView> iter2 = summaryRows.iterator();
      while (iter2.hasNext()) {
        RowView row = iter2.next();
        iter = rows.iterator();
        while (iter.hasNext()) {
          ListTabView header = iter.next();
          String id = header.getColumnId();
          rules.applySpecByUnit(header);
          header.growWidth(row.getRowValue(id, rules, oldStyle));
        }
      }
    }
    // Columns are placed edge to edge from bounds.left. Example: widths of 100 and 150 pixels from
    // left 25 give lefts 25 and 125 and a right edge of 275; nRightSide is then the smaller of 275
    // and bounds.right.
    int summaryRightSide = bounds.left;
    for (ListTabView header : rows) {
      header.setLeftX(summaryRightSide);
      summaryRightSide += page.toPixels(header.getTotalWidth());
    }
    int nRightSide = Math.min(summaryRightSide, bounds.right);

    if (drawLines) {
      page.drawHorizontalRule(bounds.left, nRightSide, nTop);
    }
    // Data rows begin under the header row.
    int nStartPage = measureButtonRows(page, oldStyle, rows, bounds.top, nPageIncrement);
    RowView.LayoutState oLayout = new RowView.LayoutState();

    // Height of one line unit; a page break is taken when a row of that height would no longer
    // fit.
    final int rowHeight = page.toPixels(rules.measureSpan(1));

    info.setProgressRange(ResourceIds.writingRows, nTotalRows);
    // Starts as null, so the first row is compared against no previous mode.
    RowAggregator.AggregateMode lastMode = null;
    for (int p = 0; p < nTotalRows; p++) {
      info.reset();
      convertView = (RowView) adapt.getView(p, convertView, list);
      oLayout.reset();
      // A row that does not finish on this page is laid out again from the new page's top until
      // layoutRows marks it done.
      do {
        rcLayout.set(bounds.left, nStartPage, 0, 0);
        convertView
            .layoutRows(
                page,
                rules,
                oldStyle,
                oLayout,
                rcLayout,
                nLayoutBottom,
                nPageIncrement,
                lastMode != convertView.getMode());
        nStartPage = oLayout.nextTop;
        lastMode = convertView.getMode();
        switch (layoutRect) {
          case MULTIPLE_PAGES_START_RECT:
            // Running past the reserved totals area is recorded here, and the page is shifted by
            // the overflow at the end.
            if (nStartPage + rowHeight > nSummaryTop) overflowsBounds = true;
            // The finished page gets its side rules from nTop down to where rows stopped; then the
            // next page is selected, the clip's top moved to the margin and the header redrawn.
            if (nStartPage + rowHeight >= page.getContentBottom()) {
              page.finishElement();
              if (drawLines) {
                page.drawVerticalRule(nTop, nStartPage, bounds.left);
                page.drawVerticalRule(nTop, nStartPage, nRightSide);
              }
              nCurrentPage++;
              page.selectPage(
                  nCurrentPage,
                  "Type1",
                  "Helvetica",
                  0,
                  false,
                  info);
              rcClip.set(rcClip.left,
                  page.getMargin(),
                  rcClip.right,
                  rcClip.bottom);
              page.clipRect(rcClip);
              page.incrementPages();
              nStartPage = measureButtonRows(page, oldStyle, rows, page.getMargin(), nPageIncrement);
              nTop = page.getMargin();
            }
            break;
          case MULTIPLE_PAGES_FULL_PAGE:
            if (nStartPage + rowHeight >= page.getContentBottom()) {
              page.finishElement();
              if (drawLines) {
                page.drawVerticalRule(nTop, nStartPage, bounds.left);
                page.drawVerticalRule(nTop, nStartPage, nRightSide);
              }
              nCurrentPage++;
              page.selectPage(
                  nCurrentPage,
                  "Type1",
                  "Helvetica",
                  0,
                  oLayout.done,
                  info);
              page.clipRect(rcClip);
              page.incrementPages();
              nStartPage = measureButtonRows(page, oldStyle, rows, page.getMargin(), nPageIncrement);
              nTop = page.getMargin();
            }
            break;
          case SINGLE_LAYOUT:
            // Once rows reach the reserved area, the summary rows are drawn there and no further
            // rows are laid out.
            if (nStartPage + rowHeight >= nSummaryTop) {
              layoutDetailRows(
                  page, rules, oldStyle, summaryRows, rcLayout, bounds.left, nSummaryTop, nBottom, nPageIncrement);
              oLayout.done = true;
              // Setting p to nTotalRows also ends the outer loop after this iteration.
              p = nTotalRows;
            }
            break;
          default:
            break;
        }
      } while (!oLayout.done);
    }
    // In the multi-page modes the totals follow the last row, on a new page if the rows reached
    // the content bottom.
    switch (layoutRect) {
      case MULTIPLE_PAGES_START_RECT:
      case MULTIPLE_PAGES_FULL_PAGE:
        if (nStartPage >= page.getContentBottom()) {
          page.finishElement();
          page.selectPage(
              nCurrentPage + 1,
              "Type1",
              "Helvetica",
              0,
              true,
              info);
          rcClip.set(rcClip.left,
              page.getMargin(),
              rcClip.right,
              rcClip.bottom);
          page.clipRect(rcClip);
          page.incrementPages();
          nStartPage = measureButtonRows(page, oldStyle, rows, page.getMargin(), nPageIncrement);
        }
        rcLayout.set(bounds.left, nStartPage, 0, 0);
        nStartPage = layoutDetailRows(
            page, rules, oldStyle, summaryRows, rcLayout, bounds.left, nStartPage, page.getContentBottom(), nPageIncrement);
        break;
      default:
        break;
    }
    // The frame is closed with side rules and a bottom rule at the final y.
    if (drawLines) {
      page.drawVerticalRule(nTop, nStartPage, bounds.left);
      page.drawVerticalRule(nTop, nStartPage, nRightSide);
      page.drawHorizontalRule(bounds.left, nRightSide, nStartPage);
    }
    // The shift is the distance rows ran past the bottom of the bounds.
    if (overflowsBounds) page.setPointsShift(nStartPage - nBottom);
    page.finishElement();
    adapt.close();
    page.popPage();
  }

  /**
   * Only starts an export when the data set has a record: builds the PdfReportBuilder on the
   * calling thread, posts exportReport to the UI thread and returns true without waiting for it;
   * returns false otherwise.
   */
  public static boolean runPdfOnUiThread(
      Activity host, GroupContext appContext, FormDataSet dataSet, String authority,
      boolean onlyExports) {
    if (dataSet.hasRecord()) {
      PdfReportBuilder builder =
          new PdfReportBuilder(appContext, dataSet.getFormName(), authority, null);
      final long rowNum = dataSet.getRecId();
      host.runOnUiThread(
          () ->
              builder.exportReport(dataSet.getFormDetails(), rowNum, onlyExports));
      return true;
    }
    return false;
  }

  @Override
  @SuppressLint("NewApi")
  public void onFinished(DialogActions info, Integer stringId) {
    // Publishes the file under the title stored by runTask; sharing happens only when
    // includeHeader is set.
    if (onTaskResult("Acme PDF", stringId)) {
      ReportExporter.writeReport(title, file);
      if (includeHeader) {
        shareFile(title, subject);
      }
    }
  }

  /**
   * Returns 0 whenever it does not throw. Format 7 draws the table view into a new PDF over full
   * pages; format 4 takes the file from the builder prepared in the constructor and, except for
   * the single entry report already generated there, writes all rows into it. Other formats write
   * nothing.
   */
  @Override
  public int runTask(DialogActions info, Object handle, boolean bShowResult)
      throws ErrorCodeException {
    if (reportHandle == null) {
      reportHandle =
          settings.openRecord(host,
              FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList,
              "ReportAdapter.getFooterRowTotal");
    }
    fileName = settings.getEncodedName();
    title = settings.getTableName();
    subject = settings.getName();
    PrintAdapter m_adapt = null;
    TableViewAdapter m_screen = null;

    try {
      switch (format) {
        case 7:
          {
            createFile(fileName, "pdf");
            // Page 0 is selected before the report is queried and drawn.
            pdfPage.selectPage(0, "Type1",
                "Helvetica", 0, false, null);
            m_screen = tableView.loadDefaultReport(host);
            tableView.queryReport(m_screen, host.groupAccess, columnNames);
            pdfPage.open(file);
            try {
              tableView.drawReport(pdfPage, info, tableBounds, defaultPageStyle, m_screen, PageLayout.MULTIPLE_PAGES_FULL_PAGE);
            } finally {
              pdfPage.finish(info);
            }
          }
          break;
        case 4:
          try {
            if ("SingleEntryGuid".equals(reportName)) {
              this.file = pdfWriter.getFile();
              // A missing file is reported with the storage error id.
              if (file == null) {
                throw new ErrorCodeException(ResourceIds.ErrorSDCard);
              }
            } else {
              m_adapt =
                  buildReport(FormDataSet.LoadMode.LOAD_ALL_FIELDS, data, reportHandle);
              file = pdfWriter.getFile();
              if (file == null) {
                final int sdResult = ResourceIds.ErrorSDCard;
                throw new ErrorCodeException(sdResult);
              }

              pdfWriter.writeRows(m_adapt, info);
            }
          } finally {
            // cancel is called on every path, including success.
            pdfWriter.cancel();
          }
          break;
        default:
          break;
      }
    } finally {
      // Both adapters are closed whether or not the export throws.
      if (m_adapt != null) {
        m_adapt.close();
      }
      if (m_screen != null) {
        m_screen.close();
      }
    }
    return 0;
  }
}
