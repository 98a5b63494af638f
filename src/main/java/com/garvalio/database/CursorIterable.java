/*
 * Lets an Android Cursor be walked in a for-each loop. Each step moves the one shared cursor
 * forward and hands it out, and the cursor is closed once it passes the last row.
 */
package com.garvalio.database;

import android.database.Cursor;

import java.util.Iterator;

public class CursorIterable implements Iterable<Cursor> {
    private Cursor cursor;

    public CursorIterable(Cursor cursor) {
        this.cursor = cursor;
    }

    public int size() {
        return cursor.getCount();
    }

    @Override
    public Iterator<Cursor> iterator() {
        return CursorIterator.of( cursor );
    }

    static class CursorIterator implements Iterator<Cursor> {
        private final Cursor c;

        public CursorIterator(Cursor cursor) {
            this.c = cursor;
        }

        public static Iterator<Cursor> of(Cursor cursor) {
            return new CursorIterator( cursor );
        }

        // The cursor is moved in hasNext(); next() only hands it out.
        @Override
        public Cursor next() {
            return c;
        }

        @Override
        public boolean hasNext() {
            // Each call moves one row, so calling it twice without reading skips a row. At the end
            // it closes the cursor, and later calls return false.
            if (!c.isClosed()) {
                if ( c.moveToNext() ) {
                    return true;
                } else
                    c.close();
            }

            return false;
        }
    }
}
