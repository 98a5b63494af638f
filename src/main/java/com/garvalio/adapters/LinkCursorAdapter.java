/*
 * Lists the values of one linked column as a picker, reading them through a Cursor either from a
 * saved joined query or directly from the source table. filter releases any earlier cursor, stores
 * the search text and runs one of the two queries, reporting through FilterCallback whether any
 * rows came back. getView, getItem, getItemId and getSelectedPosition all move the one shared
 * cursor and load the value through connectionDef, which holds the last loaded column. release
 * closes the cursor and whichever session opened it, and finalize calls it as well.
 */
package com.garvalio.adapters;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.garvalio.R;
import com.garvalio.common.SailUtils;
import com.garvalio.data.CursorHolder;
import com.garvalio.data.DbSession;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SavedQuery;
import com.garvalio.database.FormStore;
import com.garvalio.entry.ConnectionLink;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.util.Locale;

public class LinkCursorAdapter extends PickerAdapter {

    /**
     * Index of the displayed value in the cursor: 1 for the direct query's column list, or looked
     * up by name after a joined query.
     */
    public int columnIndex = 0;
    private final ConnectionLink linkContext;
    private final DbFormat connectionDef;
    private final String connectionName;
    private Cursor cursor;
    private DbSession dbHolder;
    private SavedQuery queryHolder;
    private CursorHolder sessionHolder;
    private SQLiteDatabase database;
    private String[] columns;
    private String whereClause;
    private String[] selectionArgs;
    private String orderBy;
    private String selection;
    private String sourceTable;
    private String filterColumn;
    private String valueColumn;
    private String[] searchTerms;
    private long selectedId;

    public LinkCursorAdapter(ConnectionLink linkContext, String connectionName, long selected, DbFormat connectionDef) {

        this.linkContext = linkContext;
        this.connectionDef = connectionDef;
        this.connectionName = connectionName;
        selectedId = selected;

        sourceTable = this.connectionDef.getColumnDefinition();
        valueColumn = this.connectionDef.getSortKey();
        final String quotedName = this.connectionDef.getQuotedName();
        // Column 0 is _id, which getItemId, getItem and the checked state read by index 0; the
        // value column is renamed to the quoted name so the selection and grouping can refer to
        // it.
        columns = new String[]{"_id", valueColumn + " AS " + quotedName}; //rename the column
        columnIndex = 1;
        // Set only for ignored links; it is passed as the groupBy argument of
        // SQLiteDatabase.query, so the direct query then returns one row per distinct value.
        if (linkContext.isIgnored()) {
            filterColumn = quotedName;
        }
        whereClause = linkContext.getFilterGuid();
        selectionArgs = null;
        // Ties in the name order fall back to _id, keeping the row order fixed between queries.
        orderBy = this.connectionDef.getName() + " ASC, _id ASC ";
        // Rows whose value is NULL are left out.
        selection = quotedName + " NOTNULL ";
    }

    /**
     * The SavedQuery is opened once and reused by later filters; if it cannot be opened, this call
     * falls back to the direct query.
     */
    private void queryWithJoin(GroupContext context, FilterCallback callback) {

        if (queryHolder == null) {
            queryHolder = SavedQuery.open(context, FormStore.getSyncIdByDbName(context.groupAccess.sysAccess, connectionName), whereClause, selection, filterColumn, FormDataSet.LoadMode.LOAD_ALL_NO_PICTURES);
        }

        if (queryHolder != null) {

            sessionHolder = queryHolder.runQuery(context.groupAccess, "ConnectionLink " + connectionName);
            database = sessionHolder.getDatabase();
            cursor = sessionHolder.queryData();

            // The joined cursor has its own column layout, so the value column is found by name;
            // getColumnIndexOrThrow throws if that column is absent.
            columnIndex = cursor.getColumnIndexOrThrow(connectionDef.getColumnName());
            callback.onFiltered(cursor.getCount() > 0);

        } else {

            queryDirect(context, callback);
        }
    }

    private void queryDirect(GroupContext context, FilterCallback callback) {

        dbHolder = context.groupAccess.getFormAccess("ConnectionLinkFilterAdapter");
        database = dbHolder.getDb();

        cursor = database.query(sourceTable, columns, selection, selectionArgs, filterColumn, null, orderBy, null);
        callback.onFiltered(cursor.getCount() > 0);
    }

    @Override
    public void release() {

        // The cursor is closed before the holder whose database produced it.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }

        if (dbHolder != null) {
            dbHolder.close("ConnectionLinkFilterAdapter");
            dbHolder = null;
        }

        if (sessionHolder != null) {
            sessionHolder.release();
            sessionHolder = null;
        }

        database = null;

    }

    /**
     * Needs filter to have run, since it reads cursor and searchTerms. It first looks for the row
     * whose _id equals selectedId; failing that, it takes the first row whose formatted value
     * starts with the search text, ignoring case in the default locale, and stores that row's _id
     * so getView checks it. Searching "ab" matches "Abbey" but not "Cab"; -1 means no row matched.
     */
    @Override
    public int getSelectedPosition() {

        if (selectedId != -1L) {
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == selectedId)
                    return cursor.getPosition();
            }
        }

        String compare = searchTerms[0];

        if (!TextUtils.isEmpty(compare)) {

            compare = compare.toLowerCase(Locale.getDefault());

            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                connectionDef.loadColumn(database, cursor, columnIndex);
                if (!connectionDef.isNull()) {
                    if (connectionDef.getFormattedValue().toLowerCase(Locale.getDefault()).startsWith(compare)) {
                        selectedId = cursor.getLong(0);
                        return cursor.getPosition();
                    }
                }
            }
        }
        return -1;
    }

    public void filter(GroupContext context, String query, FilterCallback callback) {

        // Releasing first closes the previous cursor and session before new ones take their place.
        release();
        searchTerms = new String[]{query};

        // A non-empty filter guid selects the joined query.
        if (!TextUtils.isEmpty(whereClause)) {
            queryWithJoin(context, callback);
        } else {
            queryDirect(context, callback);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    @Override
    public int getCount() {
        // 0 before the first filter and after release.
        return cursor != null ? cursor.getCount() : 0;
    }

    @Override
    public Object getItem(int position) {

        cursor.moveToPosition(position);
        connectionDef.loadColumn(database, cursor, columnIndex);
        String displayStr = connectionDef.isNull() ? " " : SailUtils.sanitizeTabs(connectionDef.getFormattedValue());
        // Each call builds a new item holding the link, the connection name and this row's _id.
        return new ListBoxObjectItem<>(new ConnectionLink.LinkArgs(linkContext, connectionName, cursor.getLong(0)), displayStr, false, -1, -1, -1);
    }

    @Override
    public long getItemId(int position) {
        cursor.moveToPosition(position);
        return cursor.getLong(0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.listbox_item_small, null);
        }

        cursor.moveToPosition(position);

        CheckedTextView ctv = (CheckedTextView) convertView.findViewById(R.id.checkedTextView);
        connectionDef.loadColumn(database, cursor, columnIndex);
        // Checked when this row's _id equals selectedId, which getSelectedPosition may have set
        // from a prefix match.
        ctv.setChecked(cursor.getLong(0) == selectedId);

        if (!connectionDef.isNull()) {
            ctv.setText(SailUtils.sanitizeTabs(connectionDef.getFormattedValue()));
        } else {
            ctv.setText(" ");
        }
        return convertView;
    }

    public interface FilterCallback {
        void onFiltered(boolean hasData);
    }
}
