package com.garvalio.pdf;

import android.graphics.Rect;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One page: its dictionary object, its resources and its content. Content written out by a
 * flush is continued in a new stream object, so a page can be drawn on after a flush; the page
 * lists all its streams in /Contents.
 */
public class PdfContentStream {
    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    private final PdfFile file;
    private final int index;
    private final int width;
    private final int height;
    private final PdfRootObject page;
    private final List<PdfRootObject> streams = new ArrayList<PdfRootObject>();
    private String font = "";
    private final StringBuilder images = new StringBuilder();
    /** Clips (q) not yet closed by endElement (Q). */
    private int clipDepth;

    PdfContentStream(PdfFile file, int index, int width, int height) {
        this.file = file;
        this.index = index;
        this.width = width;
        this.height = height;
        page = file.createRoot(null, false);
        // The resources and /Contents are final only at the end.
        page.setDeferred(true);
        addStream();
    }

    private PdfRootObject addStream() {
        PdfRootObject stream = file.createRoot(null, true);
        file.addObject(stream);
        streams.add(stream);
        return stream;
    }

    public void setFont(String subtype, String baseFont, String encoding) {
        font = "/F1 << /Type /Font /Subtype /" + subtype + " /BaseFont /" + baseFont + " /Encoding /" + encoding + " >>";
    }

    public PdfRootObject getObject() {
        return page;
    }

    public void appendRaw(String s) {
        PdfRootObject stream = streams.get(streams.size() - 1);
        if (stream.isWritten()) {
            stream = addStream();
        }
        stream.appendData(s.getBytes(LATIN1));
    }

    public void appendText(int x, int y, int size, String escaped, String matrix) {
        appendRaw("BT\n/F1 " + size + " Tf\n" + matrix + " " + x + " " + y + " Tm\n(" + escaped + ") Tj\nET\n");
    }

    public void appendRect(int x, int y, int w, int h) {
        appendRaw(x + " " + y + " " + w + " " + h + " re\nS\n");
    }

    public void appendLine(int x1, int y1, int x2, int y2) {
        appendRaw(x1 + " " + y1 + " m\n" + x2 + " " + y2 + " l\nS\n");
    }

    /**
     * Saves the graphics state and clips to the rect until endElement.
     */
    public void appendClipRect(int x, int y, int w, int h) {
        appendRaw("q\n" + x + " " + y + " " + w + " " + h + " re\nW\nn\n");
        clipDepth++;
    }

    public void endElement() {
        if (clipDepth > 0) {
            appendRaw("Q\n");
            clipDepth--;
        }
    }

    void closeClips() {
        while (clipDepth > 0) {
            endElement();
        }
    }

    /**
     * Draws the image into r, given in page space (top is the upper edge). The matrix "a b c d"
     * is applied to the image scaled to the rect.
     */
    public void appendImage(Rect r, BitmapElement image, String matrix) {
        images.append(" /").append(image.getName()).append(' ').append(image.getObject().getReference());
        String[] m = matrix.split(" ");
        int w = r.width();
        int h = r.top - r.bottom;
        appendRaw(String.format(Locale.US, "q\n%s %s %s %s %d %d cm\n/%s Do\nQ\n",
                num(m[0], w), num(m[1], w), num(m[2], h), num(m[3], h), r.left, r.bottom, image.getName()));
    }

    private static String num(String factor, int size) {
        return String.format(Locale.US, "%.2f", Float.parseFloat(factor) * size);
    }

    /**
     * The index of this page in the document.
     */
    public int getY() {
        return index;
    }

    void prepare(String parentReference) {
        StringBuilder contents = new StringBuilder();
        for (PdfRootObject stream : streams) {
            if (contents.length() > 0) {
                contents.append(' ');
            }
            contents.append(stream.getReference());
        }
        page.setContent("  /Type /Page\n"
                + "  /Parent " + parentReference + "\n"
                + "  /MediaBox [0 0 " + width + " " + height + "]\n"
                + "  /Resources << /Font << " + font + " >> /XObject <<" + images + " >> /ProcSet [/PDF /Text /ImageC] >>\n"
                + "  /Contents [" + contents + "]\n");
    }
}
