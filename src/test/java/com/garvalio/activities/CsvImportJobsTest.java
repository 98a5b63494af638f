package com.garvalio.activities;

import static org.junit.Assert.assertEquals;

import com.garvalio.database.FormStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 28: a CSV file imported through the group screen's "Import file" and ImportAct. */
@RunWith(RobolectricTestRunner.class)
public class CsvImportJobsTest {
  final FormManageJobsTest screens = new FormManageJobsTest();

  @Before
  public void setUp() {
    screens.setUp();
  }

  @After
  public void tearDown() {
    screens.tearDown();
  }

  /** A UTF-8 file without a byte-order mark, as most editors save it: every row comes back as written. */
  @Test
  public void utf8FileWithoutMarkImportsEveryRowWhole() throws Exception {
    screens.importCsv("City,Person,Note,Qty\nOslo,Ann,tea,2\nZ\u00fcrich,\u00c5se,cr\u00e8me br\u00fbl\u00e9e,5\n", null, false);
    assertEquals("Oslo;Z\u00fcrich;", importedRows("City"));
    assertEquals("Ann;\u00c5se;", importedRows("Person"));
    assertEquals("tea;cr\u00e8me br\u00fbl\u00e9e;", importedRows("Note"));
    assertEquals("2;5;", importedRows("Qty"));
  }

  /** A copy of a form named from a year (its table name then starts with a digit) gets the imported rows. */
  @Test
  public void copyOfAFormNamedFromAYearGetsTheRows() throws Exception {
    String guid = java.util.UUID.randomUUID().toString();
    FormEntryJobsTest.loadForm(new com.garvalio.data.GroupContext(screens.main, screens.group),
        FormEntryJobsTest.formXml(guid, FormManageJobsTest.MAKE, "").replace("\"Cars\"", "\"2024 Cars\""));
    screens.importCsv("Make\nOpel\n", new android.content.Intent().putExtra("ImportSettingsAct.mode", "COPY_FROM")
        .putExtra("ImportSettingsAct.formName", "2024 Cars").putExtra("formGuid", guid), false);
    FormStore store = new FormStore(screens.group);
    android.database.Cursor forms = store.queryByGroupSorted(screens.group.guid);
    String copy = null;
    while (forms.moveToNext()) if ("2024 Cars".equals(forms.getString(3)) && !guid.equals(forms.getString(1))) copy = forms.getString(1);
    forms.close();
    store.release();
    assertEquals("Opel;", screens.rows(copy, "Make"));
  }

  /** Truncate mode replaces the form's rows, with the backup off and on; the backup keeps the rows it replaced. */
  @Test
  public void truncateImportReplacesTheRowsWithOrWithoutBackup() throws Exception {
    android.content.Intent truncateCars = new android.content.Intent().putExtra("ImportSettingsAct.mode", "TRUNCATE_TO")
        .putExtra("ImportSettingsAct.formName", "Cars").putExtra("formGuid", screens.formGuid);
    screens.importCsv("Make\nOpel\n", truncateCars, false);
    assertEquals("Opel;", screens.rows(screens.formGuid, "Make"));
    screens.importCsv("Make\nSeat\n", truncateCars, true);
    assertEquals("Seat;", screens.rows(screens.formGuid, "Make"));
    screens.formMenu(10);
    FormManageJobsTest.confirm();
    assertEquals("Opel;", screens.rows(screens.formGuid, "Make"));
  }

  /** The rows of the form the import made from parts.csv. */
  private String importedRows(String column) {
    FormStore store = new FormStore(screens.group);
    android.database.Cursor forms = store.queryByGroupSorted(screens.group.guid);
    String guid = null;
    while (forms.moveToNext()) if ("parts".equals(forms.getString(3))) guid = forms.getString(1);
    forms.close();
    store.release();
    return screens.rows(guid, column);
  }

  /** A UTF-16 file, as the app's own CSV export writes: a letter such as č (low byte = CR) stays inside its field. */
  @Test
  public void utf16FileKeepsLettersWhoseLowByteIsALineEnd() throws Exception {
    byte[] text = "City,Qty\n\u010ca\u010dak,2\nOslo,5\n".getBytes("UTF-16LE");
    byte[] file = new byte[text.length + 2];
    file[0] = (byte) 0xFF;
    file[1] = (byte) 0xFE;
    System.arraycopy(text, 0, file, 2, text.length);
    screens.importCsv(file, null, false);
    assertEquals("\u010ca\u010dak;Oslo;", importedRows("City"));
    assertEquals("2;5;", importedRows("Qty"));
  }

  /** Blank lines between rows are skipped: the row after them is imported, not an empty one. */
  @Test
  public void blankLinesBeforeARowDoNotLoseIt() throws Exception {
    screens.importCsv("Part,Qty\nBolt,12\n\n\nNut,40\n", null, false);
    assertEquals("Bolt;Nut;", importedRows("Part"));
    assertEquals("12;40;", importedRows("Qty"));
  }
}
