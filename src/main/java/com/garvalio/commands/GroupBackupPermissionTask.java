package com.garvalio.commands;

import com.garvalio.ResourceIds;
import com.garvalio.activities.GroupBackupHelper;
import com.garvalio.rx.LoggingSubscriber;

import rx.subjects.AsyncSubject;

/**
 * When granted, the backup runs in the background with result; otherwise result gets a failure
 * carrying the permission message.
 */
final class GroupBackupPermissionTask extends LoggingSubscriber<Boolean> {
    final CommandExecuter exec;
    final CommandGroup group;
    final AsyncSubject result;

    GroupBackupPermissionTask(CommandExecuter exec, CommandGroup group, AsyncSubject result) {
        this.exec = exec;
        this.group = group;
        this.result = result;
    }

    @Override
    public void onNext(Boolean granted) {
        // granted must not be null, because unboxing it here would throw NullPointerException.
        if (granted) {
            GroupBackupHelper.backupInBackground(exec, group, result);
        } else {
            result.onNext(exec.failedWithMessage(group, exec.getAppContext().getString(ResourceIds.permissionNeededToBackupGroups)));
            result.onCompleted();
        }
    }
}
