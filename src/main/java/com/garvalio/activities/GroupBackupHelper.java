/*
 * Backs up a group of forms into one zip archive. backupGroupWithDialog shows a progress dialog
 * and runs backupGroupAsync on the computation scheduler. That step loads the group's data and
 * variables and writes a group.dat metadata entry before the first form. It then calls backupGroup
 * for each form name in the group and stops at the first failure. backupGroup writes one form, its
 * export data and its reports through SailFormXmlWriter and returns an error code, which
 * errorMessage turns into user-facing text. The final result is one string, null when every form
 * succeeded, delivered on the main thread.
 */
package com.garvalio.activities;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SailFormXmlWriter;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;
import com.garvalio.database.GroupVariableTable;
import com.garvalio.dialogs.progressRx.ProgressDialog2;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.entry.GroupVarsManager;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.AsyncSubject;
import rx.subjects.BehaviorSubject;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupHelper
{

    /**
     * Backs up one form and returns an error code. The code is 0 on success, and 1, 2 or 3 for an
     * IllegalArgumentException, IllegalStateException or IOException while writing. It is 4 when
     * the form cannot be loaded, the writer does not open, or a write step returns false. Failures
     * after loading also push an error-text event to observeEvents, but a load failure returns 4
     * before any event is sent.
     */
    public static int backupGroup(GroupContext runtime, ZipOutputStream zipOutputStream,
                                  String formGuid, BehaviorSubject<ProgressEvent> observeEvents)
    {
        FormDb formDb;
        // Starting at 4 means any path that neither succeeds nor hits a caught exception ends with
        // code 4.
        int errorCode = 4;
        try
        {
            formDb =
                    FormManager.getInstance().loadCached(runtime, formGuid, null, FormDb.GuidMode.CONVERT_GUID_NO_REMOTES,
                                                         FormDb.ErrorMode.IGNORE_ERRORS,
                                                         FormManager.defaultList);
        }
        catch(RuntimeException e)
        {
            e.printStackTrace();
            return 4;
        }

        String formName = formDb.getName();
        // Without a zip stream, the writer target is the form's name. Inside an archive, it is the
        // guid argument.
        String target = zipOutputStream == null ? formName : formGuid;

        SailFormXmlWriter writer = new SailFormXmlWriter(zipOutputStream);
        observeEvents.onNext(new ProgressEvent(10, ResourceIds.startingBackup));
        observeEvents.onNext(new ProgressEvent(13, "Backing up " + formDb.getName()));

        if(writer.open(target))
        {
            try
            {
                writer.writeForm(runtime.getActivity(), runtime.groupAccess, formDb);

                // The three steps run in order and short-circuit: a false from any one skips the
                // rest and leaves errorCode at 4.
                if(writer.runExport(formDb, runtime.groupAccess,
                                    observeEvents)
                   && writer.writeReports(runtime.groupAccess, formDb.getFormId())
                   && writer.finishDocument())
                {
                    observeEvents.onNext(new ProgressEvent(12, writer.getFileName()));
                    errorCode = 0;
                }
            }
            catch(IllegalArgumentException e)
            {
                errorCode = 1;
                observeEvents.onNext(new ProgressEvent(11, errorMessage(runtime.context, errorCode)));
            }
            catch(IllegalStateException e)
            {
                errorCode = 2;
                observeEvents.onNext(new ProgressEvent(11, errorMessage(runtime.context, errorCode)));
            }
            catch(IOException e)
            {
                errorCode = 3;
                observeEvents.onNext(new ProgressEvent(11, errorMessage(runtime.context, errorCode)));
            }
            finally
            {
                // Closes whatever zip entry the writer left open, so the next form or entry can
                // start. A failure here is ignored and does not change errorCode.
                if(zipOutputStream != null)
                {
                    try
                    {
                        zipOutputStream.closeEntry();
                    }
                    catch(IOException e)
                    {
                    }
                }
            }
        }

        // the writer could not be opened or one of the write steps failed
        if(errorCode == 4)
        {
            observeEvents.onNext(new ProgressEvent(11, errorMessage(runtime.context, errorCode)));
        }

        return errorCode;
    }

    /**
     * Builds a deferred observable: nothing runs until subscription, and then the work runs on
     * Schedulers.computation(). It emits one string: null when all forms succeed or the group has
     * no forms, otherwise the message for the first failing form. The stream is closed and both
     * stores are released in every case, and exceptions reach subscribers as onError.
     */
    public static Observable<String> backupGroupAsync(final GroupContext runtime,
                                               final ProgressDialog2 dialog, final ZipOutputStream zipOutputStream)
    {
        return Observable.fromCallable(new Callable<String>()
        {
            @Override
            public String call() throws InterruptedException
            {
                BehaviorSubject<ProgressEvent> observeEvents = dialog.observeEvents();
                GroupAccess formData = runtime.groupAccess;
                GroupStore groupStore = GroupStore.create(formData.sysAccess);
                FormStore formStore = new FormStore(formData);
                String errorMessage = null;
                boolean hasEntry = false;


                try
                {
                    // The group row is looked up by group name, and the group's variables are
                    // attached before the text goes into the metadata.
                    String groupData = groupStore.getDataBySyncId(runtime.getGroupName());

                    groupData = GroupVarsManager.attachGroupVars(GroupVariableTable.loadVariables(runtime.groupAccess),
                                                                 groupData);

                    List<String> formDbNames = formStore.getDbNamesByGroup(runtime.getGroupName());

                    // sleep can throw InterruptedException, which the callable declares, so an
                    // interrupt reaches subscribers as onError.
                    Thread.sleep(400);

                    for(String formDbName : formDbNames)
                    {
                        if(!TextUtils.isEmpty(formDbName))
                        {

                            // group.dat is written only before the first non-empty form name, so a
                            // group with no such names gets no group.dat.
                            if(!hasEntry)
                            {
                                hasEntry = true;

                                String metaData = buildGroupMetadata(formData.name,
                                                                     formData.password,
                                                                     formData.guid, groupData);
                                // buildGroupMetadata returns null when it fails, and then no
                                // group.dat is written. Write errors are ignored, and the forms
                                // are still backed up.
                                if(!TextUtils.isEmpty(metaData))
                                {
                                    ZipEntry ze = new ZipEntry("group.dat");

                                    try
                                    {
                                        zipOutputStream.putNextEntry(ze);
                                        zipOutputStream.write(metaData.getBytes());
                                        zipOutputStream.closeEntry();
                                    }
                                    catch(IOException e)
                                    {
                                    }
                                }
                            }

                            int errorCode = backupGroup(runtime, zipOutputStream, formDbName,
                                                        observeEvents);

                            // The first nonzero code ends the loop, so later forms are not
                            // written. For example, a form that fails with an IOException returns
                            // 3, and the result becomes "#3 " followed by the errorBackup string.
                            if(errorCode > 0)
                            {
                                errorMessage = errorMessage(runtime.context, errorCode);
                                break;
                            }
                        }
                    }
                }
                finally
                {
                    if(zipOutputStream != null)
                    {
                        try
                        {
                            zipOutputStream.close();
                        }
                        catch(IOException e)
                        {
                        }
                    }
                    groupStore.release();
                    formStore.release();
                }

                return errorMessage;
            }
        })
                  .subscribeOn(Schedulers.computation());

    }

    /**
     * Shows a progress dialog, runs backupGroupAsync and returns its subject. Both the
     * onCompleted and onError paths dismiss the dialog, and the onError path passes the Throwable
     * on to subject.onError().
     */
    public static Observable<String> backupGroupWithDialog(final GroupContext runtime,
                                                    final ZipOutputStream zipOutputStream,
                                                    final String zipFileName)
    {
        return ProgressDialog2.showAsync(runtime.getActivity(), ResourceIds.groupBackup,
                                         runtime.context.getString(ResourceIds.backingUp,
                                                                   runtime.groupAccess.name, zipFileName), false, null)
                              .flatMap(new Func1<ProgressDialog2, Observable<String>>()
                              {
                                  @Override
                                  public Observable<String> call(final ProgressDialog2 dialog)
                                  {
                                      // An AsyncSubject hands out only its last value, and only
                                      // after onCompleted, so its subscriber gets the single
                                      // result once the backup has finished.
                                      final AsyncSubject subject = AsyncSubject.create();

                                      // Results arrive on the main thread, where the subscriber
                                      // below and dialog.dismiss() run.
                                      Observable<String> bo =
                                              GroupBackupHelper.backupGroupAsync(runtime, dialog, zipOutputStream)
                                                               .observeOn(AndroidSchedulers.mainThread());

                                      bo.subscribe(new Subscriber<String>()
                                      {
                                          @Override
                                          public void onCompleted()
                                          {
                                              // Completing the subject first delivers the result
                                              // to its subscribers before the progress dialog
                                              // closes.
                                              subject.onCompleted();
                                              dialog.dismiss();
                                          }

                                          @Override
                                          public void onNext(String value)
                                          {
                                              subject.onNext(value);
                                          }

                                          @Override
                                          public void onError(Throwable e)
                                          {
                                              subject.onError(e);
                                              dialog.dismiss();
                                          }
                                      });

                                      return subject;
                                  }
                              });
    }

    /**
     * Hands a BackupRunnable to ThreadManager. The command's result arrives later on callback:
     * FAILED straight from BackupRunnable, or DONE or FAILED through BackupCallback.
     */
    public static void backupInBackground(CommandExecuter executer, CommandGroup group,
                                          AsyncSubject<CommandResult> callback)
    {
        ThreadManager.getInstance().execute(new BackupRunnable(executer, group, callback));
    }

    /**
     * Returns the group header as JSON with version 1, groupName, hash and guid, adding metaData
     * only when data is non-empty. A JSONException gives null. A null name, hash or guid leaves
     * that key out, because JSONObject.put removes the key for a null value. For example,
     * ("Sites", "h", "g", null) yields four keys and no metaData key.
     */
    public static String buildGroupMetadata(String groupName, String groupHash,
                                            String groupGuid, String data)
    {
        String result = null;
        JSONObject json = new JSONObject();

        try
        {
            json.put("version", 1);
            json.put("groupName", groupName);
            json.put("hash", groupHash);
            json.put("guid", groupGuid);

            if(!TextUtils.isEmpty(data))
            {
                json.put("metaData", data);
            }

            result = json.toString();
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    public static String errorMessage(Context context, int errorCode)
    {
        String message;

        // Codes 1 to 3 share the generic backup message, prefixed with their own number. Code 4 is
        // a database error and 5 a missing form. Anything else, such as 7, gives "Unknown Error
        // #7".
        switch(errorCode)
        {
            case 1:
            case 2:
            case 3:
                message = "#" + errorCode + " " + context.getString(ResourceIds.errorBackup);
                break;

            case 4:
                message = "#4 " + context.getString(ResourceIds.errorDbError);
                break;

            case 5:
                message = "#5 " + context.getString(ResourceIds.errorFormNotFound);
                break;

            default:
                message = "Unknown Error #" + errorCode;
                break;
        }

        return message;
    }

    /**
     * Writes metaData as a group.dat entry, encoded with the default charset of getBytes(). It
     * does nothing if either argument is null. Write errors are swallowed, so the caller cannot
     * tell whether the entry was written.
     */
    public static void writeGroupMetadata(ZipOutputStream zipOutputStream,
                                          String metaData)
    {
        if(zipOutputStream != null && metaData != null)
        {
            ZipEntry ze = new ZipEntry("group.dat");

            try
            {
                zipOutputStream.putNextEntry(ze);
                zipOutputStream.write(metaData.getBytes());
                zipOutputStream.closeEntry();
            }
            catch(IOException e)
            {
            }
        }
    }
}
