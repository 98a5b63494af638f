package com.garvalio.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;

import com.garvalio.form.NoOpDialogControls;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The PDF writer (issue 17): the file it finishes must be readable, that is its cross-reference
 * table must point at every object and every stream must have its true length.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfWriterTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private static Bitmap red() {
    Bitmap bitmap = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.RED);
    return bitmap;
  }

  /** Reads the file back and checks startxref, every xref offset and every stream length. */
  private static String checkStructure(File file) throws Exception {
    String pdf = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(pdf.startsWith("%PDF-1.4\n"));
    assertTrue(pdf.endsWith("%%EOF\n"));

    Matcher start = Pattern.compile("startxref\n(\\d+)\n%%EOF\n$").matcher(pdf);
    assertTrue("no startxref", start.find());
    int xref = Integer.parseInt(start.group(1));
    Matcher head = Pattern.compile("xref\r\n0 (\\d+)\r\n").matcher(pdf);
    assertTrue("startxref does not point at the xref table", head.find(xref) && head.start() == xref);
    int count = Integer.parseInt(head.group(1));
    int entry = head.end();
    assertEquals("0000000000 65535 f\r\n", pdf.substring(entry, entry + 20));
    for (int n = 1; n < count; n++) {
      String line = pdf.substring(entry + 20 * n, entry + 20 * (n + 1));
      assertTrue(line, line.matches("\\d{10} 00000 n\r\n"));
      int offset = Integer.parseInt(line.substring(0, 10));
      assertTrue("object " + n + " is not at " + offset, pdf.startsWith(n + " 0 obj\n", offset));
    }
    assertTrue(pdf.contains("/Size " + count));

    Matcher stream = Pattern.compile("/Length (\\d+)\n>>\nstream\n").matcher(pdf);
    while (stream.find()) {
      int end = stream.end() + Integer.parseInt(stream.group(1));
      assertTrue("wrong stream length", pdf.startsWith("\nendstream\nendobj\n", end));
    }
    return pdf;
  }

  @Test
  public void pageWithTextLineAndImageHasRightOffsets() throws Exception {
    File file = new File(context.getFilesDir(), "page.pdf");
    PdfWriter writer = new PdfWriter(context, 612, 792, 25);
    writer.selectPage(0, "Type1", "Helvetica", 0, false, null);
    writer.open(file);
    writer.drawText(new Rect(30, 30, 500, 60), Color.BLACK, "Caf\u00e9 (open) a\\b");
    writer.drawLine(30, 80, 500, 80, 1f, Color.BLUE);
    writer.drawImage(new Rect(30, 100, 130, 150), null, false, 20, 10, (element, format, flag) -> red());
    // Text beyond Latin-1 cannot use the page font; it goes in as a second image.
    writer.drawText(new Rect(30, 200, 300, 230), Color.BLACK, "\u4e2d\u6587");
    writer.finish(new NoOpDialogControls());

    String pdf = checkStructure(file);
    assertTrue(pdf.contains("(Caf\u00e9 \\(open\\) a\\\\b) Tj"));
    assertTrue(pdf.contains("/Subtype /Image"));
    assertTrue(pdf.contains("/Im0 Do") && pdf.contains("/Im1 Do"));
    assertTrue(pdf.contains("/BaseFont /Helvetica /Encoding /WinAnsiEncoding"));
    assertTrue(pdf.contains("/Count 1"));
  }

  /**
   * Long reports flush finished pages while writing; drawing again on a flushed page must still
   * give a valid file with both pages.
   */
  @Test
  public void flushedPagesStayValid() throws Exception {
    File file = new File(context.getFilesDir(), "pages.pdf");
    NoOpDialogControls progress = new NoOpDialogControls();
    PdfWriter writer = new PdfWriter(context, 612, 792, 25);
    writer.selectPage(0, "Type1", "Helvetica", 0, false, null);
    writer.open(file);
    writer.drawText(new Rect(30, 30, 500, 60), Color.BLACK, "first");
    writer.selectPage(1, "Type1", "Helvetica", 0, true, progress);
    writer.drawText(new Rect(30, 30, 500, 60), Color.BLACK, "second");
    writer.pushPage();
    writer.selectPage(0, "Type1", "Helvetica", 0, false, progress);
    writer.drawLine(30, 700, 500, 700, 1f, Color.BLACK);
    writer.popPage();
    writer.finish(progress);

    String pdf = checkStructure(file);
    assertTrue(pdf.contains("/Count 2"));
    assertTrue(pdf.contains("(first) Tj") && pdf.contains("(second) Tj"));
    assertTrue("page 1 lost its late drawing", Pattern.compile("/Contents \\[\\d+ 0 R \\d+ 0 R\\]").matcher(pdf).find());
  }
}
