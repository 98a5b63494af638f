/*
 * Maps a range of global list indexes onto one cursor and renders highlighted text for its rows. A
 * section covers the indexes from offset to end-1, where end is offset plus the cursor's row
 * count. getItemId and highlight subtract offset to reach the cursor row, and they return -1 or
 * null for indexes outside that range. highlight reads column 1 through the DbFormat and gives
 * each search term a yellow background, matched either anywhere in the text or only at word
 * starts.
 */
package com.garvalio.adapters;

import android.database.Cursor;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;

import com.garvalio.entry.DbFormat;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class CursorSection {
    private Cursor cursor;
    private int offset;
    private int end;
    private DbFormat rowReader;
    public CursorSection(Cursor cursor, int offset, DbFormat rowReader) {
        this.cursor = cursor;
        this.offset = offset;
        // The row count is read once here and end stays fixed. Example: offset 5 and 3 rows give
        // end 8, so indexes 5, 6 and 7 map to rows 0, 1 and 2.
        this.end = offset + cursor.getCount();
        this.rowReader = rowReader;
    }

    /**
     * Closes the cursor and drops it; the section must not be queried afterwards.
     */
    public void close() {
        cursor.close();
        cursor = null;
    }

    public long getItemId(int index) {
        if (index >= offset && index < end) {
            if (cursor.moveToPosition(index - offset)) {
                // Column 0 holds the row id.
                return cursor.getLong(0);
            }
        }
        return -1L;
    }
    /**
     * Each term must be non-empty, because its first character is read before anything else.
     * Returns null when the index is outside this section, the row cannot be reached or column 1
     * is null.
     */
    public Spannable highlight(int index, List<String> terms) {
        if (index >= offset && index < end) {
            if (cursor.moveToPosition(index - offset)) {
                rowReader.loadColumn(null, cursor, 1);
                if (!rowReader.isNull()) {
                    // Start offsets that already carry a span, shared across all terms, so a later
                    // match at the same start is not painted again.
                    Set<Integer> found = new HashSet<>();
                    String orig = rowReader.getFormattedValue();
                    SpannableString colorText = new SpannableString(orig);
                    for (String term : terms) {
                        if (term.charAt(0) == '*') {
                            // '*' prefix: match the term anywhere in the text
                            term = term.substring(1);
                            if (term.isEmpty()) {
                                continue;
                            }
                            // The case-sensitive pass runs first. Example: in Banana the term an
                            // is found at 1, then the search from 2 finds 3, so the spans cover
                            // 1-3 and 3-5.
                            int start = orig.indexOf(term);
                            while (start >= 0) {
                                if (!found.contains(start)) {
                                    colorText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                            start, start + term.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    found.add(start);
                                }
                                start = orig.indexOf(term, start + 1);
                            }
                            // The second pass ignores case in the default locale and skips starts
                            // the exact pass already marked. orig stays lower-cased for the
                            // remaining terms; colorText keeps the original letters, so only
                            // matching is affected.
                            orig = orig.toLowerCase(Locale.getDefault());
                            term = term.toLowerCase(Locale.getDefault());
                            start = orig.indexOf(term);
                            while (start >= 0) {
                                if (!found.contains(start)) {
                                    colorText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                            start, start + term.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    found.add(start);
                                }
                                start = orig.indexOf(term, start + 1);
                            }
                        } else {
                            // otherwise match only at the start of a word
                            if (orig.startsWith(term)) {
                                colorText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                        0, term.length(),
                                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                found.add(0);
                            }
                            // A match right after a space is a word start, and the span begins
                            // after the space. Example: in Red Car the term Car is found as " Car"
                            // at 3 and spans 4-7.
                            String spaceTerm = " " + term;
                            int start = orig.indexOf(spaceTerm);
                            while (start >= 0) {
                                if (!found.contains(start+1)) {
                                    colorText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                            start+1, start + spaceTerm.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    found.add(start+1);
                                }
                                start = orig.indexOf(spaceTerm, start + 1);
                            }
                            // Repeats the word-start search ignoring case, so car also marks Car
                            // in Red Car.
                            orig = orig.toLowerCase(Locale.getDefault());
                            term = term.toLowerCase(Locale.getDefault());
                            spaceTerm = spaceTerm.toLowerCase(Locale.getDefault());
                            if (orig.startsWith(term)) {
                                if (!found.contains(0)) {
                                    colorText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                            0, term.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }
                            start = orig.indexOf(spaceTerm);
                            while (start >= 0) {
                                if (!found.contains(start+1)) {
                                    colorText.setSpan(new BackgroundColorSpan(Color.YELLOW),
                                            start+1, start + 1 + term.length(),
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                    found.add(start+1);
                                }
                                start = orig.indexOf(spaceTerm, start + 1);
                            }
                        }
                    }
                    return colorText;
                }
            }
        }
        return null;
    }
}
