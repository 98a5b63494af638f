package com.garvalio.commands;

import com.garvalio.common.SailUtils;
import com.garvalio.records.ProcessingRecord;

import rx.Observable;
import rx.Subscriber;
import rx.subjects.AsyncSubject;

/**
 * PROCESS_LIST: runs the process of the PROCESSES param over the listed records (the executer's
 * root query), as the list menu's process does; DONE comes when processing ends.
 */
final class ProcessListStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(final CommandExecuter exec, final CommandGroup group) {
        ProcessingRecord process = group.getFormSource(exec.getContext().groupAccess, exec.getLocation());
        if (process == null || exec.root == null) {
            return exec.failed(group);
        }
        final AsyncSubject<CommandResult> subject = AsyncSubject.create();
        process.processAsync(exec, exec.getContext(), exec.getRootRecord().getForm(), exec.root, false, false, null)
                .subscribe(new Subscriber<CommandResult>() {
                    @Override
                    public void onCompleted() {
                        subject.onNext(exec.withStatus(CommandStatus.DONE, group, null));
                        subject.onCompleted();
                    }

                    @Override
                    public void onError(Throwable e) {
                        SailUtils.logError("SF", e);
                        subject.onError(e);
                    }

                    @Override
                    public void onNext(CommandResult commandResult) {
                    }
                });
        return subject.asObservable();
    }
}
