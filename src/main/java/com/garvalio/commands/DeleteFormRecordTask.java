package com.garvalio.commands;

import com.garvalio.entry.FormDataSet;

/**
 * Calls deleteRecord with false and 0, exactly as DeleteNoUpdatesTask does.
 */
final class DeleteFormRecordTask implements Runnable {
    final FormDataSet dataSet;
    final CommandExecuter exec;

    DeleteFormRecordTask(FormDataSet dataSet, CommandExecuter exec) {
        this.dataSet = dataSet;
        this.exec = exec;
    }

    @Override
    public void run() {
        dataSet.deleteRecord(exec.getContext(), false, 0);
    }
}
