package com.garvalio.commands;

import com.garvalio.entry.FormDataSet;

/**
 * Calls deleteRecord with false and 0; differs from DeleteRecordTask and DeleteFormTask only in
 * that flag.
 */
final class DeleteNoUpdatesTask implements Runnable {
    final FormDataSet dataSet;
    final CommandExecuter exec;

    DeleteNoUpdatesTask(FormDataSet dataSet, CommandExecuter exec) {
        this.dataSet = dataSet;
        this.exec = exec;
    }

    @Override
    public void run() {
        dataSet.deleteRecord(exec.getContext(), false, 0);
    }
}
