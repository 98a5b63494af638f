package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import f.c_2;

/**
 * Identical to CommonStep; both forward to CommandType.commonStep.
 */
final class CommandType$CommonStepB implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.commonStep.execute(exec, group);
    }
}
