package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;

import rx.Observable;

/**
 * Writes the fixed text "VALUE IN FIELD" into the field found with (0, 1), refreshing the UI.
 */
final class SetFieldValueStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 0, 1);
        if (field != null) {
            field.getField().setStringSilently(exec.getContext(), "VALUE IN FIELD", BaseField.UpdateMode.UPDATE_UI);
            return exec.doneWith(CommandStatus.DONE, group, null);
        }
        // With no matching field the step fails and nothing is written.
        return exec.failed(group);
    }
}
