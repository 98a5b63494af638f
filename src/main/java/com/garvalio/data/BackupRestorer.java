/*
 * Restores a group from a zip backup by creating a new group row and importing every zip entry
 * into it. An entry named "hash.pwd" sets the group password, "group.dat" updates the group row,
 * and any other entry is loaded as form XML, which fills a map from old form guids to new ones. A
 * second pass then reloads each restored form through a GroupContext whose FormResolver translates
 * old guids through that map, and rebuilds its saved list reports and processes. Failures are
 * gathered as HTML-formatted strings in an error list. createGroup runs these steps lazily on the
 * computation scheduler and posts progress to an optional dialog, while the static restore runs
 * them synchronously on a caller-supplied stream.
 */
package com.garvalio.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.SailUtils;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;
import com.garvalio.database.ListSortStore;
import com.garvalio.database.ProcessTable;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.report.ReportLoader;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func0;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class BackupRestorer {
    /**
     * Stays null unless a ProgressDialog was given to the constructor, so reportProgress must
     * null-check it.
     */
    private BehaviorSubject<String> progressSubject;
    /**
     * Exactly one of stream and file is non-null; createGroup chooses the sequential or
     * random-access reader by testing file for null.
     */
    private final InputStream stream;
    private final File file;
    private final Activity activity;
    private final SysAccess database;
    /**
     * Passed to FormXmlReader.load by the instance readers; the static importZipStream always
     * passes true instead.
     */
    private final boolean strictMode;
    private final String groupName;
    /**
     * Requested guid for the new group row; the static restore passes null to insertGroup instead.
     */
    private final String guid;
    private static String LOG_TAG="SF";
    private static boolean DEBUG;

    /**
     * Wires the dialog here, so progress messages flow only when a dialog is supplied at
     * construction.
     */
    public BackupRestorer(Activity activity, SysAccess database, InputStream stream, ProgressDialog progressDialog, boolean strictMode, String groupName, String guid) {
        this.activity = activity;
        this.database = database;
        this.file = null;
        this.stream = stream;
        this.strictMode = strictMode;
        this.groupName = groupName;
        this.guid = guid;
        if (progressDialog != null) showProgressDialog(progressDialog);
    }

    public BackupRestorer(Activity activity, SysAccess database, File file, ProgressDialog progressDialog, boolean strictMode, String groupName, String guid) {
        this.activity = activity;
        this.database = database;
        this.file = file;
        this.stream = null;
        this.strictMode = strictMode;
        this.groupName = groupName;
        this.guid = guid;
        if (progressDialog != null) showProgressDialog(progressDialog);
    }

    /**
     * Reads entries in order from a single ZipInputStream. Every handler reads from that shared
     * stream and is told not to close it, because closing it would end the whole archive and stop
     * the loop. An IOException stops the import at that entry and adds one "Backup file bad"
     * error, while entries already imported stay in the group.
     */
    private static void importZipStream(GroupContext gContext, InputStream in, ArrayList<String> errors, HashMap<String, String> guidMap) {
        try {
            ZipInputStream zipStream=new ZipInputStream(new BufferedInputStream(in));
            ZipEntry e;
            while ((e=zipStream.getNextEntry())!=null) {
                if (e.getName().equals("hash.pwd")) {
                    importHashPassword(gContext.groupAccess,zipStream,false);
                } else if (e.getName().equals("group.dat")) {
                    importGroupInfo(gContext,zipStream,false);
                } else {
                    FormXmlReader form = new FormXmlReader();
                    if (form.openZipStream(zipStream)) {
                        int r= form.load(gContext, true, false, guidMap);
                        if (r != 0) {
                            // A non-zero load result is a resource id, shown under the entry name
                            // in bold.
                            errors.add("<b>" + e.getName() + "</b><br>" +
                                    gContext.getResourceString(r));
                        }
                    }
                }
            }
            zipStream.close();
        } catch (IOException v) {
            errors.add("<b>System Error</b><br>Backup file bad<br>"+v.getMessage());
        }
    }

    /**
     * Behaves like importZipStream but reads the instance stream, honours strictMode and reports
     * progress for each form entry.
     */
    private void importZipStreamEntries(GroupContext gContext, ArrayList<String> errors, HashMap<String, String> guidMap) {
        try {
            if (DEBUG) Log.d(LOG_TAG,"Open Zip input..."+stream);
            ZipInputStream zipStream=new ZipInputStream(new BufferedInputStream(stream));
            if (DEBUG) Log.d(LOG_TAG,"Open Zip input...Done "+stream);
            ZipEntry e;
            while ((e=zipStream.getNextEntry())!=null) {
                if (DEBUG) Log.d(LOG_TAG,"Zip Entry "+e);
                if (e.getName().equals("hash.pwd")) {
                    importHashPassword(gContext.groupAccess,zipStream,false);
                } else if (e.getName().equals("group.dat")) {
                    importGroupInfo(gContext,zipStream,false);
                } else {
                    reportProgress("Loading " + e.getName());
                    FormXmlReader form = new FormXmlReader();
                    if (form.openZipStream(zipStream)) {
                        int r = form.load(gContext, strictMode, false, guidMap);
                        if (r != 0) {
                            errors.add("<b>" + e.getName() + "</b><br>" +
                                    gContext.getResourceString(r));
                        }
                    }
                }
            }
            zipStream.close();
        } catch (IOException v) {
            Log.d(LOG_TAG,"IOException "+v.getMessage());
            errors.add("<b>System Error</b><br>Backup file bad<br>"+v.getMessage());
        }
    }
    /**
     * Uses ZipFile, so each entry gets its own input stream that the handlers may close (true)
     * once it has been read. Try-with-resources closes the archive if an IOException interrupts
     * the loop.
     */
    private void importZipFile(GroupContext gContext, ArrayList<String> errors, HashMap<String, String> guidMap) {
        try (ZipFile zipFile =new ZipFile(file)) {
            Enumeration<? extends ZipEntry> e= zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry ze=e.nextElement();
                if (ze.getName().equals("hash.pwd")) {
                    importHashPassword(gContext.groupAccess,zipFile.getInputStream(ze),true);
                } else if (ze.getName().equals("group.dat")) {
                    importGroupInfo(gContext,zipFile.getInputStream(ze),true);
                } else {
                    reportProgress("Loading "+ze.getName());
                    FormXmlReader form=new FormXmlReader();
                    if (form.openStream(zipFile.getInputStream(ze))) {
                        int r= form.load(gContext, strictMode,false,guidMap);
                        if (r != 0) {
                            errors.add("<b>" + ze.getName() + "</b><br>" +
                                    gContext.getResourceString(r));
                        }
                        form.close();
                    }
                }
            }
            zipFile.close();

        } catch (IOException v) {
            errors.add("<b>System Error</b><br>Backup file bad<br>"+v.getMessage());
        }
    }

    /**
     * Reads the whole entry as a JSON string. The keys version, groupName and guid are required,
     * and a missing one throws JSONException, which is printed and skips the update. The keys hash
     * and metaData are optional, and optString yields "" when they are absent. Only non-empty
     * values are put into the update, so a blank field keeps the existing column.
     */
    private static void importGroupInfo(GroupContext gContext, InputStream in, boolean closeStream) {
        try {
            String data=SailUtils.readStream(in);
            if (!TextUtils.isEmpty(data)) {
                try {
                    JSONObject json = new JSONObject(data);
                    int version = json.getInt("version");
                    String groupName = json.getString("groupName");
                    String guid = json.getString("guid");
                    String hash = json.optString("hash");
                    String tmp=json.optString("metaData");
                    // metaData is run through GroupVarsManager before being stored as the "data"
                    // column.
                    tmp=GroupVarsManager.INSTANCE.extractGroupVars(gContext,tmp);
                    GroupStore db= GroupStore.create(gContext.groupAccess.sysAccess);
                    try {
                        // The row is found by the context's group name used as sync id, not by the
                        // guid inside the file; -1 means no row, and then nothing is written.
                        long groupId = db.getIdBySyncId(gContext.getGroupName());
                        if (groupId != -1) {
                            ContentValues values = new ContentValues();
                            if (!TextUtils.isEmpty(hash)) values.put("password",hash);
                            if (!TextUtils.isEmpty(groupName)) values.put("title",groupName);
                            if (!TextUtils.isEmpty(tmp)) values.put("data",tmp);
                            db.updateById(groupId,values);
                        }
                    } finally {
                        db.release();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The stream is closed only when the caller owns it, which is the case for ZipFile
            // entries.
            if (closeStream) in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs synchronously on the calling thread with a generated guid. If insertGroup returns an
     * empty guid or makeGroupAccess returns null, the returned list is empty and carries no note
     * about it.
     */
    public static ArrayList<String> restore(Activity activity, SysAccess sysAccess, InputStream in, String groupName) {
        ArrayList<String> errors=new ArrayList<>();
        GroupStore db=GroupStore.create(sysAccess);
        FormStore resolverDb=new FormStore(sysAccess);
        try {
            ContentValues values = new ContentValues();
            values.put("title", groupName);
            String groupGuid = db.insertGroup(values, null);
            if (!TextUtils.isEmpty(groupGuid)) {
                GroupAccess gAccess = sysAccess.makeGroupAccess(groupGuid);
                if (gAccess != null) {
                    HashMap<String,String> oldToNewGuidMap=new HashMap<>();
                    if (DEBUG) Log.d(LOG_TAG,"Loading forms...");
                    GroupContext gContext=new GroupContext(activity,gAccess);
                    importZipStream(gContext,in,errors,oldToNewGuidMap);

                    // Cache of database names for one run, keyed by the translated sync id.
                    final Map<String,String> localCache= new HashMap<>();
                    LinkUtils.FormResolver first = new LinkUtils.FormResolver() {
                        @Override
                        public String lookupFormDb(GroupAccess gAccess, String formSyncId) {
                            // An id missing from the map, such as a form that already existed
                            // before the restore, is looked up unchanged.
                            String newGuid=oldToNewGuidMap.get(formSyncId);
                            if (DEBUG) Log.d(LOG_TAG,"Got newGuid "+newGuid + " for "+formSyncId);
                            if (!TextUtils.isEmpty(newGuid)) {
                                formSyncId = newGuid;
                            }
                            String val=localCache.get(formSyncId);
                            // Only non-empty cached names short-circuit, so a failed lookup is
                            // cached as empty but queried again on every later call.
                            if (!TextUtils.isEmpty(val)) return val;
                            val=resolverDb.getDbName(formSyncId);
                            localCache.put(formSyncId, val);
                            if (DEBUG && TextUtils.isEmpty(val)) {
                                if (!"this".equals(formSyncId)) {
                                    if (DEBUG) Log.d(LOG_TAG, "Failed to get DBName for "+formSyncId);
                                }
                            }

                            return val;
                        }
                    };
                    // Forms were imported through the plain context. The connection pass needs
                    // this resolver-backed context so that links naming old guids resolve to the
                    // restored forms.
                    GroupContext updatedGContext=new GroupContext(gContext.getActivity(),gContext.groupAccess,first);
                    Collection<String> fGuids=oldToNewGuidMap.values();
                    if (DEBUG) Log.d(LOG_TAG,"Checking Connections...");
                    // Iterates the new guids, one for each imported form. A form that cannot be
                    // loaded adds a "Restored Form not found" error and the loop continues.
                    for (String sysId:fGuids) {
                        FormDb fdb = FormManager.getInstance().loadAndCache(updatedGContext, sysId, null,
                                FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,
                                FormDb.ErrorMode.APPEND_ERRORS, errors);
                        if (fdb != null) {
                            FormDataSet f = fdb.openRecord(updatedGContext, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "Load Group");
                            loadGroupForms(updatedGContext.groupAccess, f, errors, first);
                            saveGroupConnections(updatedGContext,fdb,errors);
                        } else {
                            errors.add("<b>System Error</b><br>Restored Form not found.");
                        }
                    }
                    if (DEBUG) Log.d(LOG_TAG,"Done loading.");
                }
            }
        }
         finally {
            // The stores are released even if import or loading throws.
            db.release();
            resolverDb.release();
        }
        return errors;
    }
    /**
     * Makes one read of at most 32 bytes, and any bytes past that are ignored. At end of stream
     * read returns -1, which gives "", so no password is set. The bytes are decoded with the
     * platform default charset.
     */
    private static void importHashPassword(GroupAccess gAccess,InputStream in,boolean close) {
        try {
            // The hash entry holds at most 32 bytes
            byte[] buff = new byte[32];
            int len = in.read(buff);
            String hash = len > 0 ? new String(buff, 0, len) : "";
            if (!TextUtils.isEmpty(hash)) GroupStore.setPassword(gAccess, hash);
            if (close) in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * Creates the subject that reportProgress feeds. Because of observeOn, onNext reaches the
     * dialog on the Android main thread even though messages are emitted from the computation
     * thread. An error or completion event cancels the dialog.
     */
    private void showProgressDialog(final ProgressDialog progressDialog) {
        BehaviorSubject<String> s=BehaviorSubject.create();
        Subscriber<String> observer = new Subscriber<String>() {

            @Override
            public void onNext(String msg) {
                if (progressDialog !=null) {
                    progressDialog.setMessage(msg);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (progressDialog !=null)  progressDialog.cancel();
            }

            @Override
            public void onCompleted() {
                if (progressDialog !=null)  progressDialog.cancel();
            }
        };
        progressSubject =s;
        s.observeOn(AndroidSchedulers.mainThread()).subscribe(observer);
    }

    /**
     * Release runs in finally so the ProcessTable is freed even when fixUpProcesses throws.
     */
    private static void saveGroupConnections(GroupContext gContext, FormDb dbh, ArrayList<String> errors) {
        ProcessTable pt=new ProcessTable(gContext.groupAccess);
        try {
            pt.fixUpProcesses(gContext, dbh.getFormId(), dbh.getTableName(), errors);
        }
         finally {
            pt.release();
        }
    }

    /**
     * For every saved list entry stored under the form's name, reloads its report through
     * ReportLoader, passing column 1 of the row and the guid-translating resolver so that report
     * joins point at restored forms.
     */
    private static void loadGroupForms(GroupAccess gAccess, FormDataSet f, ArrayList<String> errors, LinkUtils.FormResolver resolver2) {
        ListSortStore db=ListSortStore.open(gAccess);
        Cursor c=null;
        try {
            c=db.queryTitles(f.getFormName());
            if (c!=null) {
                ReportLoader loader=new ReportLoader(f.getForm());
                while (c.moveToNext()) {
                    loader.load(f, c.getString(1), null, errors, resolver2, ReportLoader.LoadMode.LOAD_VISIBLE_USE_REPORT_JOINS);
                }
            }
        } finally {
            if (c!=null) c.close();
            db.release();
        }
    }

    /**
     * Logs the message when DEBUG is set and forwards it to the dialog subject only if one exists.
     */
    private void reportProgress(String state) {
        if (DEBUG) {
            Log.d(LOG_TAG,state);
        }
        if (progressSubject !=null) progressSubject.onNext(state);
    }

    /**
     * Observable.defer means nothing runs until subscription, and the work then runs on the
     * computation scheduler. The observable emits a single error list, which is empty on full
     * success.
     */
    public Observable<ArrayList<String>> createGroup() {
        Func0<Observable<ArrayList<String>>> task=new Func0<Observable<ArrayList<String>>>(){
            @Override
            public Observable<ArrayList<String>> call() {
                ArrayList<String> errors=new ArrayList<>();
                GroupStore db= GroupStore.create(database);
                FormStore resolverDb=new FormStore(database);
                try {
                    if (DEBUG) Log.d(LOG_TAG,"Create Group "+groupName);
                    ContentValues values = new ContentValues();
                    values.put("title", groupName);
                    // The requested guid is passed in; an empty result ends the task early with a
                    // "Group guid not created" error, and finally still releases both stores.
                    String groupGuid = db.insertGroup(values, guid);
                    if (!TextUtils.isEmpty(groupGuid)) {
                        if (DEBUG) Log.d(LOG_TAG,"Group guid "+groupGuid);
                        GroupAccess gAccess = database.makeGroupAccess(groupGuid);
                        if (gAccess != null) {
                            GroupContext gContext=new GroupContext(activity,gAccess);
                            HashMap<String,String> oldToNewGuidMap=new HashMap<>();
                            if (DEBUG) Log.d(LOG_TAG,"Loading forms...");
                            // A null file means the instance was built from a stream.
                            if (file == null) {
                                importZipStreamEntries(gContext,errors,oldToNewGuidMap);
                            } else {
                                importZipFile(gContext,errors,oldToNewGuidMap);
                            }
                            if (DEBUG) {
                                Log.d(LOG_TAG,"Guid Map");
                                for(Map.Entry<String, String> entry: oldToNewGuidMap.entrySet()) {
                                    Log.d(LOG_TAG," "+entry.getKey()+" "+entry.getValue());
                                }
                            }
                            final Map<String,String> localCache= new HashMap<>();
                            LinkUtils.FormResolver first = new LinkUtils.FormResolver() {
                                @Override
                                public String lookupFormDb(GroupAccess gAccess, String formSyncId) {
                                    String newGuid=oldToNewGuidMap.get(formSyncId);
                                    if (TextUtils.isEmpty(newGuid)) {
                                        if (DEBUG) Log.d(LOG_TAG,"Keeping "+formSyncId);
                                    } else {
                                        if (DEBUG) Log.d(LOG_TAG,"Convert "+formSyncId+" to "+newGuid);
                                        formSyncId = newGuid;
                                    }
                                    // As in restore, only non-empty names are served from the
                                    // cache, so failed lookups hit resolverDb again.
                                    String val=localCache.get(formSyncId);
                                    if (!TextUtils.isEmpty(val)) return val;
                                    val=resolverDb.getDbName(formSyncId);
                                    localCache.put(formSyncId, val);
                                    if (TextUtils.isEmpty(val)) {
                                        if (DEBUG) Log.d(LOG_TAG, "Failed to get DBName for "+formSyncId);
                                    }
                                    return val;
                                }
                            };
                            Collection<String> fGuids=oldToNewGuidMap.values();
                            reportProgress("Checking Connections...");
                            if (DEBUG) Log.d(LOG_TAG,"Converting...");
                            // The context is swapped for one that carries the resolver before the
                            // connection pass; the import itself used the resolver-free context.
                            gContext=new GroupContext(activity,gAccess,first);
                            for (String sysId:fGuids) {
                                FormDb dbh = FormManager.getInstance().loadAndCache(gContext, sysId, null,
                                        FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,
                                        FormDb.ErrorMode.APPEND_ERRORS, errors);
                                if (dbh != null) {
                                    FormDataSet f = dbh.openRecord(gContext, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "Load Group");
                                    loadGroupForms(gContext.groupAccess, f, errors, first);
                                    saveGroupConnections(gContext,dbh,errors);
                                } else {
                                    errors.add("<b>System Error</b><br>Restored Form not found.");
                                }

                            }
                            if (DEBUG) Log.d(LOG_TAG,"Done loading.");
                        }
                    } else {
                        errors.add("<b>System Error</b><br>Group guid not created.");
                        return Observable.just(errors);
                    }
                }
                 finally {
                    db.release();
                    resolverDb.release();
                }
                return Observable.just(errors);
            }
        };
        Observable<ArrayList<String>> observable= Observable.defer(task);
        return observable.subscribeOn(Schedulers.computation());
    }
}
