package com.garvalio.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FileIntentHelper;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.report.FileInfo;

import java.io.File;

/**
 * Sends one report or backup file through the share chooser, or asks to delete a saved report.
 * Delete is offered only for a report (fileEntry): the caller deletes it when this screen returns
 * RESULT_DELETE with the entry under "fileEntry".
 */
public class SendDelReportAct extends BasePermissionActivity {

    public static final int RESULT_DELETE = 4;
    private static final int REQUEST_DELETE = 1;

    private String filePath;
    private String title;
    private FileInfo fileEntry;

    /**
     * A backup file of the backup folder, named without its folder; formName names the backup.
     */
    public static void start(Activity activity, String filePath, String formName) {
        Intent intent = new Intent(activity, SendDelReportAct.class);
        intent.putExtra("filename", new File(SailUtils.externalDir("garvalio"), filePath).getPath());
        intent.putExtra("title", formName);
        activity.startActivity(intent);
    }

    public static void sendReport(Activity activity, String filePath, String title) {
        start(activity, filePath, title);
    }

    public static Intent createIntent(GroupContext ctx, FileInfo fileEntry, String title) {
        Intent intent = ctx.newIntent(SendDelReportAct.class);
        intent.putExtra("fileEntry", fileEntry);
        intent.putExtra("filename", fileEntry.path);
        intent.putExtra("title", title);
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The launch intent carries fileEntry back to the caller, which deletes the file.
        if (requestCode == REQUEST_DELETE && resultCode == RESULT_OK) {
            setResult(RESULT_DELETE, getIntent());
            finish();
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.send_del_report);

        Intent intent = getIntent();
        filePath = intent.getStringExtra("filename");
        title = intent.getStringExtra("title");
        fileEntry = intent.getParcelableExtra("fileEntry");

        ((TextView) findViewById(ViewIds.title)).setText(title);
        ((TextView) findViewById(ViewIds.fileName)).setText(new File(filePath).getName());
        ((TextView) findViewById(ViewIds.message)).setText(filePath);
        if (fileEntry == null) {
            findViewById(ViewIds.deleteContainer).setVisibility(View.GONE);
        }
    }

    public void onDelete(View view) {
        Intent intent = new Intent(this, AlertAct.class);
        intent.putExtra("title", getString(ResourceIds.delReportTitle));
        intent.putExtra("message", getString(ResourceIds.delReportFileMsg, fileEntry.name));
        startActivityForResult(intent, REQUEST_DELETE);
    }

    public void onSend(View view) {
        File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(this, getString(ResourceIds.fileNotFound, file.getName()), Toast.LENGTH_LONG).show();
            return;
        }
        // Reports and backups are e-mailed as attachments, with the title as the subject.
        boolean success = FileIntentHelper.INSTANCE.openFileWithChooser(this, file, "text/plain", title, null, null,
                fileEntry == null ? ResourceIds.sendBackupChooser : ResourceIds.sendReportChooser);
        if (success) {
            finish();
        } else {
            Toast.makeText(this, ResourceIds.ErrorNoEmail, Toast.LENGTH_LONG).show();
        }
    }

    public void onTitlebarBackClick(View view) {
        finish();
    }
}
