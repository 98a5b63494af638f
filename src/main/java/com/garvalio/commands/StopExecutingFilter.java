package com.garvalio.commands;

import rx.Observable;
import rx.functions.Func1;

/**
 * Only the status decides the branch; nothing else in the result is inspected.
 */
final class StopExecutingFilter implements Func1<CommandResult, Observable<CommandResult>> {
    StopExecutingFilter(CommandExecuter exec) {
    }

    // A STOP_EXECUTING result is replaced by its own observable, any other is emitted as is
    @Override
    public Observable<CommandResult> call(CommandResult value) {
        if (value.status == CommandStatus.STOP_EXECUTING) {
            return value.toSingle();
        }
        return Observable.just(value);
    }
}
