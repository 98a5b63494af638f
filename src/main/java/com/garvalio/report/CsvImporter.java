/*
 * Reads a delimited text file through a BufferedFileReader in three stages. open detects the
 * encoding from a byte-order mark, parses the first record into uniquely named columns and builds
 * the ReportColumn array. buildRecordIndex then scans the rest of the file and stores each
 * record's start offset in a FilePointerDb. readRecord and loadRow later seek to a stored offset
 * and parse only that record. The reader, the detected encoding and the columns are instance state
 * shared by all stages, so open must succeed before any other read.
 */
package com.garvalio.report;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.adapters.CursorListAdapter;
import com.garvalio.common.BufferedFileReader;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FilePointerDb;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.views.ListTabView;
import com.garvalio.views.RowView;

import java.io.EOFException;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class CsvImporter {
    /**
     * Its matches method decides which characters act as the field separator.
     */
    private final ReportSeparator settings;
    private BufferedFileReader file;
    /**
     * Set by readEncoding. Every byte-level read below switches on it to decide how many bytes
     * make one code unit.
     */
    private EncodingType encoding;
    private ReportColumn[] columns;

    public CsvImporter(ReportSeparator s) {
        settings = s;
    }

    private static boolean hasColumnNamed(String name, ArrayList<FieldSpec> items)
    {
        for (FieldSpec sf : items)
            if (sf.getTitle().equals(name))
                return true;
        return false;
    }


    /**
     * Treats the first four bytes as a possible byte-order mark. With no mark the text is read as
     * ASCII from offset 0. Otherwise reading resumes just past the mark's length, so the mark
     * never reaches the header. Any IOException reports failure.
     */
    private boolean readEncoding() {
        try {
            file.seek(0);

            EncodingType bom = EncodingType.detectFrom(
                    file.readByte(),
                    file.readByte(),
                    file.readByte(),
                    file.readByte()
            );

            if (bom == null) {
                encoding = EncodingType.ASCII;
                file.seek(0);
            } else {
                encoding = bom;
                file.seek(bom.getBomLength());
            }

            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Synchronized on the importer so that one caller's seek and parse are not interleaved with
     * another's.
     */
    private synchronized void seekAndParse(BufferedFileReader file, long startPosition, ArrayList<String> result, StringBuilder col, CharBufferPair pair) throws IOException
    {
        file.seek(startPosition);
        parseRecord(file, result, col, pair);
    }

    private static String uniqueName(StringBuilder col, String sourceName, ArrayList<FieldSpec> items)
    {
        // col is only scratch space here and gets overwritten.
        String safeName = SailUtils.toSafeName(sourceName, col);
        col.setLength(0);
        col.append(safeName);

        int i = 1;
        // Appends _1, _2 and so on until no existing item has that title. If the safe name is Name
        // and both Name and Name_1 are taken, the result is Name_2.
        while (hasColumnNamed(col.toString(), items)) {
            col.setLength(0);
            col.append(safeName);
            col.append('_');
            col.append(i++);
        }
        return col.toString();
    }


    private void parseRecord(BufferedFileReader file, ArrayList<String> result, StringBuilder col, CharBufferPair pair)
    {
        // result and col are cleared first, so callers can reuse them for every record.
        result.clear();
        col.setLength(0);

        boolean inQuotes = false;
        boolean quoteEscaping = false;

        readRecordBytes(file, pair);

        // After readRecordBytes the position equals the number of bytes written. Rewinding and
        // limiting to it exposes exactly those bytes to decodeChars, and the buffer is cleared
        // afterwards for the next record.
        int end = pair.bytes.position();
        ((Buffer) pair.bytes).rewind();
        ((Buffer) pair.bytes).limit(end);

        encoding.decodeChars(pair);
        ((Buffer) pair.bytes).clear();

        if (pair.chars == null)
            return;  // no valid text

        ((Buffer) pair.chars).rewind();
        int charRemaining = pair.chars.limit();

        for (int i = 0; i < charRemaining; i++) {
            char c = pair.chars.get();

            // The previous character was a quote inside a quoted field. A second quote is kept as
            // one literal quote; any other character closes the quotes and is itself dropped,
            // ending the field if it is the separator. For example, "a""b",c gives a"b and c.
            if (quoteEscaping) {
                if (c == '"') {
                    col.append(c);
                } else {
                    // closing quote
                    if (settings.matches(c)) {
                        result.add(col.toString());
                        col.setLength(0);
                    }
                    inQuotes = false;
                }
                quoteEscaping = false;
                continue;
            }

            // A quote outside quotes opens a quoted run even in mid-field. Only a doubled quote
            // ever puts a quote character into the field.
            if (c == '"') {
                if (!inQuotes)
                    inQuotes = true;
                else
                    quoteEscaping = true;
                continue;
            }

            if (!settings.matches(c)) {
                col.append(c);
                continue;
            }

            // Separators inside quotes are kept as field text.
            if (!inQuotes) {
                result.add(col.toString());
                col.setLength(0);
            } else {
                col.append(c);
            }
        }

        // A trailing empty field is not added, so a,b, yields two values and an empty record
        // yields none.
        if (col.length() > 0) {
            result.add(col.toString());
        }

    }

    /**
     * Scans one record from the current position without decoding it and returns the offset where
     * the record began, leaving the reader just past its CR or LF. Leading LFs are skipped but
     * stay inside the returned span; this is how the next call passes over the LF of a CR LF pair.
     * Long.MAX_VALUE means no record is left, either because the file ended before any other unit
     * or because a read failed.
     */
    private long findRecordEnd()
    {
        long recordStart = 0;
        boolean isFirst = true;
        boolean quoteCheck = false;
        boolean inQuotes = false;
        boolean quoteEscaping = false;
        int b;
        try {
            recordStart = file.getPosition();

            while (true) {
                b = readUnsignedByte(file);

                // A quote inside quotes is settled only by the next unit. A second quote makes the
                // pair literal and that unit is skipped; anything else closes the quotes and is
                // handled normally below.
                if (quoteCheck) {
                    if (b == '"') {
                        // Doubled quote inside a quoted field
                        quoteEscaping = true;
                    } else {
                        inQuotes = false;
                    }
                    quoteCheck = false;
                }

                if (!quoteEscaping) {
                    switch (b) {
                        case '"':
                            if (!inQuotes)
                                inQuotes = true;
                            else
                                quoteCheck = true;
                            break;

                        case '\r':
                            if (!inQuotes) {
                                return recordStart;
                            }
                            break;

                        case '\n':
                            // Leading line feeds are skipped
                            if (isFirst)
                                continue;
                            if (!inQuotes) {
                                return recordStart;
                            }
                            break;
                    }
                } else {
                    quoteEscaping = false;
                }
                isFirst = false;
            }
        } catch (EOFException e) {
            // A last record with no line end still counts. Only a scan that saw nothing but
            // leading LFs signals the end.
            if (isFirst)
                recordStart = Long.MAX_VALUE;
            return recordStart;
        } catch (IOException e) {
            // Stop processing on read errors
            return Long.MAX_VALUE;
        }
    }

    /**
     * Returns one value for each code unit: a byte for UTF-8 and ASCII, the whole 16-bit unit for
     * UTF-16. This is enough to compare against '"', CR and LF. In UTF-8, bytes of multi-byte
     * sequences are all 0x80 or above, so they never match those.
     */
    private int readUnsignedByte(BufferedFileReader file) throws IOException
    {
        byte b1 = 0;
        byte b2 = 0;
        switch (encoding) {
            case UTF8:
            case ASCII:
                b1 = file.readByte();
                break;

            case UTF16_BE:
                b2 = file.readByte();
                b1 = file.readByte();
                break;

            case UTF16_LE:
                b1 = file.readByte();
                b2 = file.readByte();
                break;
        }
        // b1 is always the low byte and b2 the high byte, so big-endian UTF-16 reads b2 first.
        // Bytes 00 22 in that order give 0x22, the quote.
        return ((b2 & 0xFF) << 8) | (b1 & 0xFF);
    }

    /**
     * Reads units the same way as readUnsignedByte, but also stores the raw bytes in file order
     * into bytes for later decoding.
     */
    private int readByteInto(BufferedFileReader file, ByteBuffer bytes) throws IOException
    {
        byte b1 = 0;
        byte b2 = 0;
        switch (encoding) {
            case UTF8:
            case ASCII:
                b1 = file.readByte();
                bytes.put(b1);
                break;

            case UTF16_BE:
                b2 = file.readByte();
                bytes.put(b2);
                b1 = file.readByte();
                bytes.put(b1);
                break;

            case UTF16_LE:
                b1 = file.readByte();
                bytes.put(b1);
                b2 = file.readByte();
                bytes.put(b2);
                break;
        }
        return ((b2 & 0xFF) << 8) | (b1 & 0xFF);
    }


    /**
     * Expects the reader at the first record, where readEncoding leaves it. Afterwards the reader
     * sits just past that record, so later indexing starts at the first data row.
     */
    private ArrayList<FieldSpec> buildColumns(ArrayList<String> singleRow) {
        ArrayList<FieldSpec> items = new ArrayList<>();
        StringBuilder col = new StringBuilder();
        CharBufferPair bPair = new CharBufferPair();

        // Read in the first record
        parseRecord(file, singleRow, col, bPair);

        int itemNumber = 1;
        String sourceName;
        for (String s: singleRow) {
            sourceName = SailUtils.stripControlChars(col, s);

            // Empty headings are skipped and take no Col_ number, so the keys stay consecutive:
            // headings A, (empty), B get Col_1 and Col_2.
            if (TextUtils.isEmpty(sourceName))
                continue;

            String displayName = uniqueName(col, sourceName, items);

            items.add(new FieldSpec(sourceName, displayName, "Col_" + itemNumber++));
        }
        return items;
    }

    /**
     * Collects the raw bytes of one record into pair.bytes using the same quote rules as
     * findRecordEnd. It stops at the first unquoted CR or LF that follows some other unit. On any
     * read error, end of file included, it stops with whatever was gathered.
     */
    private void readRecordBytes(BufferedFileReader file, CharBufferPair pair)
    {
        if (pair.bytes != null)
            ((Buffer) pair.bytes).clear();

        boolean quoteCheck = false;
        boolean inQuotes = false;
        boolean quoteEscaping = false;
        boolean isFirst = true;
        int b = 0;

        try {
            while (true) {
                encoding.fillBytes(pair);

                b = readByteInto(file, pair.bytes);

                if (quoteCheck) {
                    if (b == '"') {
                        // Doubled quote inside a quoted field
                        quoteEscaping = true;
                    } else {
                        inQuotes = false;
                    }
                    quoteCheck = false;
                }

                if (!quoteEscaping) {
                    switch (b) {
                        case '"':
                            if (!inQuotes)
                                inQuotes = true;
                            else
                                quoteCheck = true;
                            break;

                        case '\r':
                            if (!inQuotes) {
                                encoding.endRecord(pair.bytes);
                                return;
                            }
                            break;

                        case '\n':
                            // A leading LF goes to endRecord like a terminator. The continue keeps
                            // isFirst set, so a run of them is passed over, including the LF left
                            // behind by a CR LF pair.
                            if (isFirst) {
                                encoding.endRecord(pair.bytes);
                                continue;
                            } else {
                                if (!inQuotes) {
                                    encoding.endRecord(pair.bytes);
                                    return;
                                }
                            }
                            break;
                    }
                } else {
                    quoteEscaping = false;
                }
                isFirst = false;
            }
        } catch (IOException e) {
            // Stop processing on read errors
        }
    }





    /******************************************************************************
     *                   P U B L I C   M E T H O D S
     */
    public void close()
    {
        // Errors from closing are ignored. The field is cleared either way, so a later readRecord
        // throws instead of reading.
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {
            }
            file = null;
        }
    }

    public ReportColumn[] getColumns()
    {
        return columns;
    }

    public BufferedFileReader getFile()
    {
        return this.file;
    }

    public void readRecord(long startPosition, ArrayList<String> result, StringBuilder col,
                  CharBufferPair pair) throws IOException
    {
        if (this.file == null)
            throw new IOException("File is null");

        seekAndParse(this.file, startPosition, result, col, pair);
    }

    public void loadRow(BufferedFileReader file, RowView row, long startPosition,
                  HashMap<String, String> workMap,
                  ArrayList<String> rowHeadings, ArrayList<String> values,
                  StringBuilder col, CharBufferPair pair) throws IOException
    {
        // Parse this record to get the values
        seekAndParse(file, startPosition, values, col, pair);

        // Headings and values are paired by position up to the shorter list. Extra values are
        // dropped, and headings without a value stay out of the map.
        workMap.clear();
        int rhSize = rowHeadings.size(), valSize = values.size();
        int size = Math.min(rhSize, valSize);
        for (int i = 0; i < size; i++)
            workMap.put(rowHeadings.get(i), values.get(i));

        row.setValues(workMap.entrySet());
    }

    public void buildRecordIndex(Context context, CursorListAdapter listAdapter)
    {
        // The first batch holds up to 50 offsets; after any full batch each batch holds up to
        // 5000. The array is sized for the larger batch and reused. With 120 records, 50 offsets
        // are stored, then 70, and the short second batch ends the scan.
        final int batchLimit1 = 50;
        final int batchLimit2 = 5000;
        long[] pointers = new long[batchLimit2];
        long result;
        int i, limit = batchLimit1;

        FilePointerDb pointerDb = new FilePointerDb(context);
        pointerDb.ensureOpen();
        // Offsets from any earlier scan are discarded before this one is stored.
        pointerDb.resetTable();

        while (true) {
            for (i = 0; i < limit; i++) {
                result = findRecordEnd();
                if (result == Long.MAX_VALUE)
                    break;
                pointers[i] = result;
            }

            // An empty batch happens when the previous batch was full and the file then ran out,
            // for example with exactly 50 records.
            if (i == 0) {
                listAdapter.loadCursor(context);
                break;
            } else {
                // The list is reloaded only when a batch comes back short or empty, which means the
                // scan reached the end.
                pointerDb.insertPointers(pointers, i);
            }

            // After a full batch, switch to the larger batch size
            if (i == limit) {
                limit = batchLimit2;
            } else {
                listAdapter.loadCursor(context);
                break;
            }
        }

        pointerDb.close();
    }

    public boolean open(ListTabView.ColumnMeasurer callerModel, BufferedFileReader file,
                             int flags)
    {
        this.file = file;

        if (!readEncoding()) {
            close();
            return false;
        }

        ArrayList<String> unused = new ArrayList<>();
        ArrayList<FieldSpec> importColumns = buildColumns(unused);
        // Fails when the header record holds no non-empty names.
        if (importColumns == null || importColumns.size() == 0) {
            close();
            return false;
        }

        int size = importColumns.size();
        columns = new ReportColumn[size];
        for (int i = 0; i < size; i++) {
            // Each column keeps its index within the list of kept headings.
            columns[i] = new FileEntryReportItem(importColumns.get(i), i);
        }
        return true;
    }

    /**
     * Scratch buffers passed between readRecordBytes, the encoding's decodeChars and parseRecord.
     * Callers own one and reuse it across records.
     */
    public static class CharBufferPair
    {
        public ByteBuffer bytes;
        public CharBuffer chars;
    }
}
