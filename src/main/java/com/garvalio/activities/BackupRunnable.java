/*
 * Starts a group backup from a command. It resolves the target file name from the command group,
 * creates the file in overwrite or keep mode as the group's option says, and opens a zip stream on
 * it. Once it has a stream, it hands off to GroupBackupHelper.backupGroupWithDialog, whose result
 * reaches the callback subject through BackupCallback. Any earlier failure reports FAILED to the
 * subject directly, after a missing-file alert.
 */
package com.garvalio.activities;

import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandExecuter;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandStatus;
import com.garvalio.o.param.OverwriteOption;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;

import rx.subjects.AsyncSubject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.zip.ZipOutputStream;

final class BackupRunnable implements Runnable
{
    final CommandExecuter executer;
    final CommandGroup group;
    final AsyncSubject callback;

    BackupRunnable(CommandExecuter executer, CommandGroup group, AsyncSubject callback)
    {
        this.executer = executer;
        this.group = group;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        GroupContext runtime = executer.getContext();

        // The group's first string parameter is the file name. An empty value skips straight to
        // the missing-file error below.
        String fileName = group.resolveStringValue(runtime.groupAccess, 0);

        if(!TextUtils.isEmpty(fileName))
        {
            OverwriteOption option = group.getOverwriteFileParam().getSelected();
            File file;
            // Only OVERWRITE passes true to createSfgFile. Any other option, including a null
            // selection, passes false.
            if(option == OverwriteOption.OVERWRITE)
            {
                file = SailUtils.createSfgFile(fileName, true);
            }
            else
            {
                file = SailUtils.createSfgFile(fileName, false);
            }

            ZipOutputStream zos = null;

            if(file != null)
            {
                try
                {
                    zos = new ZipOutputStream(new BufferedOutputStream(new
                                                                               FileOutputStream(file)));
                }
                catch(FileNotFoundException e)
                {
                    // A file that cannot be opened for writing is handled below like a missing
                    // file.
                    zos = null;
                }
            }

            if(zos != null)
            {
                // Ownership of zos passes to the backup, whose async step closes it when finished.
                // Returning here leaves completing the callback to BackupCallback.
                GroupBackupHelper
                        .backupGroupWithDialog(runtime, zos, file.getName())
                        .subscribe(new BackupCallback(this, runtime));
                return;
            }
        }

        AlertAct.showMessage(runtime.context, ResourceIds.backupGroupError,
                             ResourceIds.backupGroupErrorMissingFile);
        callback.onNext(executer.withStatus(
                CommandStatus.FAILED, group, null));
        callback.onCompleted();
    }
}
