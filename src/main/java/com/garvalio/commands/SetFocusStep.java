package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;

import rx.Observable;

/**
 * Ends with DONE and the root record when the field found with (0, 1) exists, so the form view
 * focuses it.
 */
final class SetFocusStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 0, 1);
        if (field != null) {
            return exec.done(group, exec.getRootRecord());
        }
        // Without that field the step fails and nothing is focused.
        return exec.failed(group);
    }
}
