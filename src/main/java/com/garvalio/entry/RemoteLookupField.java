/*
 * Backs form entries whose values come from another table: a single looked-up column, an aggregate
 * or first-match search over rows keyed by a local field, or an embedded remote report table.
 * applyPending parses the link JSON into rules plus local and remote connections and then creates
 * the value column, while collectAttachments builds the per-row query and registers listeners on
 * the local key field. During loading, appendErrors adds subquery projections to the form query,
 * and fillRecords reads each row either straight from the cursor or by running the stored sqlQuery
 * when both sides are the same table. When the local key field changes, a listener re-runs the
 * aggregate or search on a fresh database handle and pushes the result to the UI. REMOTE_TABLE
 * items instead feed a TableViewPresenter through populateView.
 */
package com.garvalio.entry;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.garvalio.common.SailUtils;
import com.garvalio.commands.CommandFactory;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.MenuAction;
import com.garvalio.commands.MenuType;
import com.garvalio.o.param.FormParam;
import com.garvalio.o.param.MenuParam;
import com.garvalio.o.param.Param;
import com.garvalio.o.param.ReportParam;
import com.garvalio.data.DbSession;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupContext;
import com.garvalio.data.QueryBuilder;
import com.garvalio.data.QuerySource;
import com.garvalio.database.DatabaseManager;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.tablecontrol.ControlType;
import com.garvalio.tablecontrol.TableItemControl;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.forms.views.TableViewPresenter;
import com.garvalio.report.ReportLoader;
import com.garvalio.views.listBox.ListBoxContent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.SingleSubscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Item for the remote control types (REMOTE_FIELD, REMOTE_TABLE and the remote
 * aggregate and search types).
 *
 * REMOTE_TABLE items are configured with:
 *  a local connection
 *  a remote connection
 *  a FormParam describing the remote form
 *  a ReportParam describing the column configuration
 *  a MenuParam describing the table menu
 *
 * The other remote items read a list of connection links and, for aggregates and
 * searches, a local and a remote connection.
 */
public class RemoteLookupField extends BaseField {

    /**
     * Connection whose field supplies the key value. Aggregate and search types read it from the
     * "local" entry of "remoteConnection", and REMOTE_TABLE reads it from the same entry.
     * groupRules sets it back to null when its form cannot be loaded, and most paths below skip
     * work when it is null.
     */
    private ConnectionLink localConnection;
    /**
     * Connection to the table being searched or aggregated. For non-REMOTE_FIELD types its form db
     * is the table queried and its field db name is the WHERE column.
     */
    private ConnectionLink remoteConnection;
    /**
     * Menu entries for a REMOTE_TABLE, built in loadConnections; it stays null for other types or
     * when configuration stops early.
     */
    private List<MenuType.MenuEntry> tableColumns;

    /**
     * FormParam taken from command 0 of the remote report; loadRemoteList uses its db name to load
     * the remote form.
     */
    private FormParam     reference;

    private ReportParam columns;
    private MenuParam menu;
    private List<String>  columnNames;
    /**
     * Remote form loaded by loadRemoteList; it stays null until that load succeeds.
     */
    private FormDb        conversionResult;

    /**
     * Scratch record created from the remote connection in initRemoteValue. buildQueryArgs copies
     * the local value into it to get the query argument text, so it stays null and no query runs
     * when there is no remote connection.
     */
    protected DbFormat valueRecord;

    /**
     * Set only by initRemoteValue when the local and remote tables are the same. While it is
     * empty, isNumeric returns true and row values are read directly from the load cursor.
     */
    private String sqlQuery;
    /**
     * Read from "listEditable" in the REMOTE_TABLE link data, defaulting to true when the key is
     * absent.
     */
    private boolean listEditable;
    public RemoteLookupField(FormDbItem fieldDef, FormDataSet parent) {
        super(fieldDef, parent);
    }

    /**
     * Delegates to the data set with the remote table name, the quoted first-connection column and
     * the quoted label as alias; the result is used as the REMOTE_FIELD projection when not
     * syncing.
     */
    private String buildLookupClause() {
        return dataSet.buildLookupQuery(getRemoteTableName(), "\"" + getRemoteColumnName() + "\"", getQuotedLabel());
    }

    /**
     * REMOTE_FIELD takes the table from its first rule, and every other type takes it from
     * remoteConnection. Null means that source is missing, and the query builders then return
     * null.
     */
    private String getRemoteTableName() {
        if (isRemoteField()) {
            return hasConnections() ? getFirstConnection().getFormDb() : null;
        } else {
            return remoteConnection != null ? remoteConnection.getFormDb() : null;
        }
    }

    @Override
    protected void removeRule(ConnectionLink connectionLink) {}
    @Override
    protected void saveRecord(Context context, long row) {}
    @Override
    public int getIndex() {
        return -1;
    }

    /**
     * Turns the local field's value into the single "?" argument. The value is copied into
     * valueRecord so its text form matches the remote column's format. The result is null when the
     * local value is null, valueRecord was never created, or the text is empty, and every caller
     * then skips the query.
     */
    private String[] buildQueryArgs(BaseField localItem) {
        String arg;
        DbFormat localField = localItem.getField();
        if (localField != null && !localField.isNull() && valueRecord != null) {
            localField.copyTo(null, valueRecord, UpdateMode.IGNORE);
            arg = valueRecord.toText();
            return !TextUtils.isEmpty(arg) ? new String[] {arg} : null;
        }
        return null;
    }

    /**
     * Runs "SELECT"<col>" FROM "<table>" WHERE "<local col>" = ? LIMIT 1" for the changed key. A
     * non-null first column is loaded into field and announced to the UI. No argument, no row or a
     * NULL value falls through to applyToRow instead.
     */
    private void loadSearchValue(GroupContext group, BaseField localChanged) {
        String[] args = buildQueryArgs(localChanged);
        if (args != null) {
            // The handle comes from the group's form access and is closed under the same tag in
            // finally, which also runs on the early return below.
            DbSession db = group.groupAccess.getFormAccess(RemoteLookupField.class.getSimpleName());
            SQLiteDatabase dbase = db.getDb();
            Cursor cur = null;

            try {
                cur = dbase.rawQuery(buildSelectQuery("SELECT", "FROM", "LIMIT 1"), args);
                if (cur != null && cur.moveToFirst()) {
                    if (!cur.isNull(0)) {
                        field.loadColumn(dbase, cur, 0);
                        field.notifyListener(group, UpdateMode.UPDATE_UI);
                        return;
                    }
                }
            } finally {
                if (cur != null) cur.close();
                db.close(RemoteLookupField.class.getSimpleName());
            }
        }
        field.applyToRow(group, UpdateMode.UPDATE_UI);
    }

    @Override
    public void fillRecords(SQLiteDatabase dbase, Cursor cursor, RecordTarget target, FormDataSet.LoadMode loadMode) {
        // Nothing is read unless the load mode includes remote values. CUR_REC fills the main
        // value, LAST_REC fills the secondary field, and CLEAR_LAST only resets the secondary
        // field.
        if (loadMode.loadsRemote) {
            switch (target) {
                case CUR_REC:
                    if (field != null) handleRecordCursor(cursor, dbase, field);
                    break;
                case LAST_REC: handleRecordCursor(cursor, dbase, getSecondaryField());
                    break;
                case CLEAR_LAST: getSecondaryField().initialize();
                    break;
            }
        }
    }

    private boolean isRemoteField() {
        return fieldDef.getControlType() == ControlType.REMOTE_FIELD;
    }
    /**
     * With a local connection, recomputes the value for the current key according to the control
     * type; REMOTE_FIELD and REMOTE_TABLE have no case and are left unchanged. Without a local
     * connection the item is only flagged.
     */
    @Override
    public void resetRecord(GroupContext group) {
        if (localConnection != null) {
            BaseField localItem = dataSet.getItem(localConnection.getFieldName());
            switch (fieldDef.getControlType()) {
                case REMOTE_TOTAL:
                case REMOTE_COUNT:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    field.setRealSilently(group, queryAggregate(localItem, fieldDef.getControlType().getSqlName()), UpdateMode.UPDATE_UI);
                    break;

                case SEARCH_REMOTE: loadSearchValue(group, localItem);
                    break;

                case REMOTE_COUNT_ALL:
                    field.setRealSilently(group, queryAggregateAll(localItem, fieldDef.getControlType().getSqlName()), UpdateMode.UPDATE_UI);
                    break;
            }
        } else {
            setFlagged(group, true);
        }
    }

    @Override
    public boolean hasPendingChanges() {
        if (hasConnections()) {
            switch (fieldDef.getControlType()) {
                case BUTTON:
                case REMOTE_TABLE:
                    throw new IllegalStateException("Trying to get Projection for BUTTON or TABLE");
                case REMOTE_FIELD:
                    if (field != null) {
                        return true;
                    }
                    break;
            }
        }
        return false;
    }

    /**
     * Fills rules and the connection fields from the field's link JSON according to control type.
     * Any JSONException from a required key is logged and stops parsing, leaving whatever was
     * assigned before the throw.
     */
    private void loadConnections(GroupContext context, JSONObject fieldLinks) {
        try {
            switch (fieldDef.getControlType()) {
                case REMOTE_FIELD:
                    // REMOTE_FIELD uses only the "connection" array; its rules drive the table and
                    // column names.
                    rules = readConnectionLinks(fieldLinks, ConnectionLink.LinkScope.ADD_TO_CONNECTION_FORM);
                    break;

                case REMOTE_TOTAL:
                case SEARCH_REMOTE:
                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    rules = readConnectionLinks(fieldLinks, ConnectionLink.LinkScope.FOR_REMOTE_ONLY);
                    if (rules != null) {
                        // fieldLinks is reused to point at the nested "remoteConnection" object,
                        // whose "local" and "remote" entries give the key field and the searched
                        // table. This is read only when at least one rule was parsed.
                        fieldLinks = fieldLinks.optJSONObject("remoteConnection");
                        if (fieldLinks != null) {
                            JSONObject localKey = fieldLinks.optJSONObject("local");
                            if (localKey != null) {
                                localConnection = ConnectionLink.fromFormDataSet(dataSet.getForm(), localKey,
                                        ConnectionLink.LinkScope.FOR_REMOTE_ONLY, "SEARCH REMOTE LocalConnection");
                            }
                            localKey = fieldLinks.optJSONObject("remote");
                            if (localKey != null) {
                                remoteConnection = ConnectionLink.fromRemoteForm(context, localKey,
                                        ConnectionLink.LinkScope.FOR_REMOTE_ONLY, "SEARCH REMOTE RemoteConnection");
                            }
                        }
                    }

                    break;

                case REMOTE_TABLE:
                    // getJSONObject throws when "remoteConnection", "local" or "remote" is absent,
                    // which ends parsing through the catch below.
                    if (fieldLinks == null) return;

                    JSONObject controlLinks = fieldLinks.getJSONObject("remoteConnection");
                    JSONObject refViewLink = controlLinks.getJSONObject("local");
                    JSONObject menuLink = controlLinks.getJSONObject("remote");
                    JSONObject report = controlLinks.optJSONObject("remoteReport");

                    listEditable = controlLinks.optBoolean("listEditable", true);

                    // Without a remote report, or if it fails to parse, the item keeps no
                    // reference, columns, menu or connections, so populateView releases the table.
                    if (report == null) return;

                    CommandGroup plist = CommandFactory.fromJson(context, report, true);
                    if (plist == null) return;

                    // The report command holds the FormParam first, then (after an optional
                    // query) the ReportParam and the MenuParam. Any missing entry returns before
                    // the connections are set, so populateView then releases the table.
                    Param entry = plist.getCommandAt(0);
                    if (entry != null && entry instanceof FormParam) {
                        reference = (FormParam) entry;
                    }

                    columns = plist.getReportParam();
                    menu = plist.getMenuParam();

                    if (reference == null ||
                            columns == null ||
                            menu == null) return;

                    if (refViewLink == null) return;

                    // Each connection is resolved in order, and a null result stops before
                    // tableColumns is built.
                    localConnection = ConnectionLink.fromFormDataSet(dataSet.getForm(), refViewLink,
                            ConnectionLink.LinkScope.FOR_REMOTE_ONLY, "REMOTE TABLE local");
                    if (localConnection == null) return;

                    remoteConnection = ConnectionLink.fromRemoteForm(context, menuLink,
                            ConnectionLink.LinkScope.FOR_REMOTE_ONLY, "REMOTE TABLE remote");

                    if (remoteConnection == null) return;

                    // The table menu entries come from the MenuParam (third command of the remote report).
                    if (menu.getMenuType() == MenuParam.MenuType.STANDARD) {
                        // A STANDARD menu is generated from the differences between the two
                        // connections. Otherwise the menu's own commands are parsed, and a failed
                        // parse becomes an empty list so getTableColumns does not return null
                        // here.
                        tableColumns = MenuType.LIST_TABLE_RUNTIME.buildItems(context, MenuAction.diffMap(localConnection, remoteConnection));
                    } else {
                        tableColumns = MenuType.parseItems(context, menu.getCommands());
                        if (tableColumns == null) {
                            tableColumns = new ArrayList<>();
                        }
                    }

                    break;
            }
        } catch (JSONException ex) {
            Log.d("SF", "LoadConnections " + ex.getMessage());
        }
    }

    /**
     * Loads the remote form named by the report's FormParam and reads its column names for the
     * report guid. A null errorList selects IGNORE_ERRORS; otherwise errors are appended to that
     * list. columnNames is only replaced when the form loads.
     */
    private void loadRemoteList(GroupContext group, ArrayList<String> errorList) {
        FormParam remoteForm = getFirstColumn();
        ReportParam remoteReport = getSecondColumn();

        if (remoteForm != null && remoteReport != null) {
            FormDb.ErrorMode errorMode = errorList == null ? FormDb.ErrorMode.IGNORE_ERRORS :
                    FormDb.ErrorMode.APPEND_ERRORS;

            conversionResult = FormManager.getInstance()
                    .loadCached(group, remoteForm.getDbName(), null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES,
                            errorMode, errorList);

            if (conversionResult != null) {
                columnNames = ReportLoader.loadColumnNames(conversionResult, remoteReport.getGuid(), null);
            }
        }
    }

    /**
     * When sqlQuery is set (same-table case), the load cursor only holds the local key. That key
     * is loaded into the local item, then the stored query is run with it: SEARCH_REMOTE copies
     * the first column, and the other types store the numeric result. With no local connection the
     * target becomes null. When sqlQuery is empty, the value was already computed by the
     * projection and is read from the cursor.
     */
    private void handleRecordCursor(Cursor cursor, SQLiteDatabase dbase, DbFormat targetField) {
        if (!isNumeric()) {
            ConnectionLink remote = localConnection;
            if (remote != null) {
                BaseField remoteField = dataSet.getItem(remote.getFieldName());
                DbFormat remoteFormat = remoteField.getField();
                remoteFormat.loadValue(dbase, cursor);
                if (fieldDef.getControlType() == ControlType.SEARCH_REMOTE) {
                    queryFirstRow(dbase, remoteField, targetField);
                } else {
                    targetField.assignDouble(queryDoubleValue(dbase, remoteField), false);
                }
            } else {
                targetField.assignDouble(null, false);
            }
        } else {
            targetField.loadValue(dbase, cursor);
        }
    }

    /**
     * True when the local connection's form is the table being queried. In that case
     * initRemoteValue stores a direct query and buildProjection skips the aggregate subqueries.
     */
    private boolean isSameTable() {
        ConnectionLink local = getLocalConnection();
        return local != null && local.getFormDb().equals(getRemoteTableName());
    }

    // Builds "<preColumn>"<remote column>" <preTable> "<remote table>" WHERE "<local column>" = ? [postTable]"
    private String buildSelectQuery(String preColumn, String preTable, String postTable) {
        // Returns null without a local connection or a remote table name. Example: preColumn
        // "SELECT SUM(" and preTable ") FROM" over Orders.Amount keyed by CustId give SELECT
        // SUM("Amount" ) FROM "Orders" WHERE "CustId" = ? .
        ConnectionLink local = getLocalConnection();
        String remoteTable = getRemoteTableName();

        if (local != null && !TextUtils.isEmpty(remoteTable)) {
            String remote = "\"" + remoteTable + "\"";

            StringBuilder builder =
                    new StringBuilder()
                            .append(preColumn)
                            .append('"').append(getRemoteColumnName()).append('"')
                            .append(' ').append(preTable).append(' ')
                            .append(remote)
                            .append(" WHERE ").append('"').append(getLocalColumnName()).append('"').append(" = ? ");

            if (!TextUtils.isEmpty(postTable)) {
                builder.append(postTable);
            }

            return builder.toString();
        }

        return null;
    }
    /**
     * Same shape as buildSelectQuery but without a column, for aggregates that need none. preTable
     * is appended directly before the quoted table, so "SELECT <name> FROM" yields SELECT <name>
     * FROM"Orders" WHERE "CustId" = ? .
     */
    private String buildSelectAllQuery(String preTable, String postTable) {
        ConnectionLink local = getLocalConnection();
        String remoteTable = getRemoteTableName();

        if (local != null && !TextUtils.isEmpty(remoteTable)) {
            String remote = "\"" + remoteTable + "\"";

            StringBuilder builder =
                    new StringBuilder()
                            .append(preTable)
                            .append(remote)
                            .append(" WHERE ").append('"').append(getLocalColumnName()).append('"').append(" = ? ");

            if (!TextUtils.isEmpty(postTable)) {
                builder.append(postTable);
            }

            return builder.toString();
        }

        return null;
    }

    // Build UI and Row aggregates
    private String buildAliasedSelect(String sqlPreColumn, String sqlPreTable, boolean isRemote, String postTable) {
        // Fills buildJoinSelect with the current form's quoted table, the local connection's
        // quoted field, the quoted remote table and columns, and the quoted label as alias. It
        // returns null when either side is missing.
        ConnectionLink local = getLocalConnection();
        if (local != null) {
            String remoteTable = getRemoteTableName();
            if (!TextUtils.isEmpty(remoteTable)) {
                    return buildJoinSelect(sqlPreColumn, sqlPreTable, isRemote, postTable,
                            fieldDef.getForm().getQuotedTableName(),
                            "\"" + local.getFieldDbName() + "\"",
                            "\"" + remoteTable + "\"",
                            "\"" + getLocalColumnName() + "\"",
                            "\"" + getRemoteColumnName() + "\"",
                            getQuotedLabel());
            }
        }
        return null;
    }

    // Builds "(<pre> remote.column <preTable> remote [WHERE remote.target = parent.local] [post]) AS alias "
    public static String buildJoinSelect(String sqlPreColumn, String sqlPreTable, boolean isRemote,
                                         String postTable, String parentTable, String localField,
                                         String remoteTable, String showTarget, String showColumn, String alias) {
        // Example: "SELECT SUM(", ") FROM", isRemote true, tables "Orders" and "Main", fields "Id"
        // and "CustId", column "Amount" and alias "Total" give (SELECT SUM( "Orders"."Amount" )
        // FROM "Orders" WHERE "Orders"."CustId" = "Main"."Id") AS "Total" with a trailing space.
        // Without isRemote the subquery covers the whole remote table.
        StringBuilder jsonLink =
                new StringBuilder()
                        .append('(')
                        .append(sqlPreColumn)
                        .append(' ')
                        .append(remoteTable).append('.').append(showColumn).append(' ')
                        .append(sqlPreTable).append(' ')
                        .append(remoteTable);

        if (isRemote) {
            jsonLink.append(" WHERE ")
                    .append(remoteTable).append('.').append(showTarget).append(" = ")
                    .append(parentTable).append('.').append(localField);
        }

        if (!TextUtils.isEmpty(postTable)) {
            jsonLink.append(' ').append(postTable);
        }

        jsonLink.append(")").append(" AS ").append(alias).append(' ');

        return jsonLink.toString();
    }


    @Override
    public boolean isFilled() {
        // True only when no direct query was stored and a value column exists.
        return isNumeric() && field != null;
    }

    @Override
    public boolean isOptional() {
        // Same condition as isFilled, further limited to hidden formats or FORMAT_INT.
        return isNumeric()
                && field != null
                && (field.getFormat().isHidden()
                    || field.getFormat() == EntryFormat.FORMAT_INT);
    }

    // Field aggregates
    private String buildCountSelect(String sqlPre, boolean isRemote, String postTable) {
        // Like buildAliasedSelect but routes to buildSimpleSelect, so no column is placed after
        // sqlPre.
        ConnectionLink local = getLocalConnection();

        if (local != null) {
            String remoteTable = getRemoteTableName();
            if (!TextUtils.isEmpty(remoteTable)) {
                return buildSimpleSelect(sqlPre, isRemote, postTable,
                        fieldDef.getForm().getQuotedTableName(),
                        "\"" + local.getFieldDbName() + "\"",
                        "\"" + remoteTable + "\"",
                        "\"" + getLocalColumnName() + "\"",
                        "\"" + getRemoteColumnName() + "\"",
                        getQuotedLabel());
            }
        }

        return null;
    }

    public static String buildSimpleSelect(String sqlPre, boolean isRemote, String postTable,
                                         String parentTable, String localField,
                                         String remoteTable, String showTarget, String showColumn, String asAlias) {
        // Example: "SELECT <name> FROM" over "Orders" correlated to "Main"."Id" gives (SELECT
        // <name> FROM "Orders" WHERE "Orders"."CustId" = "Main"."Id") AS "Total" . The showColumn
        // argument is accepted but never appended.
        StringBuilder jsonLink =
                new StringBuilder()
                        .append('(')
                        .append(sqlPre)
                        .append(' ')
                        .append(remoteTable);


        if (isRemote) {
            jsonLink.append(" WHERE ")
                    .append(remoteTable).append('.').append(showTarget).append(" = ")
                    .append(parentTable).append('.').append(localField);
        }

        if (!TextUtils.isEmpty(postTable)) {
            jsonLink.append(' ').append(postTable);
        }

        jsonLink.append(")").append(" AS ").append(asAlias).append(' ');

        return jsonLink.toString();
    }

    /**
     * Precondition: localConnection is non-null, because the listener lookup at the end
     * dereferences it; collectAttachments checks this before calling.
     */
    private void initRemoteValue(GroupContext context, EntryFormat fieldFormat) {
        ConnectionLink remote = getRemoteConnection();

        if (remote != null) {
            remote.getQuotedFormDb();
            // The remote connection is bound before createRecord so valueRecord follows the remote
            // field's format. The value column is then named from the safe form of this item's
            // name in the current form's table.
            remote.bindRemote(context);
            valueRecord = remote.createRecord(null);

            field = fieldFormat.createColumn(this,
                    fieldDef.getNumberFormat(), fieldDef.getForm().getTableName(),
                    SailUtils.toSafeName(getName(), new StringBuilder()), getName());
        } else {
            // Without a remote connection the value comes from the first rule's record, and
            // valueRecord stays null, so buildQueryArgs returns null and the queries below never
            // run.
            field = getFirstConnection().createRecord(this);
        }

        // For same-table links the direct parameterised query is stored here, which makes
        // isNumeric false. fillRecords then computes values per row, and buildProjection adds no
        // aggregate subquery.
        if (isSameTable()) {
            switch (fieldDef.getControlType()) {
                case REMOTE_TOTAL:
                case REMOTE_COUNT:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    sqlQuery = buildSelectQuery("SELECT " + fieldDef.getControlType().getSqlName() + "(", ") FROM", null);
                    break;

                case SEARCH_REMOTE:
                    sqlQuery = buildSelectQuery(" SELECT ", " FROM", null);
                    break;

                case REMOTE_COUNT_ALL:
                    sqlQuery = buildSelectAllQuery("SELECT " + fieldDef.getControlType().getSqlName() + " FROM",null);
                    break;
            }
        }

        // Each change to the local key field recomputes the value on a fresh handle, using the
        // same per-type logic as resetRecord.
        final BaseField localItem = dataSet.getItem(localConnection.getFieldName());
        dataSet.addOnUpdateListener(localItem, new FormDataSet.RecordListener() {
            @Override
            public void onFieldUpdated(GroupContext group, BaseField changed) {
                changed.getHint();
                switch (fieldDef.getControlType()) {
                    case REMOTE_TOTAL:
                    case REMOTE_COUNT:
                    case REMOTE_MAX:
                    case REMOTE_MIN:
                        field.setRealSilently(group, queryAggregate(changed, fieldDef.getControlType().getSqlName()), UpdateMode.UPDATE_UI);
                        break;

                    case SEARCH_REMOTE: loadSearchValue(group, changed);
                        break;

                    case REMOTE_COUNT_ALL:
                        field.setRealSilently(group, queryAggregateAll(changed, fieldDef.getControlType().getSqlName()), UpdateMode.UPDATE_UI);
                        break;
                }
            }
        });
    }

    @Override
    public void collectAttachments(GroupContext context, ArrayList<String> errorList, boolean forSync) {
        switch (fieldDef.getControlType()) {
            case REMOTE_TOTAL:
            case SEARCH_REMOTE:
            case REMOTE_MAX:
            case REMOTE_MIN:
                if (hasConnections() && localConnection != null) {
                    initRemoteValue(context, getFirstConnection().getFormat());
                }
                break;

            case REMOTE_COUNT:
            case REMOTE_COUNT_ALL:
                if (hasConnections() && localConnection != null) {
                    initRemoteValue(context, EntryFormat.FORMAT_INT);
                }
                break;

            case REMOTE_TABLE:
                // REMOTE_TABLE loads its remote column list only for sync, then asks for a UI
                // update whenever the local key field changes.
                if (fieldDef.getControlType() == ControlType.REMOTE_TABLE && forSync) {
                    loadRemoteList(context, errorList);
                }

                if (localConnection != null) {
                    BaseField localItem = dataSet.getItem(localConnection.getFieldName());
                    dataSet.addOnUpdateListener(localItem, new FormDataSet.RecordListener() {
                        @Override
                        public void onFieldUpdated(GroupContext context, BaseField observed) {
                            notifyChanged(context, UpdateMode.UPDATE_UI);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public boolean isNumeric() {
        // True whenever sqlQuery is null or empty, which is every case except the same-table
        // queries stored by initRemoteValue.
        return TextUtils.isEmpty(sqlQuery);
    }

    @Override
    public boolean isDirty() {
        // Only items without a direct query report activity from their value format; all others
        // return false.
        if (isNumeric() && field != null) {
            return field.getFormat().hasActivity();
        }
        return false;
    }

    @Override
    public boolean checkChanged(GroupContext context) {
        return true;
    }
    @Override
    public boolean isBlank() {
        return true;
    }

    @Override
    protected boolean isDisabledBy(boolean disabled) {
        // Disabled only when the caller passes true and the active rule's type is searchable.
        ConnectionLink link = findActiveRule();
        return link != null && link.getType().isSearchable() && disabled;
    }

    /**
     * Uses the caller's open database and does not close it. It returns null when there is no
     * argument or no row.
     */
    private Double queryDoubleValue(SQLiteDatabase dbase, BaseField localField) {
        String[] args = buildQueryArgs(localField);
        Cursor cur = null;

        if (args != null) {
            try {
                cur = dbase.rawQuery(sqlQuery, args);
                if (cur != null && cur.moveToFirst()) {
                    return cur.getDouble(0);
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }
        return null;
    }
    /**
     * Loads the first column of the first row into the target. With no argument or no row the
     * target is set to null text.
     */
    private void queryFirstRow(SQLiteDatabase dbase, BaseField localField, DbFormat targetField) {
        String[] args = buildQueryArgs(localField);
        Cursor cur = null;

        if (args != null) {
            try {
                cur = dbase.rawQuery(sqlQuery, args);
                if (cur != null && cur.moveToFirst()) {
                    targetField.loadColumn(dbase, cur, 0);
                    return;
                }
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
        }

        targetField.assignString(null, false);
    }

    /**
     * Opens its own handle from the default holder and closes it in finally, so it can run from a
     * listener outside any load. No argument or no row yields 0.0, not null.
     */
    private Double queryAggregate(BaseField localChanged, String aggregate) {
        String[] args = buildQueryArgs(localChanged);
        if (args != null) {
            DbSession db = DatabaseManager.getInstance().defaultHolder().acquireHandle(RemoteLookupField.class.getSimpleName());
            SQLiteDatabase dbase = db.getDb();
            Cursor cur = null;

            try {
                cur = dbase.rawQuery(buildSelectQuery("SELECT " + aggregate + "(", ") FROM", null), args);
                if (cur != null && cur.moveToFirst()) {
                    return cur.getDouble(0);
                }
            } finally {
                if (cur != null) cur.close();
                db.close(RemoteLookupField.class.getSimpleName());
            }
        }
        return 0.0;
    }

    /**
     * Same as queryAggregate but with the column-less buildSelectAllQuery shape.
     */
    private Double queryAggregateAll(BaseField localChanged, String aggregate) {
        String[] args = buildQueryArgs(localChanged);
        if (args != null) {
            DbSession db = DatabaseManager.getInstance().defaultHolder().acquireHandle(RemoteLookupField.class.getSimpleName());
            SQLiteDatabase dbase = db.getDb();
            Cursor cur = null;

            try {
                cur = dbase.rawQuery(buildSelectAllQuery("SELECT " + aggregate + " FROM", null), args);
                if (cur != null && cur.moveToFirst()) {
                    return cur.getDouble(0);
                }
            } finally {
                if (cur != null) cur.close();
                db.close(RemoteLookupField.class.getSimpleName());
            }
        }
        return 0.0;
    }

    @Override
    public boolean isSearchable() { return false; }

    /**
     * Returns the extra SELECT term this item adds to the form query, or null. REMOTE_FIELD uses
     * the field's own builder when syncing and the lookup clause otherwise. Aggregates add a
     * correlated subquery only when the tables differ, while SEARCH_REMOTE always does, limited to
     * one row.
     */
    private QuerySource buildProjection(boolean forSync, StringBuilder errorBuilder) {
        QuerySource resolved;
        if (!hasConnections()) return null;
        switch (fieldDef.getControlType()) {
            case REMOTE_FIELD:
                String clause;
                if (forSync) {
                    if (field != null) {
                        // When syncing, a REMOTE_FIELD without a field falls through to return
                        // null, and the non-sync branch does the same when the clause is empty.
                        resolved = field.createSqlBuilder(errorBuilder);
                        return resolved;
                    }
                } else {
                    clause = buildLookupClause();
                    if (!TextUtils.isEmpty(clause)) {
                        return new QuerySource(fieldDef.getForm().getTableName(), clause, field);
                    }
                }

                break;
            case REMOTE_TOTAL:
            case REMOTE_COUNT:
            case REMOTE_MAX:
            case REMOTE_MIN:
                if (!isSameTable()) {
                    clause = buildAliasedSelect("SELECT " + fieldDef.getControlType().getSqlName() + "(", ") FROM", true, null);
                    if (!TextUtils.isEmpty(clause)) {
                        return new QuerySource(fieldDef.getForm().getTableName(), clause, field);
                    }
                }
                break;
            case SEARCH_REMOTE:
                clause = buildAliasedSelect("SELECT", "FROM", true, "LIMIT 1");
                if (!TextUtils.isEmpty(clause)) {
                    return new QuerySource(fieldDef.getForm().getTableName(), clause, field);
                }
                break;

            case REMOTE_COUNT_ALL:
                if (!isSameTable()) {
                    clause = buildCountSelect("SELECT " + fieldDef.getControlType().getSqlName() + " FROM", true, null);
                    if (!TextUtils.isEmpty(clause)) {
                        return new QuerySource(fieldDef.getForm().getTableName(), clause, field);
                    }
                }
                break;

            case BUTTON:
            case REMOTE_TABLE:
                throw new IllegalStateException("Trying to get Projection for BUTTON or TABLE");
        }

        return null;
    }

    @Override
    public void appendErrors(List<QuerySource> sources, FormDataSet.LoadMode loadMode, boolean forSync, StringBuilder errorBuilder) {
        // Adds this item's projection to the form's source list when remote values are loaded and
        // rules exist. REMOTE_FIELD additionally needs a field and a remote table name, and BUTTON
        // or REMOTE_TABLE throw.
        if (loadMode.loadsRemote && hasConnections()) {
            switch (fieldDef.getControlType()) {
                case REMOTE_FIELD:
                    if (field != null && !TextUtils.isEmpty(getRemoteTableName())) {
                        QuerySource source = buildProjection(forSync, errorBuilder);
                        if (source != null) {
                            sources.add(source);
                        }
                    }
                    break;

                case REMOTE_TOTAL:
                case SEARCH_REMOTE:
                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    QuerySource source = buildProjection(forSync, errorBuilder);
                    if (source != null) {
                        sources.add(source);
                    }
                    break;

                case BUTTON:
                case REMOTE_TABLE:
                    throw new IllegalStateException("Trying to get Projection for BUTTON or TABLE");
            }
        }
    }

    @Override
    public ListBoxContent createListBox(boolean linksEnabled) {
        return null;
    }

    @Override
    public HashMap<String,ConnectionForm> groupRules(GroupContext context, int index, HashMap<String,ConnectionForm> dbForms,
                                                        FormDb.ErrorMode errorMode, ArrayList<String> messages) {
        // For REMOTE_FIELD, each non-null connection's form is loaded from the cache and
        // registered in the map. A connection whose form cannot load is set to null, so later
        // checks on it skip that side.
        HashMap<String,ConnectionForm> resolved = super.groupRules(context, index, dbForms, errorMode, messages);
        if (fieldDef.getControlType() == ControlType.REMOTE_FIELD) {
            if (localConnection != null) {
                String formDbName = localConnection.getFormDb();
                FormDb remoteTable = FormManager.getInstance().loadCached(context, formDbName, null,
                                        FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, errorMode, messages);

                if (remoteTable != null) {
                    resolved = addToMap(resolved, localConnection, remoteTable, index);
                } else {
                    localConnection = null;
                }
            }

            if (remoteConnection != null) {
                String formDbName = remoteConnection.getFormDb();
                FormDb remoteTable = FormManager.getInstance().loadCached(context, formDbName, null,
                        FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, errorMode, messages);

                if (remoteTable != null) {
                    resolved = addToMap(resolved, remoteConnection, remoteTable, index);
                } else {
                    remoteConnection = null;
                }
            }
        }
        return resolved;
    }

    @Override
    public boolean isTextField() {
        // True only for aggregate and search types that have rules.
        if (hasConnections()) {
            switch (fieldDef.getControlType()) {
                case REMOTE_TOTAL:
                case SEARCH_REMOTE:
                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    return true;
            }
        }
        return false;
    }

    @Override
    public void onChanged(GroupContext group, UpdateMode updateMode) {
        // A null mode is ignored; any other mode is passed on unchanged.
        if (updateMode != null) {
            notifyChanged(group, updateMode);
        }
    }

    @Override
    protected DbFormat createField() {
        DbFormat resolved = null;

        if (hasConnections()) {
            EntryFormat format = fieldDef.getLinkedFormat();
            ConnectionLink source = getFirstConnection();
            resolved = format.createColumn(this, fieldDef.getNumberFormat(), source.getFormDb(), source.getFieldDbName(), source.getFieldName());
        }

        return resolved;
    }

    @Override
    public FieldSummary getSummary() {
        return field != null ? field.getFieldSummary() : null;
    }

    @Override
    public String getFormatText() {
        // REMOTE_FIELD returns the field's raw value, aggregate and search types return the remote
        // table name, and BUTTON or REMOTE_TABLE with rules throw.
        if (hasConnections()) {
            switch (fieldDef.getControlType()) {
                case REMOTE_FIELD:
                    return field != null ? field.getRawValue() : null;

                case REMOTE_TOTAL:
                case SEARCH_REMOTE:
                case REMOTE_COUNT:
                case REMOTE_COUNT_ALL:
                case REMOTE_MAX:
                case REMOTE_MIN:
                    return getRemoteTableName();

                case BUTTON:
                case REMOTE_TABLE:
                    throw new IllegalStateException("Trying to get Projection for BUTTON or TABLE");
            }
        }
        return null;
    }

    @Override
    public String getPlaceholder() {
        // Before a field exists, the quoted field name is used instead of the field's subtitle.
        return field == null ? fieldDef.getQuotedName() : field.getSubtitle();
    }

    @Override
    public EntryFormat getWidget() {
        return field != null ? field.getFormat() : EntryFormat.FORMAT_TEXT;
    }

    @Override
    public String getRawText() {
        // Before a field exists, the name falls back to the form table qualified by the hint. Both
        // forms feed getQuotedLabel, which supplies the SQL alias.
        return field != null ? field.getColumnName() : NativeSQLData.qualifiedAlias(fieldDef.getForm().getTableName(), getHint());
    }

    public String getQuotedLabel() {
        // Wraps the raw text in double quotes for use as the AS alias in the generated SQL.
        return "\"" + getRawText() + "\"";
    }

    @Override
    public String exportFile(Context context, ZipOutputStream zip, String uploadDir) { return null; }
    @Override
    protected boolean isDefaultable() {
        return fieldDef.getControlType().isAggregate();
    }
    public boolean hasConnections() {
        // getFirstConnection, getRemoteColumnName and createField depend on this being true,
        // because they read element 0 of rules.
        return rules != null && !rules.isEmpty();
    }
    @Override
    public String getExportText() {
        return field != null && !field.isNull() ? field.getFormattedValue() : "";
    }

    /**
     * Parses every entry of the required "connection" array; a missing array throws JSONException.
     * Entries that do not resolve are skipped. The result is null, not empty, when nothing
     * resolves or fieldLinks is null, which leaves hasConnections false.
     */
    protected ArrayList<ConnectionLink> readConnectionLinks(JSONObject fieldLinks, ConnectionLink.LinkScope scope) throws JSONException {
        ArrayList<ConnectionLink> links = null;
        if (fieldLinks != null) {
            JSONArray defs = fieldLinks.getJSONArray("connection");
            int len = defs.length();
            for (int cx = 0; cx < len; ++cx) {
                JSONObject connection = defs.getJSONObject(cx);
                ConnectionLink link =
                                    ConnectionLink.fromOwner(fieldDef, connection, scope,
                                                    fieldDef.getControlType().allowsCount(), " readConnectionLinks");
                if (link != null) {
                    if (links == null) {
                        links = new ArrayList<>();
                    }
                    links.add(link);
                }
            }
        }
        return links;
    }

    @Override
    public void updateField(GroupContext context) {
        // Every remote value type with a field reapplies it to the row as a default; REMOTE_TABLE,
        // BUTTON and other types do nothing.
        switch (fieldDef.getControlType()) {
            case REMOTE_TOTAL:
            case REMOTE_COUNT:
            case REMOTE_FIELD:
            case REMOTE_MAX:
            case REMOTE_COUNT_ALL:
            case REMOTE_MIN:
            case SEARCH_REMOTE:
                if (field != null) {
                    field.applyToRow(context, UpdateMode.SET_DEFAULT);
                }
                break;
        }
    }

    @Override
    public void applyPending(GroupContext context, FormDataSet.OpenMode openMode) {
        // Connections are parsed before createField, because createField reads the rules they
        // produce. Open modes that do not load fully leave both untouched.
        if (openMode.loadsFully) {
            loadConnections(context, fieldDef.getLinkData());
            field = createField();
        }
    }

    public void populateView(GroupContext groupContext, TableViewPresenter presenter, TableItemControl.QueryListener listener) {
        // Needs both connections, so any REMOTE_TABLE configuration that stopped early lands in
        // the else branch. The local key value (null when empty) filters the default report, and
        // results are observed on the Android main thread so the listener runs there.
        if (presenter != null && localConnection != null && remoteConnection != null) {
            DbFormat localValue = getLocalRecord();
            String lastValue = localValue.isNull() ? null : localValue.toText();
            presenter.queryReportAsync(presenter.loadDefaultReport(groupContext), groupContext,
                            QueryBuilder.defaultFilters, remoteConnection.getKey(), remoteConnection.getFormat(), lastValue)
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(new SingleSubscriber<Boolean>() {
                                            @Override
                                            public void onSuccess(Boolean aBoolean) {
                                                // On success the listener gets the presenter's new
                                                // query; on failure the error is logged and only a
                                                // refresh is requested.
                                                listener.onQueryChanged(presenter.getQuery());
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                                Log.d("SF", "populateView " + throwable.getMessage());
                                                listener.onRefresh();
                                            }
                                        });
        } else {
            // With no presenter only the refresh is sent; with one, its table is released first.
            if (presenter != null) {
                presenter.releaseTable();
            }
            listener.onRefresh();
        }
    }


    /**
     * Requires localConnection to be non-null; it reads the local key value from the current data
     * set.
     */
    public DbFormat getLocalRecord() { return localConnection.getRecordFor(dataSet); }

    public List<MenuType.MenuEntry> getTableColumns() {
        return tableColumns;
    }

    public ReportParam getSecondColumn() {
        return columns;
    }

    public List<String> getConvertedList(GroupContext progress) {
        // Loads lazily with errors ignored. If the remote form cannot load, columnNames stays
        // null, so the load is tried again on the next call.
        if (columnNames == null) loadRemoteList(progress, null);
        return columnNames;
    }

    public FormParam getFirstColumn() {
        return reference;
    }

    public FormDb getConversionResult() {
        return conversionResult;
    }

    @Override
    public void clearValue() {
        if (field != null) {
            field.markClean();
        }
    }

    public ConnectionLink getRemoteConnection() {
        return remoteConnection;
    }

    public boolean isListEditable() {
        return listEditable;
    }

    private String getRemoteColumnName() {
        // Reads the first rule, so the caller must ensure hasConnections is true.
        return getFirstConnection().getFieldDbName();
    }
    private String getLocalColumnName() {
        // REMOTE_FIELD uses the same first-rule column as getRemoteColumnName. Other types use the
        // remote connection's field, which must then be non-null.
        return isRemoteField() ? (hasConnections() ? getFirstConnection().getFieldDbName() : null) : getRemoteConnection().getFieldDbName();
    }
    public ConnectionLink getLocalConnection() {
        return localConnection;
    }

    public ConnectionLink getFirstConnection() {
        // Throws if rules is null or empty; callers check hasConnections first.
        return rules.get(0);
    }

    @Override
    public String getDefaultValue() {
        return fieldDef.getDbName();
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean isCalculated() {
        return true;
    }

    @Override
    public boolean isReadOnlyField() {
        // Read-only exactly when at least one rule exists.
        return hasConnections();
    }

    @Override
    public boolean isNumericOnly() {
        return true;
    }

    @Override
    public void release() {
    }

}
