package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import f.c_2;

/**
 * Identical to SharedStep; both forward to CommandType.sharedStep.
 */
final class CommandType$SharedStepB implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.sharedStep.execute(exec, group);
    }
}
