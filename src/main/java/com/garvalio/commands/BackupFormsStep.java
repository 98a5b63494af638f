package com.garvalio.commands;

import com.garvalio.ResourceIds;
import com.garvalio.activities.AlertAct;

import rx.Observable;

/**
 * Only shows a dialog and returns failed on every path, whichever branch runs.
 */
final class BackupFormsStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        // A synced root record gets the continue/cancel prompt; otherwise an alert shows the form
        // title.
        if (exec.getRootRecord().isTime()) {
            AlertAct.showContinueCancel(exec.getCurrentActivity(), ResourceIds.proFormsSingleBackupTitle, ResourceIds.proFormsSingleBackupMessage, 3);
            return exec.failed(group);
        }
        exec.showAlert(exec.getCurrentActivity(), exec.getRootRecord().getFormTitle());
        return exec.failed(group);
    }
}
