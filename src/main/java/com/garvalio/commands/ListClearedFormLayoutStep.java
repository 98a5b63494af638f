package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Runs LIST_CLEARED_FORM_LAYOUT through runFormCommand with 1 as the last argument.
 */
final class ListClearedFormLayoutStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.runFormCommand(CommandType.LIST_CLEARED_FORM_LAYOUT, exec, group, 1);
    }
}
