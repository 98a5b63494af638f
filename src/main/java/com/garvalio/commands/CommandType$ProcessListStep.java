package com.garvalio.commands;

import com.garvalio.common.SailUtils;
import com.garvalio.records.ProcessingRecord;

import f.c_2;
import f.i;
import f.r.a;

/**
 * PROCESS_LIST: runs the process of the PROCESSES param over the listed records (the executer's
 * root query), as the list menu's process does; DONE comes when processing ends.
 */
final class CommandType$ProcessListStep implements CommandExecuter.ExecuteStep {
    @Override
    public c_2<CommandResult> execute(final CommandExecuter exec, final CommandGroup group) {
        ProcessingRecord process = group.getFormSource(exec.getContext().groupAccess, exec.getLocation());
        if (process == null || exec.root == null) {
            return exec.failed(group);
        }
        final a<CommandResult> subject = a.T();
        process.processAsync(exec, exec.getContext(), exec.getRootRecord().getForm(), exec.root, false, false, null)
                .F(new i<CommandResult>() {
                    @Override
                    public void e() {
                        subject.g(exec.withStatus(CommandStatus.DONE, group, null));
                        subject.e();
                    }

                    @Override
                    public void c(Throwable e) {
                        SailUtils.logError("SF", e);
                        subject.c(e);
                    }

                    @Override
                    public void g(CommandResult commandResult) {
                    }
                });
        return subject.a();
    }
}
