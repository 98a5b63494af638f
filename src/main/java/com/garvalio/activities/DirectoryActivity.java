package com.garvalio.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.dialogs2.ImportSettingsDialog;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.report.ReportSeparator;
import com.garvalio.views.DirectoryView;

import java.io.File;

/**
 * Picks a file below "dir", limited to names ending in "ext" when given. The file goes back under
 * "file" (its path) and "fileTitle" (its name), in the launching intent, so "item.name" goes back
 * too. In "import" mode the CSV settings are asked first and returned as "separator" and
 * "numberFmt" (enum names).
 */
public class DirectoryActivity extends BasePermissionActivity implements DirectoryView.SelectListener {

    private String rootDir;
    private String extFilter;
    private boolean importMode;
    private DirectoryView directoryView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.dirview);

        Intent intent = getIntent();
        rootDir = intent.getStringExtra("dir");
        extFilter = intent.getStringExtra("ext");
        importMode = intent.getBooleanExtra("import", false);

        ((TextView) findViewById(ViewIds.title)).setText(rootDir);
        directoryView = (DirectoryView) findViewById(ViewIds.dirview);
        // The filtered scan lists only the directories that hold a matching file.
        directoryView.load(rootDir, extFilter, null, this, false, true);
    }

    @Override
    public void onSelected(final File file) {
        if (!importMode) {
            returnFile(file);
            return;
        }
        ImportSettingsDialog dialog = new ImportSettingsDialog(this, new ImportSettingsDialog.ImportListener() {
            @Override
            public void onImportConfirmed(boolean abort, ReportSeparator separator, FieldSummary.NumberFormat numberFormat) {
                // OK passes true with both settings; cancel passes false and leaves the browser open.
                if (abort) {
                    getIntent().putExtra("separator", separator.name());
                    getIntent().putExtra("numberFmt", numberFormat.name());
                    returnFile(file);
                }
            }
        });
        dialog.showImportMessage(file.getName());
        dialog.show();
    }

    private void returnFile(File file) {
        Intent intent = getIntent();
        intent.putExtra("file", file.getAbsolutePath());
        intent.putExtra("fileTitle", file.getName());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Called by the filtered scan when nothing below the root matches.
     */
    public void showNoFilesAlert() {
        String what = extFilter == null ? "files" : extFilter + " files";
        startActivity(AlertAct.createIntent(this, "No Files Found",
                "No " + what + " were found in " + rootDir + ". Check <b>Show all directories</b> to browse every folder.",
                AlertAct.CancelType.NONE));
    }

    public void onShowAllDirs(View view) {
        boolean showAll = ((CheckBox) view).isChecked();
        directoryView.setShowAll(showAll);
        directoryView.load(rootDir, extFilter, null, this, showAll, true);
    }

    public void onTitlebarBackClick(View view) {
        finish();
    }
}
