package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Runs LIST_CLEARED_FORM_LAYOUT_STANDARD through runFormCommand, last argument 1 like the other
 * cleared-form steps.
 */
final class ListClearedFormLayoutStandardStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.runFormCommand(CommandType.LIST_CLEARED_FORM_LAYOUT_STANDARD, exec, group, 1);
    }
}
