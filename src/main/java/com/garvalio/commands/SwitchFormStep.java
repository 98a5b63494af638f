package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Runs SWITCH_FORM through runFormCommand with 3 as the last argument.
 */
final class SwitchFormStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.runFormCommand(CommandType.SWITCH_FORM, exec, group, 3);
    }
}
