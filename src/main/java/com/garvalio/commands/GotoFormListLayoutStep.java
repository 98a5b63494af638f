package com.garvalio.commands;

import rx.Observable;

/**
 * Runs GOTO_FORM_LIST_LAYOUT through the shared CommandType.runFormList helper.
 */
final class GotoFormListLayoutStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return CommandType.runFormList(CommandType.GOTO_FORM_LIST_LAYOUT, exec, group);
    }
}
