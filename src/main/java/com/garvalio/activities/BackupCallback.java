/*
 * Turns the outcome of a group backup into a command result. The backup observable emits one error
 * string, which is null or empty on success. This subscriber forwards DONE or FAILED to the
 * BackupRunnable's callback subject and then completes it. A Throwable from the backup is shown to
 * the user and reported as FAILED in the same way.
 */
package com.garvalio.activities;

import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandStatus;
import com.garvalio.data.GroupContext;

import rx.Subscriber;

class BackupCallback extends Subscriber<String>
{
    /**
     * The runnable supplies the executer, the command group and the callback subject that receive
     * the result. runtime supplies the context for the alerts.
     */
    final BackupRunnable runnable;
    final GroupContext runtime;

    BackupCallback(BackupRunnable runnableArg, GroupContext runtimeArg)
    {
        runnable = runnableArg;
        runtime = runtimeArg;
    }

    /**
     * Completion of the backup stream needs no work here, because onNext and onError each complete
     * the callback themselves.
     */
    @Override
    public void onCompleted()
    {

    }

    @Override
    public void onNext(String errorMessage)
    {
        // A null or empty message means every form was backed up and gives DONE. Any other text is
        // shown to the user and gives FAILED. In both cases callback.onCompleted() follows the
        // result.
        if(TextUtils.isEmpty(errorMessage))
        {
            runnable.callback.onNext(runnable.executer.withStatus(CommandStatus.DONE,
                                                              runnable.group,
                                                              null));
            runnable.callback.onCompleted();
        }
        else
        {
            AlertAct.showMessageText(runtime.context, ResourceIds.backupGroupError,
                                     errorMessage);
            runnable.callback.onNext(runnable.executer.withStatus(CommandStatus.FAILED,
                                                              runnable.group,
                                                              null));
            runnable.callback.onCompleted();
        }

    }

    @Override
    public void onError(Throwable e)
    {
        // The exception goes into the backup error alert, and the command then ends as FAILED, the
        // same as for a returned error message.
        AlertAct.showError(runtime.context, ResourceIds.backupGroupError, e);
        runnable.callback.onNext(runnable.executer.withStatus(CommandStatus.FAILED,
                                                          runnable.group,
                                                          null));
        runnable.callback.onCompleted();
    }
}
