/*
 * Represents one group's slice of the adapter's flat row space: the rows returned by the group's
 * query, followed by groupItemCount break rows. Positions in [position, endPosition) belong to the
 * group. For example, position 10 with 4 records and 2 break items gives 10–13 as records and
 * 14–15 as break rows. For position 15, getGroupItem computes 15−10−4 = 1 and returns
 * breakFields[1]. The cursor is opened lazily and reopened by the next access after close.
 */
package com.garvalio.model.table;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garvalio.report.AggregateType;

public class GroupCursor {

    private final String query;
    private SQLiteDatabase database;
    private Cursor cursor;
    private final int position;
    private final int totalCount;
    private final int cursorCount;
    private final int endPosition;
    private int groupPosition;
    private int groupOffset;

    GroupCursor (SQLiteDatabase database, String query, Cursor groupRows, int position, int groupOffset, int groupItemCount) {
        this.database = database;
        this.query = query;
        this.groupPosition = groupRows.getPosition();
        this.position = position;
        Cursor pos = openCursor();
        this.cursorCount = pos.getCount();
        // A group whose query returns no rows gets totalCount 0, so containsPosition never matches
        // it and its break rows are dropped too.
        this.totalCount = cursorCount > 0 ? cursorCount + groupItemCount : 0;
        this.endPosition= this.position + this.totalCount;
        this.groupOffset = groupOffset;
    }




    /**
     * Synchronized so that concurrent callers share one rawQuery result instead of opening two.
     */
    private synchronized Cursor openCursor () {
        if (cursor == null) {
            cursor = database.rawQuery(query, null);
        }
        return cursor;
    }

    public synchronized void close () {
        cursor.close();
        // Clearing the field makes the next getCursor or findCursor rerun the query.
        cursor = null;
    }

    public Cursor getCursor (int pos) {
        Cursor curs =  openCursor();
        // Converts the flat position to a cursor row; break-row positions lie past the cursor's
        // end and fail here.
        if (! curs.moveToPosition(pos - position)) {
            throw new IllegalStateException ("TableViewAdapter.GroupCursor Invalid Position" + " pos=" + pos + " mPos=" + position + " cursorCount=" + cursorCount + " totalCount=" + totalCount);
        }
        return curs;
    }

    public Cursor findCursor (int pos) {
        Cursor curs =  openCursor();
        // Same mapping as getCursor, but a missing row, such as a break row, yields null instead
        // of an exception.
        if (! curs.moveToPosition(pos - position)) {
            return null;
        }
        return curs;
    }

    public int getGroupOffset() {
        return groupOffset;
    }

    public int getGroupPosition() {
        return groupPosition;
    }

    /** Returns 1 for a break row after the group's records, 0 for a record row. */
    public int getRowType(int pos) {
        int offset = pos - position;
        if (offset >= cursorCount) {
            return 1;
        }
        return 0;
    }

    public AggregateType getGroupItem(AggregateType[] breakFields, int pos) {
        if (breakFields != null) {
            // Offset within the break rows; only valid for positions where getRowType returns 1.
            int offset = pos - position - cursorCount;
            return breakFields[offset];
        }
        return null;
    }

    public boolean containsPosition(int pos) {
        return position <= pos && pos < endPosition;
    }

    @Override
    public String toString() {
        return "GroupCursor{" +
                "mCursorPos=" + ((cursor == null) ? "Closed" : cursor.getPosition()) +
                ", mPos=" + position +
                ", mCount=" + totalCount +
                ", mCursorCount=" + cursorCount +
                ", mGroupOffset=" + groupOffset +
                ", mGroupPosition=" + groupPosition +
                '}';
    }


}
