package com.garvalio.pdf;

import java.io.IOException;
import java.io.OutputStream;

import com.garvalio.form.DialogActions;

/**
 * A direct dictionary written as text between its open and close delimiters. Entries are added
 * as they are, already indented by the caller.
 */
public class PdfDictionary extends PdfObject {
    private final String open;
    private final String close;
    private final boolean lineBreaks;
    private final StringBuilder body = new StringBuilder();

    /**
     * @param lineBreaks a line break follows the open and the close delimiter
     * @param stream not used: stream dictionaries are written by PdfRootObject
     */
    public PdfDictionary(String open, String close, boolean lineBreaks, boolean stream) {
        this.open = open;
        this.close = close;
        this.lineBreaks = lineBreaks;
    }

    public void addEntry(String text) {
        body.append(text);
    }

    public void addRaw(String text) {
        body.append(text);
    }

    public void endEntry() {
        body.append('\n');
    }

    public int write(PdfWriter writer, OutputStream out, DialogActions progress) throws IOException {
        String eol = lineBreaks ? "\n" : "";
        return PdfFile.writeText(out, open + eol + body + close + eol);
    }
}
