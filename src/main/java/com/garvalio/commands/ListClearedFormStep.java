package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Runs LIST_CLEARED_FORM through runFormCommand with 1 as the last argument.
 */
final class ListClearedFormStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.runFormCommand(CommandType.LIST_CLEARED_FORM, exec, group, 1);
    }
}
