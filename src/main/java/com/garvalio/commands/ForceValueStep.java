package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;

import rx.Observable;

/**
 * FORCE_VALUE: the field found with (0, 1) runs its own formula again, strictly.
 */
final class ForceValueStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 0, 1);
        if (field == null) {
            return exec.failed(group);
        }
        field.refreshFormula(exec.getContext(), true, false);
        return exec.done(group, null);
    }
}
