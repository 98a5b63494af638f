package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Runs LIST_GOTO_FORM_LAYOUT through runFormCommand, last argument 2 like ListGotoFormStep.
 */
final class ListGotoFormLayoutStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.runFormCommand(CommandType.LIST_GOTO_FORM_LAYOUT, exec, group, 2);
    }
}
