package com.garvalio.commands;

import com.garvalio.entry.FormDataSet;

/**
 * Calls deleteRecord with true and 0, exactly as DeleteFormTask does.
 */
final class DeleteRecordTask implements Runnable {
    final FormDataSet dataSet;
    final CommandExecuter exec;

    DeleteRecordTask(FormDataSet dataSet, CommandExecuter exec) {
        this.dataSet = dataSet;
        this.exec = exec;
    }

    @Override
    public void run() {
        dataSet.deleteRecord(exec.getContext(), true, 0);
    }
}
