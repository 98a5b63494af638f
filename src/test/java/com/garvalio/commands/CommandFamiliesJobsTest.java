package com.garvalio.commands;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.activities.FormListChartAct;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.ListJobsTest;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupVariableTable;
import com.garvalio.database.ProcessTable;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.forms.views.TableView;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Job 43: the command families a form button runs on the entry screen (and the list commands on
 * the list screen), each through a tap on the button.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandFamiliesJobsTest {

    final String formGuid = java.util.UUID.randomUUID().toString();
    GroupContext ctx;
    String dbName;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        rx.plugins.RxJavaHooks.setOnIOScheduler(s -> rx.schedulers.Schedulers.immediate());
        rx.plugins.RxJavaHooks.setOnComputationScheduler(s -> rx.schedulers.Schedulers.immediate());
        ctx = new GroupContext(Robolectric.buildActivity(Activity.class).setup().get(), CommandEngineJobsTest.newGroup());
    }

    @After
    public void tearDown() {
        rx.plugins.RxJavaHooks.reset();
    }

    private static String field(String name, String format, int y) {
        return "<field><col name=\"title\">" + name + "</col><col name=\"dbname\">" + name + "</col><col name=\"prompt\">" + name
                + "</col><col name=\"type\">0</col><col name=\"format\">" + format + "</col><col name=\"flags\">0</col>"
                + "<col name=\"xpos_port\">10</col><col name=\"ypos_port\">" + y + "</col><col name=\"width_port\">200</col>"
                + "<col name=\"xpos_land\">10</col><col name=\"ypos_land\">" + y + "</col><col name=\"width_land\">200</col></field>";
    }

    /** A button control (type 2) labelled Go whose link holds the command list. */
    private static String button(String commands) {
        return "<field><col name=\"title\">Go</col><col name=\"dbname\">Go</col><col name=\"prompt\">Go</col>"
                + "<col name=\"type\">2</col><col name=\"format\">button</col><col name=\"flags\">0</col>"
                + "<col name=\"link\" encoded=\"true\">" + URLEncoder.encode(commands) + "</col>"
                + "<col name=\"height_port\">40</col><col name=\"height_land\">40</col><col name=\"xpos_port\">10</col><col name=\"ypos_port\">160</col><col name=\"width_port\">200</col>"
                + "<col name=\"xpos_land\">10</col><col name=\"ypos_land\">160</col><col name=\"width_land\">200</col></field>";
    }

    /**
     * Form Stock (Item, Qty, Twice = [Qty]*2 and the button) with the records Bolt/4 and Nut/7; as
     * with any imported record, Twice is not stored yet.
     */
    private void loadStock(String commands) {
        String xml = "<SailForm><Form name=\"Stock\" version=\"14\" sync_id=\"" + formGuid + "\"><fields>"
                + field("Item", "text", 10) + field("Qty", "int", 60)
                + field("Twice", "int", 110).replace("</field>", "<col name=\"equation\">[Qty]*2</col></field>")
                + button(commands) + "</fields><records>"
                + "<rec><field name=\"Item\">Bolt</field><field name=\"Qty\">4</field></rec>"
                + "<rec><field name=\"Item\">Nut</field><field name=\"Qty\">7</field></rec></records></Form></SailForm>";
        FormXmlReader reader = new FormXmlReader();
        reader.openStream(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        assertEquals(0, reader.load(ctx, true, false, null));
        reader.close();
        dbName = FormStore.lookupDbName(ctx.groupAccess, formGuid);
    }

    /** A form param as a form backup stores it: "this" names the form that holds the command. */
    private static String formParam(String type) {
        return "{\"type\":\"" + type + "\",\"formGuid\":\"this\",\"formName\":\"Stock\"}";
    }

    private static String fieldParams(String formType, String fieldType, String field) {
        return formParam(formType) + ",{\"type\":\"" + fieldType + "\",\"fieldName\":\"" + field + "\",\"displayName\":\"" + field
                + "\",\"dbName\":\"" + field + "\"}";
    }

    private static String cmd(String name, String values) {
        return "{\"cmd\":\"" + name + "\",\"values\":[" + values + "]}";
    }

    private static String commands(String... commands) {
        return "{\"command\":[" + String.join(",", commands) + "]}";
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The entry screen on record 1 of Stock, whose button holds the given commands. */
    private FormRunAct openStock(String... commands) {
        loadStock(commands(commands));
        FormDb form = FormManager.getInstance().loadSetup(ctx, formGuid);
        FormRunAct run = Robolectric.buildActivity(FormRunAct.class,
                FormRunAct.createRecordIntent(ctx, form, false, 1, false, FormRunAct.NO_GUID)).setup().get();
        idle();
        return run;
    }

    private static View fieldView(Activity act, String prompt) {
        ViewGroup page = act.findViewById(ViewIds.FormRunViewEven);
        for (int i = 0; i < page.getChildCount() - 1; i++) {
            View v = page.getChildAt(i);
            if (v instanceof TextView && prompt.equals(((TextView) v).getText().toString()))
                return page.getChildAt(i + 1);
        }
        throw new AssertionError("no field " + prompt);
    }

    private static void tapGo(Activity act) {
        ViewGroup page = act.findViewById(ViewIds.FormRunViewEven);
        for (int i = 0; i < page.getChildCount(); i++) {
            View v = page.getChildAt(i);
            if (v instanceof android.widget.Button && "Go".equals(((TextView) v).getText().toString())) {
                v.performClick();
                idle();
                return;
            }
        }
        throw new AssertionError("no button Go");
    }

    // Entry fields: HIDE_FIELD hides a field, DISABLE_FIELD makes another read only, SET_FOCUS
    // brings up the keyboard for a third. Both naming Price, a field Stock lacks, are passed over.
    @Test
    public void entryFieldCommandsHideDisableAndFocusFields() {
        FormRunAct run = openStock(cmd("HIDE_FIELD", fieldParams("FORM_FIELD1", "FIELD_CTR_ALL2", "Price")),
                cmd("DISABLE_FIELD", fieldParams("FORM_FIELD1", "FIELD_CTR_ALL2", "Price")),
                cmd("HIDE_FIELD", fieldParams("FORM_FIELD1", "FIELD_CTR_ALL2", "Twice")),
                cmd("DISABLE_FIELD", fieldParams("FORM_FIELD1", "FIELD_CTR_ALL2", "Item")),
                cmd("SET_FOCUS", fieldParams("FORM_FIELD1", "FIELD_ALL1", "Qty")));
        InputMethodManager keyboard = (InputMethodManager) run.getSystemService(Context.INPUT_METHOD_SERVICE);
        assertEquals(View.VISIBLE, fieldView(run, "Twice").getVisibility());
        assertNotEquals(0, ((TextView) fieldView(run, "Item")).getInputType());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        tapGo(run);
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); // the focus is set 50 ms later

        assertNotEquals(View.VISIBLE, fieldView(run, "Twice").getVisibility());
        assertEquals(0, ((TextView) fieldView(run, "Item")).getInputType()); // no keyboard: read only
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
    }

    /** IF_VALUE on Stock whose nested commands are the given ones followed by CONTINUE. */
    private static String ifValue(String test, String command) {
        return cmd("IF_VALUE", formParam("FORM_EQUATION") + ",{\"type\":\"IF_TEST\",\"equation\":\"" + test + "\"},"
                + "{\"type\":\"COMMANDS\",\"commands\":" + commands(command, cmd("CONTINUE", "")) + "}");
    }

    // Control: IF_VALUE tests the shown record (Qty 4); only the passing test runs its commands,
    // and the chain goes on after the failing one.
    @Test
    public void ifValueRunsItsCommandsOnlyWhenTheTestPasses() {
        FormRunAct run = openStock(ifValue("[Qty]>100", cmd("HIDE_FIELD", fieldParams("FORM_FIELD1", "FIELD_CTR_ALL2", "Item"))),
                ifValue("[Qty]<100", cmd("HIDE_FIELD", fieldParams("FORM_FIELD1", "FIELD_CTR_ALL2", "Qty"))));

        tapGo(run);

        assertEquals(View.VISIBLE, fieldView(run, "Item").getVisibility());
        assertNotEquals(View.VISIBLE, fieldView(run, "Qty").getVisibility());
    }

    private String stored(String sql) {
        return com.garvalio.activities.FormEntryJobsTest.query(ctx, sql);
    }

    /** The stored value of a group variable, as the group-variables screen loads it. */
    private String variable(String name) {
        return GroupVariableTable.loadVariables(ctx.groupAccess).get(name).getCurrentValue();
    }

    // Values and variables: MATH_VALUE computes Qty on the shown record, SET_VARIABLE and
    // PUT_VARIABLE fill group variables, CLEAR_VARIABLE empties one; REPLACE_RECORD stores the record.
    @Test
    public void valueAndVariableCommandsWriteTheFieldAndTheGroupVariables() {
        GroupVarsManager.INSTANCE.storeVariables(ctx, java.util.Arrays.asList(new FormEntry("total", EntryFormat.FORMAT_INT, null, true, null),
                new FormEntry("item", EntryFormat.FORMAT_TEXT, null, true, null),
                new FormEntry("old", EntryFormat.FORMAT_TEXT, null, true, "stale")), null);
        FormRunAct run = openStock(cmd("MATH_VALUE", formParam("FORM_EQUATION")
                        + ",{\"type\":\"FIELD_NUM_EQUATION\",\"fieldName\":\"Qty\",\"displayName\":\"Qty\",\"dbName\":\"Qty\"},"
                        + "{\"type\":\"EQUATION\",\"equation\":\"[Qty]+10\"}"),
                cmd("SET_VARIABLE", "{\"type\":\"GROUP_VAR\",\"equation\":\"total\"}," + formParam("FORM_EQUATION")
                        + ",{\"type\":\"EQUATION\",\"equation\":\"[Qty]*2\"}"),
                cmd("PUT_VARIABLE", "{\"type\":\"GROUP_VAR\",\"equation\":\"item\"}," + fieldParams("FORM_FIELD1", "FIELD_ALL1", "Item")),
                cmd("CLEAR_VARIABLE", "{\"type\":\"GROUP_VAR\",\"equation\":\"old\"}"),
                cmd("REPLACE_RECORD", ""));
        assertEquals("stale", variable("old"));

        tapGo(run);

        assertEquals("14", ((TextView) fieldView(run, "Qty")).getText().toString());
        assertEquals("1,Bolt,14;2,Nut,7;", stored("select _id, Item, Qty from \"" + dbName + "\" order by _id"));
        // Variables are written to their table in the background.
        ListJobsTest.await(() -> "28".equals(variable("total")) && "Bolt".equals(variable("item")) && "".equals(variable("old")));
    }

    // Menu: SET_MENU with a custom menu that only goes back replaces the titlebar actions.
    @Test
    public void setMenuRebuildsTheTitlebarActions() {
        FormRunAct run = openStock(cmd("SET_MENU", "{\"type\":\"MENU_FORM\",\"MenuType\":\"CUSTOM\",\"menuCommands\":"
                + "[{\"menuItem\":\"FORM_BACK\",\"command\":[" + cmd("BACK", "") + "]}]}"));
        assertEquals(View.VISIBLE, run.findViewById(ViewIds.action2).getVisibility());

        tapGo(run);

        assertEquals(View.GONE, run.findViewById(ViewIds.action1).getVisibility());
        assertEquals(View.GONE, run.findViewById(ViewIds.action2).getVisibility());
        assertEquals(MenuAction.FORM_BACK, run.findViewById(ViewIds.actionBack).getTag());
    }

    /**
     * The list screen of Stock as a list command opens it (GOTO_FORM_LIST_LAYOUT with a custom menu),
     * its menu's PROCESS_LIST item holding the given commands.
     */
    private FormListChartAct openStockList(String... commands) {
        Intent intent = FormListChartAct.makeIntent(ctx, formGuid, true)
                .putExtra("menuCommands", "[{\"menuItem\":\"PROCESS_LIST\",\"command\":[" + String.join(",", commands) + "]}]");
        FormListChartAct list = Robolectric.buildActivity(FormListChartAct.class, intent).setup().get();
        ListJobsTest.await(() -> ((TableView) list.findViewById(ViewIds.tableView)).getTableViewAdapter() != null);
        return list;
    }

    // List: PROCESS_LIST runs the saved process (Qty becomes 99, then the entry is replaced) over
    // the listed entries.
    @Test
    public void processListRunsTheProcessOverTheListedEntries() {
        rx.plugins.RxJavaHooks.reset(); // a process refuses to run its rows on the main thread
        loadStock(commands());
        String process = commands(cmd("MATH_VALUE", "{\"type\":\"FORM_EQUATION\",\"dbName\":\"" + dbName + "\",\"formName\":\"Stock\"},"
                        + "{\"type\":\"FIELD_NUM_EQUATION\",\"fieldName\":\"Qty\",\"displayName\":\"Qty\",\"dbName\":\"Qty\"},"
                        + "{\"type\":\"EQUATION\",\"equation\":\"99\"}"), cmd("REPLACE_RECORD", ""));
        ProcessTable processes = new ProcessTable(ctx.groupAccess);
        processes.addProcess(formGuid, "p-nine", "Nine", process, 0);
        processes.release();
        FormListChartAct list = openStockList(cmd("PROCESS_LIST", "{\"type\":\"PROCESSES\",\"processGuid\":\"p-nine\",\"processName\":\"Nine\"}"));

        ListJobsTest.pickMenu(list, MenuAction.PROCESS_LIST);
        ListJobsTest.await(() -> stored("select Qty from \"" + dbName + "\" order by _id").equals("99;99;"));
    }

    // List: REPROCESS_REMOTES loads each listed entry with its linked and computed values and
    // stores it again.
    @Test
    public void reprocessRemotesStoresTheComputedValuesOfTheListedEntries() {
        rx.plugins.RxJavaHooks.reset();
        loadStock(commands());
        assertEquals("4,null;7,null;", stored("select Qty, Twice from \"" + dbName + "\" order by _id"));
        FormListChartAct list = openStockList(cmd("REPROCESS_REMOTES", ""));

        ListJobsTest.pickMenu(list, MenuAction.PROCESS_LIST);
        ListJobsTest.await(() -> stored("select Qty, Twice from \"" + dbName + "\" order by _id").equals("4,8;7,14;"));
    }
}
