package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import f.c_2;

/**
 * Identical to PairedStep; both forward to CommandType.pairedStep.
 */
final class CommandType$PairedStepB implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.pairedStep.execute(exec, group);
    }
}
