package com.garvalio.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.garvalio.ViewIds;
import com.garvalio.activities.FormRunAct;
import com.garvalio.data.DbSession;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.FormXmlReader;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.data.SysAccess;
import com.garvalio.database.DatabaseManager;
import com.garvalio.database.FormStore;
import com.garvalio.database.GroupStore;
import com.garvalio.dialogs2.YesNoDialog;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.rx.LoggingSubscriber;

import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;

/**
 * Job 43: commands run through CommandExecuter as a launcher form runs them (MainAct.launchForm),
 * one test per command family, each checking the command's effect.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandEngineJobsTest {

    private Activity host;
    private GroupAccess group;
    private FormAccess orders;
    private String ordersDb;

    /** A new group in the app's database. */
    public static GroupAccess newGroup() {
        SysAccess sys = DatabaseManager.getInstance().getSource();
        GroupStore store = GroupStore.create(sys);
        String guid;
        try {
            ContentValues values = new ContentValues();
            values.put("title", "Group");
            guid = store.insertGroup(values, null);
        } finally {
            store.release();
        }
        return sys.makeGroupAccess(guid);
    }

    /**
     * Loads a form with one text field "name" the way sample forms are loaded: flags are the form's
     * FormStore flags, metaData its data JSON (event commands), each record a value of "name".
     */
    public static FormAccess loadForm(Activity activity, GroupAccess group, String title, int flags, String metaData, String... names) {
        StringBuilder xml = new StringBuilder("<SailForm><Form name=\"").append(title).append("\" version=\"14\" flags=\"")
                .append(flags).append("\">");
        if (metaData != null) {
            xml.append("<metaData encoded=\"true\">").append(URLEncoder.encode(metaData)).append("</metaData>");
        }
        xml.append("<fields><field><col name=\"type\">0</col><col name=\"format\">text</col>"
                + "<col name=\"title\">name</col><col name=\"dbname\">name</col><col name=\"prompt\">Name</col>"
                + "<col name=\"flags\">0</col></field></fields><records>");
        for (String name : names) {
            xml.append("<rec><field name=\"name\" encoded=\"true\">").append(URLEncoder.encode(name)).append("</field></rec>");
        }
        xml.append("</records></Form></SailForm>");
        FormXmlReader reader = new FormXmlReader();
        reader.openStream(new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)));
        reader.load(new GroupContext(activity, group), true, false, null);
        reader.close();
        return new FormAccess(group, reader.getGuid());
    }

    /** A command JSON object naming a form param, as the command editor stores it. */
    public static String formParam(String type, FormAccess form) {
        return "{\"type\":\"" + type + "\",\"dbName\":\"" + FormStore.lookupDbName(form.groupAccess, form.formAccess)
                + "\",\"formName\":\"" + FormStore.getTitleBySyncId(form.groupAccess, form.formAccess) + "\"}";
    }

    /** The form param plus the "name" field param that follows it. */
    public static String fieldParams(FormAccess form) {
        return formParam("FORM_FIELD1", form) + ",{\"type\":\"FIELD_ALL1\",\"fieldName\":\"name\",\"displayName\":\"Name\",\"dbName\":\"name\"}";
    }

    /** Runs the main looper until the background chain has produced its effect. */
    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.yield();
        }
    }

    @Before
    public void setUp() {
        ActivityHolder.getInstance().clearActivity();
        host = Robolectric.buildActivity(Activity.class).setup().get();
        group = newGroup();
        orders = loadForm(host, group, "Orders", 0, null, "Ann");
        ordersDb = FormStore.lookupDbName(group, orders.formAccess);
    }

    private FormDataSet root;
    private CommandExecuter exec;
    private final List<CommandResult> results = new ArrayList<>();
    private boolean completed;

    /**
     * Starts the commands on record recId of Orders (-1: a new entry, cleared as the form screen
     * clears it) the way MainAct.launchForm does: load the form, open the record, lock it, execute.
     */
    private void start(long recId, String commands) {
        GroupContext ctx = new GroupContext(host, group);
        List<CommandGroup> groups = CommandFactory.parseCommands(ctx, commands);
        assertNotNull(groups);
        FormDb[] form = new FormDb[1];
        FormManager.getInstance().loadAsyncWithCallback(ctx, orders.formAccess, FormManager.ShowMode.SHOW)
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new LoggingSubscriber<FormDb>() {
                    @Override
                    public void onNext(FormDb db) {
                        form[0] = db;
                    }
                });
        await(() -> form[0] != null);
        root = form[0].openRecord(ctx, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, new ArrayList<>(), "test");
        if (recId >= 0) {
            root.loadRecord(ctx, recId, FormDataSet.LoadMode.LOAD_ALL_FIELDS, 0);
        } else {
            root.clearRecord(ctx, BaseField.UpdateMode.NO_UPDATE_UI, 0);
        }
        exec = CommandExecuter.create(ctx, root, groups, null, -1, false, null, "FormRunAct");
        exec.execute(false).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<CommandResult>() {
            @Override
            public void onNext(CommandResult result) {
                results.add(result);
            }

            @Override
            public void onError(Throwable e) {
                throw new AssertionError(e);
            }

            @Override
            public void onCompleted() {
                completed = true;
            }
        });
    }

    private void run(long recId, String commands) {
        start(recId, commands);
        await(() -> completed);
    }

    private List<String> names() {
        DbSession session = group.getFormAccess("test");
        List<String> names = new ArrayList<>();
        try (Cursor c = session.getDb().rawQuery("SELECT name FROM \"" + ordersDb + "\" ORDER BY _id", null)) {
            while (c.moveToNext()) {
                names.add(c.getString(0));
            }
        } finally {
            session.close("test");
        }
        return names;
    }

    private ClipboardManager clipboard() {
        return (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private static String commands(String... commands) {
        return "{\"command\":[" + String.join(",", commands) + "]}";
    }

    private static String cmd(String name, String values) {
        return "{\"cmd\":\"" + name + "\",\"values\":[" + values + "]}";
    }

    private Dialog awaitDialog() {
        await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    // Family 1 (entry save) with family 5 (paste): the pasted value is saved as a new entry.
    @Test
    public void pasteThenSaveRecordWritesANewEntry() {
        clipboard().setPrimaryClip(ClipData.newPlainText("t", "Bob"));
        run(-1, commands(cmd("PASTE_FROM_CLIPBOARD", fieldParams(orders)), cmd("SAVE_RECORD", "")));

        assertEquals(CommandStatus.DONE, results.get(1).status);
        assertEquals(List.of("Ann", "Bob"), names());
    }

    // Family 5: a field's value goes to the system clipboard.
    @Test
    public void saveToClipboardCopiesTheFieldValue() {
        run(1, commands(cmd("SAVE_TO_CLIPBOARD", fieldParams(orders))));

        assertEquals("Ann", clipboard().getPrimaryClip().getItemAt(0).getText().toString());
    }

    // Family 1: DELETE_RECORD asks first and deletes the entry only on OK.
    @Test
    public void deleteRecordAsksThenDeletesTheEntry() {
        start(1, commands(cmd("DELETE_RECORD", "{\"type\":\"ASK_DELETE\",\"askType\":\"ASK_DELETE\"}")));
        Dialog dialog = awaitDialog();
        assertTrue(dialog instanceof YesNoDialog);
        assertEquals(List.of("Ann"), names());

        dialog.findViewById(ViewIds.ok).performClick();
        await(() -> completed);

        assertEquals(List.of(), names());
    }

    // Family 2: a goto starts the other form and hands it the rest of the chain; SWITCH_FORM also
    // closes the current screen.
    @Test
    public void switchFormOpensTheFormWithTheRemainingCommands() throws Exception {
        FormAccess customers = loadForm(host, group, "Customers", 0, null, "Zoe");
        run(-1, commands(cmd("SWITCH_FORM", formParam("FORM_ALONE1", customers)), cmd("BACK", "")));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(FormRunAct.class.getName(), started.getComponent().getClassName());
        assertEquals(customers.formAccess, started.getStringExtra("formGuid"));
        JSONObject rest = new JSONObject(started.getStringExtra("commands"));
        assertEquals("BACK", rest.getJSONArray("command").getJSONObject(0).getString("cmd"));
        assertTrue(host.isFinishing());
        assertEquals(CommandStatus.STOP_EXECUTING, results.get(results.size() - 1).status);
    }

    // Family 3: PUSH runs its nested commands; STOP ends the chain before the next command; BACK
    // asks the host to finish.
    @Test
    public void executionControlPushStopAndBack() {
        String gotoForm = cmd("GOTO_FORM", formParam("FORM_ALONE1", orders));
        String push = cmd("PUSH", formParam("FORM_ALONE1", orders) + ",{\"type\":\"COMMANDS\",\"commands\":"
                + commands(cmd("BACK", "")) + "}");
        run(-1, commands(push, cmd("STOP", ""), gotoForm));

        assertEquals(CommandStatus.FINISH, results.get(0).status);
        assertEquals(CommandStatus.STOP_EXECUTING, results.get(1).status);
        assertEquals(2, results.size());
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    // Family 9: SHOW_ALERT shows the user's own dialog and the chain goes on after OK.
    @Test
    public void showAlertShowsTheDefinedDialog() {
        start(-1, commands(cmd("SHOW_ALERT", "{\"type\":\"ALERT\",\"title\":\"Heads up\",\"message\":\"Stock is low\","
                + "\"okButton\":\"Fine\",\"cancelButton\":\"Stop\"}")));
        Dialog dialog = awaitDialog();
        assertEquals("Heads up", ((TextView) dialog.findViewById(ViewIds.title)).getText().toString());
        assertEquals("Stock is low", ((TextView) dialog.findViewById(ViewIds.message)).getText().toString());
        assertEquals("Fine", ((TextView) dialog.findViewById(ViewIds.ok)).getText().toString());
        assertFalse(completed);

        dialog.findViewById(ViewIds.ok).performClick();
        await(() -> completed);
    }

    // Family 9: DO_URI starts the intent action on the field's URI; the query becomes extras.
    @Test
    public void doUriStartsTheActionWithQueryExtras() {
        // The commands run on a form whose record holds the URI.
        FormAccess links = loadForm(host, group, "Links", 0, null, "https://example.org/map?q=harbour");
        orders = links;
        ordersDb = FormStore.lookupDbName(group, links.formAccess);
        run(1, commands(cmd("DO_URI", "{\"type\":\"INTENT_ACTION\",\"intentAction\":\"VIEW\"}," + fieldParams(links))));

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://example.org/map", started.getDataString());
        assertEquals("harbour", started.getStringExtra("q"));
    }

    // Family 11: BACKUP_FORM on a form that is not synced shows an alert naming the form.
    @Test
    public void backupFormAlertNamesTheForm() {
        run(1, commands(cmd("BACKUP_FORM", "")));

        assertEquals("Orders", shadowOf(host).getNextStartedActivity().getStringExtra("message"));
    }
}
