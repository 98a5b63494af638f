package com.garvalio.commands;

import f.c_2;

/**
 * Ends the group with DONE and does no other work.
 */
final class CommandType$FinishStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        return exec.done(CommandStatus.DONE, group);
    }
}
