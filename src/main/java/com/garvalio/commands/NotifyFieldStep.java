package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;

import rx.Observable;

/**
 * Unlike SetFocusStep, the field is looked up with (2, 1) and the result carries its formatted
 * value, not the root record; no field means failure.
 */
final class NotifyFieldStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 2, 1);
        if (field != null) {
            return exec.editField(true, group, field.getField().getFormattedValue());
        }
        return exec.failed(group);
    }
}
