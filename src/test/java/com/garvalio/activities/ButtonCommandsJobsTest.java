package com.garvalio.activities;

import static com.garvalio.commands.CommandEngineJobsTest.formParam;
import static com.garvalio.commands.CommandEngineJobsTest.loadForm;
import static com.garvalio.commands.CommandEngineJobsTest.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;

import com.garvalio.ViewIds;
import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.YesNoDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Job 41: the command list editor (ButtonCommandsAct) as the form settings, field and nested
 * command params open it.
 */
@RunWith(RobolectricTestRunner.class)
public class ButtonCommandsJobsTest {

    private Activity host;
    private FormAccess orders;
    private String ordersDb;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the rows' form lists load in AsyncTasks
        host = Robolectric.buildActivity(Activity.class).setup().get();
        orders = loadForm(host, newGroup(), "Orders", 0, null, "Ann");
        ordersDb = FormStore.lookupDbName(orders.groupAccess, orders.formAccess);
    }

    private ButtonCommandsAct open(String link, boolean ifTest) {
        Intent intent = ButtonCommandsAct.buildIntent(new GroupContext(host, orders.groupAccess), link, ordersDb, "Orders",
                null, null, ifTest, null, false);
        return Robolectric.buildActivity(ButtonCommandsAct.class, intent).setup().get();
    }

    private static String list(String... commands) {
        return "{\"command\":[" + String.join(",", commands) + "]}";
    }

    private static JSONArray savedCommands(ShadowActivity shadow) throws Exception {
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return new JSONObject(shadow.getResultIntent().getStringExtra("garvalio.link")).getJSONArray("command");
    }

    /** The command rows on screen (each row view carries its CommandGroup). */
    private static List<CommandGroup> rows(ButtonCommandsAct act) {
        ViewGroup list = act.findViewById(ViewIds.listview);
        List<CommandGroup> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add((CommandGroup) list.getChildAt(i).getTag());
        }
        return rows;
    }

    @Test
    public void savedListComesBackWithItsParams() throws Exception {
        String gotoOrders = "{\"cmd\":\"GOTO_FORM\",\"values\":[" + formParam("FORM_ALONE1", orders) + "]}";
        ButtonCommandsAct act = open(list(gotoOrders, "{\"cmd\":\"BACK\",\"values\":[]}"), false);

        act.onTitlebarActionClick(null);

        assertTrue(act.isFinishing());
        JSONArray commands = savedCommands(shadowOf(act));
        assertEquals(2, commands.length());
        assertEquals("GOTO_FORM", commands.getJSONObject(0).getString("cmd"));
        JSONObject form = commands.getJSONObject(0).getJSONArray("values").getJSONObject(0);
        assertEquals(ordersDb, form.getString("dbName"));
        assertEquals("BACK", commands.getJSONObject(1).getString("cmd"));
    }

    @Test
    public void clearReturnsNoCommands() {
        ButtonCommandsAct act = open(list("{\"cmd\":\"BACK\",\"values\":[]}"), false);

        act.onTitlebarOnClear(null);

        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertEquals(null, shadowOf(act).getResultIntent().getStringExtra("garvalio.link"));
    }

    @Test
    public void ifTestListMustEndInStopOrContinue() throws Exception {
        ButtonCommandsAct act = open(list("{\"cmd\":\"BACK\",\"values\":[]}"), true);

        act.onTitlebarActionClick(null);
        assertFalse(act.isFinishing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof YesNoDialog);
        dialog.findViewById(ViewIds.ok).performClick();
        act.onTitlebarActionClick(null);

        assertTrue(act.isFinishing());
        JSONArray commands = savedCommands(shadowOf(act));
        assertEquals("STOP", commands.getJSONObject(commands.length() - 1).getString("cmd"));
    }

    @Test
    public void onlyOneGotoPerList() throws Exception {
        String gotoOrders = "{\"cmd\":\"GOTO_FORM\",\"values\":[" + formParam("FORM_ALONE1", orders) + "]}";
        ButtonCommandsAct act = open(list(gotoOrders), false);
        List<CommandGroup> rows = rows(act);
        CommandGroup blank = rows.get(rows.size() - 1);

        assertFalse(act.onConfirm(blank, false, CommandType.SWITCH_FORM));
        assertEquals(AlertAct.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        assertTrue(act.onConfirm(blank, false, CommandType.SAVE_RECORD));
    }

    @Test
    public void nestedCommandsAreEditedInTheirOwnList() throws Exception {
        String push = "{\"cmd\":\"PUSH\",\"values\":[" + formParam("FORM_ALONE1", orders) + ",{\"type\":\"COMMANDS\",\"commands\":"
                + list("{\"cmd\":\"BACK\",\"values\":[]}") + "}]}";
        ButtonCommandsAct act = open(list(push), false);
        CommandGroup pushGroup = rows(act).get(0);

        // The user taps the COMMANDS param (step 2, after the form) of the PUSH row.
        act.onItemUpdated(null, pushGroup, 2, false);
        ShadowActivity.IntentForResult nested = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(ButtonCommandsAct.class.getName(), nested.intent.getComponent().getClassName());
        assertTrue(nested.intent.getBooleanExtra("ifTest", false));
        assertEquals(ordersDb, nested.intent.getStringExtra("formDbName"));
        assertEquals("BACK", new JSONObject(nested.intent.getStringExtra("garvalio.link"))
                .getJSONArray("command").getJSONObject(0).getString("cmd"));

        shadowOf(act).receiveResult(nested.intent, Activity.RESULT_OK,
                new Intent().putExtra("garvalio.link", list("{\"cmd\":\"STOP\",\"values\":[]}")));
        act.onTitlebarActionClick(null);

        JSONObject inner = savedCommands(shadowOf(act)).getJSONObject(0).getJSONArray("values").getJSONObject(1);
        assertEquals("STOP", inner.getJSONObject("commands").getJSONArray("command").getJSONObject(0).getString("cmd"));
    }
}
