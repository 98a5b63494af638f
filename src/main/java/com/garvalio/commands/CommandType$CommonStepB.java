package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;

import rx.Observable;

/**
 * Identical to CommonStep; both forward to CommandType.commonStep.
 */
final class CommandType$CommonStepB implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        return CommandType.commonStep.execute(exec, group);
    }
}
