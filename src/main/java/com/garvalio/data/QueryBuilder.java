/*
 * Builds SQLite SELECT text for a form's data set and keeps the pieces in instance fields, which
 * callers read back through getters. buildFullQuery and buildSingleQuery each call reset first.
 * They then take the column sources and join specs from the FormDataSet and build a select list
 * that, when joins exist, carries a computed "!!rootRec" column. After that they derive WHERE,
 * ORDER BY, count, per-filter and union query strings. Each filter string becomes a condition
 * through the QuerySource objects, and one SELECT per filter is combined with INTERSECT.
 * fetchCursor runs the stored main query, so a build method must have run before it.
 */
package com.garvalio.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.common.WhereClause;
import com.garvalio.database.DbUtils;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.FormDataSet.LoadMode;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.report.ReportColumn;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds the SQL queries used to fetch form records, including joins, filters, sorting and
 * grouping.
 */
public class QueryBuilder {
    public static final String EMPTY_FROM = null;
    /**
     * Static and shared by every instance; buildSingleQuery uses it as its filter list, and null
     * means no per-filter SELECTs are produced.
     */
    public static List<String> defaultFilters;
    public static final String EMPTY_ALIAS = null;
    /**
     * No extra filter and the saved sort, for SavedQuery.load.
     */
    public static final String DEFAULT_SELECTION = null;
    public static final String DEFAULT_ORDER = null;
    /**
     * The no-arg constructor copies this into rootRecEnabled; while it is false, buildWhereClause
     * adds a test on the "!!rootRec" column whenever join specs exist.
     */
    public static boolean defaultRootEnabled = false;
    private String query;
    private String countColumns;
    private String whereClause;
    private String filterWhere;
    private String joinClause;
    private String orderBy;
    private boolean rootRecEnabled = true;  // false disables root record only fetches if joins.

    private String[] filterQueries;
    /**
     * Counts the SELECT statements produced by the last filter build; every path sets it back to
     * at least 1.
     */
    private int filterCount = 1;
    private String countQuery;
    private String groupBy;
    private String groupSuffix;
    private String orderSuffix;
    /**
     * A single slot that fetchCursor refills on each call, so it binds only the first parameter of
     * the query.
     */
    private String[] queryArgs = new String[1];
    /**
     * Filled only by buildFullQuery; buildUnionSql iterates it, so calling buildUnionSql,
     * buildFromClause or buildSelectAll before that throws NullPointerException.
     */
    private String[] unionQueries;

    public QueryBuilder() {
        rootRecEnabled = defaultRootEnabled;
    }

    /**
     * A null map accepts every alias, so filters from any source apply when the data set has no
     * joins; otherwise only aliases that are keys of the map match.
     */
    private static boolean matchesAlias(String alias, Map<String, JoinSpec> remoteSources) {
        if (remoteSources == null) {
            return true;
        } else {
            return remoteSources.containsKey(alias);
        }
    }

    /**
     * Produces one SELECT for each filter whose condition is non-empty, followed by one SELECT
     * without WHERE. For example, with two filters where one yields no condition, the result holds
     * 2 queries. Every appendJoins call here also overwrites joinClause.
     */
    private String[] buildUnionQueries(String fromClause, String selectCols,
            List<QuerySource> remoteCols, List<String> filterList, boolean needJoins,
            Map<String, JoinSpec> joinSpecs) {
        ArrayList<String> queries = new ArrayList<String>();
        StringBuilder matchInfo = new StringBuilder();

        if (filterList != null) {
            for (String filter : filterList) {
                // The same builder is reused for each filter, so it is cleared before each new
                // SELECT.
                matchInfo.setLength(0);
                String matchWhere = buildFieldCondition(filter, remoteCols);
                if (!TextUtils.isEmpty(matchWhere)) {
                    matchInfo.append(" SELECT ");
                    matchInfo.append(selectCols);
                    matchInfo.append(" FROM ");
                    matchInfo.append(fromClause);
                    if (needJoins) {
                        appendJoins(matchInfo, fromClause, joinSpecs);
                    }
                    matchInfo.append(" WHERE ");
                    matchInfo.append(matchWhere);

                    queries.add(matchInfo.toString());
                }
            }
        }
        // The unfiltered SELECT is always added last, so the returned array is never empty.
        matchInfo.setLength(0);
        matchInfo.append(" SELECT ");
        matchInfo.append(selectCols);
        matchInfo.append(" FROM ");
        matchInfo.append(fromClause);
        if (needJoins) {
            appendJoins(matchInfo, fromClause, joinSpecs);
        }
        queries.add(matchInfo.toString());

        return queries.toArray(new String[queries.size()]);
    }

    /**
     * Joins the quoted key, the caption verbatim and a direction, where pinned gives ASC and
     * otherwise DESC. Key age with caption " " and not pinned gives "\"age\" DESC". Columns with
     * an empty key are skipped, and null comes back when nothing is written. The result becomes
     * orderBy for buildFromClause.
     */
    private static String buildSortClause(ReportColumn[] sorts) {
        if (sorts != null) {
            StringBuilder orderByBuilder = new StringBuilder();
            for (ReportColumn sort : sorts) {
                String column = sort.getKey();
                if (!TextUtils.isEmpty(column)) {
                    if (orderByBuilder.length() > 0) {
                        orderByBuilder.append(", ");
                    }
                    String single = '"' + column + '"' + sort.getCaption() +
                            (sort.isPinned() ? "ASC" : "DESC");
                    orderByBuilder.append(single);
                }
            }
            if (orderByBuilder.length() > 0) {
                return orderByBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Same output format as buildSortClause; this result is passed as the ORDER BY text inside the
     * generated queries and into the group suffix.
     */
    private static String buildSortList(ReportColumn[] sorts) {
        if (sorts != null) {
            StringBuilder orderByBuilder = new StringBuilder();
            for (ReportColumn sort : sorts) {
                String column = sort.getKey();
                if (!TextUtils.isEmpty(column)) {
                    if (orderByBuilder.length() > 0) {
                        orderByBuilder.append(", ");
                    }
                    String single = '"' + column + '"' + sort.getCaption() +
                            (sort.isPinned() ? "ASC" : "DESC");
                    orderByBuilder.append(single);
                }
            }
            if (orderByBuilder.length() > 0) {
                return orderByBuilder.toString();
            }
        }
        return null;
    }

    /**
     * Starts with count() and appends each report flag column; a null list gives just "count()".
     * Each column must return a non-null list.
     */
    private static String buildCountSelect(List<ReportColumn> countReportSelections) {
        StringBuilder countSelectBuilder = new StringBuilder();
        countSelectBuilder.append("count()");

        if (countReportSelections != null) {
            for (ReportColumn countReportSelection : countReportSelections) {
                List<String> hints = countReportSelection.getReportFlagColumns();
                for (String hint : hints) {
                    countSelectBuilder.append(", ");
                    countSelectBuilder.append(hint);
                }
            }
        }
        return countSelectBuilder.toString();
    }

    /**
     * The filters array must be non-null. Each accepted filter clause is opened with "(" or joined
     * with ") AND (", and the closing ")" comes at the end. Two filters A and B with id column id
     * and value v trace to "(\"id\" = v ) AND (A) AND (B)". With no filters the result is "(\"id\"
     * = v )". The result is an empty string, not null, when nothing applies.
     */
    private static String buildWhereClause(ReportColumn[] filters, FormDb form,
                                           Map<String, JoinSpec> joins, String recordIdName,
                                           EntryFormat idFormat, String idValue, boolean rootRecEnabled) {
        StringBuilder whereBuilder = new StringBuilder();
        for (ReportColumn filter : filters) {
            String source = filter.getSourceName();
            if (!TextUtils.isEmpty(source)) {
                // Filters with an empty source name are skipped; a filter applies when its source
                // is the form's own table or a known join alias.
                if (source.equals(form.getTableName()) || matchesAlias(source, joins)) {
                    WhereClause whereClause = filter.getFilter();
                    if (whereClause != null) {
                        if (whereBuilder.length() == 0) {
                            whereBuilder.append('(');
                        } else {
                            whereBuilder.append(") AND (");
                        }
                        String clause = whereClause.toSql(form.getDatabaseManager(),
                                filter.getFormat().getEntryType());
                        whereBuilder.append(clause);
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(recordIdName)) {
            // The id test is inserted at the front after the filter loop, so it must close its own
            // parenthesis and add AND only when filter clauses follow.
            if (whereBuilder.length() > 0) {
                whereBuilder.insert(0, "(\"" + recordIdName + "\" = "+
                        idFormat.buildSqlValue("", idValue, "", false, true) + " ) AND ");
            } else {
                whereBuilder.insert(0, "(\"" + recordIdName + "\" = "+
                        idFormat.buildSqlValue("", idValue, "", false, true) + " ");
            }
        }
        if (whereBuilder.length() > 0) {
            whereBuilder.append(')');
        }

        // Unparenthesised and outside the id/filter group; it names the "!!rootRec" alias that
        // buildSelectList gives the root check, and buildFromClause applies whereClause to the
        // derived table whose columns carry that alias.
        if (!rootRecEnabled && (joins != null) && !joins.isEmpty()) {
            if (whereBuilder.length() > 0) {
                whereBuilder.append(" AND ");
            }
            whereBuilder.append("\"!!rootRec\"");
            whereBuilder.append(' ');
        }
        return whereBuilder.toString();
    }

    /**
     * Same filter and id logic as buildWhereClause, but without the "!!rootRec" term and returning
     * null instead of an empty string; buildFullQuery passes it as the record condition for the
     * filter SELECTs.
     */
    private String buildRootWhere(ReportColumn[] filters, FormDb form, Map<String, JoinSpec> joins,
            String recordIdName, EntryFormat idFormat, String idValue) {
        StringBuilder whereBuilder = new StringBuilder();
        for (ReportColumn filter : filters) {
            String source = filter.getSourceName();
            if (!TextUtils.isEmpty(source)) {
                if (source.equals(form.getTableName()) || matchesAlias(source, joins)) {
                    WhereClause whereClause = filter.getFilter();
                    if (whereClause != null) {
                        if (whereBuilder.length() == 0) {
                            whereBuilder.append('(');
                        } else {
                            whereBuilder.append(") AND (");
                        }
                        String clause = whereClause.toSql(form.getDatabaseManager(),
                                filter.getFormat().getEntryType());
                        whereBuilder.append(clause);
                    }
                }
            }
        }

        if (!TextUtils.isEmpty(recordIdName)) {
            if (whereBuilder.length() > 0) {
                whereBuilder.insert(0, "(\"" + recordIdName + "\" = "+
                        idFormat.buildSqlValue("", idValue, "", false, true) + " ) AND ");
            } else {
                whereBuilder.insert(0, "(\"" + recordIdName + "\" = "+
                        idFormat.buildSqlValue("", idValue, "", false, true) + " ");
            }
        }
        if (whereBuilder.length() > 0) {
            whereBuilder.append(')');
            return whereBuilder.toString();
        }
        return null;
    }


    /**
     * Collects the keys of the visible columns and marks every QuerySource whose table name is
     * among them as excluded, so buildFieldCondition skips it. When no column is visible, nothing
     * is excluded.
     */
    private void markOmittedFields(List<QuerySource> remoteCols, ReportColumn[] visibleColumns) {
        Set<String> fields = null;
        for (ReportColumn column : visibleColumns) {
            if (column.isVisible()) {
                if (fields == null) {
                    fields = new HashSet<String>();
                }
                String fieldKey = column.getKey();
                fields.add(fieldKey);
            }
        }
        if (fields != null) {
            for (QuerySource column : remoteCols) {
                String tableName = column.getTableName();
                if (fields.contains(tableName)) {
                    column.exclude();
                }
            }
        }

    }

    /**
     * Adds one LEFT JOIN per spec in the map's iteration order. It also stores the text in
     * joinClause, so getJoinClause returns whatever the most recent call produced. A null or empty
     * map adds nothing and leaves joinClause unchanged.
     */
    private void appendJoins(StringBuilder selector, String fromClause,
                             Map<String, JoinSpec> joinSpecs) {
        if (joinSpecs != null) {
            StringBuilder joinBuilder = new StringBuilder();
            for (JoinSpec nextSpec : joinSpecs.values()) {
                nextSpec.appendLeftJoin(joinBuilder, fromClause);
            }
            if (joinBuilder.length() > 0) {
                joinClause = joinBuilder.toString();
                selector.append(joinClause);
            }
        }
    }

    /**
     * Turns the WHERE suffixes gathered by buildFilterSql into filterQueries and sets orderSuffix.
     * When no suffix is produced, filterQueries keeps its previous value, which is null after
     * reset. orderSuffix becomes an empty string when sort is empty.
     */
    private void buildFilterQueries(String fromClause, String selectCols,
                                    List<QuerySource> remoteCols, List<String> filterList,
                                    String recordCondition, String sort) {
        StringBuilder selector = new StringBuilder();
        ArrayList<StringBuilder> filterQueryList = new ArrayList<StringBuilder>();
        StringBuilder orderBuilder = new StringBuilder();
        buildFilterSql(selector, filterQueryList, orderBuilder, fromClause, selectCols,
                remoteCols, filterList, recordCondition, sort);
        int size =   filterQueryList.size();
        if (size > 0) {
            filterQueries = new String[size];
            for(int i = 0; i < size; i++) {
                StringBuilder next = filterQueryList.get(i);
                filterQueries[i] = next.toString();
            }
        }
        orderSuffix = orderBuilder.toString();
    }

    /**
     * Starts with "count(), *" and appends every sort column's options; both branches append
     * getOptions. Then each selection's form flag columns follow. As a side effect it sets
     * groupSuffix to " GROUP BY " plus each group key written by appendKey, separated by ", ", and
     * adds ORDER BY when sortList is non-empty. sorts and groupColumns must be non-null.
     */
    private String buildCountQuery(ReportColumn[] sorts, List<ReportColumn> groupColumns,
                                   List<ReportColumn> countReportSelections, String sortList) {
        StringBuilder countBuilder = new StringBuilder();
        countBuilder.append("count(), *");
        for (ReportColumn sort : sorts) {
            if (sort.isExpandable()) {
                List<String> extraHints = sort.getOptions();
                for (String hint : extraHints) {
                    countBuilder.append(", ");
                    countBuilder.append(hint);
                }
            } else {
                List<String> singleHints = sort.getOptions();
                for (String hint : singleHints) {
                    countBuilder.append(", ");
                    countBuilder.append(hint);
                }
            }
        }
        if (countReportSelections != null && countReportSelections.size() > 0) {
            for (ReportColumn selection : countReportSelections) {
                List<String> flags = selection.getFormFlagColumns();
                for (String hint : flags) {
                    countBuilder.append(", ");
                    countBuilder.append(hint);
                }
            }
        }

        StringBuilder groupAppend = new StringBuilder();
        groupAppend.append(" GROUP BY ");
        boolean foundOne = false;
        for (ReportColumn columnInfo : groupColumns) {
            if (foundOne) {
                groupAppend.append(", ");
            }
            foundOne = true;
            columnInfo.appendKey(groupAppend);
        }
        if (!TextUtils.isEmpty(sortList)) {
            groupAppend.append(" ORDER BY ");
            groupAppend.append(sortList);
        }
        groupSuffix = groupAppend.toString();
        return countBuilder.toString();
    }

    /**
     * filterQueryList receives only WHERE suffixes, not full SELECTs. With record condition R and
     * conditions A and B it holds " WHERE R AND (A)" and " WHERE R AND (B)", filterCount is 2 and
     * filterWhere is "R AND (A) AND R AND (B)". With no condition but R, it holds " WHERE R" and
     * filterCount is 1.
     */
    private void buildFilterSql(StringBuilder selector, ArrayList<StringBuilder> filterQueryList,
            StringBuilder orderBuilder, String fromClause, String selectCols,
            List<QuerySource> remoteCols, List<String> filterList, String recordCondition,
            String sort) {
        selector.append(" SELECT ");
        selector.append(selectCols);
        selector.append(" FROM ");
        selector.append(fromClause);

        StringBuilder filterBuilder = new StringBuilder();
        filterCount = 0;
        if (filterList != null) {
            for (String filter : filterList) {
                String matchWhere = buildFieldCondition(filter, remoteCols);
                if (!TextUtils.isEmpty(matchWhere)) {
                    filterCount++;
                    StringBuilder matchInfo = new StringBuilder();
                    if (TextUtils.isEmpty(recordCondition)) {
                        matchInfo.append(" WHERE ");
                        matchInfo.append(matchWhere);
                        if (filterBuilder.length() > 0) {
                            filterBuilder.append(" AND ");
                        }
                        filterBuilder.append(matchWhere);
                    } else {
                        matchInfo.append(" WHERE ");
                        matchInfo.append(recordCondition);
                        matchInfo.append(" AND (");
                        matchInfo.append(matchWhere);
                        matchInfo.append(")");
                        if (filterBuilder.length() == 0) {
                            filterBuilder.append(recordCondition);
                            filterBuilder.append(" AND (");
                            filterBuilder.append(matchWhere);
                            filterBuilder.append(")");
                        } else {
                            filterBuilder.append(" AND ");
                            filterBuilder.append(recordCondition);
                            filterBuilder.append(" AND (");
                            filterBuilder.append(matchWhere);
                            filterBuilder.append(")");
                        }
                    }
                    filterQueryList.add(matchInfo);
                }
            }
        }
        // With no usable filter condition, one query is still counted; without a record condition
        // the list stays empty.
        if (filterCount == 0) {
            filterCount = 1;
            if (!TextUtils.isEmpty(recordCondition)) {
                StringBuilder single = new StringBuilder();
                single.append(" WHERE ");
                single.append(recordCondition);
                filterQueryList.add(single);
                filterBuilder.append(recordCondition);
            }
        }
        if (!TextUtils.isEmpty(sort)) {
            orderBuilder.append(" ORDER BY ");
            orderBuilder.append(sort);
        }
        // filterWhere is replaced only when something was built, so an earlier value survives
        // otherwise.
        if (filterBuilder.length() > 0) {
            filterWhere = filterBuilder.toString();
        }
    }

    /**
     * Builds one SELECT per non-empty filter condition, joined by INTERSECT. For A and B without a
     * record condition this gives "SELECT c FROM t WHERE A INTERSECT SELECT c FROM t WHERE B",
     * with filterCount 2 and filterWhere "A AND B". Joins are added to every SELECT.
     */
    private String buildIntersectQuery(String fromClause, String selectCols,
                                      List<QuerySource> remoteCols, ArrayList<ReportColumn> countFields,
                                      List<String> filterList, Map<String, JoinSpec> joinSpecs,
                                      String recordCondition, String sort) {
        StringBuilder selector = new StringBuilder();
        StringBuilder filterBuilder = new StringBuilder();
        // Begins at 1 for the first SELECT and is incremented once for each additional SELECT
        // joined by INTERSECT.
        filterCount = 1;
        if (filterList != null) {
            for (String filter : filterList) {
                String matchWhere = buildFieldCondition(filter, remoteCols);
                if (!TextUtils.isEmpty(matchWhere)) {
                    if (selector.length() > 0) {
                        selector.append(" INTERSECT ");
                        filterCount++;
                    }
                    selector.append(" SELECT ");
                    selector.append(selectCols);
                    selector.append(" FROM ");
                    selector.append(fromClause);
                    // Every SELECT gets its own LEFT JOINs so that join columns in the condition
                    // resolve in each part.
                    appendJoins(selector, fromClause, joinSpecs);
                    if (TextUtils.isEmpty(recordCondition)) {
                        selector.append(" WHERE ");
                        selector.append(matchWhere);
                        if (filterBuilder.length() > 0) {
                            filterBuilder.append(" AND ");
                        }
                        filterBuilder.append(matchWhere);
                    } else {
                        selector.append(" WHERE ");
                        selector.append(recordCondition);
                        selector.append(" AND (");
                        selector.append(matchWhere);
                        selector.append(")");
                        if (filterBuilder.length() == 0) {
                            filterBuilder.append(recordCondition);
                            filterBuilder.append(" AND (");
                            filterBuilder.append(matchWhere);
                            filterBuilder.append(")");
                        } else {
                            filterBuilder.append(" AND ");
                            filterBuilder.append(recordCondition);
                            filterBuilder.append(" AND (");
                            filterBuilder.append(matchWhere);
                            filterBuilder.append(")");
                        }
                    }
                }
            }
        }
        // No filter produced a condition, so a single SELECT is built. With countFields, its list
        // is the report flag SQL of those fields joined by ", ", in place of selectCols. Both
        // callers here pass null, so they always take the selectCols branch.
        if (selector.length() == 0) {
            if (countFields != null) {
                StringBuilder countBuilder = new StringBuilder();
                boolean foundOne = false;
                for (ReportColumn countField : countFields) {
                    List<String> hints = countField.getReportFlagDataSql();
                    for (String hint : hints) {
                        if (foundOne) {
                            countBuilder.append(", ");
                        }
                        foundOne = true;
                        countBuilder.append(hint);
                    }
                }

                selector.append(" SELECT ");
                selector.append(countBuilder.toString());
                selector.append(" FROM ");
                selector.append(fromClause);

                appendJoins(selector, fromClause, joinSpecs);
            } else {
                selector.append(" SELECT ");
                selector.append(selectCols);
                selector.append(" FROM ");
                selector.append(fromClause);

                appendJoins(selector, fromClause, joinSpecs);
            }
            if (!TextUtils.isEmpty(recordCondition)) {
                selector.append(" WHERE ");
                selector.append(recordCondition);
                filterBuilder.append(recordCondition);
            }
        }
        // The ORDER BY is appended once, after all INTERSECT parts, so it sorts the combined
        // result.
        if (!TextUtils.isEmpty(sort)) {
            selector.append(" ORDER BY ");
            selector.append(sort);
        }
        if (filterBuilder.length() > 0) {
            filterWhere = filterBuilder.toString();
        }
        return selector.toString();
    }

    /** Builds a select string from a list of remote column sources. */
    public static String buildSelectList(String fromClause, List<QuerySource> remoteCols,
            boolean needJoins, Map<String, JoinSpec> joinSpecs) {

        // Joins the columns of every QuerySource with ", ", excluded ones included, since
        // exclusion only affects filter conditions.
        StringBuilder selector = new StringBuilder();

        boolean foundOne = false;
        for (QuerySource remoteCol : remoteCols) {
            String[] columns = remoteCol.getColumns();
            for (String column : columns) {
                if (foundOne) {
                    selector.append(", ");
                }
                foundOne = true;
                selector.append(column);
            }
        }
        // The root checks of all joins are ANDed into one column. With two specs this appends ",
        // (check1 AND check2) AS \"!!rootRec\" ". Each check is true when the source row has no
        // joined row or its joined row has the lowest matching _id.
        if (needJoins && ((joinSpecs != null) && !joinSpecs.isEmpty())) {
            selector.append(", (");
            foundOne = false;
            for (JoinSpec joinSpec : joinSpecs.values()) {
                if (foundOne) {
                    selector.append(" AND ");
                }
                foundOne = true;
                joinSpec.appendRootCheck(selector, fromClause);
            }
            selector.append(") AS ");
            selector.append("\"!!rootRec\"");
            selector.append(' ');
        }
        return selector.toString();
    }

    /**
     * ORs the conditions that non-excluded sources return for one filter string. Sources without a
     * DbFormat return null and are skipped. The result is an empty string when no source matches,
     * and callers then skip that filter. matchInfo is scratch space, cleared before each source.
     */
    private static String buildFieldCondition(String column, List<QuerySource> remoteCols) {
        StringBuilder builder = new StringBuilder();
        StringBuilder matchInfo = new StringBuilder();

        for (QuerySource source : remoteCols) {
            if (!source.isExcluded()) {
                matchInfo.setLength(0);
                String result = source.buildCondition(matchInfo, column);
                if (result != null) {
                    if (builder.length() > 0) {
                        builder.append(" OR ");
                    }
                    builder.append(result);
                }
            }
        }

        return builder.toString();
    }

    /**
     * Null after reset until buildFilterQueries runs, which happens only through buildFullQuery
     * with search fields.
     */
    public String getOrderSuffix() {
        return orderSuffix;
    }

    /** Adds an SQL predicate connected by AND word to the last one. */
    public void addWhereCondition(String whereMore) {
        // An empty current clause becomes whereMore; an empty whereMore changes nothing.
        if (TextUtils.isEmpty(whereClause)) {
            whereClause = whereMore;
        } else if (!TextUtils.isEmpty(whereMore)) {
            // Both sides are wrapped so that an OR inside either keeps its grouping: "a OR b" plus
            // "c" becomes "(a OR b) AND (c)".
            StringBuilder qBuilder = new StringBuilder();
            qBuilder.append('(');
            qBuilder.append(whereClause);
            qBuilder.append(") AND (");
            qBuilder.append(whereMore);
            qBuilder.append(')');
            whereClause = qBuilder.toString();
        }
    }

    /** Builds the main query (as opposed to the count query) for some simple parameters. */
    public void buildSimpleQuery(FormDataSet fDataSet, ReportColumn[] sorts,
            ReportColumn[] visibleColumns, String groupBy, LoadMode loadMode) {
        // With these nulls, no id test or filter SELECTs are built, no count query is made and
        // groupBy is kept as given.
        buildFullQuery(fDataSet, sorts, visibleColumns, null, null, null,
                null, groupBy, null, null, null, null, loadMode);
    }

    /** Builds the main query as well as the count query if required. */
    public void buildFullQuery(FormDataSet fDataSet, ReportColumn[] sorts,
                               ReportColumn[] visibleColumns, List<ReportColumn> groupColumns,
                               List<ReportColumn> countReportSelections, List<ReportColumn> searchQueryFields,
                               List<ReportColumn> searchFields, String groupBy, List<String> filterList,
                               String recordIdName, EntryFormat idFormat, String idValue, LoadMode loadMode) {
        // Clears the main, count and filter query state so nothing from an earlier build leaks
        // into this one.
        reset();
        // The text format is only used when recordIdName is non-empty, to render idValue for the
        // id test.
        if (idFormat == null) {
            idFormat = EntryFormat.FORMAT_TEXT;
        }
        FormDb form = fDataSet.getForm();
        String fromClause = fDataSet.getTable();
        filterCount = 1;
        Map<String, JoinSpec> joinSpecs = fDataSet.getJoinSpecs();
        StringBuilder matchInfo = new StringBuilder();
        // matchInfo is handed to the remote column build as a scratch builder.
        List<QuerySource> remoteCols = fDataSet.buildRemoteColumns(loadMode, joinSpecs, true,
                matchInfo);
        // The sorts array is passed here as the visible columns, and the same array also supplies
        // the filter columns for both where clauses below.
        markOmittedFields(remoteCols, sorts);

        // needJoins is true, so the select list carries the "!!rootRec" column whenever join specs
        // exist.
        String selectCols = buildSelectList(fromClause, remoteCols, true, joinSpecs);
        String sortList = buildSortList(visibleColumns);

        countColumns = buildCountSelect(searchQueryFields);
        orderBy = buildSortClause(visibleColumns);
        // whereClause feeds the outer query in buildFromClause and may carry the "!!rootRec" term;
        // filterCondition below lacks that term and goes inside each generated SELECT.
        whereClause = buildWhereClause(sorts, form, joinSpecs,
                recordIdName, idFormat, idValue, rootRecEnabled);
        String filterCondition = buildRootWhere(sorts, form, joinSpecs,
                recordIdName, idFormat, idValue);
        // Preset so filterWhere still holds the record condition when buildIntersectQuery finds no
        // filter condition to replace it.
        this.filterWhere = filterCondition;
        query = buildIntersectQuery(fromClause, selectCols,
                remoteCols, null, filterList, joinSpecs, filterCondition, sortList);

        // Only the non-emptiness of searchFields matters; when set, the count and filter queries
        // are built and the caller's groupBy is dropped.
        if (searchFields != null && searchFields.size() > 0) {
            countQuery = buildCountQuery(visibleColumns, groupColumns,
                    countReportSelections, sortList);
            buildFilterQueries(fromClause, selectCols, remoteCols, filterList,
                    filterCondition, sortList);
            this.groupBy = null;
        } else {
            this.groupBy = groupBy;
        }
        // Always rebuilt so buildFromClause and buildSelectAll use the current filters and joins.
        unionQueries = buildUnionQueries(fromClause, selectCols, remoteCols, filterList,
                true, joinSpecs);
    }

    public void buildSingleQuery(FormDataSet fDataSet) {
        reset();
        String fromClause = fDataSet.getTable();
        filterCount = 1;
        Map<String, JoinSpec> joinSpecs = fDataSet.getJoinSpecs();
        StringBuilder matchInfo = new StringBuilder();
        // Loads all fields; matchInfo again serves only as scratch space for the column build.
        List<QuerySource> remoteCols = fDataSet.buildRemoteColumns(LoadMode.LOAD_ALL_FIELDS, joinSpecs,
                true, matchInfo);
        String selectCols = buildSelectList(fromClause, remoteCols, true, joinSpecs);
        debugLog("SELECTION (" + "buildSingleQuery" + ")", selectCols, null);

        // Every '?1' is bound to the record id by fetchCursor.
        String recordCondition = DbUtils.qualifyId(fromClause) + " = ?1 ";
        // Runs the static defaultFilters through the same INTERSECT path. The record condition
        // restricts every part to one record, and no sort is applied.
        query = buildIntersectQuery(fromClause, selectCols, remoteCols, null,
                defaultFilters, joinSpecs, recordCondition, null);
        // Cleared because buildIntersectQuery would otherwise leave the "?1" record condition as
        // filterWhere.
        filterWhere = null;
    }

    /** Used when the query is no longer valid. */
    public void reset() {
        query = null;
        countQuery = null;
        filterQueries = null;
        orderSuffix = null;
        // reset leaves whereClause, orderBy, groupBy, countColumns, groupSuffix and unionQueries
        // as they were, so those still hold values from an earlier buildFullQuery.
        filterCount = 1;  // One query for the recordCondition.
        joinClause = null;
        filterWhere = null;
    }

    /** To be use to open the cursor with the main query. */
    public Cursor fetchCursor(SQLiteDatabase database, long recordId) {
        // The single argument fills the ?1 placeholder that buildSingleQuery puts into the main
        // query.
        queryArgs[0] = String.valueOf(recordId);
        return database.rawQuery(query, queryArgs);
    }

    public String getQuery() {
        return query;
    }

    /**
     * Wraps a prepared query string; only query and rootRecEnabled are set, so the union, where
     * and order fields stay null.
     */
    public QueryBuilder(String query) {
        this.query = query;
        filterWhere = null;
        rootRecEnabled = false;
    }

    public String[] getUnionQueries() {
        return unionQueries;
    }

    /**
     * Wraps the union SQL as a derived table, then adds the outer WHERE, GROUP BY and ORDER BY
     * only when each is non-empty. Union queries Q1 and Q2, where W and order O give " FROM (
     * SELECT… INTERSECT  SELECT…) WHERE W ORDER BY O".
     */
    public String buildFromClause() {
        StringBuilder builder = new StringBuilder();
        builder.append(" FROM ");
        builder.append('(');
        builder.append(buildUnionSql());
        builder.append(')');
        if (!TextUtils.isEmpty(getWhereClause())) {
            builder.append(" WHERE ");
            builder.append(getWhereClause());
        }
        if (!TextUtils.isEmpty(getGroupBy())) {
            builder.append(" GROUP BY ");
            builder.append(getGroupBy());
        }
        if (!TextUtils.isEmpty(getOrderBy())) {
            builder.append(" ORDER BY ");
            builder.append(getOrderBy());
        }
        return builder.toString();
    }

    public String getCountQuery() {
        return countQuery;
    }

    public String getGroupSuffix() {
        return groupSuffix;
    }

    public String getJoinClause() {
        return joinClause;
    }

    public String getGroupBy() {
        return groupBy;
    }

    /**
     * Selects every column of the derived table built by buildFromClause, including "!!rootRec"
     * when joins exist.
     */
    public String buildSelectAll() {
        StringBuilder selector = new StringBuilder();
        selector.append(" SELECT ");
        selector.append(" * ");
        selector.append(buildFromClause());
        return selector.toString();
    }

    /**
     * Joins the union queries with INTERSECT, so a row must appear in every per-filter SELECT and
     * in the final unfiltered one.
     */
    public String buildUnionSql() {
        StringBuilder builder = new StringBuilder();

        boolean foundOne = false;
        String[] queries = getUnionQueries();
        for (String query : queries) {
            if (foundOne) {
                builder.append(" INTERSECT ");
            }
            foundOne = true;
            builder.append(query);
        }
        return builder.toString();
    }

    public String getWhereClause() {
        return whereClause;
    }

    public String getOrderBy() {
        return orderBy;
    }

    public String getFilterWhere() {
        return filterWhere;
    }

    public String getCountColumns() {
        return countColumns;
    }

    /**
     * Unlike the no-arg constructor, this ignores defaultRootEnabled and uses the given value.
     */
    public QueryBuilder(boolean rootRecEnabled) {
        this.rootRecEnabled = rootRecEnabled;
    }

    public static void debugLog(String comment, String info, String[] args) {
        // Does Nothing
    }
}
