package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import f.c_2;

/**
 * Forwards to the single CommandType.commonStep, which CommonStepB also uses.
 */
final class CommandType$CommonStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.commonStep.execute(exec, group);
    }
}
