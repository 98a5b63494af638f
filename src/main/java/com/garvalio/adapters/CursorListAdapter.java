/*
 * Feeds a list view with one RowView per row of a pointer query. loadCursor opens a FilePointerDb
 * on first use and replaces the cursor. getCount and getItem read that cursor, and getView moves
 * it to each position and has the CsvImporter fill the row from the shared file reader, keyed by
 * the row's column-0 value. The column subtitles, text buffer and label builder are built once and
 * reused for every row drawn. release closes the cursor, database and reader, and finalize calls
 * it as a last resort.
 */
package com.garvalio.adapters;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garvalio.common.BufferedFileReader;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.FilePointerDb;
import com.garvalio.report.CsvImporter;
import com.garvalio.report.ReportColumn;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.HorzScrollListView;
import com.garvalio.views.RowView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows one RowView per row of the pointer cursor. Column 0 of each row is the key handed to
 * the renderer.
 */
public class CursorListAdapter extends BaseAdapter {

    private final CsvImporter rowRenderer;
    private final HorzScrollListView listView;
    private final BtnRowView buttonRow;
    private final ReportColumn[] fieldDefs;
    /**
     * Opened lazily by loadCursor and kept open across reloads until release.
     */
    private FilePointerDb dataSource;
    private Cursor cursor;
    private BufferedFileReader reader;
    private CsvImporter.CharBufferPair labelBuilder = new CsvImporter.CharBufferPair();
    /**
     * Column subtitles in column order, gathered once in the constructor and passed to every
     * loadRow call.
     */
    private ArrayList<String> fieldNames = new ArrayList<String>();
    private StringBuilder textBuffer = new StringBuilder();

    public CursorListAdapter(HorzScrollListView listView, CsvImporter rowRenderer, BtnRowView buttonRow,
                             FormRenderer formRenderer, int ornamentWidth) {
        this.listView = listView;
        this.rowRenderer = rowRenderer;
        this.buttonRow = buttonRow;
        this.fieldDefs = rowRenderer.getColumns();
        int colCount = fieldDefs.length;
        for (int i = 0; i < colCount; i++) {
            fieldNames.add(fieldDefs[i].getSubtitle());
        }
        // The reader comes from the renderer; release closes it and drops the reference.
        reader = rowRenderer.getFile();
    }

    /**
     * Closes the cursor before the database it came from, then the reader, and swallows an
     * IOException from the reader. Each field is set to null, so a second call does nothing.
     */
    public void release() {
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ignored) {
            }
            reader = null;
        }
    }

    @Override
    public Long getItem(int position) {
        // Returns column 0 of the row as a boxed Long, or null when no cursor is loaded or the
        // position cannot be reached.
        if ((cursor != null) && cursor.moveToPosition(position))
            return cursor.getLong(0);
        return null;
    }

    public void loadCursor(Context context) {
        if (dataSource == null) {
            dataSource = new FilePointerDb(context);
            dataSource.ensureOpen();
        }
        // The previous cursor is closed before the new query replaces it, so repeated loads do not
        // leave cursors open.
        if (cursor != null) {
            cursor.close();
        }
        cursor = dataSource.queryPointers();
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    @Override
    public int getCount() {
        if (cursor == null)
            return 0;
        return cursor.getCount();
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, not the column-0 keys.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled views are assumed to be RowViews built here, because the cast below does
        // not check.
        if (convertView == null) {
            Context context = parent.getContext();
            RowView row = new RowView(context, fieldDefs, buttonRow, listView);
            convertView = row;
        }
        ArrayList<String> viewColors = new ArrayList<String>();
        // If the cursor cannot move to this position, the view is returned without being refilled.
        if (cursor.moveToPosition(position)) {
            RowView row = (RowView) convertView;
            // A fresh map per row, so values filled for one row do not carry into the next.
            HashMap<String, String> autoFillBuffer = new HashMap<String, String>();
            try {
                rowRenderer.loadRow(reader, row, cursor.getLong(0), autoFillBuffer, fieldNames, viewColors, textBuffer, labelBuilder);
                convertView.setTag(Long.valueOf(position));
                convertView.setVisibility(View.VISIBLE);
                row.requestLayout();
            } catch (IOException e) {
                Log.e("CursorListAdapter", "Could not read row " + position, e);
                convertView.setTag(null);
                convertView.setVisibility(View.INVISIBLE);
            }

        }
        return convertView;
    }
}
