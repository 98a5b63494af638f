package com.garvalio.data;

import com.garvalio.entry.ConnectionLink;
import com.garvalio.entry.DbFormat;

/**
 * Manages the details of the LookUp record details used to connect the current record with
 * remote records as well as link to those other tables during a SELECT operation.
 */
public class JoinSpec {
    final String parentField;
    final String childColumn;
    final String tableAlias;
    final String quotedAlias;
    final String idColumn;
    final DbFormat rootRecord;

    public JoinSpec(ConnectionLink connector, DbFormat rootRecord) {
        connector.computeFlags();
        parentField = connector.getLayoutName();
        childColumn = connector.getFieldDbName();
        tableAlias = connector.getFormDb();
        // The alias is quoted once here. For example, Items gives "Items" and the id column
        // "Items"._id.
        quotedAlias = '"' + tableAlias + '"';
        idColumn = quotedAlias + "._id";
        this.rootRecord = rootRecord;
    }

    // fromClause."parentField" = quotedAlias."childColumn"
    private void appendJoinCondition(StringBuilder builder, String fromClause) {
        // fromClause is inserted as given, so it must already be valid SQL.
        builder.append(fromClause);
        builder.append(".\"");
        builder.append(parentField);
        builder.append('"');
        builder.append(" = ");
        builder.append(getQuotedAlias());
        builder.append(".\"");
        builder.append(childColumn);
        builder.append("\" ");
    }

    //       LEFT JOIN quotedAlias
    //       ON fromClause."parentField" = quotedAlias."childColumn"
    public void appendLeftJoin(StringBuilder builder, String fromClause) {
        // A LEFT JOIN keeps base rows that have no match. Their idColumn is NULL, which
        // appendRootCheck counts as root.
        builder.append(" LEFT JOIN ");
        builder.append(getQuotedAlias());
        builder.append(" ON ");
        appendJoinCondition(builder, fromClause);
    }

    /**
     * Add the condition that is true when there is no joined record or when the joined record
     * is the one with the lowest id among those matching the join condition.
     */
    //        (idColumn IS NULL OR
    //        (SELECT idColumn FROM quotedAlias
    //              WHERE fromClause."parentField" = quotedAlias."childColumn"
    //              ORDER BY idColumn ASC LIMIT 1 ) == idColumn )
    public void appendRootCheck(StringBuilder builder, String fromClause) {
        // For a parent with several matching children only the lowest-id row passes, so ANDing the
        // checks leaves one row per base record.
        builder.append('(');
        builder.append(idColumn);
        builder.append(" IS NULL OR ");
        builder.append("(SELECT ");
        builder.append(idColumn);
        builder.append(" FROM ");
        builder.append(getQuotedAlias());
        builder.append(" WHERE ");
        appendJoinCondition(builder, fromClause);
        builder.append(" ORDER BY ");
        builder.append(idColumn);
        builder.append(" ASC ");
        builder.append(" LIMIT 1 ) == ");
        builder.append(idColumn);
        builder.append(" )");
    }

    /**
     * Return the LookUp record
     */

    public DbFormat getRecord() {
        return rootRecord;
    }

    public String getQuotedAlias() {
        return quotedAlias;
    }

    @Override public String toString() {
        return "REMOTE_SEL " + parentField + " = " + tableAlias + "." + childColumn;
    }
}
