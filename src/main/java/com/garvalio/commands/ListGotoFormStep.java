package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Runs LIST_GOTO_FORM through runFormCommand with 2 as the last argument.
 */
final class ListGotoFormStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.runFormCommand(CommandType.LIST_GOTO_FORM, exec, group, 2);
    }
}
