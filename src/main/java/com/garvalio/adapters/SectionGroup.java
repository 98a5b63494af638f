/*
 * Chains CursorSections into one titled group that occupies a run of global list positions.
 * addCursor stacks each cursor after the earlier ones in local indexes counted from 0. setStart
 * then places the group at a global position. getItemId and highlight turn a global index into a
 * local one and ask each section in turn until one answers.
 */
package com.garvalio.adapters;

import android.database.Cursor;
import android.text.Spannable;

import com.garvalio.entry.DbFormat;

import java.util.ArrayList;
import java.util.List;

public class SectionGroup {
    private String title;
    private int start;
    private int position;
    private int end;
    ArrayList<CursorSection> sections = new ArrayList<CursorSection>();
    private String label;
    private List<String> terms;
    public SectionGroup(String key, String label, List<String> terms) {
        this.terms = terms;
        title = key;
        this.label = label;
    }
    public void addCursor(Cursor cursor, DbFormat rowReader) {
        sections.add(new CursorSection(cursor, start, rowReader));
        // start holds the group's local size so far and becomes the next section's offset.
        start += cursor.getCount();
    }
    public void clear() {
        for (CursorSection section : sections)
            section.close();
        sections.clear();
    }
    /**
     * Call after all cursors are added, since end is fixed from the size at this point; the return
     * value is that size. Example: with cursors of 3 and 2 rows, setStart(10) covers positions 10
     * to 14 and returns 5, and index 12 reaches row 2 of the first section.
     */
    public int setStart(int position) {
        this.position = position;
        end = position + start;
        return start;
    }
    public String getTitle() {
        return title;
    }
    public long getItemId(int index) {
        index -= position;
        long result;
        for (CursorSection section : sections) {
            result = section.getItemId(index);
            if (result != -1L) {
                return result;
            }
        }
        return -1L;
    }

    public Spannable highlight(int index) {
        index -= position;
        Spannable result;
        for (CursorSection section : sections) {
           result = section.highlight(index, terms);
           if (result != null)
               return result;
        }
        return null;
    }

    @Override
    protected void finalize() throws Throwable {
        // clear empties the list, so a later clear closes nothing twice.
        clear();
        super.finalize();
    }

    public String getLabel() {
        return label;
    }

    public boolean contains(int position) {
        return ((position >= this.position) && (position < end));
    }

    public boolean isStart(int position) {
        return position == this.position;
    }
}
