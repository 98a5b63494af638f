package com.garvalio.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds the preformatted lines of a cross-reference section, one per object.
 */
public abstract class PdfXrefBase extends PdfObject {
    protected final List<String> entries = new ArrayList<String>();

    public void reset() {
        entries.clear();
    }

    /**
     * Writes every entry as it is and returns the number of bytes written.
     */
    protected int writeEntries(OutputStream out) throws IOException {
        int bytes = 0;
        for (String entry : entries) {
            bytes += PdfFile.writeText(out, entry);
        }
        return bytes;
    }
}
