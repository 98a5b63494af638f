package com.garvalio.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.os.Environment;

import com.garvalio.ResourceIds;
import com.garvalio.activities.GroupBackupHelper;
import com.garvalio.activities.GroupJobsTest;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs.progressRx.ProgressEvent;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import rx.subjects.BehaviorSubject;

/** A form written by SailFormXmlWriter and read back by FormXmlReader (issue 17). */
@RunWith(RobolectricTestRunner.class)
public class SailFormXmlWriterTest {
  private Activity act;

  @Before
  public void setUp() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    act = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private int load(GroupAccess group, String xml, FormXmlReader reader) {
    reader.openStream(new ByteArrayInputStream(xml.getBytes(java.nio.charset.StandardCharsets.UTF_8)));
    return reader.load(new GroupContext(act, group), true, false, null);
  }

  /** Rows of a query on the group's database, one "a|b|c" string per row. */
  private static List<String> rows(GroupAccess group, String sql, String... args) {
    List<String> rows = new ArrayList<>();
    FormStore store = new FormStore(group);
    Cursor c = store.getDatabase().rawQuery(sql, args);
    while (c.moveToNext()) {
      StringBuilder row = new StringBuilder();
      for (int i = 0; i < c.getColumnCount(); i++) row.append(c.getString(i)).append('|');
      rows.add(row.toString());
    }
    c.close();
    store.release();
    return rows;
  }

  private static List<String> fields(GroupAccess group, String formGuid) {
    return rows(group, "select title, dbname, prompt, type, format, col_order from FormItems"
        + " where formid = ? order by col_order", formGuid);
  }

  private static List<String> records(GroupAccess group, String formGuid) {
    FormStore store = new FormStore(group);
    String table = store.getDbName(formGuid);
    store.release();
    return rows(group, "select Name, Place from \"" + table + "\" order by Name");
  }

  @Test
  public void writtenFormReadsBackWithSameFieldsAndRecords() {
    // A form name and a value the writer has to URL-encode (a dash above 0xFF, a line break).
    String xml = GroupJobsTest.BIRDS_XML.replace("name=\"Birds\"", "name=\"Birds &#8212; log\"")
        .replace(">Bergen<", ">Bergen&#10;fjord &#230;&#8212;<");
    GroupAccess from = GroupJobsTest.newGroup(GroupJobsTest.uniqueTitle("From"));
    FormXmlReader first = new FormXmlReader();
    assertEquals(0, load(from, xml, first));
    String guid = first.getGuid();

    // The unzipped group backup path: one standalone XML file per form in /sdcard/garvalio.
    BehaviorSubject<ProgressEvent> progress = BehaviorSubject.create();
    List<String> written = new ArrayList<>();
    progress.subscribe(event -> { if (event.type == 12) written.add(event.text); });
    assertEquals(0, GroupBackupHelper.backupGroup(new GroupContext(act, from), null, guid, progress));
    assertEquals(1, written.size());

    GroupAccess to = GroupJobsTest.newGroup(GroupJobsTest.uniqueTitle("To"));
    FormXmlReader reader = new FormXmlReader();
    assertTrue(reader.loadFromSdCard(written.get(0)));
    assertEquals(0, reader.load(new GroupContext(act, to), true, false, null));
    reader.close();
    String copy = reader.getGuid();

    assertNotEquals(guid, copy);
    assertEquals("Birds \u2014 log", FormStore.getTitleBySyncId(to, copy));
    assertEquals(2, fields(to, copy).size());
    assertEquals(fields(from, guid), fields(to, copy));
    assertEquals(records(from, guid), records(to, copy));
    assertEquals("Wren|Bergen\nfjord \u00e6\u2014|", records(to, copy).get(1));
  }

  @Test
  public void readerRefusesFilesThatAreNotForms() {
    GroupAccess group = GroupJobsTest.newGroup(GroupJobsTest.uniqueTitle("Bad"));
    assertEquals(ResourceIds.ErrorNotDb, load(group, "<html><body/></html>", new FormXmlReader()));
    assertEquals(ResourceIds.ErrorDbVersion,
        load(group, GroupJobsTest.BIRDS_XML.replace("version=\"14\"", "version=\"15\""), new FormXmlReader()));
    assertTrue(rows(group, "select _id from forms where groupid = ?", group.guid).isEmpty());
  }
}
