/*
 * Draws report content into an in-memory PDF that is streamed to a file, turning rectangles given
 * in points and Android colors into content-stream operators on the selected page. The constructor
 * builds the catalog and page tree. A caller then calls open, picks a page with selectPage before
 * drawing, and draws text, lines, boxes and images, with y measured from the top and flipped for
 * PDF. flushDocument can write prepared objects early, and finish or writeDocument writes the rest
 * and closes the stream. markPageBreak, incrementPages and setPointsShift record layout changes
 * that takeWriteResult hands back.
 */
package com.garvalio.pdf;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.common.FontScale;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.common.TextWrapper;
import com.garvalio.data.CursorHolder;
import com.garvalio.dialogs2.ErrorCodeException;
import com.garvalio.entry.DbFormat;
import com.garvalio.form.DialogActions;
import com.garvalio.model.table.ReportAdapter;
import com.garvalio.views.FontStyle;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Stack;

/**
 * Generates PDF page content.
 * 0.0 is bottom left
 */
@SuppressWarnings("JavaDoc")
public class PdfWriter {
    public static final FontScale defaultFontSize = FontScale.FS_DEFAULT;
    private OutputStream out;
    private FileOutputStream fileOut;
    private File file;
    private ReportAdapter dbHelper;
    /**
     * Created lazily by markPageBreak, setPointsShift or incrementPages; it is null until one of
     * them runs and again after takeWriteResult.
     */
    WriteResult writeResult;
    private CursorHolder dataSource;

    private Context context;
    /** in points */
    private final int pageWidth, pageHeight, margin;
    /**
     * 72 divided by the display's horizontal dpi, for example 0.16 at 450 dpi; toPixels multiplies
     * by it and toPointValue divides by it, so toPointValue(160) gives 1000 there.
     */
    private float scale;
    private PdfFile pdfFile;
    private PdfDocument pages;
    private PdfRootObject catalog;
    /**
     * Target of every drawing call; it stays null until selectPage runs, so drawing before that
     * throws a NullPointerException.
     */
    private PdfContentStream currentPage;
    /**
     * pushPage saves currentPage and popPage restores it, so a caller can draw on another page and
     * come back; popPage without a matching push throws EmptyStackException.
     */
    private Stack<PdfContentStream> pageStack = new Stack<PdfContentStream>();

    private final HashMap<FontStyle,SpanMeasure> paintCache = new HashMap<FontStyle, SpanMeasure>();
    private int rowIndex = -1;
    /**
     * Set when an early flush fails, because flushDocument cannot throw; finish and writeDocument
     * check it and raise their error.
     */
    private boolean flushFailed;

    /**
     * @param pointPageWidth width of page in points
     * @param pointPageHeight height of page in points
     * @param pointMargin width of margin in points
     */
    public PdfWriter(Context  context, int pointPageWidth, int pointPageHeight, int pointMargin){
        BitmapElement.nextId = 0;

        this.context = context;
        this.scale = 72f/ context.getResources().getDisplayMetrics().xdpi;

        pageWidth = pointPageWidth;
        pageHeight = pointPageHeight;
        margin = pointMargin;
        // With a margin at least as tall as the page, getContentBottom would be zero or negative,
        // leaving no room for content.
        if( pageHeight <= margin ){
            throw new IllegalArgumentException("PDF Writer pageHeight "+pageHeight+" is smaller than margin "+margin);
        }
        initDocument();
    }

    /**
     * Builds a new Arial paint on each call, sized from the font scale at this writer's scale, so
     * measuring never alters the cached measures.
     */
    private TextPaint createPaint(FontScale fontScale){
        TextPaint textPaint = FontStyle.ARIAL.getPaint(context);
        textPaint.setTextSize(fontScale.getScale(scale));
        return textPaint;
    }

    /**
     * Uses codePointAt per index, so a surrogate pair's high half already yields a code point
     * above 255; any character beyond 255 makes the text render as an image.
     */
    private boolean hasNonLatin1(String value) {
        int length = value.length();
        for( int i=0; i<length; i++ ){
            int cp = value.codePointAt(i);
            if( cp > 255 ){
                return true;
            }
        }
        return false;
    }

    /**
     * The catalog is added first and the page tree root second; the catalog content is filled in
     * last because it needs the page tree root's reference.
     */
    private void initDocument() {
        pdfFile = new PdfFile();
        catalog = pdfFile.createRoot(null, false);
        pdfFile.addObject(catalog);
        pages = new PdfDocument(pdfFile, pageWidth, pageHeight);
        pdfFile.addObject(pages.getRoot());
        writeCatalog();
    }

    /**
     * Draws text with characters above 255 as a white-backed bitmap over the rect, sized by
     * toPointValue of its width and height; nothing is drawn if either truncates to zero or less.
     */
    private void drawTextAsImage(Rect rect, final float size, final int color, final String text) {
        int w =toPointValue(rect.width()), h = toPointValue(rect.height());
        if( w <= 0 || h <= 0 ){
            return;
        }
        drawImage(rect, null, false, w, h, new BitmapElement.BitmapRenderer() {
            @Override
            public Bitmap render(BitmapElement element, DbFormat fmt, boolean firstDrawing) {
                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setTextSize(size/ scale);
                textPaint.setColor(color);
                try {
                    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bitmap);
                    canvas.drawColor(Color.WHITE);
                    // Placing the baseline at minus the ascent puts the tops of the glyphs at the
                    // bitmap's top edge.
                    canvas.drawText(text, 0, -textPaint.ascent(), textPaint);
                    return bitmap;
                } catch (OutOfMemoryError e) {
                    return null;
                }
            }
        });
    }

    private void writeCatalog() {
        catalog.setContent(
                "  /Type /Catalog\n"
                        + "  /Pages " + pages.getRoot().getReference() + "\n"
        );
    }

    private void setFillColor(int color) {
        // Alpha is dropped and each channel is scaled to 0-1 for the rg fill operator; for example
        // 0xFF336699 writes 0.200 0.400 0.600 rg.
        float red = Color.red(color) / 255f, green = Color.green(color) / 255f, blue = Color.blue(color) / 255f;
        writeRaw(String.format(Locale.US, "%.3f %.3f %.3f rg\n", red, green, blue));
    }

    /**
     * Flips a top-down rect into PDF space: on an 842-point page, top 100 and height 50 become top
     * 742 and bottom 692.
     */
    private Rect flipRect(Rect rect) {
        int y =flipY(rect.top);
        return new Rect( rect.left, y, rect.right, y-rect.height());
    }


    private void drawBox( int left, int top, int width, int height ) {
        setLineWidth(0.5f);
        setStrokeColor(0xFFCCCCCC);
        // The height is negated so the rectangle runs downward from the flipped top, matching the
        // top-down rect the caller gave.
        currentPage.appendRect(left, flipY(top), width, -height);
    }

    private int flipY(int y){
        return pageHeight - y;
    }

    /**
     * Draws a single line of text at the top left of rect. Does not clip.
     *
     * @param rect bounds
     * @param fontScale text size
     * @param color text color
     * @param value text value
     * @return y below the line
     */
    private int drawTextLine(Rect rect, FontScale fontScale, int color, String value) {

        // Computed before any drawing, so an empty value still advances by one line height.
        int yAfterDraw = rect.top + lineHeight(fontScale);
        if( !TextUtils.isEmpty(value) ) {
            // Pages get their font with WinAnsiEncoding in selectPage, so text with characters
            // above 255 is drawn as a bitmap instead.
            if (hasNonLatin1(value)) {
                drawTextAsImage(rect, fontScale.getSize(), color, value);
            }
            else {
                int textSize = (int) fontScale.getSize();
                String escaped = escapeString(value);
                setFillColor(color);
                // The baseline sits one font size below the flipped top so the text hangs from the
                // rect's top; on an 842-point page, top 100 and size 10 give a baseline at 732.
                currentPage.appendText(rect.left, flipY(rect.top) - textSize, textSize, escaped, "1 0 0 1");
            }
        }
        return yAfterDraw;
    }

    /**
     * Backslashes are escaped first so the ones added before parentheses are not doubled again;
     * for example a\(b becomes a\\\(b.
     */
    private String escapeString(String value){
        if( value.contains("\\") ){
            value = value.replace("\\", "\\\\" );
        }
        if( value.contains("(") ){
            value = value.replace("(", "\\(" );
        }
        if( value.contains(")") ){
            value = value.replace(")", "\\)" );
        }
        return value;
    }

    /**
     * dbHelper wins over dataSource; the data source is used only when it can move to rowIndex,
     * otherwise null is returned.
     */
    Cursor getCursor() {
        if( rowIndex > -1 ){
            if( dbHelper != null )
                return dbHelper.getCursorAt(rowIndex);
            else if( dataSource != null && dataSource.moveTo(rowIndex)){
                return dataSource.getCursor("PDF");
            }
        }
        return null;
    }

    public int lineHeight( FontScale fontScale ){
        // This is 1.4 times the font size, truncated; size 12 gives 16.
        return (int) (fontScale.getSize()*1.4);
    }

    /**
     * The cache key ignores the font scale, so the first call's scale sets the measure's maximum
     * size at three times that scale; every call then applies its own scale to the shared measure.
     */
    public SpanMeasure getTextStyle(FontStyle fontStyle, FontScale fontScale) {
        SpanMeasure measure = paintCache.get(fontStyle);
        // This assumes same font in all paints and multiple of 3 is enough
        if( measure == null ){
            int maxSize = (int) (fontScale.getScale(scale)*3);
            measure = new TextPaintMeasure( context, fontStyle.getPaint(context), maxSize,
                    (int) (pageWidth/scale));
            paintCache.put(fontStyle, measure);
        }
        measure.applyTextScale(fontScale, scale);
        return measure;
    }

    /**
     * Flushes the buffer first so the channel position counts everything written so far; on an IO
     * error it prints the trace and returns 0.
     */
    public long getFilePosition() {
        try {
            out.flush();
            return fileOut.getChannel().position();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public int getContentBottom() {
        return pageHeight - margin;
    }

    public int getMargin() {
        return margin;
    }

    public Rect toPoints(Rect source) {
        return new Rect(
                toPointValue(source.left),
                toPointValue(source.top),
                toPointValue(source.right),
                toPointValue(source.bottom) );

    }

    public float getScale() {
        return scale;
    }

    public SQLiteDatabase getDatabase() {
        if( dbHelper != null ){
            return dbHelper.getDatabase();
        }
        if( dataSource != null ){
            return dataSource.getDatabase();
        }
        return null;
    }

    /**
     * Hands the result over and clears it, so each result is taken once; null means nothing was
     * recorded since the last take.
     */
    public WriteResult takeWriteResult(){
        WriteResult wr = writeResult;
        writeResult = null;
        return wr;
    }

    public void setLineWidth(float lineWidth) {
        writeRaw(String.format(Locale.US, "%f w\n", lineWidth));
    }

    public int getTextWidth(String text, FontScale fontScale) {
        return (int) (measureText2(text, fontScale) * scale);
    }

    public float measureText2( String text, FontScale fontScale ){
        TextPaint paint = createPaint(fontScale);
        return paint.measureText(text);
    }

    public int toPixels(int points) {
        return (int) (points * scale);
    }

    public int toPointValue(int pixels) {
        return (int) (pixels / scale);
    }

    public void popPage() {
        currentPage = pageStack.pop();
    }

    public void pushPage() {
        pageStack.push(currentPage);
    }

    public void finishElement() {
        currentPage.endElement();
    }

    /**
     * @param height - used only if new page is created
     */
    public void selectPage(int page, String fontStyle, String fontStandard, int height, boolean flushIfNew, DialogActions progress ) {
        // Flushing runs before any page is added here, so pages created by this call are not in
        // that flush.
        if( flushIfNew ) {
            flushDocument(progress);
        }
        // Creates every missing page up to the index, in order; with 2 pages, selecting page 4
        // creates pages 2, 3 and 4, each with the font and this height and each registered with
        // the file.
        while( this.pages.getPageCount() < page+1 ) {
            PdfContentStream newPage = pages.createPage(height, pages.getPageCount());
            newPage.setFont(fontStyle, fontStandard, "WinAnsiEncoding");
            pdfFile.addObject(newPage.getObject());
        }
        currentPage = pages.getPage(page);
    }

    public void setDataSource(CursorHolder dataSource) {
        this.dataSource = dataSource;
    }

    public void setRowIndex(int rowIndex) {
        this.rowIndex = rowIndex;
    }

    public void fillRect( Rect rect, float strokeWidth, int strokeColor ){
        setLineWidth(strokeWidth);
        setStrokeColor(strokeColor);
        currentPage.appendRect(rect.left, flipY(rect.top), rect.width(), -rect.height());
    }

    /**
     * This does no clipping
     */
    public void drawLine(int startX, int startY, int endX, int endY, float strokeWidth, int strokeColor) {
        setStrokeColor(strokeColor);
        setLineWidth(strokeWidth);
        currentPage.appendLine(startX, flipY(startY), endX, flipY(endY));
    }

    public void setFillColorRes(int fillColorRes) {
        setFillColor(context.getResources().getColor(fillColorRes));
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void setStrokeColor(int strokeColor) {
        float red = Color.red(strokeColor) / 255f, green = Color.green(strokeColor) / 255f, blue = Color.blue(strokeColor) / 255f;
        writeRaw( String.format(Locale.US,"%.3f %.3f %.3f RG\n", red, green, blue));
    }

    /**
     * createNewFile leaves an existing file in place, and FileOutputStream then truncates it; any
     * IO failure is reported as pdfError.
     */
    public void open(File pdfFile ) throws ErrorCodeException {
        try {
            this.file = pdfFile;
            this.file.createNewFile();
            try {
                this.fileOut = new FileOutputStream(this.file);
                this.out = new BufferedOutputStream(fileOut);
            } catch (FileNotFoundException e) {
                throw new ErrorCodeException(ResourceIds.pdfError);
            }
        } catch (IOException e) {
            throw new ErrorCodeException(ResourceIds.pdfError);
        }
    }

    public void clipRect(Rect rect) {
        currentPage.appendClipRect(rect.left, flipY(rect.top), rect.width(), -rect.height());
    }

    public void markPageBreak() {
        if( writeResult == null ){
            writeResult = new WriteResult();
        }
        writeResult.pageBreak = true;
    }

    public int drawText(Rect drawRect, int color, String value ) {
        return drawTextInRect(drawRect, 0, false, defaultFontSize, color, value );
    }

    public void setPointsShift(int y) {
        if( writeResult == null ){
            writeResult = new WriteResult();
        }
        writeResult.pointsShift = y;
    }

    /**
     * Empty text opens no clip and draws nothing, yet still returns one line height below the top
     * so layout advances.
     */
    public int drawTextInRect(Rect bounds, int indent, boolean rightward, FontScale fontScale, int fontColor, String text ) {
        if( !TextUtils.isEmpty(text) ) {
            clipRect(bounds);
            int yAfter = drawTextAligned(bounds, indent, rightward, fontScale, fontColor, text);
            finishElement();
            return yAfter;
        }
        else {
            return bounds.top + lineHeight(fontScale);
        }
    }

    public void setDbHelper(ReportAdapter dbHelper) {
        this.dbHelper = dbHelper;
    }

    public void drawThickLine(int startX, int startY, int endX, int endY, int color) {
        setStrokeColor(color);
        setLineWidth(0.5f);
        // Two half-point lines are drawn, one point above and one below the given path in PDF
        // space, forming a double line.
        currentPage.appendLine(startX, flipY(startY)+1, endX, flipY(endY)+1);
        currentPage.appendLine(startX, flipY(startY)-1, endX, flipY(endY)-1);
    }

    public void drawRectBorder(Rect bounds) {
        drawBox(bounds.left, bounds.top, bounds.width(), bounds.height());
    }

    /**
     * A flush that failed earlier makes this fail too, as reportError, and the stream is closed
     * whether or not writing succeeded; close errors are ignored.
     */
    public void writeDocument(DialogActions progress) throws ErrorCodeException {
        try {
            pages.prepare(progress);
            pdfFile.writeAll(this, getOutputStream(), progress);
            if( flushFailed ){
                throw new IOException("Flush failed");
            }
        } catch (IOException e) {
            throw new ErrorCodeException(ResourceIds.reportError);
        }
        finally {
            try {
                out.close();
            } catch (IOException e) {
            }
        }
    }

    public void drawHorizontalRule(int x, int endX, int y) {
        setLineWidth(0.5f);
        setStrokeColor(0xFFCCCCCC);
        currentPage.appendLine(x, flipY(y), endX, flipY(y));
    }

    /**
     * Each drawn line moves rect.top down a line height, changing the caller's rect; drawing stops
     * once no height is left, and finishElement closes the clip even for empty text.
     */
    public void drawWrappedText( Rect rect, String text, PdfStyle style ){
        clipRect(rect);
        if( !TextUtils.isEmpty(text) ){
            TextWrapper textWrapper = new TextWrapper(text);
            FontScale fontScale = style.getFontScale();
            SpanMeasure paint = getTextStyle(FontStyle.ARIAL, fontScale);
            int maxWidth = rect.width();
            // Areas wider than ten font sizes give up one font size of width; with size 10, width
            // 200 wraps at 190, while width 90 stays 90.
            if( maxWidth > fontScale.getSize() * 10 )
                maxWidth -= fontScale.getSize();
            paint.applyAtMost(toPointValue(maxWidth));

            textWrapper.layout(paint, 1000, TextWrapper.WrapType.NORMAL);
            int lineCount = textWrapper.getLineCount();
            for( int i=0; i<lineCount; i++ ){
                drawTextBlock( rect, style.getFontScale(), style.getColor(), textWrapper.getLine(i) );
                // The check follows the draw, so the line that uses up the height is still drawn,
                // held in by the clip.
                if( rect.height()<=0 ){
                    break;
                }
            }
        }
        finishElement();
    }

    public void drawUnderline(Rect rect, float strokeWidth, int strokeColor) {
        setStrokeColor(strokeColor);
        setLineWidth(strokeWidth);
        currentPage.appendLine(rect.left, flipY(rect.top), rect.right, flipY(rect.top));
    }

    public void drawImage(Rect drawRect, DbFormat format, boolean drawFrame, int w, int h, BitmapElement.BitmapRenderer renderer) {
        BitmapElement image = new BitmapElement( pdfFile, format, drawFrame, renderer, w,h );
        currentPage.appendImage(flipRect(drawRect), image, "1 0 0 1");
    }

    public void incrementPages() {
        if( writeResult == null ){
            writeResult = new WriteResult();
        }
        writeResult.pagesAdded++;
    }

    /**
     * Appends operators verbatim to the current page; the color and line-width helpers go through
     * it, so those settings land in the content in call order.
     */
    public void writeRaw(String data){
        currentPage.appendRaw(data);
    }

    public int drawSingleLine(Rect rect, int color, String value) {
        return drawTextLine(rect, defaultFontSize, color, value);
    }

    public int drawTextAligned( Rect bounds, int indent, boolean rightward, FontScale fontScale, int fontColor, String text ) {
        if( !TextUtils.isEmpty(text) ) {
            // Right alignment puts the text's right edge indent points inside bounds.right; with
            // right 500, indent 5 and width 40, the text starts at 455.
            int startLeft = rightward
                    ? bounds.right-(indent+getTextWidth(text, fontScale))
                    : bounds.left+indent;
            int left = bounds.left;
            // bounds is borrowed with a new left edge and restored after drawing, so the caller's
            // rect keeps its left.
            bounds.set( startLeft, bounds.top, bounds.right, bounds.bottom);
            int yAfter = drawTextLine( bounds, fontScale, fontColor, text );
            bounds.set( left, bounds.top, bounds.right, bounds.bottom);
            return yAfter;
        }
        return bounds.top+lineHeight(fontScale);
    }

    public int drawTextWithSize(Rect rect, FontScale fsSmall, int fontColor, String text) {
        return drawTextLine(rect, fsSmall, fontColor, text);
    }

    public void drawTextBlock(Rect rect, FontScale fontScale, int fontColor, String text) {
        int yAfter = drawTextLine(rect, fontScale, fontColor, text);
        rect.set( rect.left, yAfter, rect.right, rect.bottom );
    }

    public void drawVerticalRule( int top, int bottom, int x ){
        setLineWidth(0.5f);
        setStrokeColor(0xFFCCCCCC);
        currentPage.appendLine(x, flipY(top), x, flipY(bottom));
    }

    public static class WriteResult {
        public int pointsShift, pagesAdded;
        public boolean pageBreak;

        @Override
        public String toString() {
            return "WriteResult{" +
                    "mPointsShift=" + pointsShift +
                    ", mPagesAdded=" + pagesAdded +
                    ", mPageBreak=" + pageBreak +
                    '}';
        }
    }

    /**
     * Hides the progress, then writes the remaining objects and the trailer; any IO error, an
     * earlier failed flush included, closes the stream and raises pdfError, and out becomes null
     * only on success.
     */
    public void finish(DialogActions progress) throws ErrorCodeException {
        try {
            progress.hide();
            pages.prepare(progress);
            pdfFile.writeObjects(this, getOutputStream(), progress, true);
            pdfFile.writeTrailer(this, getOutputStream(), progress);
            if( flushFailed ){
                throw new IOException("Flush failed");
            }
            out.close();
            out = null;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                out.close();
            } catch (IOException ignored) {
            }
            throw new ErrorCodeException( ResourceIds.pdfError);
        }
    }

    /**
     * Writes out the objects prepared so far; does nothing without progress.
     */
    public void flushDocument(DialogActions progress) {
        // IO errors while flushing are printed and recorded, then reported by finish or
        // writeDocument.
        if( progress != null ) {
            pages.prepare(progress);
            try {
                pdfFile.writeObjects(this, getOutputStream(), progress, false);
            } catch (IOException e) {
                e.printStackTrace();
                flushFailed = true;
            }
        }
    }

    public Context getContext() {
        return context;
    }

    public int getCursorY() {
        return currentPage.getY();
    }
}
