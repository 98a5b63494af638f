/*
 * Lists the backup files of one extension found in the app's folder on external storage, and
 * restores, appends or deletes a picked file based on the result code that LoadDelBackupAct
 * returns. onCreate works out the access objects and asks for storage permission. Only after
 * permission is granted does loadFiles fill the FileAdapter, which the menu re-sorts and case 5
 * shrinks. Tapping a row opens LoadDelBackupAct, and onActivityResult then runs the group restore
 * through an Rx stream or the form work in an AsyncTask. Each of these paths ends by finishing the
 * activity. A launch carrying a data Uri skips the list and goes straight to LoadDelBackupAct in
 * group mode.
 */
package com.garvalio.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.data.BackupRestorer;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SysAccess;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.database.ProcessTable;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.MenuPopup;
import com.garvalio.views.popup.Popup;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Fields are filled in onCreate. listView and adapter stay null when the launch carries a data
 * Uri, because that path returns before the list is built.
 */
public class PickFileAct extends BasePermissionActivity {
    private ListView listView;
    private SysAccess sysAccess;
    private GroupAccess groupAccess;
    private boolean isGroup;

    private FileAdapter adapter;
    /**
     * Sorts by String.compareTo, which is case-sensitive, so "Zeta.xml" sorts before "alpha.xml"
     * because uppercase letters come first.
     */
    private Comparator<FileEntry> nameComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
            return o1.name.compareTo(o2.name);
        }
    };
    /**
     * Long.compare is used instead of subtracting the two times, because a subtraction cast to int
     * could overflow and flip the order.
     */
    private Comparator<FileEntry> dateComparator = new Comparator<FileEntry>() {
        @Override
        public int compare(FileEntry o1, FileEntry o2) {
           // newest first
           return Long.compare(o2.modified, o1.modified);
        }
    };

    /**
     * Opens the picker over .xml files in form mode (group false), with groupAccess as the target
     * for restored or appended records.
     */
    public static Intent createFormBackupIntent(Activity act, GroupAccess groupAccess) {
        Intent intent = new Intent(act,PickFileAct.class);
        intent.putExtra("groupAccess", groupAccess);
        intent.putExtra("extension", "xml");
        intent.putExtra("group", false);
        return intent;
    }

    /**
     * Opens the picker over .sfg files in group mode (group true); only sysAccess is passed,
     * because a restore creates a group rather than filling one.
     */
    public static Intent createGroupBackupIntent(Activity act, SysAccess sysAccess) {
        Intent intent = new Intent(act,PickFileAct.class);
        intent.putExtra("sysAccess", sysAccess);
        intent.putExtra("extension", "sfg");
        intent.putExtra("group", true);
        return intent;
    }

    /**
     * Dispatches on resultCode rather than requestCode, since every launch here uses request code
     * 1. The result codes are 3 (append records into an existing form), 2 and 4 (load, differing
     * in the boolean passed on), and 5 (delete the file). Any other code goes to the superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result codes come back from LoadDelBackupAct
        switch (resultCode) {
            case 3: {
                // The reader must parse the file before the target form is opened. If parsing
                // fails, the form load never starts and a toast names the file.
                FormXmlReader reader = new FormXmlReader();
                if (reader.loadFromSdCard(data.getStringExtra("filename"))) {
                    GroupContext groupContext = new GroupContext(this, groupAccess);
                    // Opens the form named by the formGuid extra. The records are appended only in
                    // the callback, once a FormDb exists, which keeps the append from running
                    // against a form that isn't open.
                    FormManager.getInstance().startLoadTask(groupContext, data.getStringExtra("formGuid"),
                            FormManager.ShowMode.SHOW, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,
                            FormDb.ErrorMode.IGNORE_ERRORS, FormManager.defaultList, new FormManager.LoadCallback() {
                                @Override
                                public void onLoaded(FormDb formDb, Object result) {
                                    if (formDb != null) {
                                        ProgressDialog progressDialog = ProgressDialog.show(PickFileAct.this, "Appending Form",
                                                getString(ResourceIds.pleaseWait), true);
                                        // The parameter order (dialog, reader, formDb) must match
                                        // the casts in AppendFormTask.doInBackground.
                                        new AppendFormTask().execute(progressDialog, reader, formDb);
                                    } else {
                                        ((ScannerView) getApplication()).showToast("Failed to load " +
                                                    data.getStringExtra("filename"), Toast.LENGTH_LONG);
                                    }
                                }

                                @Override
                                public Object onLoading(FormDb formDb) { return null; }
                            });
                } else {
                    ((ScannerView) getApplication()).showToast("Failed to load " +
                                data.getStringExtra("filename"), Toast.LENGTH_LONG);
                }
                break;
            }
            case 2: {
                String sendFileName = null;
                InputStream is = null;

                // In group mode the file may come as a Uri from another app. Its last path segment
                // becomes the display name, and the content is read through the ContentResolver
                // rather than from the app folder.
                if (isGroup) {
                    Uri sendFileUri = data.getData();
                    if (sendFileUri != null) {
                        List<String> segs = sendFileUri.getPathSegments();
                        if ((segs != null) && (segs.size() > 0)) {
                            sendFileName = segs.get(segs.size() - 1);
                            // A content-scheme Uri's last segment is not a real file name, so the
                            // fixed label "From Email" is used as the name instead.
                            if ("content".equals(sendFileUri.getScheme()))
                                sendFileName = "From Email";
                            try {
                                is = getContentResolver().openInputStream(sendFileUri);
                            } catch (FileNotFoundException e) {
                                ((ScannerView) getApplication()).showToast("Failed to load " + sendFileName, Toast.LENGTH_LONG);
                                return;
                            }
                            catch (java.lang.SecurityException e) {
                                ((ScannerView) getApplication()).showToast("SecurityException. Failed to load " + sendFileName, Toast.LENGTH_LONG);
                                return;
                            }
                        }
                    }
                    // With no usable Uri, the name falls back to the file picked from the list.
                    // With no open stream, is stays null, so the branch below reads that name from
                    // the SD card.
                    if (TextUtils.isEmpty(sendFileName)) {
                        sendFileName = data.getStringExtra("filename");
                    }
                    ProgressDialog progressDialog = ProgressDialog.show(this, "Loading Group",
                        getString(ResourceIds.pleaseWait), true);

                    // The group name is the file name without its ".sfg" suffix; for example,
                    // "shop.sfg" gives "shop" (length 8 minus 4). Other names are kept whole.
                    String dbName = sendFileName;
                    if (dbName.endsWith(".sfg"))
                        dbName = dbName.substring(0, dbName.length() - 4);

                    BackupRestorer backupRestorer;
                    if (is == null) {
                        File sendFile = FormXmlReader.getSdCardFile(sendFileName);
                        backupRestorer = new BackupRestorer(this, sysAccess, sendFile, progressDialog, true, dbName, null);
                    } else {
                        backupRestorer = new BackupRestorer(this, sysAccess, is, progressDialog, true, dbName, null);
                    }
                    // Case 2 passes true as the fifth BackupRestorer argument, where case 4 passes
                    // false. The rest of the restore is the same in both cases.
                    observeImport(backupRestorer.createGroup());
               } else {
                    FormXmlReader reader = new FormXmlReader();
                    if (reader.loadFromSdCard(data.getStringExtra("filename"))) {
                        ProgressDialog progressDialog = ProgressDialog.show(this, "Loading Form",
                                getString(ResourceIds.pleaseWait), true);
                        // LoadFormTask(true) makes reader.load run with its group flag set; case 4
                        // passes false.
                        new LoadFormTask(true).execute(progressDialog, reader);
                    } else {
                        ((ScannerView) getApplication()).showToast("Failed to load " + data.getStringExtra("filename"), Toast.LENGTH_LONG);
                    }
                }
                break;
            }
            // Deletes the file from whichever folder spelling exists, then drops its row. The row
            // goes even when no file was found, so the list never shows a file that isn't on disk.
            case 5: {
                String fileName = data.getStringExtra("filename");
                File file = new File(Environment.getExternalStorageDirectory(), "garvalio/" + data.getStringExtra("filename"));
                if (!file.exists())
                    file = new File(Environment.getExternalStorageDirectory(), "GarvaLio/" + data.getStringExtra("filename"));
                if (file.exists())
                    file.delete();
                adapter.removeFile(fileName);
                break;
            }
            case 4: {
                String sendFileName = null;
                InputStream is = null;

                // Follows the same steps as case 2, except that a content Uri keeps its last path
                // segment as the name and the restorer and LoadFormTask receive false.
                if (isGroup) {
                    Uri sendFileUri = data.getData();
                    if (sendFileUri != null) {
                        List<String> segs = sendFileUri.getPathSegments();
                        if ((segs != null) && (segs.size() > 0)) {
                            sendFileName = segs.get(segs.size() - 1);
                            try {
                                is = getContentResolver().openInputStream(sendFileUri);
                            } catch (FileNotFoundException e) {
                                ((ScannerView) getApplication()).showToast("Failed to load " + sendFileName, Toast.LENGTH_LONG);
                                return;
                            }
                            catch (java.lang.SecurityException e) {
                                ((ScannerView) getApplication()).showToast("SecurityException. Failed to load " + sendFileName, Toast.LENGTH_LONG);
                                return;
                            }
                        }
                    }
                    if (TextUtils.isEmpty(sendFileName)) {
                        sendFileName = data.getStringExtra("filename");
                    }

                    ProgressDialog progressDialog = ProgressDialog.show(this, "Loading Group",
                            getString(ResourceIds.pleaseWait), true);
                    
                    String dbName = sendFileName;
                    if (dbName.endsWith(".sfg"))
                        dbName = dbName.substring(0, dbName.length() - 4);

                    BackupRestorer backupRestorer;
                    if (is == null) {
                        File sendFile = FormXmlReader.getSdCardFile(sendFileName);
                        backupRestorer = new BackupRestorer(this, sysAccess, sendFile, progressDialog, false, dbName, null);
                    } else {
                        backupRestorer = new BackupRestorer(this, sysAccess, is, progressDialog, false, dbName, null);
                    }
                    observeImport(backupRestorer.createGroup());
                } else {
                    FormXmlReader reader = new FormXmlReader();
                    if (reader.loadFromSdCard(data.getStringExtra("filename"))) {
                        ProgressDialog progressDialog = ProgressDialog.show(this, "Loading Form",
                                getString(ResourceIds.pleaseWait), true);
                        new LoadFormTask(false).execute(progressDialog, reader);
                    } else {
                        ((ScannerView) getApplication()).showToast("Failed to load " + data.getStringExtra("filename"), Toast.LENGTH_LONG);
                    }
                }
                break;
            }
            default: {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Results are moved to the main thread before any UI is touched. onNext shows either the list
     * of load errors or a completion message, and onError shows the throwable. Both terminal
     * events finish this activity, so the picker closes once the restore ends.
     */
    private void observeImport(Observable<ArrayList<String>> importResult) {
        importResult.observeOn(AndroidSchedulers.mainThread())
            .subscribe(new Subscriber<ArrayList<String>>() {
                @Override
                public void onError(Throwable throwable) {
                    AlertAct.showError(PickFileAct.this, ResourceIds.loadErrors, throwable);
                    PickFileAct.this.finish();
                }

                @Override
                public void onCompleted() {
                    PickFileAct.this.finish();
                }

                @Override
                public void onNext(ArrayList<String> loadErrors) {
                    // An empty error list counts as success and shows the import-completed message
                    // instead of an error list.
                    if (loadErrors.size() > 0) {
                        AlertAct.showList(PickFileAct.this, ResourceIds.loadErrors, loadErrors);
                    } else {
                        AlertAct.showMessage(PickFileAct.this, ResourceIds.importCompletedTitle, ResourceIds.importCompletedMessage);
                    }
                }
            });
    }


    public void onBackClick(View view) {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ViewIds2.list_view_menu);

        // The Intent's action is read into isSend, but only the data Uri decides which path is
        // taken below.
        Intent sendIntent = getIntent();
        Uri sendFileUri = sendIntent.getData();
        String action = sendIntent.getAction();
        boolean isSend = Intent.ACTION_VIEW.equals(action);

        // sysAccess comes, in order of priority, from groupAccess, then from the "sysAccess"
        // extra, then from DatabaseManager's current source.
        groupAccess = sendIntent.getParcelableExtra("groupAccess");
        if (groupAccess == null) {
            sysAccess = sendIntent.getParcelableExtra("sysAccess");
            if (sysAccess == null)
                sysAccess = DatabaseManager.getInstance().getSource();
        } else {
            sysAccess = groupAccess.sysAccess;
        }

        ((ImageView) findViewById(ViewIds.titlebar_image)).setImageResource(DrawableIds.ic_forms);
        // A Uri with at least one path segment (for example a file opened from another app) is
        // treated as a group backup and handed straight to LoadDelBackupAct. The result comes back
        // to onActivityResult with isGroup already true.
        if (sendFileUri != null) {
            List<String> segs = sendFileUri.getPathSegments();
            if ((segs != null) && (segs.size() > 0)) {
                EntryFormat.initDateFormats(this);
                isGroup = true;
                Intent intent = LoadDelBackupAct.buildUriIntent(this, sysAccess, sendFileUri);
                startActivityForResult(intent, 1);
                return;
            }
        }
        isGroup = sendIntent.getBooleanExtra("group", false);

        TextView titlebarText = (TextView) findViewById(ViewIds.titlebar_text);
        findViewById(ViewIds.titlebar_text).setVisibility(View.VISIBLE);
        if (isGroup)
            titlebarText.setText(ResourceIds.ld_GroupTitle);
        else
            titlebarText.setText(ResourceIds.ld_BackupTitle);
        listView = (ListView) findViewById(ViewIds.listview);

        // For example, an extension extra of "sfg" gives ".sfg", which loadFiles matches against
        // the end of each file name.
        final String ext = "." + sendIntent.getStringExtra("extension");
        // Files are listed only after storage permission is granted. A denial or an error in the
        // permission stream finishes the activity without showing a list.
        requestWriteStoragePermission(ResourceIds.readBackupsPermission)
            .subscribe(granted -> {
                if (granted)
                  loadFiles(ext);
                else
                    finish();
            }, e -> finish());
    }

    public void onLVItemAdd(View view) {
    }

    /**
     * The file name is read back from the row's first text view, which getView fills with
     * FileEntry.name.
     */
    public void onLVItemClick(View view) {
        String fileName = ((TextView) view.findViewById(ViewIds.list_view_text1)).getText().toString();
        Intent intent = isGroup ? LoadDelBackupAct.buildGroupIntent(this, sysAccess, fileName) :
                                  LoadDelBackupAct.buildBackupIntent(this, groupAccess, fileName);
        startActivityForResult(intent, 1);
    }

    public void onLVItemSend(View view) {
        // The button's tag holds the file name that getView set. That name is used both to load
        // the form and as the path handed to SendDelReportAct.
        String sendFilePath = (String) view.getTag();
        FormXmlReader reader = new FormXmlReader();
        String title;
        // The form's name becomes the report title when the file parses, and the raw file name is
        // used otherwise. The reader is closed in both cases before sending.
        if (!reader.loadFromSdCard(sendFilePath))
            title = sendFilePath;
        else
            title = reader.getFormName(this);
        reader.close();

        SendDelReportAct.sendReport(this, sendFilePath, title);
    }

    public void onTitlebarMenuClick(View view) {
        final PopupViewLayout popupLayout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);
        // Menu ids are 1 to sort by date, 2 to sort by name, and 3 to go back. The sort choices
        // dismiss the popup and stay on this screen, while back finishes the activity.
        MenuPopup popup = new MenuPopup(this, "Menu", BasePopup.ArrowPosition.TOP, new BasePopup.PopupCallback() {
            @Override
            public void onSelected(Popup popup, int id, boolean selected) {
                switch (id) {
                    case 1:
                        adapter.sortByDate();
                        popupLayout.dismissPopup(popup.getPopupId());
                        break;
                    case 2:
                        adapter.sortByName();
                        popupLayout.dismissPopup(popup.getPopupId());
                        break;
                    case 3:
                        finish();
                        break;
                }
            }
        });

        popup.addMenuItem(this, 1, -1, ResourceIds.sortDate, true);
        popup.addMenuItem(this, 2, -1, ResourceIds.sortName, true);
        popup.addMenuItem(this, 3, DrawableIds.back_sm, ResourceIds.back, true);

        // Anchors the popup under the horizontal centre of the tapped view, using its on-screen
        // rectangle.
        Rect rect = SailUtils.getScreenRect(view);
        popupLayout.showPopupAt(popup, rect.centerX(), rect.bottom, true);
    }

    /**
     * Scans only the top level of "garvalio/" and falls back to "GarvaLio/" when the lowercase
     * folder is missing. If neither exists, or listFiles returns null, the adapter gets an empty
     * list.
     */
    private void loadFiles(String ext) {
        ArrayList<FileEntry> files = new ArrayList<FileEntry>();

        File dir = new File(Environment.getExternalStorageDirectory(), "garvalio/");
        if (!dir.exists())
            dir = new File(Environment.getExternalStorageDirectory(), "GarvaLio/");
        if (dir.exists()) {
            File[] dirs = dir.listFiles();
            // Ids are numbered from 1 in listing order before any sort, so getItemId stays
            // attached to each file however the rows are later reordered.
            long num = 1;
            if (dirs != null) {
                for (File file : dirs) {
                    if (file.getName().endsWith(ext)) {
                        FileEntry entry = new FileEntry(file, num++);
                        files.add(entry);
                    }
                }
            }
        }

        adapter = new FileAdapter(files);
        // The first view is newest first, using dateComparator.
        adapter.sortByDate();
        listView.setAdapter(adapter);
    }

    /**
     * A snapshot of one file's name and modification time, taken at load; later changes on disk
     * are not reflected. File.lastModified returns 0 when the time can't be read, and getView then
     * hides the date.
     */
    private class FileEntry {
        String name;
        long id;
        long modified;

        public FileEntry(File file, long num) {
            name = file.getName();
            id = num;
            modified = file.lastModified();
        }
    }

    /**
     * Shares its list object with loadFiles. Sorting and removal change that list in place, and
     * each change calls notifyDataSetChanged so the ListView redraws.
     */
    private class FileAdapter extends BaseAdapter {
        ArrayList<FileEntry> files;

        public FileAdapter(ArrayList<FileEntry> files) {
            this.files = files;
        }

        /**
         * Removes only the first entry with a matching name. The break right after the removal
         * stops the for-each loop from advancing over a list it has just changed, which would
         * otherwise throw ConcurrentModificationException.
         */
        public void removeFile(String fileName) {
            for (FileEntry entry : files) {
                if (entry.name.equals(fileName)) {
                    files.remove(entry);
                    notifyDataSetChanged();
                    break;
                }
            }
        }

        public void sortByDate() {
            Collections.sort(files, dateComparator);
            notifyDataSetChanged();
        }

        public void sortByName() {
            Collections.sort(files, nameComparator);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return files.size();
        }

        @Override
        public Object getItem(int pos) {
            return files.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return files.get(pos).id;
        }

        @Override
        public View getView(int pos, View convertView, ViewGroup parent) {
            View view = convertView;

            // Reuses a recycled row when one is offered and inflates a new one only otherwise.
            // Every field is reset below, so a recycled row shows none of its earlier file's data.
            if (view == null) {
                view = getLayoutInflater().inflate(ViewIds2.list_view_backupfile_item, null);
            }
            TextView txt = (TextView) view.findViewById(ViewIds.list_view_text1);
            txt.setText(files.get(pos).name);

            View btn = view.findViewById(ViewIds.list_view_button);
            btn.setTag(files.get(pos).name);

            long tms = files.get(pos).modified;
            txt = (TextView) view.findViewById(ViewIds.list_view_text2);
            // A time of 0 means unknown, so the date line is hidden (GONE) instead of showing a
            // date for time zero.
            if (tms != 0) {
                txt.setText(DateUtils.formatDateTime(PickFileAct.this, tms,
                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE));
                txt.setVisibility(View.VISIBLE);
            } else {
                txt.setVisibility(View.GONE);
            }

            return view;
        }
    }

    /**
     * Appends the parsed records into the opened form off the main thread. onPostExecute then
     * closes the dialog, tells the application that forms changed and finishes the picker.
     */
    private class AppendFormTask extends AsyncTask<Object, Void, Integer> {
        private ProgressDialog progressDialog;

        @Override
        protected Integer doInBackground(Object... params) {
            progressDialog = (ProgressDialog) params[0];
            FormXmlReader reader = (FormXmlReader) params[1];
            FormDb formDb = (FormDb) params[2];

            return reader.importRecords(PickFileAct.this, formDb);
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Zero means success; any other value is passed to showToast before cleanup.
            if (result != 0)
                ((ScannerView) getApplication()).showToast(result, Toast.LENGTH_LONG);
            progressDialog.cancel();
            ((ScannerView) getApplication()).notifyFormsChanged();
            finish();
        }
    }

    /**
     * Loads a parsed form into groupAccess off the main thread. isGroupLoad is passed to
     * reader.load as its group flag.
     */
    private class LoadFormTask extends AsyncTask<Object, Void, Integer> {
        private boolean isGroupLoad;
        private ProgressDialog progressDialog;

        LoadFormTask(boolean group) {
            isGroupLoad = group;
        }

        @Override
        protected Integer doInBackground(Object... params) {
            GroupContext groupContext = new GroupContext(PickFileAct.this, groupAccess);
            progressDialog = (ProgressDialog) params[0];
            FormXmlReader reader = (FormXmlReader) params[1];

            int result = reader.load(groupContext, isGroupLoad, false, null);

            // Only a successful load (result 0) goes on to fix up processes. The database path is
            // found by the form's guid, and the finally block closes the process table even if
            // fixUpProcesses throws.
            if (result == 0) {
                String guid = reader.getGuid();
                String path = FormStore.lookupDbName(groupAccess, guid);

                ProcessTable processTable = new ProcessTable(groupAccess);
                try {
                    processTable.fixUpProcesses(groupContext, guid, path, new ArrayList<>());
                } finally {
                    processTable.close();
                }
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleanup matches AppendFormTask: a toast on a non-zero result, then the dialog is
            // cancelled, forms are reported as changed and the activity finishes.
            if (result != 0)
                ((ScannerView) getApplication()).showToast(result, Toast.LENGTH_LONG);
            progressDialog.cancel();
            ((ScannerView) getApplication()).notifyFormsChanged();
            finish();
        }
    }

}
