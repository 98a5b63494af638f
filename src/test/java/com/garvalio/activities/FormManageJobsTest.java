package com.garvalio.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.garvalio.ViewIds;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SysAccess;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FormManageJobsTest {
  /** The app keeps its database manager (and so its database file) for the whole test run, so every test makes its own group and form. */
  final String formGuid = java.util.UUID.randomUUID().toString();
  static final String MAKE = FormEntryJobsTest.field("Make", "text", 10, 0, "");
  GroupAccess group;
  MainRunAct main;

  static GroupAccess newGroup(String title) {
    SysAccess sys = DatabaseManager.getInstance().getSource();
    GroupStore gs = GroupStore.create(sys);
    ContentValues v = new ContentValues();
    v.put("title", title);
    String guid = gs.insertGroup(v, null);
    gs.close();
    return sys.makeGroupAccess(guid);
  }

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    rx.plugins.RxJavaHooks.setOnIOScheduler(s -> rx.schedulers.Schedulers.immediate());
    rx.plugins.RxJavaHooks.setOnComputationScheduler(s -> rx.schedulers.Schedulers.immediate()); // commands run there
    group = newGroup("Home");
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    FormEntryJobsTest.loadForm(new GroupContext(host, group), FormEntryJobsTest.formXml(formGuid, MAKE, "<rec><field name=\"Make\">Ford</field></rec>"));
    main = Robolectric.buildActivity(MainRunAct.class, MainRunAct.createIntent(host, group, "Home")).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @After
  public void tearDown() {
    rx.plugins.RxJavaHooks.reset();
  }

  /** Double-taps the form's row in the group screen and picks an item of the form popup. */
  void formMenu(int id) {
    try {
      com.garvalio.views.MaterialListView list = main.findViewById(ViewIds.materialListview);
      java.lang.reflect.Constructor<com.garvalio.views.ListViewGroup.ExpandEvent> c =
          com.garvalio.views.ListViewGroup.ExpandEvent.class.getDeclaredConstructor(android.view.View.class,
              com.garvalio.views.ListViewGroup.class, com.garvalio.views.ListViewGroup.ExpandEvent.ExpandAction.class, int.class, int.class);
      c.setAccessible(true);
      main.onViewEvent(c.newInstance(list, list.getChildAt(0),
          com.garvalio.views.ListViewGroup.ExpandEvent.ExpandAction.DOUBLE_TAP_FINISH, 10, 10));
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
    FormJobsTest.pickMenu(main, "Other", id);
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Presses OK on the confirmation dialog now showing. */
  static void confirm() {
    org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.ok).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void favouriteOnThenOff() {
    formMenu(1);
    assertTrue(FormStore.hasFrontPageFlag(group, formGuid));
    formMenu(2);
    assertFalse(FormStore.hasFrontPageFlag(group, formGuid));
  }

  @Test
  public void deleteFormAfterConfirmation() {
    formMenu(9);
    assertTrue(FormStore.existsBySyncId(group, formGuid));
    confirm();
    assertFalse(FormStore.existsBySyncId(group, formGuid));
  }

  @Test
  public void moveFormToAnotherGroup() {
    GroupAccess work = newGroup("Work " + formGuid);
    formMenu(7);
    android.widget.ListView groups = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(ViewIds.listview);
    for (int i = 0; i < groups.getAdapter().getCount(); i++) {
      if (((com.garvalio.grouplist.GroupListItem) groups.getAdapter().getItem(i)).getSourceName().equals(work.guid)) {
        groups.performItemClick(groups.getAdapter().getView(i, null, groups), i, i);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(work.guid, FormStore.getGroupIdBySyncId(group.sysAccess, formGuid));
    assertEquals(0, ((android.view.ViewGroup) main.findViewById(ViewIds.materialListview)).getChildCount());
  }

  /** Waits until the app's single worker thread (ThreadManager) has run what was queued, then runs the main looper. */
  static void drainWorker() {
    java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
    com.garvalio.common.ThreadManager.getInstance().execute(done::countDown);
    try {
      assertTrue(done.await(30, java.util.concurrent.TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Group menu "importFile": the file browser's result opens ImportAct on the CSV; once read, Load (pro edition: allowed)
   * asks StartImportAct to confirm, then the import runs. settings, when given, is the result of ImportSettingsAct.
   */
  ImportAct importCsv(String csvText, Intent settings, boolean backup) throws Exception {
    return importCsv(csvText.getBytes(StandardCharsets.UTF_8), settings, backup);
  }

  /** The same, with the file's bytes as given (another encoding, a byte-order mark). */
  ImportAct importCsv(byte[] csvBytes, Intent settings, boolean backup) throws Exception {
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    java.io.File csv = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "parts.csv");
    java.nio.file.Files.write(csv.toPath(), csvBytes);
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
    main.onTitlebarMenuClick(main.findViewById(ViewIds.titlebar_button));
    shadowOf(Looper.getMainLooper()).idle();
    FormJobsTest.pickMenu(main, "Menu", 2);
    shadowOf(Looper.getMainLooper()).idle();
    org.robolectric.shadows.ShadowActivity.IntentForResult browse = shadowOf(main).getNextStartedActivityForResult();
    assertEquals(DirectoryActivity.class.getName(), browse.intent.getComponent().getClassName());
    shadowOf(main).receiveResult(browse.intent, Activity.RESULT_OK,
        new Intent().putExtra("file", csv.getPath()).putExtra("fileTitle", "parts.csv"));
    ImportAct importAct = Robolectric.buildActivity(ImportAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
    drainWorker();
    if (settings != null) {
      importAct.onSettings(null);
      shadowOf(importAct).receiveResult(shadowOf(importAct).getNextStartedActivity(), Activity.RESULT_OK, settings);
    }
    importAct.onTitlebarActionClick(null);
    org.robolectric.shadows.ShadowActivity.IntentForResult start = shadowOf(importAct).getNextStartedActivityForResult();
    assertEquals(StartImportAct.class.getName(), start.intent.getComponent().getClassName());
    StartImportAct confirmAct = Robolectric.buildActivity(StartImportAct.class, start.intent).setup().get();
    ((android.widget.CheckBox) confirmAct.findViewById(ViewIds.cb_backup)).setChecked(backup);
    confirmAct.onTitlebarActionClick(null);
    shadowOf(importAct).receiveResult(start.intent, Activity.RESULT_OK, shadowOf(confirmAct).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
    return importAct;
  }

  String rows(String guid, String column) {
    com.garvalio.data.FormDb form = FormStore.openForm(group, guid);
    android.database.Cursor c = group.getFormAccess("test").getDb().rawQuery(
        "select \"" + column + "\" from " + form.getQuotedTableName() + " order by _id", null);
    StringBuilder sb = new StringBuilder();
    while (c.moveToNext()) sb.append(c.getString(0)).append(';');
    c.close();
    return sb.toString();
  }

  @Test
  public void importCsvCreatesANewForm() throws Exception {
    importCsv("Part,Qty\nBolt,12\nNut,40\n", null, false);
    FormStore store = new FormStore(group);
    android.database.Cursor forms = store.queryByGroupSorted(group.guid);
    String guid = null;
    while (forms.moveToNext()) if ("parts".equals(forms.getString(3))) guid = forms.getString(1);
    forms.close();
    store.release();
    assertEquals("Bolt;Nut;", rows(guid, "Part"));
    assertEquals("12;40;", rows(guid, "Qty"));
  }

  @Test
  public void appendImportWithBackupCanBeRestored() throws Exception {
    assertFalse(com.garvalio.data.FormDb.hasImportBackup(group, formGuid));
    Intent appendToCars = new Intent().putExtra("ImportSettingsAct.mode", "APPEND_TO")
        .putExtra("ImportSettingsAct.formName", "Cars").putExtra("formGuid", formGuid);
    importCsv("Make\nOpel\n", appendToCars, true);
    assertEquals("Ford;Opel;", rows(formGuid, "Make"));
    assertTrue(com.garvalio.data.FormDb.hasImportBackup(group, formGuid));

    formMenu(10);
    confirm();
    assertEquals("Ford;", rows(formGuid, "Make"));
  }

  /**
   * Group menu "loadBackup": PickFileAct lists the .xml backups in garvalio/; tapping one opens LoadDelBackupAct, whose
   * confirmed choice (2 full load, 3 append, 5 delete) comes back to PickFileAct as the result code.
   */
  PickFileAct chooseBackup(java.io.File backup, int choice) {
    shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    main.onTitlebarMenuClick(main.findViewById(ViewIds.titlebar_button));
    shadowOf(Looper.getMainLooper()).idle();
    FormJobsTest.pickMenu(main, "Menu", 5);
    PickFileAct pick = Robolectric.buildActivity(PickFileAct.class, shadowOf(main).getNextStartedActivity()).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    android.widget.ListView files = pick.findViewById(ViewIds.listview);
    assertEquals(1, files.getAdapter().getCount());
    pick.onLVItemClick(files.getAdapter().getView(0, null, files));
    org.robolectric.shadows.ShadowActivity.IntentForResult menu = shadowOf(pick).getNextStartedActivityForResult();
    LoadDelBackupAct loadDel = Robolectric.buildActivity(LoadDelBackupAct.class, menu.intent).setup().get();
    assertEquals(backup.getName(), menu.intent.getStringExtra("filename"));
    assertTrue(loadDel.findViewById(ViewIds.load_append).isEnabled()); // the backup's form is in this group
    switch (choice) {
      case 2: loadDel.onLoad(null); break;
      case 3: loadDel.onAppend(null); break;
      default: loadDel.onDelete(null);
    }
    Intent alert = shadowOf(loadDel).getNextStartedActivityForResult().intent;
    shadowOf(loadDel).receiveResult(alert, Activity.RESULT_OK, new Intent());
    shadowOf(pick).receiveResult(menu.intent, shadowOf(loadDel).getResultCode(), shadowOf(loadDel).getResultIntent());
    shadowOf(Looper.getMainLooper()).idle();
    return pick;
  }

  java.io.File writeBackup() throws Exception {
    org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
    java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "garvalio");
    dir.mkdirs();
    java.io.File backup = new java.io.File(dir, "cars.xml");
    String xml = FormEntryJobsTest.formXml(formGuid, MAKE,
        "<rec><field name=\"Make\">Audi</field></rec><rec><field name=\"Make\">Seat</field></rec>");
    java.nio.file.Files.write(backup.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    return backup;
  }

  @Test
  public void backupFullLoadAddsACopyOfTheForm() throws Exception {
    chooseBackup(writeBackup(), 2);
    FormStore store = new FormStore(group);
    android.database.Cursor forms = store.queryByGroupSorted(group.guid);
    java.util.List<String> guids = new java.util.ArrayList<>();
    while (forms.moveToNext()) guids.add(forms.getString(1));
    forms.close();
    store.release();
    assertEquals(2, guids.size()); // the guid is in use, so the backup loads as a second form
    assertEquals("Ford;", rows(guids.get(0), "Make"));
    assertEquals("Audi;Seat;", rows(guids.get(1), "Make"));
  }

  @Test
  public void backupAppendAddsItsRecordsToTheForm() throws Exception {
    chooseBackup(writeBackup(), 3);
    assertEquals("Ford;Audi;Seat;", rows(formGuid, "Make"));
  }

  @Test
  public void backupDeleteRemovesTheFile() throws Exception {
    java.io.File backup = writeBackup();
    chooseBackup(backup, 5);
    assertFalse(backup.exists());
    assertEquals("Ford;", rows(formGuid, "Make"));
  }

  @Test
  public void favouriteLaunchModeIsSetFromTheHomeScreen() {
    formMenu(1); // addFavorite
    Intent launch = org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
    MainAct home = Robolectric.buildActivity(MainAct.class, launch).setup().get();
    drainWorker();
    shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null); // intro
    drainWorker();
    com.garvalio.views.MaterialListView favourites = home.findViewById(ViewIds.formslistview);
    android.view.View button = null;
    for (int i = 0; i < favourites.getAdapter().getCount(); i++) {
      android.view.View row = favourites.getAdapter().getView(i, null, favourites);
      if (formGuid.equals(((com.garvalio.adapters.ItemListAdapter.ListItem) row.getTag()).getSubtitle())) {
        button = row.findViewById(ViewIds.list_view_image);
      }
    }
    com.garvalio.data.FormAccess access = new com.garvalio.data.FormAccess(group, formGuid);
    button.performClick();
    FormJobsTest.pickMenu(home, "Other", 5); // showForm
    drainWorker();
    assertTrue(FormStore.hasShowFormFlag(access));
    button.performClick();
    FormJobsTest.pickMenu(home, "Other", 6); // showEntriesList
    drainWorker();
    assertFalse(FormStore.hasShowFormFlag(access));
  }

  @Test
  public void appendIsNotOfferedWhenTheBackupsFormIsGone() throws Exception {
    java.io.File backup = writeBackup();
    FormStore.deleteForm(group, formGuid);
    LoadDelBackupAct act = Robolectric.buildActivity(LoadDelBackupAct.class,
        LoadDelBackupAct.buildBackupIntent(main, group, backup.getName())).setup().get();
    assertFalse(act.findViewById(ViewIds.load_append).isEnabled());
    assertTrue(act.findViewById(ViewIds.ld_fullBtn).isEnabled());
  }
}
