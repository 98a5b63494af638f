/*
 * Writes the PDF trailer: a dictionary with the object count, a root reference to object 1 and a
 * file identifier, followed by the startxref offset and the end-of-file marker. setSize and
 * setStartXref must run before write. Every write appends the entries again to the same
 * dictionary, so reset must come between two writes.
 */
package com.garvalio.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import com.garvalio.ApplicationHolder;
import com.garvalio.ScannerView;
import com.garvalio.form.DialogActions;

public class PdfTrailer extends PdfObject {
    private PdfDictionary dict;
    private int startXref;
    private int size;
    /**
     * Fixed at construction: derived from the key "Trailer" when the app reports it is localized,
     * otherwise generated; it fills both halves of /ID.
     */
    private final String fileId;

    public PdfTrailer() {
        reset();
        ScannerView app = (ScannerView) ApplicationHolder.getApplication();
        if( app.isLocalized() ){
            fileId = PdfIds.fromKey("Trailer");
        }
        else {
            fileId = PdfIds.generate();
        }
    }

    private void writeTrailerEntries(){
        dict.addEntry(String.format(Locale.US, "  /Size %d", size));
        dict.endEntry();
        dict.addRaw("  /Root 1 0 R");
        dict.endEntry();
        dict.addRaw("  /ID [<" + fileId + "> <" + fileId + ">]");
        dict.endEntry();
    }

    public void reset(){
        startXref = 0;
        dict = new PdfDictionary( "<<", ">>", true, false);
    }

    public void setStartXref( int startXref ) {
        this.startXref = startXref;
    }

    public void setSize( int size ){
        this.size = size;
    }

    public int write(PdfWriter writer, OutputStream out, DialogActions progress) throws IOException {
        int bytes = 0;
        writeTrailerEntries();
        bytes += PdfFile.writeText(out, "trailer\n");
        bytes += dict.write(writer, out, progress);
        bytes += PdfFile.writeText(out, "startxref\n");
        bytes += PdfFile.writeNumber(out, startXref);
        bytes += PdfFile.writeText(out, "\n");
        bytes += PdfFile.writeText(out, "%%EOF\n");
        return bytes;
    }
}
