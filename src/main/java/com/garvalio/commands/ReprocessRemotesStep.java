package com.garvalio.commands;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.data.CursorHolder;
import com.garvalio.data.CursorManager;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.entry.FormDataSet;

import rx.Observable;

/**
 * REPROCESS_REMOTES: each listed record (the executer's root query) is loaded with its remote
 * forms and computed fields, then saved again.
 */
final class ReprocessRemotesStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) {
        if (exec.root == null) {
            return exec.failed(group);
        }
        FormDb form = exec.getRootRecord().getForm();
        FormDataSet data = form.openRecord(exec.getContext(), FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "ReprocessRemotes");
        SQLiteDatabase db = exec.getDatabase(data.getFormDetails());
        CursorHolder holder = CursorManager.getInstance().createHolder(exec.getContext().groupAccess, exec.root, "ReprocessRemotes");
        Cursor cursor = holder.queryData();
        try {
            long lastRecId = -1;
            while (cursor.moveToNext()) {
                data.loadCursor(exec.getContext(), db, cursor, lastRecId, 0);
                lastRecId = data.getRecId();
                String error = data.saveNow(exec.getContext(), db, 0);
                if (error != null) {
                    return exec.errorText(group, error);
                }
            }
        } finally {
            cursor.close();
            holder.release();
        }
        return exec.done(group, null);
    }
}
