/*
 * Runs a list of command groups as one RxJava chain. Each group's root command type produces
 * CommandResult values. When the current Activity is a ResultHandler, those results pass through
 * it on the main thread. The chain stops after the first failure or context-switch result. Toasts
 * are shown and error texts are collected into a message list along the way. Database sessions
 * opened by commands are cached per holder and closed, together with any step dialog, when the
 * chain is unsubscribed. The many small factory methods wrap a status, the full command list, the
 * current group and optional data into a single-item Observable.
 */
package com.garvalio.commands;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.garvalio.ApplicationHolder;
import com.garvalio.ScannerView;
import com.garvalio.ResourceIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.common.SailUtils;
import com.garvalio.data.DbSession;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.VersionedDatabaseHolder;
import com.garvalio.dialogs.progressRx.ProgressDialog2;
import com.garvalio.dialogs.singleStep.SingleStepDialog;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.rx.SingleUtils;
import com.garvalio.views.RunView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action0;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subjects.PublishSubject;

public class CommandExecuter {

    /**
     * Named null values for callers that pass no query builder, progress dialog or result subject.
     */
    public static final QueryBuilder NO_OP_CONTEXT = null;
    public static final ProgressDialog2 NO_OP_PROGRESS = null;
    public static final PublishSubject<CommandResult> NO_OP_RESULT = null;
    /**
     * Copied in the constructor, so later changes to the caller's list do not alter a running
     * chain.
     */
    final public List<CommandGroup> commands;
    final private GroupContext context;
    private final FormDb commandSource;
    final public boolean isSilent;
    final public boolean isNested;
    public final QueryBuilder root;
    final public boolean isStopOnError;
    final public int startIndex;
    /**
     * Captured at construction and used by getCurrentActivity only when ActivityHolder holds no
     * Activity.
     */
    private Activity activity;
    /**
     * Stays null until the first toast or error text is added.
     */
    private List<String> messages;
    /**
     * Balances acquireLock against releaseLock; it can go below zero.
     */
    private AtomicInteger pendingCount = new AtomicInteger(0);

    private ProgressDialog2 progressDialog;
    private Object extra;
    /**
     * One open session per database holder, filled lazily by getDatabaseFor and emptied by
     * dismiss.
     */
    private Map<VersionedDatabaseHolder,DbSession> dbByPath = new HashMap<>();

    public CommandExecuter(GroupContext context, FormDb commandSource,
                           QueryBuilder root, List<CommandGroup> commands, int startIndex,
                           boolean isSilent, boolean isNested, boolean isStopOnError,
                           ProgressDialog2 progressDialog, Object extra) {
        this.context = context;
        this.commandSource = commandSource;
        this.activity = context.getActivity();
        // Shallow copy: the list is new, but its CommandGroup objects are shared with the caller.
        this.commands = new ArrayList(commands);
        this.startIndex = startIndex;
        this.root = root;
        this.isSilent = isSilent;
        this.isNested = isNested;
        this.isStopOnError = isStopOnError;
        this.progressDialog = progressDialog;
        this.extra = extra;
    }

    /**
     * Locks the data set under lockKey before building the executer. The new executer is nested,
     * does not stop on error, and has no progress dialog.
     */
    public static CommandExecuter create(GroupContext context, FormDataSet dataSet,
                                         List<CommandGroup> commands, QueryBuilder root, int startIndex,
                                         boolean isSilent, Object extra, String lockKey) {
        dataSet.tryLock(context,lockKey);
        return new CommandExecuter(context, dataSet.getForm(), root, commands, startIndex, isSilent, true, false, NO_OP_PROGRESS, extra);
    }


    /**
     * SingleUtils.flatMapSingle maps each command group to its result stream. With a step dialog,
     * the dialog decides when its callback runs executeCommand for the group.
     */
    private Observable<CommandResult> runChain(boolean forget, final SingleStepDialog stepDialog) {

        return SingleUtils.flatMapSingle(Observable.from(commands), new Func1<CommandGroup, Observable<CommandResult>>() {
            @Override
            public Observable<CommandResult> call(CommandGroup commandGroup) {
                if (stepDialog != null)
                    return stepDialog.execute(CommandExecuter.this, commandGroup, new ExecuteCallback() {
                        @Override
                        public Observable<CommandResult> execute(CommandGroup command) {
                            return executeCommand(commandGroup);
                        }
                    });
                else
                    return executeCommand(commandGroup);
            }
        }).takeUntil(new Func1<CommandResult, Boolean>() {
            @Override
            public Boolean call(final CommandResult commandResult) {
                // A toast is shown on the UI thread only when not silent and the group context
                // wraps an Activity. Otherwise its text joins the collected messages.
                if (commandResult.status == CommandStatus.TOAST) {
                    if (!isSilent && (context.context instanceof Activity)) {
                        getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((ScannerView) getCurrentActivity().getApplication()).showToast((String) commandResult.data, Toast.LENGTH_LONG);
                            }

                        });
                    } else {
                        addMessages(commandResult.data);
                    }
                }
                if (commandResult.status == CommandStatus.ERRORS) {
                    addMessages(commandResult.data);
                }

                return commandResult.status.isFailure() || commandResult.status.isContextSwitch();
            }
        }).subscribeOn(Schedulers.computation()).observeOn(Schedulers.computation()).doOnUnsubscribe(new Action0() {
            @Override
            public void call() {
                if (stepDialog != null) stepDialog.dismiss();
                if (forget) {
                    getContext().discardDataSet("CommadExecuter");
                }
                dismiss();
            }
        });

    }

    /**
     * The first call creates the list. Each later call first adds a "<p>" separator, so calls with
     * ["x"] and then ["y","z"] give ["x", "<p>", "y", "z"]. List data is read as strings, a String
     * goes through SailUtils.splitLines, and any other type adds nothing beyond the separator.
     */
    private void addMessages(Object data) {
        if (messages == null) {
            messages = new ArrayList<>();
        } else {
            messages.add("<p>");
        }
        if (data instanceof List) {
            for (String line : (List<String>) data) {
                messages.add(line);
            }
        }
        if (data instanceof String) {
            SailUtils.splitLines(messages, (String) data);
        }
    }

    /**
     * Adds an entry in the form "type = value".
     */
    private void addLine(ArrayList<String> messages, String type, String string) {
        messages.add(type + " = " + string);
    }


    /**
     * Leaves the intent unchanged when buildCommandJson returns null, that is, when nothing
     * follows start.
     */
    public static void putCommandExtra(GroupContext context, String name, Intent intent, String key, List<CommandGroup> commands, CommandGroup start) {
        String jsonString = buildCommandJson(context, name, commands, start);
        if (!TextUtils.isEmpty(jsonString)) {
            intent.putExtra(key, jsonString);
        }
    }

    /**
     * Closes each cached session with the same tag it was acquired with. Clearing the map makes
     * the next getDatabaseFor acquire a fresh handle.
     */
    private void dismiss() {
        if (!dbByPath.isEmpty()) {
            for (DbSession dbSession: dbByPath.values()) {
                dbSession.close("MenuExecute");
            }
            dbByPath.clear();
        }

    }

    /**
     * Serializes only the groups after start, found by identity, and stops at the first stopped
     * group. With A, B, C, D, start A and C stopped, only B is written. Each group gets
     * applyDbName before toJsonCommands, and null objects are skipped. The result is {"command":
     * [...]}. It is null when no object was produced, when start is not in the list, or on a
     * JSONException.
     */
    public static String buildCommandJson(GroupContext context, String name, List<CommandGroup> commands, CommandGroup start) {
        commands.size();
        JSONArray jCommands = null;
        JSONObject jObj;
        boolean started = false;
        try {
            for (CommandGroup command : commands) {

                if (started) {
                    if (command.isStopped()) break;
                    command.applyDbName(context, name);
                    JSONObject obj = command.toJsonCommands();
                    if (obj != null) {
                        if (jCommands == null) {
                            jCommands = new JSONArray();
                        }
                        jCommands.put(obj);
                    }
                }
                if (command == start) {
                    started = true;
                }
            }
            if (jCommands != null) {
                jObj = new JSONObject();
                jObj.put("command", jCommands);
                return jObj.toString();
            }
        } catch (JSONException e) {
            Log.d("SF", "JSONException " + e.getMessage());
        }
        return null;
    }

    public String getFormDbName(CommandGroup command, int activeForm) {
        return command.getFormDbName(activeForm);
    }

    public BaseField findField(CommandGroup command, int activeForm, int which) throws ValueMessageException {
        return command.openField(context, activeForm, which, 0);
    }

    public String getLocation() {
        return commandSource.getFormId();
    }

    public String describeItem(CommandGroup command, int whichForm) {
        return command.getFormLabel(getContext(), whichForm);
    }

    public GroupAccess getCurrentRecord() {
        return context.groupAccess;
    }

    public GroupContext getContext() {
        return context;
    }

    /**
     * Returns data set 0 of the command source form. The checked exception is rethrown as an
     * unchecked IllegalStateException with its message text.
     */
    public FormDataSet getRootRecord() {
        try {
            return context.getDataSet(commandSource,0);
        } catch (ValueMessageException e) {
            throw new IllegalStateException("CommandExecuter.getRoot CurRecEx for " + e.getMessageText());
        }
    }

    /**
     * The extra object counts as a fragment host only if it is a RunView; otherwise the result is
     * null.
     */
    public RunView getFragmentHost() {
        return extra instanceof RunView ? (RunView) extra : null;
    }

    public SQLiteDatabase getDatabase(GroupAccess groupAccess) {
        VersionedDatabaseHolder holder = DatabaseManager.getInstance().holderForQuery(groupAccess);
        return getDatabaseFor(holder);
    }

    /**
     * A session is acquired once per holder and reused for the rest of the run. It stays open
     * until dismiss runs on unsubscribe.
     */
    public SQLiteDatabase getDatabaseFor(VersionedDatabaseHolder holder) {
        DbSession dbSession = dbByPath.get(holder);
        if (dbSession == null) {
            dbSession = holder.acquireHandle("MenuExecute");
            dbByPath.put(holder,dbSession);
        }
        return dbSession.getDb();
    }

    public ProgressDialog2 getProgressDialog() {
        return progressDialog;
    }

    public CommandResult failedWithMessage(CommandGroup currentCommand, String errorMessage) {
       return new CommandResult(CommandStatus.ERRORS,commands,currentCommand,errorMessage);
    }

    public CommandResult withStatus(CommandStatus status, CommandGroup currentCommand, Object data) {
        return new CommandResult(status,commands,currentCommand,data);
    }

    public Observable<CommandResult> singleResult(CommandStatus status, CommandGroup currentCommand, Object data) {
        return Observable.just(withStatus(status,currentCommand,data));
    }

    /**
     * The data set is discarded only while the count, after decrementing, is still zero or more.
     * After one acquire, the first release goes 1 to 0 and returns true. A second release goes 0
     * to -1 and returns false, and the count stays at -1.
     */
    public boolean releaseLock(String lockKey) {
        if (pendingCount.decrementAndGet() >= 0) {
            context.discardDataSet(lockKey);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Counts the acquisition before telling the context to forget the lock key.
     */
    public void acquireLock(String lockKey) {
        pendingCount.incrementAndGet();
        context.forget(lockKey);
    }

    public Observable<CommandResult> stopExecuting(CommandGroup command) {
        return done(CommandStatus.STOP_EXECUTING,command);
    }

    /**
     * Maps true to PASS_TEST and false to FAIL_TEST, with no data.
     */
    public Observable<CommandResult> testResult(boolean status, CommandGroup currentCommand) {
       return Observable.just(new CommandResult(status ? CommandStatus.PASS_TEST : CommandStatus.FAIL_TEST,commands,currentCommand,null));
    }

    public Observable<CommandResult> testResultData(boolean status, CommandGroup currentCommand, Object data) {
        return Observable.just(new CommandResult(status ? CommandStatus.PASS_TEST : CommandStatus.FAIL_TEST,commands,currentCommand,data));

    }

    public Observable<CommandResult> toast(CommandGroup currentCommand, String message) {
        return singleStatus(CommandStatus.TOAST,currentCommand,message);
    }

    public void addCommandExtra(String name, Intent nextIntent, String key, CommandGroup start) {
        putCommandExtra(context,name,nextIntent,key,commands,start);
    }

    /**
     * Starts AlertAct for a result with request code 3. Its title comes from a string resource and
     * its message is the given text.
     */
    public void showAlert(Activity activity, String list_message) {
        Intent alertIntent = new Intent(activity, AlertAct.class);
        int taskId = ResourceIds.backupFormTitle;
        alertIntent.putExtra("title", activity.getString(taskId));
        alertIntent.putExtra("message", list_message);
        activity.startActivityForResult(alertIntent, 3);
    }

    public Observable<CommandResult> done(CommandGroup currentCommand, Object data) {
        return singleStatus(CommandStatus.DONE,currentCommand,data);
    }

    public Observable<CommandResult> errorsResult(CommandGroup currentCommand, int resId) {
        return singleStatus(CommandStatus.ERRORS,currentCommand,getAppContext().getString(resId));
    }

    /**
     * The root command type turns the exception into a list of messages, which is returned as an
     * ERRORS result.
     */
    public Observable<CommandResult> failedWith(CommandGroup currentCommand, ValueMessageException e) {
        List<String> messages = currentCommand.getRootCmd().getErrorMessages(this, e);
        return errorList(currentCommand, messages);
    }

    public Observable<CommandResult> errorText(CommandGroup currentCommand, String message) {
        return singleStatus(CommandStatus.ERRORS,currentCommand,message);
    }

    public Observable<CommandResult> errorList(CommandGroup currentCommand, List<String> message) {
        return singleStatus(CommandStatus.ERRORS,currentCommand,message);
    }

    /**
     * Implemented per command type; the executer passes itself so a step can use its database,
     * context and result helpers.
     */
    public interface ExecuteStep {
        Observable<CommandResult> execute(CommandExecuter executer, CommandGroup command) throws ValueMessageException;
    }

    /**
     * Given to the step dialog so it can trigger a group's execution when the user steps forward.
     */
    public interface ExecuteCallback {
        Observable<CommandResult> execute(CommandGroup command);
    }

    /**
     * When the current Activity implements ResultHandler, each result is moved to the main thread
     * and handed to handleFormResult. A context-switch result skips the handler and is re-emitted
     * through toSingle. In every other case the command's stream is returned as is.
     */
    public Observable<CommandResult> executeCommand(final CommandGroup command) {
        try {

            Activity activity = getCurrentActivity();
            if (activity!=null && activity instanceof ResultHandler) {
                if (command.getRootCmd() == CommandType.STOP) {
                    SailUtils.logThread("SF","---------- STOP ---------- ");
                }
                return command.getRootCmd().execute(this,command).observeOn(AndroidSchedulers.mainThread())
                        .flatMap(new Func1<CommandResult, Observable<CommandResult>>() {
                            @Override
                            public Observable<CommandResult> call(CommandResult commandResult) {
                                if (commandResult.status.isContextSwitch()) {
                                    return commandResult.toSingle();
                                }
                                return ((ResultHandler) activity).handleFormResult(CommandExecuter.this, commandResult);
                            }
                        });
            } else {
                return command.getRootCmd().execute(this,command);
            }
        } catch (ValueMessageException e) {
            return failedWith(command, e);
        }
    }

    /**
     * Parses the event's "command" array into a new executer. That executer shares this one's
     * source form, root, flags, progress dialog and extra, but uses the given context and has its
     * own sessions and messages. It runs with forget false, so its cleanup never discards a data
     * set. If no commands parse, a DONE result with null data is returned.
     */
    public Observable<CommandResult> runNested(GroupContext context, CommandGroup command, JSONObject event) {
        List<CommandGroup> commands = CommandFactory.parseCommandObject(context, event);
        if (commands != null) {
            CommandExecuter commandExecuter = new CommandExecuter(context, commandSource,
                    root, commands, startIndex, isSilent, isNested, isStopOnError, progressDialog, extra);
            return commandExecuter.execute(false);
        } else {
            return done(command,null);
        }
    }

    public Observable<CommandResult> execute(boolean forget) {
        return execute(forget, false);
    }

    /**
     * With showStepDialog, the dialog is created on the current Activity first and the chain
     * starts once the dialog is emitted.
     */
    public Observable<CommandResult> execute(final boolean forget, boolean showStepDialog) {

        if (showStepDialog) {
            return SingleStepDialog.create(getCurrentActivity()).
                    flatMap(new Func1<SingleStepDialog, Observable<CommandResult>>() {
                        @Override
                        public Observable<CommandResult> call(final SingleStepDialog singleStepDialog) {
                            return runChain(forget, singleStepDialog);
                        }
                    });
        } else {
            return runChain(forget, null);
        }
    }

    /**
     * Does nothing for an empty string. If the string has a query after a '?' that is not its
     * first character, the intent URI is cut at the '?'. Each name=value pair then becomes a
     * string extra. For "path?x=1&flag", the intent URI is "path" and x gets "1". "flag", like any
     * pair that does not split into exactly two parts, is noted but not added.
     */
    public void openUri(Activity activity, String action, String uriString) {
        if (!TextUtils.isEmpty(uriString)) {
            Uri uri = Uri.parse(uriString);
            ArrayList<String> messages = new ArrayList<>();
            addLine(messages, "URL toString", uri.toString());
            String query = uri.getQuery();
            if (!TextUtils.isEmpty(query)) {
                int queryIndex = uriString.indexOf('?');
                if (queryIndex > 0) {
                    messages.add("URI " + uriString.substring(0, queryIndex));
                    uri = Uri.parse(uriString.substring(0, queryIndex));
                }
            }
            Intent intent = new Intent(action, uri);
            if (!TextUtils.isEmpty(query)) {
                String[] nameValuePairs = query.split("&");
                for (String nameValuePair : nameValuePairs) {
                    messages.add("EXTRA " + nameValuePair);
                    String[] nameValue = nameValuePair.split("=");
                    if (nameValue.length == 2) {
                        intent.putExtra(nameValue[0], nameValue[1]);
                    }
                }
            }
            // The collected notes are shown in a list alert only when no Activity handles the
            // intent.
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                messages.add("Activity Not Found");
                int taskId = ResourceIds.DO_URI_cmd;
                AlertAct.showList(activity, taskId, messages);
            }
        }
    }

    public Observable<CommandResult> failed(CommandGroup currentCommand) {
        return done(CommandStatus.FAILED,currentCommand);
    }

    /**
     * Prefers the Activity currently held by ActivityHolder over the one captured at construction.
     */
    public Activity getCurrentActivity() {
        Activity activity = ActivityHolder.getInstance().getActivity();
        return activity != null ? activity: this.activity;
    }

    /**
     * Despite the parameter name, any status can be passed; the result carries null data.
     */
    public Observable<CommandResult> done(CommandStatus failed, CommandGroup currentCommand) {
        return Observable.just(withStatus(failed,currentCommand,null));
    }

    public Observable<CommandResult> singleStatus(CommandStatus toast, CommandGroup currentCommand, Object data) {
        return Observable.just(withStatus(toast,currentCommand,data));
    }

    /**
     * Implemented by an Activity that post-processes each non-context-switch result on the main
     * thread.
     */
    public interface ResultHandler {
        Observable<CommandResult> handleFormResult(CommandExecuter executer, CommandResult result);
    }

    public interface CommandRunner {
        void runCommands(final FormDataSet formDataSet, List<CommandGroup> commands, PublishSubject<CommandResult> single,
                 int startIndex, boolean isSilent, boolean isShowStep, Object extra);
    }

    public Context getAppContext() {
        return ApplicationHolder.getApplication().getBaseContext();
    }

    /**
     * Returns null when no toast or error text was collected.
     */
    public List<String> getMessages() {
        return messages != null ? messages : null;
    }

    /**
     * Opens the data set for the given form slot and index, always at offset 0.
     */
    public FormDataSet findDataSet(CommandGroup command,int whichForm,int which) throws ValueMessageException {
        return command.openFormDataSet(getContext(),whichForm,which,0);
    }

    public Observable<CommandResult> doneWith(CommandStatus status, CommandGroup currentCommand, Object data) {
        return singleStatus(status, currentCommand, data);
    }

    /**
     * The field commands are applied by the form view; the result carries the field's value.
     */
    public Observable<CommandResult> editField(boolean edit, CommandGroup currentCommand, String value) {
        return singleStatus(edit ? CommandStatus.DONE : CommandStatus.FAILED, currentCommand, value);
    }

    /**
     * The host applies the picked layout set, which travels as the result data.
     */
    public Observable<CommandResult> applyLayout(CommandGroup currentCommand, PageLayoutSet layoutSet) {
        return singleStatus(CommandStatus.DONE, currentCommand, layoutSet);
    }

    /**
     * The host prints with the picked layout; its guid (null for the default) is the result data.
     */
    public Observable<CommandResult> executeWithLayout(CommandGroup currentCommand, String layoutGuid) {
        return singleStatus(CommandStatus.DONE, currentCommand, layoutGuid);
    }

}
