package com.garvalio.pdf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.garvalio.entry.DbFormat;

import java.io.ByteArrayOutputStream;

/**
 * An image object of the file. The bitmap is rendered and compressed (JPEG) at once, because the
 * renderers read field values that the next record replaces.
 */
public class BitmapElement {
    /** Source of the resource names /Im0, /Im1, ... */
    public static int nextId;
    private final String name;
    private final PdfRootObject object;

    /**
     * @param format passed to the renderer; may be null
     * @param flag passed to the renderer as its third argument
     * @param w requested bitmap width in pixels, used by the renderer
     * @param h requested bitmap height in pixels, used by the renderer
     */
    public BitmapElement(PdfFile file, DbFormat format, boolean flag, BitmapRenderer renderer, int w, int h) {
        name = "Im" + nextId++;
        Bitmap bitmap = renderer.render(this, format, flag);
        // The page already refers to the image, so a failed render still gives one white pixel.
        int width = bitmap == null ? 1 : bitmap.getWidth();
        int height = bitmap == null ? 1 : bitmap.getHeight();
        // JPEG keeps no transparency: the bitmap is put on white first.
        Bitmap opaque = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(opaque);
        canvas.drawColor(Color.WHITE);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        opaque.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        opaque.recycle();
        object = file.createRoot("  /Type /XObject\n  /Subtype /Image\n"
                + "  /Width " + width + "\n  /Height " + height + "\n"
                + "  /ColorSpace /DeviceRGB\n  /BitsPerComponent 8\n  /Filter /DCTDecode\n", true);
        object.appendData(jpeg.toByteArray());
        file.addObject(object);
    }

    String getName() {
        return name;
    }

    PdfRootObject getObject() {
        return object;
    }

    public interface BitmapRenderer {
        Bitmap render(BitmapElement element, DbFormat format, boolean flag);
    }
}
