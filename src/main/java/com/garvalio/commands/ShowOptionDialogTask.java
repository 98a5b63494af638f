package com.garvalio.commands;

import com.garvalio.o.param.AlertParam;
import com.garvalio.dialogs2.YesNoDialog;

import rx.subjects.AsyncSubject;

/**
 * Shows a YesNoDialog whose title, message and button texts come from AlertParam rather than
 * resource ids; OptionListener reports the outcome.
 */
final class ShowOptionDialogTask implements Runnable {
    final CommandExecuter exec;
    final AlertParam param;
    final CommandGroup group;
    final AsyncSubject result;

    ShowOptionDialogTask(CommandExecuter exec, AlertParam param, CommandGroup group, AsyncSubject result) {
        this.exec = exec;
        this.param = param;
        this.group = group;
        this.result = result;
    }

    @Override
    public void run() {
        // Like any Android dialog, this must be built and shown on the UI thread.
        final YesNoDialog dialog = new YesNoDialog(exec.getCurrentActivity());
        dialog.setTitleText(param.getTitle());
        dialog.setMessage(param.getMessage());
        dialog.setOkText(param.getOkButton());
        dialog.setCancelText(param.getCancelButton());
        dialog.setResultListener(new OptionListener(this));
        dialog.show();
    }
}
