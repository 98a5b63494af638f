package com.garvalio.pdf;

import java.util.ArrayList;
import java.util.List;

import com.garvalio.form.DialogActions;

/**
 * The page tree: the /Pages object and the pages made so far.
 */
public class PdfDocument {
    private final PdfFile file;
    private final int pageWidth;
    private final int pageHeight;
    private final PdfRootObject root;
    private final List<PdfContentStream> pages = new ArrayList<PdfContentStream>();

    /**
     * @param pageWidth page width in points
     * @param pageHeight page height in points
     */
    public PdfDocument(PdfFile file, int pageWidth, int pageHeight) {
        this.file = file;
        this.pageWidth = pageWidth;
        this.pageHeight = pageHeight;
        root = file.createRoot(null, false);
        // /Kids and /Count are known only at the end.
        root.setDeferred(true);
        file.setDocument(this);
    }

    public PdfRootObject getRoot() {
        return root;
    }

    public int getPageCount() {
        return pages.size();
    }

    /**
     * Adds a page and registers its content stream with the file; the page object itself is
     * registered by the caller.
     *
     * @param height page height in points, 0 or less for the document's height
     */
    public PdfContentStream createPage(int height, int index) {
        PdfContentStream page = new PdfContentStream(file, index, pageWidth, height > 0 ? height : pageHeight);
        pages.add(page);
        return page;
    }

    public PdfContentStream getPage(int index) {
        return pages.get(index);
    }

    /**
     * Brings the page tree and the page dictionaries up to date. Can be called any number of
     * times.
     */
    public void prepare(DialogActions progress) {
        StringBuilder kids = new StringBuilder();
        for (PdfContentStream page : pages) {
            if (kids.length() > 0) {
                kids.append(' ');
            }
            kids.append(page.getObject().getReference());
            page.prepare(root.getReference());
        }
        root.setContent("  /Type /Pages\n  /Kids [" + kids + "]\n  /Count " + pages.size() + "\n");
    }

    /**
     * Closes the clips still open on every page, before the last write.
     */
    void closePages() {
        for (PdfContentStream page : pages) {
            page.closeClips();
        }
    }
}
