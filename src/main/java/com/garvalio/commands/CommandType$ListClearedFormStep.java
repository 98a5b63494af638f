package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import f.c_2;

/**
 * Runs LIST_CLEARED_FORM through runFormCommand with 1 as the last argument.
 */
final class CommandType$ListClearedFormStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.runFormCommand(CommandType.LIST_CLEARED_FORM, exec, group, 1);
    }
}
