package com.garvalio.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garvalio.R;
import com.garvalio.adapters.ItemListAdapter;
import com.garvalio.adapters.SearchResultsAdapter;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SysAccess;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;
import com.garvalio.database.GroupVariableTable;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.views.DraggingListView;
import com.garvalio.views.ListViewGroup;
import com.garvalio.views.ListViewGroup.ExpandEvent;
import com.garvalio.views.MaterialListView;
import com.garvalio.views.popup.Tip;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import rx.plugins.RxJavaHooks;
import rx.schedulers.Schedulers;

/**
 * Jobs 2 to 15 of the home screen and group screen. The database outlives a test (the app keeps
 * it in a singleton), so each test finds its own rows by guid or by a fresh title.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupJobsTest {

  /** A small form in the app's backup format: two text fields and two records. */
  public static final String BIRDS_XML = "<?xml version='1.0' encoding='UTF-8'?><SailForm>"
      + "<Form name=\"Birds\" version=\"14\" sync_id=\"f-birds\"><fields>"
      + field("Name", 1) + field("Place", 2) + "</fields><records>"
      + "<rec><field name=\"Name\">Robin</field><field name=\"Place\">Oslo</field></rec>"
      + "<rec><field name=\"Name\">Wren</field><field name=\"Place\">Bergen</field></rec>"
      + "</records></Form></SailForm>";

  private static String field(String name, int order) {
    return "<field><col name=\"title\">" + name + "</col><col name=\"dbname\">" + name
        + "</col><col name=\"prompt\">" + name + "</col><col name=\"type\">0</col>"
        + "<col name=\"format\">text</col><col name=\"col_order\">" + order + "</col></field>";
  }

  private static int titles;
  private Activity host;

  @Before
  public void setUp() {
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    RxJavaHooks.setOnComputationScheduler(s -> Schedulers.immediate());
    RxJavaHooks.setOnIOScheduler(s -> Schedulers.immediate());
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    host = Robolectric.buildActivity(Activity.class).setup().get();
  }

  @After
  public void tearDown() {
    RxJavaHooks.reset();
  }

  // ---- helpers ------------------------------------------------------------------------------

  public static SysAccess source() {
    return DatabaseManager.getInstance().getSource();
  }

  public static String uniqueTitle(String stem) {
    return stem + " " + (++titles) + "-" + System.nanoTime() % 100000;
  }

  /** Inserts a group row the way FormGroupAct saves one. */
  public static GroupAccess newGroup(String title) {
    GroupStore store = GroupStore.create(source());
    ContentValues values = new ContentValues();
    values.put("title", title);
    String guid = store.insertGroup(values, null);
    store.release();
    return source().makeGroupAccess(guid);
  }

  /** Loads BIRDS_XML into the group through FormXmlReader, as a sample form is loaded. */
  public static String addBirds(Activity activity, GroupAccess group) {
    FormXmlReader reader = new FormXmlReader();
    reader.openStream(new ByteArrayInputStream(BIRDS_XML.getBytes()));
    assertEquals(0, reader.load(new GroupContext(activity, group), true, false, null));
    return reader.getGuid();
  }

  static Set<String> groupGuids() {
    Set<String> guids = new LinkedHashSet<>();
    GroupStore store = GroupStore.create(source());
    Cursor c = store.queryAll();
    while (c.moveToNext()) guids.add(c.getString(1));
    c.close();
    store.release();
    return guids;
  }

  static List<String> formTitles(GroupAccess group) {
    List<String> titles = new ArrayList<>();
    FormStore store = new FormStore(group);
    Cursor c = store.queryByGroupSorted(group.guid);
    while (c.moveToNext()) titles.add(c.getString(3));
    c.close();
    store.release();
    return titles;
  }

  static int entries(GroupAccess group, String formTitle) {
    FormStore store = new FormStore(group);
    Cursor c = store.queryByGroupSorted(group.guid);
    int entries = -1;
    while (c.moveToNext()) {
      if (formTitle.equals(c.getString(3))) entries = c.getInt(c.getColumnIndexOrThrow("entries"));
    }
    c.close();
    store.release();
    return entries;
  }

  /** Runs queued ThreadManager work and the main looper until both are quiet. */
  public static void settle() {
    for (int i = 0; i < 3; i++) {
      CountDownLatch done = new CountDownLatch(1);
      ThreadManager.getInstance().execute(done::countDown);
      try {
        assertTrue("worker stuck", done.await(60, TimeUnit.SECONDS));
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static <T extends Activity> T start(Class<T> cls, Intent intent) {
    T act = Robolectric.buildActivity(cls, intent).setup().get();
    settle();
    return act;
  }

  static Intent next(Activity act, Class<?> expected) {
    Intent intent = shadowOf(act).getNextStartedActivity();
    assertNotNull("nothing started from " + act, intent);
    assertEquals(expected.getName(), intent.getComponent().getClassName());
    return intent;
  }

  /** Presses OK on the AlertAct that act started for a result and hands the result back. */
  static void confirm(Activity act) {
    Intent alert = next(act, AlertAct.class);
    AlertAct alertAct = Robolectric.buildActivity(AlertAct.class, alert).setup().get();
    alertAct.onOk(null);
    shadowOf(act).receiveResult(alert, shadowOf(alertAct).getResultCode(),
        shadowOf(alertAct).getResultIntent());
    settle();
  }

  /** Taps the MenuPopup row with this menu id (MenuAdapter gives each row its id). */
  static void pickMenu(Activity act, String popupId, int id) {
    PopupViewLayout pwl = act.findViewById(R.id.popupviewlayout);
    ViewGroup popup = (ViewGroup) pwl.getPopup(popupId);
    assertNotNull("no popup " + popupId, popup);
    ListView list = (ListView) popup.getChildAt(0);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if (row.getId() == id) {
        assertTrue(list.performItemClick(row, i, i));
        settle();
        return;
      }
    }
    throw new AssertionError("menu item " + id + " not offered");
  }

  /** Starts the home screen as on a later run (version stored, samples and guides done). */
  static MainAct home() {
    RuntimeEnvironment.getApplication().getSharedPreferences("sailform_prefs", 0).edit()
        .putInt("Version", 200).putBoolean("Samples", true).putBoolean("ShownProGuide", true)
        .commit();
    return start(MainAct.class, new Intent(RuntimeEnvironment.getApplication(), MainAct.class));
  }

  /** A tap, double tap or long press on the row of item guid, as ListViewGroup reports it. */
  static void rowEvent(MainAct act, MaterialListView list, String guid, ExpandEvent.ExpandAction action)
      throws Exception {
    DraggingListView.DragListAdapter adapter = list.getAdapter();
    for (int i = 0; i < adapter.getCount(); i++) {
      View row = adapter.getView(i, null, list);
      if (guid.equals(((ItemListAdapter.ListItem) row.getTag()).getSubtitle())) {
        act.onViewEvent(expandEvent(list, row, action));
        settle();
        return;
      }
    }
    throw new AssertionError("no row for " + guid);
  }

  /** The event a finger makes on a row of a group or forms list (its constructor is private). */
  static ExpandEvent expandEvent(View list, View row, ExpandEvent.ExpandAction action) throws Exception {
    Constructor<ExpandEvent> make = ExpandEvent.class.getDeclaredConstructor(View.class,
        ListViewGroup.class, ExpandEvent.ExpandAction.class, int.class, int.class);
    make.setAccessible(true);
    return make.newInstance(list, row, action, -1, -1);
  }

  static void clickDialog(int viewId) {
    ShadowDialog.getLatestDialog().findViewById(viewId).performClick();
    settle();
  }

  // ---- job 2: first-run install of the bundled groups -----------------------------------------

  @Test
  public void firstRunInstallsEveryDefaultGroupOnce() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    String[] defaults = app.getAssets().list("defaults");
    assertTrue("no assets/defaults", defaults.length > 0);
    Set<String> before = groupGuids();
    start(MainAct.class, new Intent(app, MainAct.class));

    Set<String> added = groupGuids();
    added.removeAll(before);
    assertEquals(defaults.length, added.size());
    for (String guid : added) assertFalse(formTitles(source().makeGroupAccess(guid)).isEmpty());
    SharedPreferences prefs = app.getSharedPreferences("sailform_prefs", 0);
    for (String key : new String[] {"Samples", "MathSamples", "PictureSamples", "MathInitSamples", "ProSamples1"}) {
      assertTrue(key, prefs.getBoolean(key, false));
    }
    Set<String> afterFirst = groupGuids();
    start(MainAct.class, new Intent(app, MainAct.class));
    assertEquals(afterFirst, groupGuids());
  }

  // ---- job 3: intro, about and what's-new screen -------------------------------------------------

  @Test
  public void firstRunShowsIntroAndMenuShowsAbout() {
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("sailform_prefs", 0).edit().putBoolean("Samples", true).commit();
    MainAct act = start(MainAct.class, new Intent(app, MainAct.class));
    ShadowActivity.IntentForResult started =
        shadowOf(act).getNextStartedActivityForResult();
    assertEquals(101, started.requestCode);
    Intent intro = started.intent;
    assertEquals(SplashAct.class.getName(), intro.getComponent().getClassName());
    assertEquals(R.string.splash, intro.getIntArrayExtra("header")[0]);
    assertEquals("1.0", intro.getStringExtra("com.garvalio.version"));
    assertEquals(200, app.getSharedPreferences("sailform_prefs", 0).getInt("Version", -1));
    SplashAct splash = start(SplashAct.class, intro);
    splash.onSplashClick(null);
    assertTrue(splash.isFinishing());

    act.onTitlebarMenuClick(act.findViewById(R.id.actionBack));
    pickMenu(act, "Menu", 5);
    Intent about = next(act, SplashAct.class);
    assertEquals(R.string.splash, about.getIntArrayExtra("header")[0]);
    assertEquals("1.0", about.getStringExtra("com.garvalio.version"));
  }

  @Test
  public void versionBelow200GetsTheV2Splash() {
    Application app = RuntimeEnvironment.getApplication();
    app.getSharedPreferences("sailform_prefs", 0).edit().putInt("Version", 150)
        .putBoolean("Samples", true).commit();
    MainAct act = start(MainAct.class, new Intent(app, MainAct.class));
    assertEquals(R.string.V2Splash, next(act, SplashAct.class).getIntArrayExtra("header")[0]);
    assertEquals(200, app.getSharedPreferences("sailform_prefs", 0).getInt("Version", -1));
  }

  // ---- job 4: reset tips ------------------------------------------------------------------------

  @Test
  public void resetTipsMakesSeenTipsShowAgain() {
    MainAct act = home();
    Tip.GROUP_MOVE.setSeen(act, true);
    Tip.PICK_GROUP.setSeen(act, true);
    act.onTitlebarMenuClick(act.findViewById(R.id.actionBack));
    pickMenu(act, "Menu", 4);
    assertFalse(Tip.GROUP_MOVE.isSeen(act));
    assertFalse(Tip.PICK_GROUP.isSeen(act));
  }

  /** Test groups (job 13) exist only in test mode; the Plus copy (job 16) has no menu item. */
  @Test
  public void mainMenuOffersNeitherTestGroupsNorPlusCopy() {
    MainAct act = home();
    act.onTitlebarMenuClick(act.findViewById(R.id.actionBack));
    PopupViewLayout pwl = act.findViewById(R.id.popupviewlayout);
    ListView list = (ListView) ((ViewGroup) pwl.getPopup("Menu")).getChildAt(0);
    List<Integer> ids = new ArrayList<>();
    for (int i = 0; i < list.getAdapter().getCount(); i++) ids.add(list.getAdapter().getView(i, null, list).getId());
    assertTrue(ids.toString(), ids.containsAll(List.of(1, 2, 3, 4, 5, 6)));
    assertFalse(ids.contains(15));
    assertFalse(ids.contains(16));
  }

  // ---- job 5: create or edit a group --------------------------------------------------------

  @Test
  public void newGroupIsSavedWithNameAndHashedPassword() {
    String title = uniqueTitle("Garden");
    FormGroupAct act = start(FormGroupAct.class, FormGroupAct.createIntent(host, source(), null));
    ((EditText) act.findViewById(R.id.name)).setText(title);
    ((EditText) act.findViewById(R.id.password)).setText("secret");
    act.onTitlebarActionClick(null);
    assertTrue(act.isFinishing());

    GroupAccess saved = null;
    for (String guid : groupGuids()) {
      GroupAccess g = source().makeGroupAccess(guid);
      if (title.equals(g.name)) saved = g;
    }
    assertNotNull(saved);
    assertEquals(SailUtils.md5String("secret"), GroupStore.getPassword(saved));

    // Editing: the screen shows the name, hides the stored password, and saves a rename.
    FormGroupAct edit = start(FormGroupAct.class, FormGroupAct.createIntent(host, source(), saved.guid));
    EditText name = edit.findViewById(R.id.name);
    assertEquals(title, name.getText().toString());
    assertEquals(View.GONE, edit.findViewById(R.id.password).getVisibility());
    name.setText(title + " renamed");
    edit.onTitlebarActionClick(null);
    assertEquals(title + " renamed", GroupStore.getTitle(saved));
    assertEquals(SailUtils.md5String("secret"), GroupStore.getPassword(saved));
  }

  @Test
  public void groupWithoutNameIsNotSaved() {
    Set<String> before = groupGuids();
    FormGroupAct act = start(FormGroupAct.class, FormGroupAct.createIntent(host, source(), null));
    ((EditText) act.findViewById(R.id.name)).setText("   ");
    act.onTitlebarActionClick(null);
    assertFalse(act.isFinishing());
    assertEquals(before, groupGuids());
  }

  // ---- job 6: reorder groups by dragging ----------------------------------------------------------

  @Test
  public void draggedGroupOrderIsSaved() {
    GroupAccess first = newGroup(uniqueTitle("First"));
    GroupAccess second = newGroup(uniqueTitle("Second"));
    MainAct act = home();
    ItemListAdapter adapter = (ItemListAdapter) act.groupsList.getAdapter();
    Object a = null, b = null;
    for (int i = 0; i < adapter.getCount(); i++) {
      String guid = ((ItemListAdapter.ListItem) adapter.getItem(i)).getSubtitle();
      if (guid.equals(first.guid)) a = adapter.getItem(i);
      if (guid.equals(second.guid)) b = adapter.getItem(i);
    }
    adapter.moveBefore(b, a);
    adapter.finishDrag();
    settle();
    List<String> order = new ArrayList<>(groupGuids());
    assertTrue(order.indexOf(second.guid) < order.indexOf(first.guid));
  }

  // ---- job 7: open a group ------------------------------------------------------------------------

  @Test
  public void tappingGroupOpensItsFormList() throws Exception {
    GroupAccess group = newGroup(uniqueTitle("Walks"));
    String form = addBirds(host, group);
    MainAct act = home();
    rowEvent(act, act.groupsList, group.guid, ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);

    MainRunAct run = start(MainRunAct.class, next(act, MainRunAct.class));
    assertEquals(group.name, ((TextView) run.findViewById(R.id.title)).getText().toString());
    DraggingListView.DragListAdapter forms = ((MaterialListView) run.findViewById(R.id.materialListview)).getAdapter();
    assertEquals(1, forms.getCount());
    assertEquals(form, ((ItemListAdapter.ListItem) forms.getItem(0)).getSubtitle());
  }

  @Test
  public void protectedGroupOpensOnlyWithItsPassword() throws Exception {
    GroupAccess group = newGroup(uniqueTitle("Locked"));
    GroupStore.setPassword(group, SailUtils.md5String("pw"));
    MainAct act = home();
    rowEvent(act, act.groupsList, group.guid, ExpandEvent.ExpandAction.SINGLE_TAP_FINISH);
    Dialog dlg = ShadowDialog.getLatestDialog();
    ((EditText) dlg.findViewById(R.id.password1)).setText("wrong");
    clickDialog(R.id.actionSave);
    assertNull(shadowOf(act).getNextStartedActivity());
    ((EditText) dlg.findViewById(R.id.password1)).setText("pw");
    clickDialog(R.id.actionSave);
    next(act, MainRunAct.class);
  }

  // ---- job 8: search across a group's forms -------------------------------------------------------

  @Test
  public void searchListsMatchingEntriesOfTheGroup() {
    GroupAccess group = newGroup(uniqueTitle("Search"));
    addBirds(host, group);
    MainRunAct run = start(MainRunAct.class, MainRunAct.createIntent(host, group, group.name));
    EditText search = run.findViewById(R.id.searchText);
    PopupViewLayout pwl = run.findViewById(R.id.popupviewlayout);

    search.setText("wren");
    settle();
    ViewGroup popup = (ViewGroup) pwl.getPopup("List");
    assertNotNull(popup);
    ListAdapter results = ((ListView) popup.getChildAt(0)).getAdapter();
    assertTrue(results instanceof SearchResultsAdapter);
    assertTrue(results.getCount() > 0);
    ListView rows = (ListView) popup.getChildAt(0);
    int last = results.getCount() - 1;
    rows.performItemClick(results.getView(last, null, rows), last, last);
    settle();
    next(run, FormRunAct.class);

    search.setText("zebra");
    settle();
    assertNull(pwl.getPopup("List"));
  }

  // ---- job 9: delete a group ----------------------------------------------------------------------

  @Test
  public void deletingGroupRemovesItsFormsAndTables() throws Exception {
    GroupAccess group = newGroup(uniqueTitle("Old"));
    String form = addBirds(host, group);
    FormStore store = new FormStore(group);
    String table = store.getDbName(form);
    store.release();
    MainAct act = home();
    rowEvent(act, act.groupsList, group.guid, ExpandEvent.ExpandAction.DOUBLE_TAP_FINISH);
    pickMenu(act, "Other", 4);
    clickDialog(R.id.ok);

    assertFalse(groupGuids().contains(group.guid));
    store = new FormStore(source());
    assertFalse(store.existsBySyncId(form));
    assertFalse(FormStore.tableExists(store.getDatabase(), table));
    store.release();
    ItemListAdapter shown = (ItemListAdapter) act.groupsList.getAdapter();
    for (int i = 0; i < shown.getCount(); i++) {
      assertFalse(group.guid.equals(((ItemListAdapter.ListItem) shown.getItem(i)).getSubtitle()));
    }
  }

  // ---- job 10: back up a group to a .sfg zip -------------------------------------------------

  /** Runs the group backup screen with every form checked and the zip box on. */
  static File backupThroughScreen(Activity host, GroupAccess group) {
    GroupBackupAct act = start(GroupBackupAct.class, GroupBackupAct.createIntent(new GroupContext(host, group)));
    act.onTitlebarActionBack(act.findViewById(R.id.back));
    confirm(act);
    Intent done = next(act, AlertAct.class);
    assertEquals(act.getString(R.string.zipCompleted), done.getStringExtra("title"));
    return new File(new File(Environment.getExternalStorageDirectory(), "garvalio"),
        done.getStringExtra("backupFile"));
  }

  @Test
  public void groupBackupWritesZipWithGroupDataAndForms() throws Exception {
    String title = uniqueTitle("Trip");
    GroupAccess group = newGroup(title);
    addBirds(host, group);
    File file = backupThroughScreen(host, group);

    assertTrue(file.getName().endsWith(".sfg"));
    try (ZipFile zip = new ZipFile(file)) {
      List<String> names = new ArrayList<>();
      for (Enumeration<? extends ZipEntry> e = zip.entries(); e.hasMoreElements(); ) {
        names.add(e.nextElement().getName());
      }
      assertEquals(2, names.size());
      assertEquals("group.dat", names.get(0));
      JSONObject meta = new JSONObject(SailUtils.readStream(zip.getInputStream(zip.getEntry("group.dat"))));
      assertEquals(title, meta.getString("groupName"));
      assertEquals(group.guid, meta.getString("guid"));
      String form = SailUtils.readStream(zip.getInputStream(zip.getEntry(names.get(1))));
      assertTrue(form, form.contains("Robin") && form.contains("Bergen"));
    }
  }

  // ---- job 11: load (restore) a group backup -------------------------------------------------------

  /** Runs the load menu picker opened with menu, presses the load button, returns the new group. */
  static GroupAccess loadFromMenu(PickFileAct pick, Intent menu, boolean withRecords) {
    Set<String> before = groupGuids();
    LoadDelBackupAct loadDel = start(LoadDelBackupAct.class, menu);
    if (withRecords) loadDel.onLoad(null); else loadDel.onLoadEmpty(null);
    confirm(loadDel);
    assertTrue(loadDel.isFinishing());
    shadowOf(pick).receiveResult(menu, shadowOf(loadDel).getResultCode(), shadowOf(loadDel).getResultIntent());
    settle();
    assertEquals(pick.getString(R.string.importCompletedTitle), next(pick, AlertAct.class).getStringExtra("title"));
    Set<String> added = groupGuids();
    added.removeAll(before);
    assertEquals(1, added.size());
    return source().makeGroupAccess(added.iterator().next());
  }

  @Test
  public void backupPickedFromListIsRestoredThenDeleted() {
    GroupAccess group = newGroup(uniqueTitle("Trip"));
    addBirds(host, group);
    List<FormEntry> vars = new ArrayList<>();
    vars.add(new FormEntry("rate", EntryFormat.FORMAT_TEXT, null, true, "7"));
    GroupVarsManager.INSTANCE.storeVariables(new GroupContext(host, group), vars, null);
    File file = backupThroughScreen(host, group);

    MainAct home = home();
    home.onTitlebarMenuClick(home.findViewById(R.id.actionBack));
    pickMenu(home, "Menu", 2);
    PickFileAct pick = start(PickFileAct.class, next(home, PickFileAct.class));
    ListView list = pick.findViewById(R.id.listview);
    assertEquals(1, list.getAdapter().getCount());
    View row = list.getAdapter().getView(0, null, list);
    pick.onLVItemClick(row);
    GroupAccess restored = loadFromMenu(pick, next(pick, LoadDelBackupAct.class), true);
    assertEquals(group.name, restored.name);
    assertEquals(List.of("Birds"), formTitles(restored));
    assertEquals(2, entries(restored, "Birds"));
    assertEquals("7", GroupVariableTable.loadVariables(restored).get("rate").getCurrentValue());

    pick = start(PickFileAct.class, PickFileAct.createGroupBackupIntent(home, source()));
    pick.onLVItemClick(row);
    Intent menu = next(pick, LoadDelBackupAct.class);
    LoadDelBackupAct loadDel = start(LoadDelBackupAct.class, menu);
    loadDel.onDelete(null);
    confirm(loadDel);
    shadowOf(pick).receiveResult(menu, shadowOf(loadDel).getResultCode(), shadowOf(loadDel).getResultIntent());
    assertFalse(file.exists());
    assertEquals(0, ((ListView) pick.findViewById(R.id.listview)).getAdapter().getCount());
  }

  @Test
  public void sfgOpenedByViewIntentLoadsEmptyGroup() {
    GroupAccess group = newGroup(uniqueTitle("Trip"));
    addBirds(host, group);
    File file = backupThroughScreen(host, group);

    PickFileAct pick = start(PickFileAct.class, new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
    Intent menu = next(pick, LoadDelBackupAct.class);
    GroupAccess restored = loadFromMenu(pick, menu, false);
    assertEquals(List.of("Birds"), formTitles(restored));
    assertEquals(0, entries(restored, "Birds"));
    assertTrue(file.exists());
  }

  // ---- job 12: load a sample form into a group ----------------------------------------------------

  @Test
  public void sampleFormIsLoadedIntoTheGroup() throws Exception {
    GroupAccess group = newGroup(uniqueTitle("Samples"));
    PickSampleAct pick = start(PickSampleAct.class, PickSampleAct.createGroupIntent(host, group));
    ListView list = pick.findViewById(R.id.listview);
    assertTrue("no assets/samples", list.getAdapter().getCount() > 0);
    pick.onLVItemClick(list.getAdapter().getView(0, null, list));
    confirm(pick);
    assertTrue(pick.isFinishing());
    assertEquals(1, formTitles(group).size());
  }

  // ---- job 13: load a sample system ("pro samples") -----------------------------------------------

  @Test
  public void proSampleIsRestoredAsNewGroup() {
    Set<String> before = groupGuids();
    PickSampleAct pick = start(PickSampleAct.class, PickSampleAct.createSystemsIntent(host, source()));
    ListView list = pick.findViewById(R.id.listview);
    assertTrue("no assets/proSamples", list.getAdapter().getCount() > 0);
    pick.onLVItemClick(list.getAdapter().getView(0, null, list));
    confirm(pick);
    assertEquals(pick.getString(R.string.importSystemCompletedTitle), next(pick, AlertAct.class).getStringExtra("title"));
    Set<String> added = groupGuids();
    added.removeAll(before);
    assertEquals(1, added.size());
    assertFalse(formTitles(source().makeGroupAccess(added.iterator().next())).isEmpty());
  }

  // ---- job 14: group variables --------------------------------------------------------------------

  @Test
  public void groupVariableIsAddedFromTheGroupMenu() {
    GroupAccess group = newGroup(uniqueTitle("Vars"));
    MainRunAct run = start(MainRunAct.class, MainRunAct.createIntent(host, group, group.name));
    run.onTitlebarMenuClick(run.findViewById(R.id.title));
    pickMenu(run, "Menu", 3);
    Dialog vars = ShadowDialog.getLatestDialog();
    EditText name = vars.findViewById(R.id.filter_value);

    name.setText("price$");
    clickDialog(R.id.add_button);
    assertEquals("price_", name.getText().toString());
    assertEquals(vars, ShadowDialog.getLatestDialog());

    clickDialog(R.id.add_button);
    Dialog settings = ShadowDialog.getLatestDialog();
    ((EditText) settings.findViewById(R.id.currentValue)).setText("12");
    ((CheckBox) settings.findViewById(R.id.cb_backup)).setChecked(false);
    clickDialog(R.id.actionSave);
    FormEntry saved = GroupVariableTable.loadVariables(group).get("price_");
    assertNotNull(saved);
    assertEquals("12", saved.getCurrentValue());
    assertFalse(saved.getBackupValue()); // the unticked backup box is stored
  }

  // ---- job 15: document a group -------------------------------------------------------------------

  @Test
  public void documentGroupWritesReportFileAndOpensIt() throws Exception {
    GroupAccess group = newGroup(uniqueTitle("Doc"));
    addBirds(host, group);
    MainRunAct run = start(MainRunAct.class, MainRunAct.createIntent(host, group, group.name));
    run.onTitlebarMenuClick(run.findViewById(R.id.title));
    pickMenu(run, "Menu", 4);
    confirm(run);

    Intent viewer = next(run, PickReportFileAct.class);
    File file = new File(SailUtils.externalDir("garvalio/reports"), viewer.getStringExtra("filename"));
    String text = SailUtils.readStream(new FileInputStream(file));
    assertTrue(text, text.contains("Documentation for Group " + group.name));
    assertTrue(text, text.contains("Birds"));
  }
}
