package com.garvalio.commands;

import f.c_2;
import f.m.e_2;

/**
 * Only the status decides the branch; nothing else in the result is inspected.
 */
final class CommandType$StopExecutingFilter implements e_2<CommandResult, c_2<CommandResult>> {
    CommandType$StopExecutingFilter(CommandExecuter exec) {
    }

    // A STOP_EXECUTING result is replaced by its own observable, any other is emitted as is
    @Override
    public c_2<CommandResult> a(CommandResult value) {
        if (value.status == CommandStatus.STOP_EXECUTING) {
            return value.toSingle();
        }
        return c_2.u(value);
    }
}
