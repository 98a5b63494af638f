package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;

import f.c_2;

/**
 * Like OpenRecordStep, but the field is looked up with (1, 1); no field means failure.
 */
final class CommandType$OpenRecordStepB implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField field = exec.findField(group, 1, 1);
        if (field != null) {
            return exec.editField(true, group, field.getField().getFormattedValue());
        }
        return exec.failed(group);
    }
}
