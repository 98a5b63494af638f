package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;

import f.c_2;

/**
 * Opens editing with the formatted value of the field found with (0, 1).
 */
final class CommandType$OpenRecordStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 0, 1);
        if (field != null) {
            return exec.editField(true, group, field.getField().getFormattedValue());
        }
        // Without that field the step fails and no editor opens.
        return exec.failed(group);
    }
}
