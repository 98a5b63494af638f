package com.garvalio.commands;

import f.c_2;

/**
 * Same as FinishStep: ends the group with DONE only.
 */
final class CommandType$FinishStepB implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(CommandStatus.DONE, group);
    }
}
