package com.garvalio.commands;

import f.c_2;

/**
 * Ends the group with DONE only, like FinishStep.
 */
final class CommandType$FinishStepZ implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(CommandStatus.DONE, group);
    }
}
