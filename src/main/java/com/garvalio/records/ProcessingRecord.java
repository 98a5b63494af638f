/*
 * Loads a stored processing entry from a database row and runs its command list over every record
 * a query returns, reporting progress to a progress dialog. processAll or processAsync load the
 * commands from the stored JSON, then either show a new dialog or add a row to a parent executer's
 * dialog, and hand the resulting event subject to runProcessing. runProcessing walks one cursor,
 * one record per index, on the computation scheduler, loading each row into a single shared
 * FormDataSet and executing the commands. The dialog's pause, resume and cancel controls set the
 * volatile busy and cancelled flags that the worker reads between rows. exportToStream writes the
 * guid and the relinked JSON to a file.
 */
package com.garvalio.records;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.common.SailUtils;
import com.garvalio.data.CursorHolder;
import com.garvalio.data.CursorManager;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.database.FormStore;
import com.garvalio.database.ProcessTable;
import com.garvalio.dialogs.progressRx.ProgressDialog2;
import com.garvalio.dialogs.progressRx.ProgressEvent;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.rx.LoggingSubscriber;
import com.garvalio.rx.SingleUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Action0;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;

public class ProcessingRecord {
  private long id;
  private String name;
  private String guid;
  private String json;
  /**
   * Set by the dialog's pause control and cleared by resume or cancel; waitWhilePaused polls it
   * from a worker thread, hence volatile.
   */
  private volatile boolean busy;
  /**
   * Checked in takeUntil after each result; this class sets it only in cancel and never clears it.
   */
  private volatile boolean cancelled;
  private int status;

  /**
   * Passed as the parent from processAll, so processAsync finds no parent dialog and shows its
   * own.
   */
  private static final CommandExecuter noJob = null;

  /**
   * Reads columns by position (0 id, 1 name, 3 guid, 4 json, 5 status, with a null status read as
   * 0); column 2 is not read, and the cursor must already sit on a row.
   */
  public ProcessingRecord(Cursor cursor) {
    id = cursor.getLong(0);
    name = cursor.getString(1);
    guid = cursor.getString(3);
    json = cursor.getString(4);
    if(cursor.isNull(5))
      status = 0;
    else
      status = cursor.getInt(5);
  }

  /**
   * Polls in 200 ms steps while paused and refuses to run on the main thread, where sleeping would
   * freeze the UI; an interrupt ends the wait early, as if resumed.
   */
  private void waitWhilePaused() {
    if (Looper.getMainLooper() == Looper.myLooper())
      throw new IllegalStateException("ProcessingTask Trying to Pause the foreground thread.");
    
    while (busy) {
      try {
        Thread.sleep(200);
      } catch (InterruptedException e) {
        return;
      }
    }
  }

  /**
   * Handed to the dialog in processAsync; cancel also clears busy, so a paused worker wakes and
   * the cancel takes effect at the next result.
   */
  private ProgressDialog2.ProgressControl progressListener = new ProgressDialog2.ProgressControl() {
    @Override
    public void pause() {
      busy = true;
    }

    @Override
    public void resume() {
      busy = false;
    }

    @Override
    public void cancel() {
      cancelled = true;
      busy = false;
    }
  };

  /**
   * Parses the stored JSON into command groups; if the factory passes a JSON string to the
   * callback, it is saved in the background under this entry's name for formId.
   */
  private List<CommandGroup> fetchFields(final GroupContext context, String tableName, final String formId) {
    return CommandFactory.loadCommands(context, tableName, json, new CommandFactory.StringConsumer() {
      @Override
      public void accept(String json) {
        ProcessTable.setProcessJsonInBackground(context.groupAccess, formId, name, json);
      }
    });
  }

  /**
   * Returns the no-commands result when the stored JSON yields no commands; otherwise opens one
   * cursor for the query and one FormDataSet reused for every row, emits setup events including
   * the row count, and maps each index from 0 to count-1 to one run of the commands.
   */
  private Observable<CommandResult> runProcessing(final GroupContext context, final FormDb form, final QueryBuilder query, boolean testMode, ProgressDialog2 dlg, final BehaviorSubject<ProgressEvent> events, final Runnable postWork) {
    List<CommandGroup> commands = fetchFields(context, form.getTableName(), form.getFormId());

    if (commands != null && commands.size() > 0) {
      events.onNext(new ProgressEvent(1));

      final CommandExecuter executer = new CommandExecuter(context, form, query, commands, 0, true, testMode,true, dlg, null);
      final CursorHolder holder = CursorManager.getInstance().createHolder(context.groupAccess, query, "DataProcess");
      final Cursor cursor = holder.queryData();
      final int count = cursor.getCount();
      events.onNext(new ProgressEvent(5, count));
      events.onNext(new ProgressEvent(3, 0));

      // One event instance is shared and emitted before every row.
      final ProgressEvent doneEvent = new ProgressEvent(4);
      final FormDataSet data = form.openRecord(context, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "DataProcess");
      final String rootLabel = "DataProcess Root " + form.toString();

      return SingleUtils.flatMapSingle(Observable.range(0, count), new Func1<Integer, Observable<CommandResult>>() {
        // Record id of the row loaded last, passed to loadCursor on the next row; -1 before the
        // first row.
        long lastRecId = -1;

        @Override
        public Observable<CommandResult> call(Integer currentIndex) {
          // Runs before each row, so a pause takes effect between records and not part way through
          // one.
          waitWhilePaused();
          events.onNext(doneEvent);

          // If the cursor ends before the index range does, that index yields Observable.empty()
          // instead of running commands.
          if (cursor.moveToNext()) {
            // Clears the root label from the context before locking the data set again under that
            // same label for this row.
            context.forget(rootLabel);
            data.tryLock(context, rootLabel);

            try {
              data.loadCursor(context, executer.getDatabase(data.getFormDetails()), cursor, lastRecId, 0);
              lastRecId = data.getRecId();

              return executer.execute(true);
            } catch (ValueMessageException e) {
              return executer.failedWith(null, e);
            }
          }
          return Observable.empty();
        }
      }).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).takeUntil(new Func1<CommandResult, Boolean>() {
        @Override
        public Boolean call(CommandResult result) {
          return cancelled || result.status.isFailure() || result.status.isContextSwitch();
        }
      }).doOnCompleted(new Action0() {
        @Override
        public void call() {
          cursor.close();
          holder.release();
          events.onNext(new ProgressEvent(2));
          // Completion and error share the same cleanup: close the cursor, release the holder,
          // then finish with RESULT_OK in test mode or -2 otherwise.
          int resultCode = (testMode) ? Activity.RESULT_OK : -2;
          finishProcessing(context.getActivity(), events, resultCode, postWork, executer.getMessages());
        }
      }).doOnError(new Action1<Throwable>() {
        @Override
        public void call(Throwable throwable) {
          Log.d("SF", "--------------------");
          Log.d("SF", "DataProcess onError " + throwable.getMessage());

          cursor.close();
          holder.release();
          events.onNext(new ProgressEvent(2));
          int resultCode = (testMode) ? Activity.RESULT_OK : -2;
          finishProcessing(context.getActivity(), events, resultCode, postWork, executer.getMessages());
        }
      });
    }
    return CommandResult.noCommandsSingle();
  }

  /**
   * Only -2 completes the event stream; any other code sends a final event carrying the code, the
   * callback and the collected messages, and leaves the stream open.
   */
  private void finishProcessing(final Activity activity, final BehaviorSubject<ProgressEvent> events, int resultCode, final Runnable callback, List<String> errors) {
    if (resultCode == -2) {
      // complete the event stream, then run the callback on the UI thread
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      events.onCompleted();
      if (callback != null)
        activity.runOnUiThread(callback);
    } else {
      // the callback travels with the final event
      events.onNext(new ProgressEvent(resultCode, callback, errors));
    }
  }

  /**
   * No parent executer is passed, so a new dialog is shown; hasJobs is passed on as the addTimer
   * flag, and each result is received and dropped.
   */
  public void processAll(final GroupContext context, final FormDb form, final QueryBuilder query, boolean hasJobs, boolean testMode, final Runnable postWork) {
    Observable<CommandResult> job = processAsync(noJob, context, form, query, testMode, hasJobs, postWork);
    job.subscribe(new LoggingSubscriber<CommandResult>() {
      @Override
      public void onNext(CommandResult result) {
      }
    });
  }

  /**
   * Writes the guid at indent 2; if the JSON parses, relinks it against viewId, saves a changed
   * link under ownerId and this name, then prints the link and any conversion errors at indent 6.
   * Empty or invalid JSON leaves only the guid line.
   */
  public void exportToStream(Context ctx, GroupAccess access, String viewId, String ownerId, FileOutputStream writer) throws IOException {
    SailUtils.writeIndentedLine(writer, 2, this.guid);
    JSONObject link = parseJson();

    if (link != null) {
      ArrayList<String> convertErrors = new ArrayList<>();
      boolean relinked = LinkUtils.relinkObject(access, viewId, link, convertErrors, FormStore.getNameResolver());

      if (relinked)
        ProcessTable.setProcessJsonInBackground(access, ownerId, name, link.toString());

      LinkUtils.printLinkObject(ctx, access, writer, 6, convertErrors, link);
      SailUtils.writeErrors(writer, 6, convertErrors);
    }
  }

  public int getStatus() {
    return status;
  }

  public String getName() {
    return name;
  }

  public String getJson() {
    return json;
  }

  /**
   * With a parent, reuses the parent's context and, when it has one, its dialog by adding a
   * progress row keyed by the guid; otherwise shows a new dialog whose message includes the guid.
   * No commands gives the no-commands result without any dialog.
   */
  public Observable<CommandResult> processAsync(CommandExecuter parent, final GroupContext context, final FormDb form, final QueryBuilder query, boolean testMode, boolean addTimer, final Runnable postWork) {
    final List<CommandGroup> commands = fetchFields(context, form.getTableName(), form.getFormId());

    if (commands != null && commands.size() > 0) {
      final GroupContext activityContext = (parent != null) ? parent.getContext() : context;
      final ProgressDialog2 progressDialog = (parent != null) ? parent.getProgressDialog() : null;

      if (progressDialog == null) {
        String infoMsg = activityContext.getActivity().getString(ResourceIds.processingMsg, getGuid());

        return ProgressDialog2.showAsync(activityContext.getActivity(), ResourceIds.processingList, infoMsg, addTimer, progressListener).flatMap(new Func1<ProgressDialog2, Observable<CommandResult>>() {
          @Override
          public Observable<CommandResult> call(ProgressDialog2 dlg) {
            return runProcessing(activityContext, form, query, testMode, dlg, dlg.observeEvents(), postWork);
          }
        });
      } else {
        return ProgressDialog2.addProgressAsync(progressDialog, getGuid(), progressListener).flatMap(new Func1<BehaviorSubject<ProgressEvent>, Observable<CommandResult>>() {
          @Override
          public Observable<CommandResult> call(BehaviorSubject<ProgressEvent> events) {
            return runProcessing(activityContext, form, query, testMode, progressDialog, events, postWork);
          }
        });
      }
    }
    return CommandResult.noCommandsSingle();
  }

  public long getId() {
    return id;
  }

  public String getGuid() {
    return guid;
  }

  /**
   * Returns null for empty or malformed JSON, so callers must check before use.
   */
  public JSONObject parseJson() {
    try {
      if (!TextUtils.isEmpty(json))
        return new JSONObject(json);
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return null;
  }

  public void setJson(String json) {
    this.json = json;
  }

  private ProcessingRecord() {
  }
}
