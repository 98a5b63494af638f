package com.garvalio.commands;

import com.garvalio.dialogs2.YesNoDialog;

import rx.subjects.AsyncSubject;

/**
 * Shows a YesNoDialog built from resource ids; ChoiceListener reports the outcome, not run itself.
 */
final class ShowChoiceDialogTask implements Runnable {
    final CommandExecuter exec;
    final int titleRes;
    final int messageRes;
    final int cancelTextRes;
    final int iconRes;
    final Runnable okCallback;
    final CommandStatus okStatus;
    final CommandStatus noStatus;
    final CommandGroup group;
    final Object data;
    final AsyncSubject result;

    /**
     * noStatus is the last constructor argument, after result, not next to okStatus.
     */
    ShowChoiceDialogTask(CommandExecuter exec, int titleRes, int messageRes, int cancelTextRes, int iconRes, Runnable okCallback, CommandStatus okStatus, CommandGroup group, Object data, AsyncSubject result, CommandStatus noStatus) {
        this.exec = exec;
        this.titleRes = titleRes;
        this.messageRes = messageRes;
        this.cancelTextRes = cancelTextRes;
        this.iconRes = iconRes;
        this.okCallback = okCallback;
        this.okStatus = okStatus;
        this.group = group;
        this.data = data;
        this.result = result;
        this.noStatus = noStatus;
    }

    @Override
    public void run() {
        // Android dialogs must be created and shown on the UI thread, so run this there.
        YesNoDialog dlg = new YesNoDialog(exec.getCurrentActivity());
        dlg.setTitleRes(titleRes);
        dlg.setMessageRes(messageRes);
        dlg.setCancelTextRes(cancelTextRes);
        dlg.setIcon(iconRes);
        // The listener reads exec, group, data, both statuses, okCallback and result back from
        // this task.
        dlg.setResultListener(new ChoiceListener(this));
        dlg.show();
    }
}
