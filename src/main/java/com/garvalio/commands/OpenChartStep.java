package com.garvalio.commands;

import android.content.Intent;

import com.garvalio.activities.FormListChartAct;

import rx.Observable;

/**
 * Starts the chart activity for the current location, then ends with FINISH rather than DONE.
 */
final class OpenChartStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        Intent intent = FormListChartAct.makeIntent(exec.getContext(), exec.getLocation(), true);
        exec.getCurrentActivity().startActivity(intent);
        return exec.doneWith(CommandStatus.FINISH, group, null);
    }
}
