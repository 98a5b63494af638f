/*
 * Produces the plain-text form of a report, either into a file through an EncodingType or into the
 * clipboard StringBuilder. runTask opens the form's record set once, builds a PrintAdapter and,
 * when format is 1, runs writeToFile or buildText. Both passes measure columns, render every row
 * for sizing, then emit the buildTextLines output, each prepared row and the totals rows. Lines
 * travel through a shared list of StringBuilders that flushRows or appendRows empty after each
 * step. onFinished writes and optionally shares the result once the task reports success.
 */
package com.garvalio.export.report;

import android.annotation.SuppressLint;

import com.garvalio.common.CharCountMeasure;
import com.garvalio.common.FontScale;
import com.garvalio.ResourceIds;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.dialogs2.ErrorCodeException;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.FormDataSet;
import com.garvalio.report.EncodingType;
import com.garvalio.report.ReportLayout;
import com.garvalio.model.table.PrintAdapter;
import com.garvalio.views.RowAggregator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TxtReport extends ReportExporter {
    private String baseName;
    private String shareTitle;
    private String outputPath;
    /**
     * Set only for the TO_FILE target and read only on that path in runTask.
     */
    private EncodingType writer;
    /**
     * Opened on the first runTask and reused on later runs.
     */
    private FormDataSet adapter;

    public TxtReport(GroupContext _host, FormDb df, String formName, SavedQuery select, ExportTarget target, String _filePath, boolean addTimestamp, int format, final EncodingType _writer, List<String> headerRows, final boolean includeAppInfo) {
        super(_host, df, formName, select, target, _filePath, addTimestamp, format, headerRows, includeAppInfo);
        // The target comes from the superclass constructor. Clipboard output gets its buffer and
        // file output keeps the encoding; other targets get neither.
        switch (this.target) {
            case TO_CLIPBOARD:
                clipboardText = new StringBuilder();
                break;
            case TO_FILE:
                writer = _writer;
                break;
        }
    }

    /**
     * Mirrors writeToFile but appends lines to text, each ended by '\n'. An OutOfMemoryError while
     * building is turned into an ErrorFileWrite ErrorCodeException.
     */
    private void buildText(GroupContext host, DialogActions dialogActions, PrintAdapter report, StringBuilder text) throws ErrorCodeException {
        try {
            final ArrayList<StringBuilder> rows = new ArrayList<>();
            final List<ReportLayout> totals = report.buildTotalRows();
            final CharCountMeasure measure = new CharCountMeasure(host.context, 4, 60);

            // Columns are measured against the totals rows before any data row is rendered.
            report.measureColumns(measure, FontScale.FS_DEFAULT, totals);

            final int rowCount = report.getCount();
            // This first pass only renders rows with the measure; no line is produced until every
            // row has gone through it.
            dialogActions.setProgressRange(ResourceIds.getColumnSizes, rowCount);
            for (int rowNo = 0; rowNo < rowCount; rowNo++) {
                dialogActions.reset();
                report.renderRow(host, measure, FontScale.FS_DEFAULT, rowNo);
            }

            report.buildTextLines(rows);
            appendRows(text, rows);

            RowAggregator.AggregateMode oldBreak = null;
            dialogActions.setProgressRange(ResourceIds.writingRows, rowCount);
            for (int rowNo = 0; rowNo < rowCount; rowNo++) {
                dialogActions.reset();
                final ReportLayout line = report.prepareRow(host, rowNo);
                // MODE_NORMAL rows always pass false. A total or break row passes true only when
                // the previous row's mode differs. For example NORMAL, BREAK, BREAK gives true for
                // the first break row and false for the second, and a TOTAL after a BREAK gives
                // true again.
                switch (line.getMode()) {
                    case MODE_NORMAL:
                        line.writeRows(measure, FontScale.FS_DEFAULT, rows, false);
                        break;
                    case MODE_TOTAL:
                    case MODE_BREAK:
                        line.writeRows(measure, FontScale.FS_DEFAULT, rows, oldBreak != line.getMode());
                        break;
                }
                // The previous mode is kept for every row, normal ones included, so a break after
                // normal rows counts as a change.
                oldBreak = line.getMode();

                appendRows(text, rows);
            }

            // Totals may be null, and then no totals lines are written. When present, column
            // widths are applied first and only the first totals row passes true.
            if (totals != null) {
                report.applyColumnWidths(totals);
                boolean first = true;
                // For each row of totals
                for (ReportLayout total : totals) {
                    total.writeRows(measure, FontScale.FS_DEFAULT, rows, first);
                    appendRows(text, rows);

                    first = false;
                }
            }
        } catch (OutOfMemoryError ignored) {
            throw new ErrorCodeException(ResourceIds.ErrorFileWrite);
        }
    }

    /**
     * Same passes as buildText, written through the encoding to fOut. The encoding's header goes
     * out before any line. Both FileNotFoundException and other IOExceptions surface as
     * ErrorFileWrite.
     */
    private void writeToFile(GroupContext host, DialogActions dialogActions, PrintAdapter report, File fOut, EncodingType writer) throws ErrorCodeException {
        try (FileOutputStream fos = new FileOutputStream(fOut)) {

            writer.writeHeader(fos);

            final ArrayList<StringBuilder> rows = new ArrayList<>();
            final List<ReportLayout> totals = report.buildTotalRows();
            final CharCountMeasure measure = new CharCountMeasure(host.context, 4, 60);

            report.measureColumns(measure, FontScale.FS_DEFAULT, totals);

            final int rowCount = report.getCount();
            dialogActions.setProgressRange(ResourceIds.getColumnSizes, rowCount);
            for (int rowNo = 0; rowNo < rowCount; rowNo++) {
                dialogActions.reset();
                report.renderRow(host, measure, FontScale.FS_DEFAULT, rowNo);
            }

            report.buildTextLines(rows);
            flushRows(fos, rows, writer);

            RowAggregator.AggregateMode oldBreak = null;
            dialogActions.setProgressRange(ResourceIds.writingRows, rowCount);
            for (int rowNo = 0; rowNo < rowCount; rowNo++) {
                dialogActions.reset();
                final ReportLayout line = report.prepareRow(host, rowNo);
                switch (line.getMode()) {
                    case MODE_NORMAL:
                        line.writeRows(measure, FontScale.FS_DEFAULT, rows, false);
                        break;
                    case MODE_TOTAL:
                    case MODE_BREAK:
                        line.writeRows(measure, FontScale.FS_DEFAULT, rows, oldBreak != line.getMode());
                        break;
                }
                oldBreak = line.getMode();

                flushRows(fos, rows, writer);
            }

            if (totals != null) {
                report.applyColumnWidths(totals);
                boolean first = true;
                // For each row of totals
                for (ReportLayout total : totals) {
                    total.writeRows(measure, FontScale.FS_DEFAULT, rows, first);
                    flushRows(fos, rows, writer);

                    first = false;
                }
            }

            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            throw new ErrorCodeException(ResourceIds.ErrorFileWrite);
        } catch (IOException e) {
            throw new ErrorCodeException(ResourceIds.ErrorFileWrite);
        }
    }

    /**
     * Empty builders are skipped, and written ones are cleared so the next writeRows call starts
     * from blank buffers; the list itself keeps its entries.
     */
    private void flushRows(final FileOutputStream fos, final ArrayList<StringBuilder> rows, EncodingType writer) throws IOException {
        for (StringBuilder row : rows) {
            if (row.length() > 0) {
                writer.writeLine(fos, row);

                row.setLength(0); // Reset string building buffer
            }
        }
    }

    /**
     * Appends each non-empty builder as one line ending in '\n', then clears it for reuse.
     */
    private void appendRows(StringBuilder text, final ArrayList<StringBuilder> rows) {
        for (StringBuilder row : rows) {
            if (row.length() > 0) {
                text.append(row);
                text.append('\n');
                row.setLength(0); // Reset string building buffer
            }
        }
    }

    /**
     * Writes the report file to the output path and, if required, shares it.
     *
     * @param dialogFragment
     * @param result
     */
    @SuppressLint("NewApi")
    @Override
    public void onFinished(DialogActions dialogFragment, Integer result) {
        // Writing and sharing happen only when onTaskResult accepts the result, and sharing only
        // when includeHeader is set.
        if (onTaskResult("Quillbox TXT", result)) {
            writeReport(outputPath, file);
            if (includeHeader) {
                shareFile(outputPath, shareTitle);
            }
        }
    }

    @Override
    public int runTask(DialogActions dialogActions, Object _initObject, boolean rebuild) throws ErrorCodeException {
        // Opened lazily and cached, so repeated runs reuse the same data set.
        if (adapter == null) {
            adapter = settings.openRecord(host, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "ReportAdapter.getFooterRowTotal");
        }

        PrintAdapter report = null;
        // The encoded name is the base of the created file name; the table name and display name
        // are kept for onFinished.
        baseName = settings.getEncodedName();
        outputPath = settings.getTableName();
        shareTitle = settings.getName();
        try {
            // Text format
            if (format == 1) {
                report = buildReport(FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES, data, adapter);

                if (target == ExportTarget.TO_FILE) {
                    // writeToFile then writes into the inherited file field, after createFile has
                    // been called with the base name and "txt".
                    createFile(baseName, "txt");

                    writeToFile(host, dialogActions, report, file, writer);
                } else {
                    buildText(host, dialogActions, report, clipboardText);
                }
            }
        } finally {
            // The adapter is closed even when writing throws.
            if (report != null) {
                report.close();
            }
        }
        return 0;
    }
}
