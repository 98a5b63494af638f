package com.garvalio.data;

import com.garvalio.database.DbUtils;
import com.garvalio.entry.DbFormat;

/**
 * QuerySource is constructed from one or more columns that are either from the local table or
 * from remote tables that have a link back to the local table specified in a LookUp field.
 */
public class QuerySource {
    /**
     * Label for this source; toString prints it ahead of the bracketed column list.
     */
    final String alias;
    final String tableName;
    final String[] columns;
    private boolean excluded;
    final DbFormat source;

    /** Creates a QuerySource from a LookUp field. */
    public QuerySource(DbFormat from, StringBuilder matchInfo) {
        alias = from.getRawValue();

        String reportTable = from.getColumnAlias();
        tableName = reportTable;
        columns = from.buildArgs(matchInfo);
        source = from;
    }

    /** Creates a QuerySource from a non-LookUp field in the local table. */
    public QuerySource(String localColumn) {
        alias = localColumn;
        columns = new String[1];

        // Selects only the row id, using the quoted column name as the table qualifier. For
        // example, "Notes" gives "Notes"._id AS followed by DbUtils.quotedId("Notes").
        columns[0] = "\"" + localColumn + "\"._id AS " + DbUtils.quotedId(alias);
        tableName = null;
        source = null;
    }

    /** Creates a QuerySource from a non-LookUp field in a different table. */
    public QuerySource(String localColumn, String remoteName, DbFormat source) {
        alias = localColumn;
        // With a null source both tableName and source are null, so buildCondition returns null
        // and this column adds no filter condition.
        if (source != null) {
            tableName = source.getColumnAlias();
        } else {
            tableName = null;
        }

        columns = new String[1];
        columns[0] = remoteName;
        this.source = source;
    }

    /** The select expressions that this source provides. */
    public String[] getColumns() {
        return columns;
    }

    /** The table name of the lookup record, if appropriate, or null. */
    public String getTableName() {
        return tableName;
    }

    /** Create the matchInfo strings for the query. */
    public String buildCondition(StringBuilder matchInfo, String colName) {
        if (source != null) {
            return source.buildCondition(matchInfo, colName);
        } else {
            return null;
        }
    }

    /** True if this column is to be ignored during query creation. */
    public boolean isExcluded() {
        return excluded;
    }

    /** Marks this column to be ignored during query creation. */
    public void exclude() {
        excluded = true;
    }

    /** Turns into a string description. */
    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append(alias);
        text.append(" [");
        for (String column : columns) {
            text.append(column);
            text.append(',');
        }
        text.append(']');
        return text.toString();
    }
}
