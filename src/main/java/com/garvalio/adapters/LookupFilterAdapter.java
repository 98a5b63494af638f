/*
 * Runs a prefix search over one column of a database table and hands the matches to a callback as
 * a picker adapter. Each search releases the previous result, then queries distinct values sorted
 * with the collate clause. In async mode it first loads the global variables so their names are
 * listed ahead of the column values. The result adapter keeps its cursor and database session open
 * until release is called, which the next search does.
 */
package com.garvalio.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.common.CollateHelper;
import com.garvalio.common.FormFieldType;
import com.garvalio.common.HelpButton;
import com.garvalio.common.SailUtils;
import com.garvalio.data.DbSession;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.views.listBox.ListBoxTextItem;

import java.util.HashMap;

import kotlin.Unit;

public class LookupFilterAdapter implements AsyncSearch.Searcher {
    private final String table;
    private final String[] columns;
    private final String selection;
    private final GroupAccess database;
    private final boolean async;

    private LayoutInflater inflater;
    private final String[] selectionArgs = new String[1];
    private final String sortOrder;
    private final DbFormat columnSource;
    private LookupChoicesAdapter currentAdapter;

    public LookupFilterAdapter(String table, String column, GroupAccess database, DbFormat columnSource, boolean async) {
        this.table = table;
        this.columns = new String[] {column};
        // The selection and selectionArgs form a LIKE filter, and every search reuses the same
        // one-element selectionArgs array.
        this.selection = column+" like ?";
        this.sortOrder = column + CollateHelper.getInstance().getCollateClause()+ "ASC";
        this.columnSource = columnSource;
        this.async = async;
        this.database = database;
    }

    @Override
    public void search(GroupContext context, CharSequence searchValue, AsyncSearch.ResultCallback callback ) {
        // Releasing first closes the earlier cursor and session, so only one result from this
        // searcher stays open at a time.
        if (currentAdapter != null) {
            currentAdapter.release();
            currentAdapter = null;
        }
        // A null search value yields a null result and runs no query.
        if (searchValue == null) {
            callback.onResult(null);
            return;
        }
        if (inflater ==null)
            inflater = LayoutInflater.from(context.context);
        // Trimmed text plus a trailing wildcard makes a prefix match, so " ab " becomes "ab%".
        selectionArgs[0] = searchValue.toString().trim() +'%';
        DbSession session = context.groupAccess.getFormAccess("LookupAdapterChoices.lookupChoices");
        // The first argument requests distinct rows, so a repeated column value appears once.
        Cursor c = session.getDb().query(true, table, columns, selection, selectionArgs, null, null, sortOrder, null);
        LookupChoicesAdapter result = currentAdapter = new LookupChoicesAdapter( session, c);
        // In async mode the callback fires only after the globals are loaded from database.
        // Otherwise it fires at once with no global entries, and getCount is just the cursor's row
        // count.
        if (async)
            GroupVarsManager.INSTANCE.loadGlobals(database, variables -> {
                result.setChoices(variables);
                callback.onResult(result);
                return Unit.INSTANCE;
            });
        else callback.onResult(result);
    }
    // ****** inner class *******
    private class LookupChoicesAdapter extends PickerAdapter {
        private final SQLiteDatabase db;
        /**
         * Number of leading positions taken by global variable names; the cursor's rows follow
         * them.
         */
        private int globalCount;
        private String[] choices;
        private final DbSession session;
        private Cursor cursor;
        public LookupChoicesAdapter(DbSession session,  Cursor cursor) {
            this.session = session;
            this.db = session.getDb();
            this.cursor = cursor;
        }
        @Override
        public void release() {
            // The null check makes release idempotent, so the session is closed only once, with
            // the same tag it was opened under.
            if (cursor != null) {
                cursor.close();
                cursor = null;
                session.close("LookupAdapterChoices.lookupChoices");
            }
        }

        public void setChoices(HashMap<String, FormEntry> variables) {
            // Names are copied in the map's iteration order.
            globalCount = variables.size();
            choices = new String[globalCount];
            int i=0;
            for (FormEntry entry : variables.values()) {
                choices[i++] = entry.getName();
            }
        }

        @Override
        protected void finalize() throws Throwable {
            // Releasing on collection covers a result that was never released explicitly.
            release();
            super.finalize();
        }

        @Override
        public ListBoxTextItem getItem(int position) {
            return new ListBoxTextItem(getChoice(position), false, false);
        }

        @Override
        public int getSelectedPosition() {
            return -1;
        }

        @Override
        public int getCount() {
            return cursor != null? globalCount + cursor.getCount() : globalCount;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // search sets the inflater before any result is built, so it is available here.
                // The help button is hidden once, when a new view is inflated.
                view = inflater.inflate(com.garvalio.ViewIds2.listbox_item, null);
                ((HelpButton) view.findViewById(ViewIds.help)).setVisibility(View.GONE);
            }
            TextView tv = (TextView) view.findViewById(ViewIds.category);
            // Category labels appear only when globals are listed. With 2 globals and 5 rows,
            // position 0 is labeled global, position 2 starts the values, and every other row
            // hides the label.
            if (globalCount > 0) {
                if (position == 0) { // global vars section
                    tv.setText(FormFieldType.GLOBAL.getLabel(inflater.getContext()));
                    tv.setVisibility(View.VISIBLE);
                }
                else if (position == globalCount) {
                    tv.setText(com.garvalio.ResourceIds.values);
                    tv.setVisibility(View.VISIBLE);
                }
                else tv.setVisibility(View.GONE);
            }
            else tv.setVisibility(View.GONE);

            String choice = getChoice(position);
            CheckedTextView ctv = (CheckedTextView) view.findViewById(ViewIds.checkedTextView);

            ctv.setText(choice);
            return view;
        }

        String getChoice(int position) {
            // Positions below globalCount index choices and the rest map onto cursor rows, so with
            // 2 globals position 4 reads cursor row 2.
            if (position < globalCount) {
                return choices[position];
            }
            position -= globalCount;
            cursor.moveToPosition(position);
            // The single queried column is read at index 0 and formatted by columnSource; a null
            // value shows as a single space.
            columnSource.loadColumn(db, cursor, 0);
            if (columnSource.isNull()) return " ";
            return SailUtils.sanitizeTabs(columnSource.getFormattedValue());
        }
    }
}
