package com.garvalio.commands;

import rx.Observable;
import rx.subjects.AsyncSubject;

/**
 * Posts the dialog to the UI thread and returns without waiting; the picker listener supplies the
 * outcome later.
 */
final class OpenPickerStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        AsyncSubject result = AsyncSubject.create();
        exec.getCurrentActivity().runOnUiThread(new ShowPickerDialogTask(this, exec, group, result));
        return result.asObservable();
    }
}
