/*
 * Sets up the XML variant of a report export. runTask opens the form's record set once, reads the
 * names from the form settings and, when format is 5, creates the output file with an xml
 * extension. onFinished writes and optionally shares the file when the task succeeded.
 */
package com.garvalio.export.report;

import android.annotation.SuppressLint;

import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.dialogs2.ErrorCodeException;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.FormDataSet;

import java.util.List;

public class XmlReport extends ReportExporter {
    private String filePath;
    private String outputPath;
    private String shareTitle;
    private FormDataSet adapter;

    public XmlReport(GroupContext _host, FormDb df, String formName, SavedQuery select, ExportTarget target, String _filePath, boolean addTimestamp, int format, List<String> headerRows, final boolean includeAppInfo) {
        super(_host, df, formName, select, target, _filePath, addTimestamp, format, headerRows, includeAppInfo);
        // Only the clipboard target gets setup here, a fresh buffer.
        switch (this.target) {
            case TO_CLIPBOARD:
                clipboardText = new StringBuilder();
                break;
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
        // Writing happens only when onTaskResult accepts the result, and sharing only when
        // includeHeader is set.
        if (onTaskResult("Quillbox XML", result)) {
            writeReport(outputPath, file);
            if (includeHeader) {
                shareFile(outputPath, shareTitle);
            }
        }
    }

    @Override
    public int runTask(DialogActions dialogActions, Object _initObject, boolean rebuild) throws ErrorCodeException {
        // Opened lazily and cached across runs.
        if (adapter == null) {
            adapter = settings.openRecord(host, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "ReportAdapter.getFooterRowTotal");
        }

        // The encoded name is the base for the created file; the table name and display name are
        // used by onFinished.
        filePath = settings.getEncodedName();
        outputPath = settings.getTableName();
        shareTitle = settings.getName();
        try {
            // XML format
            if (format == 5) {
                createFile(filePath, "xml");
            }
        } finally {
        }
        return 0;
    }
}
