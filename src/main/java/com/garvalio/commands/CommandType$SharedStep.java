package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import f.c_2;

/**
 * Forwards to the single CommandType.sharedStep, which SharedStepB also uses.
 */
final class CommandType$SharedStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.sharedStep.execute(exec, group);
    }
}
