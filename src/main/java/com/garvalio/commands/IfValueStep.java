package com.garvalio.commands;

import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.FormDataSet;
import com.garvalio.o.param.EquationParam;

import rx.Observable;

/**
 * IF_VALUE: tests the IF_TEST equation on the record of the form param; the nested commands run
 * only when the test passes, otherwise the chain goes on after this command.
 */
final class IfValueStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        FormDataSet dataSet = exec.findDataSet(group, 0, 1);
        EquationParam test = (EquationParam) group.findCommand(EquationParam.class);
        if (dataSet == null || test == null) {
            return exec.failed(group);
        }
        return exec.testResult(dataSet.testCondition(exec.getContext(), test.getEquation()), group)
                .flatMap(result -> result.status == CommandStatus.PASS_TEST ? CommandType.runCommands(exec, group) : exec.done(group, null));
    }
}
