package com.garvalio.commands;

import rx.Observable;

/**
 * Runs GOTO_FORM_LIST_LAYOUT_STANDARD through the shared CommandType.runFormList helper.
 */
final class GotoFormListStandardLayoutStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return CommandType.runFormList(CommandType.GOTO_FORM_LIST_LAYOUT_STANDARD, exec, group);
    }
}
