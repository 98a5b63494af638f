package com.garvalio.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.database.ProcessTable;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Debug view of one form ("formGuid"): the same summary, load errors and processes that the group
 * documentation writes, shown as text.
 */
public class FormDumpAct extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.form_dump);

        GroupContext groupContext = new GroupContext(this, getIntent());
        String formGuid = getIntent().getStringExtra("formGuid");
        ((TextView) findViewById(ViewIds.text)).setText(dumpForm(groupContext, formGuid));
    }

    /**
     * The writers take a file stream, so the text goes through a file in the cache directory.
     */
    private String dumpForm(GroupContext groupContext, String formGuid) {
        File file = new File(getCacheDir(), "formDump.txt");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                ArrayList<String> errors = new ArrayList<>();
                FormDb form = FormManager.getInstance().loadAndCache(groupContext, formGuid, null,
                        FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.APPEND_ERRORS, errors);
                if (form == null) {
                    return "Unable to load form # " + formGuid;
                }
                form.exportSummary(this, groupContext.groupAccess, fos, errors);
                SailUtils.writeErrors(fos, 0, errors);
                ProcessTable.exportProcesses(this, groupContext.groupAccess, form.getTableName(), form.getFormId(), fos);
            } finally {
                fos.close();
            }
            FileInputStream fis = new FileInputStream(file);
            try {
                return SailUtils.readStream(fis);
            } finally {
                fis.close();
            }
        } catch (IOException ex) {
            return ex.toString();
        } finally {
            file.delete();
        }
    }

    public void onTitlebarBackClick(View v) {
        finish();
    }
}
