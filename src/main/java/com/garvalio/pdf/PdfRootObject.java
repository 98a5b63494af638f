package com.garvalio.pdf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import com.garvalio.form.DialogActions;

/**
 * A numbered (indirect) object of the file: a dictionary, or a dictionary followed by stream
 * data. The number is given by PdfFile.addObject, starting at 1.
 */
public class PdfRootObject extends PdfObject {
    private final boolean isStream;
    private String content;
    private ByteArrayOutputStream data;
    private int number;
    private int offset;
    private boolean written;
    /** Set for objects that can change until the end (page tree and pages). */
    private boolean deferred;

    PdfRootObject(String content, boolean isStream) {
        this.content = content == null ? "" : content;
        this.isStream = isStream;
        if (isStream) {
            data = new ByteArrayOutputStream();
        }
    }

    /**
     * The dictionary entries, each line ending with a line break; the delimiters are added when
     * written.
     */
    public void setContent(String body) {
        content = body;
    }

    public String getReference() {
        return number + " 0 R";
    }

    int getNumber() {
        return number;
    }

    void setNumber(int number) {
        this.number = number;
    }

    int getOffset() {
        return offset;
    }

    boolean isWritten() {
        return written;
    }

    void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    /**
     * False while the object may still change: deferred objects, and streams without data yet.
     */
    boolean isComplete() {
        return !deferred && (!isStream || data.size() > 0);
    }

    void appendData(byte[] bytes) {
        if (written) {
            throw new IllegalStateException("PDF object " + number + " already written");
        }
        data.write(bytes, 0, bytes.length);
    }

    /**
     * Writes the object at file offset filePos and returns the number of bytes written.
     */
    int write(int filePos, OutputStream out, DialogActions progress) throws IOException {
        offset = filePos;
        StringBuilder head = new StringBuilder();
        head.append(number).append(" 0 obj\n<<\n").append(content);
        if (isStream) {
            head.append("  /Length ").append(data.size()).append('\n');
        }
        head.append(">>\n");
        int bytes;
        if (isStream) {
            head.append("stream\n");
            bytes = PdfFile.writeText(out, head.toString());
            data.writeTo(out);
            bytes += data.size();
            bytes += PdfFile.writeText(out, "\nendstream\n");
            // The data is not needed any more once written.
            data = null;
        } else {
            bytes = PdfFile.writeText(out, head.toString());
        }
        bytes += PdfFile.writeText(out, "endobj\n");
        written = true;
        return bytes;
    }
}
