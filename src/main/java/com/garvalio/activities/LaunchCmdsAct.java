/*
 * Reads a form access from a JSON extra and, on the first resume, reopens the form by guid and
 * checks any password it needs. It then loads the form, opens a record and runs the form's
 * shortcut command list. Control passes from launchFormByGuid to launchForm and runCommands, then
 * through an async load to createRunActivity and showResults, which finishes after the commands
 * complete or fail. Clearing formAccess after the launch keeps a later resume from running the
 * commands again.
 */
package com.garvalio.activities;

import android.os.Bundle;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandResult;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.EnterPasswordDlg;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.entry.FormDataSet;
import com.garvalio.rx.LoggingSubscriber;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Runs the launch commands of a form and then closes.
 */
public class LaunchCmdsAct extends BasePermissionActivity {

    /**
     * Non-null only between onCreate and the first onResume.
     */
    private FormAccess formAccess;

    /**
     * Does nothing when no form has this guid. A shortcut with a password asks for it first. For a
     * protected form with no stored password, requestPassword asks for one. Otherwise the entered
     * password is checked against the stored one. The form runs only after a correct password.
     */
    private void launchFormByGuid(String guid) {
        FormAccess access = DatabaseManager.getInstance().getSource().openAccess(guid);
        if (access != null) {
            String shortcutPassword = getIntent().getStringExtra("password");
            // The shortcut's own password extra is checked before the form's flag, and a non-empty
            // one replaces the form's password check.
            if (!TextUtils.isEmpty(shortcutPassword)) {
                new EnterPasswordDlg(this, shortcutPassword, new EnterPasswordDlg.OnPasswordEnteredListener() {
                    @Override
                    public void onResult(boolean isPasswordCorrect) {
                        if (isPasswordCorrect) {
                            launchForm(access);
                        } else {
                            finish();
                        }
                    }
                }).show();
            } else if (FormStore.hasFavoritePwFlag(access)) {
                String password = FormStore.getFavoritePwHash(access);
                if (TextUtils.isEmpty(password)) {
                    FormStore.createPassword(this, access, new EnterPasswordDlg.OnPasswordEnteredListener() {
                        @Override
                        public void onResult(boolean isPasswordCorrect) {
                            if (isPasswordCorrect) {
                                launchForm(access);
                            }
                        }
                    });
                } else {
                    new EnterPasswordDlg(this, password, new EnterPasswordDlg.OnPasswordEnteredListener() {
                        @Override
                        public void onResult(boolean isPasswordCorrect) {
                            if (isPasswordCorrect) {
                                launchForm(access);
                            } else {
                                finish();
                            }
                        }
                    }).show();
                }
            } else {
                launchForm(access);
            }
        }
    }

    private void launchForm(FormAccess formAccess) {
        GroupContext groupContext = new GroupContext(this, formAccess);
        // A null command makes runCommands finish the activity without loading the form.
        JSONObject cmdObject = FormStore.getShortcutCommand(formAccess);
        runCommands(groupContext, formAccess, cmdObject);
    }

    /**
     * Locks the record under the tag passed to tryLock before building the executer. The executer
     * gets no-op context and progress handlers, so its results reach this screen only through
     * showResults.
     */
    private CommandExecuter createRunActivity(GroupContext groupContext,
                                              FormDataSet formDataSet,
                                              List<CommandGroup> commands,
                                              boolean analysisOnly) {
        formDataSet.tryLock(groupContext, "FormRunAct");
        return new CommandExecuter(
                groupContext,
                formDataSet.getForm(),
                CommandExecuter.NO_OP_CONTEXT,
                commands,
                -1,
                analysisOnly,
                true,
                false,
                CommandExecuter.NO_OP_PROGRESS,
                null);
    }

    private void runCommands(GroupContext groupContext, FormAccess formAccess, JSONObject cmdObject) {
        if (cmdObject == null) {
            finish();
            return;
        }

        // When parsing yields null, no load or run starts.
        List<CommandGroup> commands = CommandFactory.parseCommandObject(groupContext, cmdObject);
        if (commands != null) {
            // The loaded form is delivered on the main thread. A fresh record is opened there with
            // an empty list, and the commands run against it.
            FormManager.getInstance()
                    .loadAsyncWithCallback(groupContext, formAccess.formAccess, FormManager.ShowMode.SHOW)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new LoggingSubscriber<FormDb>() {
                        @Override
                        public void onNext(final FormDb formDb) {
                            FormDataSet dataSet = formDb.openRecord(
                                    groupContext,
                                    FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS,
                                    new ArrayList<>(),
                                    "MainAct.doLaunch");
                            CommandExecuter executer = createRunActivity(groupContext, dataSet, commands, false);
                            showResults(executer, false);
                        }
                    });
        }
    }

    /**
     * Runs the commands, shows any error messages and then closes.
     */
    public void showResults(final CommandExecuter executer, boolean analysisOnly) {
        // The values emitted per command are ignored, so only termination matters. An error is
        // logged and the screen finishes without showing messages. On completion, any messages the
        // executer collected are shown as a list before finishing.
        executer
                .execute(false, analysisOnly)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Action1<CommandResult>() {
                    @Override
                    public void call(CommandResult result) {
                        // do nothing
                    }
                })
                .subscribe(new Subscriber<CommandResult>() {
                    @Override
                    public void onNext(CommandResult result) {
                        // do nothing
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        SailUtils.logError("SF", throwable);
                        finish();
                    }

                    @Override
                    public void onCompleted() {
                        List<String> results = executer.getMessages();
                        if (results != null && results.size() > 0) {
                            AlertAct.showList(LaunchCmdsAct.this, ResourceIds.commandErrors, results);
                        }
                        finish();
                    }
                });

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String str = getIntent().getStringExtra("formAccessJson");
        // If parsing gives null, finish is requested. onResume still runs its null check, so
        // nothing launches.
        formAccess = FormAccess.fromJson(str);
        if (formAccess == null) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (formAccess != null) {
            launchFormByGuid(formAccess.formAccess);
            // Cleared after launching so returning to this activity does not start the form again.
            formAccess = null;
        }
    }
}
