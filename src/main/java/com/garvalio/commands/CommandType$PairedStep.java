package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import f.c_2;

/**
 * Forwards to the single CommandType.pairedStep, which PairedStepB also uses.
 */
final class CommandType$PairedStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.pairedStep.execute(exec, group);
    }
}
