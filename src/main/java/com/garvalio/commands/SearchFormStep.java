package com.garvalio.commands;

import com.garvalio.data.GroupContext;
import com.garvalio.dialogs2.ValueMessageException;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;

import rx.Observable;

/**
 * Copies the source field's value into a field of the target data set; both must exist or the step
 * fails.
 */
final class SearchFormStep implements CommandExecuter.ExecuteStep {
    @Override
    public Observable<CommandResult> execute(CommandExecuter exec, CommandGroup group) throws ValueMessageException {
        BaseField source = exec.findField(group, 0, 1);
        FormDataSet target = exec.findDataSet(group, 2, 3);
        BaseField targetField = null;
        if (target != null) {
            targetField = group.findField(target, 3);
        }

        if ((source != null) && (targetField != null)) {
            targetField.updateFrom(exec.getContext(), source.getField(), BaseField.UpdateMode.UPDATE_UI, false);
            // countRows gives the first matching record's id to load; -1 means no record and the step fails.
            long id = targetField.getField().countRows(exec.getDatabase(targetField.getLookupSettings()));
            if (id != -1) {
                GroupContext ctx = exec.getContext();
                // The target is locked before the record is loaded into it; the lock name includes
                // target's string form.
                target.tryLock(ctx, "SEARCH_FORM " + target);
                target.loadRecordFromDb(ctx, exec.getDatabase(targetField.getLookupSettings()), id, FormDataSet.LoadMode.LOAD_ALL_FIELDS, 0);
                return exec.doneWith(CommandStatus.DONE, group, target);
            }

        }
        return exec.failed(group);
    }
}
