/*
 * Builds a PDF cross-reference section: a header with the first object number and the entry count,
 * then one fixed-width line per entry in the order entries were added. reset always starts the
 * list with the free entry for object 0 at generation 65535, so real objects follow from the
 * second line. The start number is 0 after reset and can be changed with setStartNumber before
 * write.
 */
package com.garvalio.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import com.garvalio.form.DialogActions;

public class PdfXrefTable extends PdfXrefBase {
    private int startNumber;

    public PdfXrefTable() {
        reset();
    }

    @Override
    public void reset(){
        super.reset();
        addEntry(0, 65535, false);
        startNumber = 0;
    }

    public void addEntry( int filePos, int gen, boolean inUse ){
        StringBuilder sb = new StringBuilder();
        // The offset is padded to ten digits and the generation to five; for example, offset 1234
        // at generation 0 in use gives 0000001234 00000 n.
        sb.append(String.format(Locale.US, "%010d", filePos));
        sb.append(" ");
        sb.append(String.format(Locale.US, "%05d", gen));
        // Each entry is exactly 20 bytes: the two-byte end of line follows the type letter.
        if( inUse ){
            sb.append(" n");
        }
        else
            sb.append(" f");
        sb.append( "\r\n");
        entries.add(sb.toString());
    }

    public void setStartNumber(int startNumber) {
        this.startNumber = startNumber;
    }

    public int write(PdfWriter writer, OutputStream out,
                     DialogActions progress) throws IOException {
        int bytes = 0;
        bytes += PdfFile.writeText(out, "xref");
        bytes += PdfFile.writeText(out, "\r\n");
        bytes += PdfFile.writeNumber(out, startNumber);
        bytes += PdfFile.writeText(out, " ");
        bytes += PdfFile.writeNumber(out, entries.size());
        bytes += PdfFile.writeText(out, "\r\n");
        bytes += writeEntries(out);
        return bytes;
    }
}
