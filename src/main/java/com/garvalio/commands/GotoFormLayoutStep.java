package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Runs GOTO_FORM_LAYOUT through runFormCommand with 3 as the last argument.
 */
final class GotoFormLayoutStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.runFormCommand(CommandType.GOTO_FORM_LAYOUT, exec, group, 3);
    }
}
