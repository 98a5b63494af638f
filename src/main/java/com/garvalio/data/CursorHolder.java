/*
 * Wraps one lazily opened SQLite cursor built from a QueryBuilder, together with a database
 * session taken from GroupAccess when the holder is constructed, so the same query can be closed
 * and run again. Callers share a holder through reference counting: the count starts at 1, acquire
 * adds a reference, and release drops one, closing the cached cursor and the session when the
 * count reaches zero. getCursor, getCount2, moveTo and getFirstLong all read through the one
 * cached cursor. queryData, queryPage and queryFiltered run a fresh query on each call and hand
 * the caller a cursor to close. reset and closeCursor discard the cached cursor so the next read
 * reruns the query.
 */
package com.garvalio.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.garvalio.report.ReportColumn;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/*

Cursor holders hold a Cursor for a default sql that creates them.
 Allows the cursor to be reopened. A Database handle is held open while in use
 Ref Counting determines when the Database handle can be released

*/

public class CursorHolder{
    /**
     * Swapped by reset. Null for the empty holder, whose getCount2 returns 0 without touching it.
     */
    private QueryBuilder sqlSource;
    final private DbSession dbHandle;
    private final boolean emptyHolder;
    private final String label;

    /**
     * The session is opened before anything else. A selectionArg of -1 means the query has no
     * bound parameter.
     */
    CursorHolder( GroupAccess groupAccess, QueryBuilder source, long selectionArg, String label){
        DbSession dbSession = groupAccess.getFormAccess("CursorHolder("+label+" "+hashCode()+")");
        sqlSource = source;
        dbHandle = dbSession;
        emptyHolder = false;
        this.label = label;
        setSelectionArg(selectionArg);
    }
    public SQLiteDatabase getDatabase() {
        return dbHandle.getDb();
    }

    // This is when a CursorHolder is used to hold a empty query
    CursorHolder( GroupAccess groupAccess, String label){
        DbSession dbSession = groupAccess.getFormAccess( "CursorHolder("+label+" "+hashCode()+")");
        sqlSource = null;
        emptyHolder = true;
        this.label = label;
        dbHandle = dbSession;
    }

    /**
     * Turns the id into the single bound argument for the query's placeholder, so 42 becomes
     * {"42"}; -1 gives null, so rawQuery binds nothing.
     */
    private void setSelectionArg(long selectionArg) {
        if ( selectionArg != -1 ){
            selectionArgs = new String[1];
            selectionArgs[0] =  String.valueOf(selectionArg);
        } else {
            selectionArgs = null;
        }
    }

    /**
     * Starts at 1 for the creator's reference, so a holder that is never acquired is freed by a
     * single release.
     */
    private final AtomicInteger refCount = new AtomicInteger(1);

    public int acquire(){ // acquire a reference until release
        refCount.incrementAndGet();
        return refCount.get();
    }
    /**
     * Returns true only for the call that takes the count to zero, after which the cursor and the
     * session are released. Further releases push the count below zero and return false.
     */
    public synchronized boolean release(){
        if ( refCount.decrementAndGet() == 0){
            // if cursor not freed using close( "description" ), free using the release one
            if ( cursor != null ){
                cursor.close();
                cursor = null;
            }

            if ( dbHandle.owner != null )
                dbHandle.close("CursorHolder.close()");
            return true;
        }
        refCount.get();
        return false;
    }

    /**
     * -1 means not yet counted; closeCursor sets it back to -1 so a rerun query is counted afresh.
     */
    private int cachedCount = -1;

    private String [] selectionArgs;
    private Cursor cursor;

    /**
     * Runs the builder's select-all SQL with no arguments and returns a new cursor that is not
     * cached here, so the caller must close it.
     */
    public Cursor queryData(){
        String sql = sqlSource.buildSelectAll();
        return dbHandle.getDb().rawQuery(sql,null);
    }

    /**
     * The count columns are joined directly onto the from clause, so the from clause string must
     * supply the FROM keyword; the returned cursor is the caller's to close.
     */
    public Cursor queryPage() {
        String pageQuery = sqlSource.getCountColumns();
        String fromStatement = sqlSource.buildFromClause();
        return dbHandle.getDb().rawQuery( " SELECT "+pageQuery+fromStatement, null );
    }

    /**
     * Wraps the union SQL as a subquery, giving " SELECT <count> FROM (<union>) WHERE
     * <where><group suffix>". WHERE is added only when the builder has a where clause, and null is
     * returned without querying when the count query is empty.
     */
    public Cursor queryFiltered() {
        Cursor result = null;
        String countQuery = sqlSource.getCountQuery();
        if ( !TextUtils.isEmpty(countQuery)){
            StringBuilder sb = new StringBuilder();
            sb.append(" SELECT ").append(countQuery).append(" FROM ");
            sb.append('(');
                sb.append(sqlSource.buildUnionSql());
            sb.append(')');

            if (!TextUtils.isEmpty(sqlSource.getWhereClause())) {
                sb.append(" WHERE ");
                sb.append(sqlSource.getWhereClause());
            }
            sb.append(sqlSource.getGroupSuffix());

            result = dbHandle.getDb().rawQuery(sb.toString(), null);
        }
        return result;
    }

    /**
     * Empty holders report 0 without running a query. Otherwise this opens the shared cursor and
     * keeps its row count until closeCursor or reset clears it.
     */
    public int getCount2() {
        if ( cachedCount == -1 ) {
            if ( emptyHolder )
                return 0;
             cachedCount = getCursor("count").getCount();
        }
        return cachedCount;
    }

    /**
     * Runs at garbage collection: if the session still has a database, closes the cursor and the
     * session that release would have closed.
     */
    @Override
    protected void finalize() throws Throwable {
        if ( dbHandle.getDb() != null ){
            if ( cursor != null )
                cursor.close();
            dbHandle.close("CursorHolder.finalize()");
        }
        super.finalize();
    }

    /**
     * Runs getQuery with the selection arguments on first use, then returns the same cursor until
     * closeCursor, reset or the final release. debugLabel is not used.
     */
    public synchronized Cursor getCursor(String debugLabel){
        if ( cursor == null ){
            cursor = dbHandle.getDb().rawQuery(sqlSource.getQuery(), selectionArgs);
        }
        return cursor;
    }

    /**
     * Reads column 0 of the current row; a fresh Android cursor sits before the first row, so the
     * caller must move it first, for example with moveTo(0).
     */
    public long getFirstLong(String desc){
        Cursor c = getCursor(desc);
        return c.getLong(0);
    }

    /**
     * A holder counts as closed once its session has no database; CursorManager.logStatus uses
     * this to skip finished holders.
     */
    public boolean isClosed(){
        return dbHandle.getDb() == null;
    }

    /**
     * Builds " SELECT * FROM (<union>)", then the builder's WHERE clause, then whatever each
     * report column appends from the current row of dataCursor, then the order suffix. The string
     * is returned, not run.
     */
    public String buildFilteredSql(Cursor dataCursor, List<ReportColumn> reportFilters) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append(" SELECT ").append(" * ").append(" FROM ");
            queryBuilder.append('(');
            queryBuilder.append(sqlSource.buildUnionSql());
            queryBuilder.append(')');

        StringBuilder filter = new StringBuilder();
        if (!TextUtils.isEmpty(sqlSource.getWhereClause())) {
            filter.append(" WHERE ");
            filter.append(sqlSource.getWhereClause());
        }

        // iterate over the filter items
        for (ReportColumn rc : reportFilters) {
            rc.appendValue(dataCursor,filter);
        }
        queryBuilder.append(filter.toString());
        queryBuilder.append(sqlSource.getOrderSuffix());

        return queryBuilder.toString();
    }

    public boolean moveTo(int position) {
        Cursor c = getCursor("moveToPosition");
        return c.moveToPosition(position);
    }

    /**
     * The cached count is cleared too, since it belongs to the cursor being dropped.
     */
    public synchronized void closeCursor(String debugLabel){
        if ( cursor != null ) {
            cursor.close();
            cursor = null;
            cachedCount = -1;
        }
    }

    public void onPositionChanged(int position) {
    }

    /**
     * Closing first means the next getCursor runs the new builder's query with the new argument
     * instead of returning the old rows.
     */
    public void reset(QueryBuilder sqlSource, long selectionArg, String debugLabel) {
        closeCursor(debugLabel);
        this.sqlSource = sqlSource;
        setSelectionArg(selectionArg);
    }

    @Override
    public String toString() {
        return "CursorHolder Ref "+refCount.get()+"  "+label+"  "+hashCode();
    }
}
