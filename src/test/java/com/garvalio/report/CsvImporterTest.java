package com.garvalio.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.garvalio.adapters.CursorListAdapter;
import com.garvalio.common.BufferedFileReader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * CSV import (issue 17) as ImportAct runs it: open reads the byte order mark and the header,
 * buildRecordIndex stores where each record starts, readRecord parses one record.
 */
@RunWith(RobolectricTestRunner.class)
public class CsvImporterTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private File write(byte[] bom, String text, String charset) throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    bytes.write(bom);
    bytes.write(text.getBytes(charset));
    File file = new File(context.getFilesDir(), "in.csv");
    Files.write(file.toPath(), bytes.toByteArray());
    return file;
  }

  /** The header names, then every record, read the way ImportAct reads them. */
  private List<List<String>> read(File file, ReportSeparator separator) throws Exception {
    CsvImporter importer = new CsvImporter(separator);
    assertTrue("not opened", importer.open(null, new BufferedFileReader(file), 0));
    List<List<String>> result = new ArrayList<>();
    List<String> header = new ArrayList<>();
    for (ReportColumn column : importer.getColumns()) {
      header.add(column.getColumnName());
    }
    result.add(header);
    CursorListAdapter index = new CursorListAdapter(null, importer, null, null, 0);
    importer.buildRecordIndex(context, index);
    CsvImporter.CharBufferPair pair = new CsvImporter.CharBufferPair();
    for (int i = 0; i < index.getCount(); i++) {
      ArrayList<String> values = new ArrayList<>();
      importer.readRecord(index.getItem(i), values, new StringBuilder(), pair);
      result.add(values);
    }
    importer.close();
    return result;
  }

  @Test
  public void eachByteOrderMarkGivesItsEncoding() throws Exception {
    String text = "Name;City\r\n\"Zo\u00eb; \"\"Z\"\"\";K\u00f6ln \u4e2d\r\nBob;Paris";
    List<List<String>> expected = Arrays.asList(Arrays.asList("Name", "City"),
        Arrays.asList("Zo\u00eb; \"Z\"", "K\u00f6ln \u4e2d"), Arrays.asList("Bob", "Paris"));
    assertEquals(expected, read(write(new byte[] {(byte) 0xEF, (byte) 0xBB, (byte) 0xBF}, text, "UTF-8"),
        ReportSeparator.SemiColon));
    assertEquals(expected, read(write(new byte[] {(byte) 0xFE, (byte) 0xFF}, text, "UTF-16BE"),
        ReportSeparator.SemiColon));
    assertEquals(expected, read(write(new byte[] {(byte) 0xFF, (byte) 0xFE}, text, "UTF-16LE"),
        ReportSeparator.SemiColon));
  }

  /** Without a byte order mark the file is read as UTF-8, of which ASCII is a part. */
  @Test
  public void withoutByteOrderMarkTheTextIsUtf8() throws Exception {
    String text = "Name\tCity\nAnn\tOslo, North\n\nZo\u00eb\tRome\n";
    assertEquals(Arrays.asList(Arrays.asList("Name", "City"), Arrays.asList("Ann", "Oslo, North"),
        Arrays.asList("Zo\u00eb", "Rome")), read(write(new byte[0], text, "UTF-8"), ReportSeparator.Tab));
  }

  /** Blank header names are dropped and repeated ones numbered. */
  @Test
  public void headerNamesAreMadeUnique() throws Exception {
    List<String> header = read(write(new byte[0], "Name,,Name,City\r\n", "US-ASCII"), ReportSeparator.Comma).get(0);
    assertEquals(Arrays.asList("Name", "Name_1", "City"), header);
  }
}
