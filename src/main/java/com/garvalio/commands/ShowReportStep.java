package com.garvalio.commands;

import rx.Observable;

/**
 * Runs SHOW_REPORT through the shared CommandType.runReport helper.
 */
final class ShowReportStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return CommandType.runReport(CommandType.SHOW_REPORT, exec, group);
    }
}
