package com.garvalio.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import com.garvalio.form.DialogActions;

/**
 * The objects of one PDF file and the bytes written for them so far. Objects may be written in
 * several parts (flushes); the cross-reference table and trailer are written last.
 */
public class PdfFile {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private final List<PdfRootObject> objects = new ArrayList<PdfRootObject>();
    private final PdfXrefTable xref = new PdfXrefTable();
    private final PdfTrailer trailer = new PdfTrailer();
    /** Bytes written so far, so the offset of the next object. */
    private int position;
    private PdfDocument document;

    public PdfRootObject createRoot(String content, boolean isStream) {
        return new PdfRootObject(content, isStream);
    }

    /**
     * Gives the object the next number (1, 2, 3, ...) unless it already has one.
     */
    public void addObject(PdfRootObject obj) {
        if (obj.getNumber() == 0) {
            objects.add(obj);
            obj.setNumber(objects.size());
        }
    }

    void setDocument(PdfDocument document) {
        this.document = document;
    }

    /**
     * Writes the header on the first call, then every object not yet written. Unless all is set,
     * objects that can still change (the page tree, the pages, empty content streams) are left
     * for a later call.
     *
     * @return the number of bytes written
     */
    public int writeObjects(PdfWriter writer, OutputStream out, DialogActions progress, boolean all) throws IOException {
        int start = position;
        if (position == 0) {
            // The second line holds bytes above 127, so the file is taken as binary.
            position += writeText(out, "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        }
        if (all && document != null) {
            document.closePages();
            document.prepare(progress);
        }
        for (PdfRootObject obj : objects) {
            if (!obj.isWritten() && (all || obj.isComplete())) {
                position += obj.write(position, out, progress);
            }
        }
        return position - start;
    }

    /**
     * Writes the cross-reference table for all objects and the trailer.
     *
     * @return the number of bytes written
     */
    public int writeTrailer(PdfWriter writer, OutputStream out, DialogActions progress) throws IOException {
        xref.reset();
        for (PdfRootObject obj : objects) {
            xref.addEntry(obj.getOffset(), 0, true);
        }
        xref.setStartNumber(0);
        int xrefOffset = position;
        int bytes = xref.write(writer, out, progress);
        trailer.reset();
        trailer.setSize(objects.size() + 1);
        trailer.setStartXref(xrefOffset);
        bytes += trailer.write(writer, out, progress);
        position += bytes;
        return bytes;
    }

    public void writeAll(PdfWriter writer, OutputStream out, DialogActions progress) throws IOException {
        writeObjects(writer, out, progress, true);
        writeTrailer(writer, out, progress);
    }

    /**
     * Writes the text one byte per char (ISO-8859-1) and returns the number of bytes.
     */
    public static int writeText(OutputStream out, String text) throws IOException {
        byte[] bytes = text.getBytes(LATIN1);
        out.write(bytes);
        return bytes.length;
    }

    public static int writeNumber(OutputStream out, int number) throws IOException {
        return writeText(out, Integer.toString(number));
    }
}
