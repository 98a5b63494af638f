package com.garvalio.activities;

import static com.garvalio.commands.CommandEngineJobsTest.await;
import static com.garvalio.commands.CommandEngineJobsTest.loadForm;
import static com.garvalio.commands.CommandEngineJobsTest.newGroup;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.ViewIds;

import com.garvalio.commands.CommandGroup;
import com.garvalio.commands.CommandType;
import com.garvalio.data.FormAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormStore;
import com.garvalio.entry.format.EntryFormat;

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

/**
 * Job 42: a form's custom menus (MenuCommandsAct, opened from a SET_MENU command) and a remote
 * field connection (ConnectionValuesAct).
 */
@RunWith(RobolectricTestRunner.class)
public class MenuCommandsJobsTest {

    private Activity host;
    private FormAccess orders;
    private String ordersDb;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
        orders = loadForm(host, newGroup(), "Orders", 0, null, "Ann");
        ordersDb = FormStore.lookupDbName(orders.groupAccess, orders.formAccess);
    }

    /** The views under root that carry a command group of this type, in screen order. */
    static List<View> commandViews(View root, CommandType type, List<View> found) {
        if (root.getTag() instanceof CommandGroup && ((CommandGroup) root.getTag()).getRootCmd() == type) {
            found.add(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                commandViews(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
        return found;
    }

    private static boolean shows(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (shows(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The commands saved for one menu action in a MenuCommandsAct result. */
    private static List<String> menu(JSONArray menus, String action) throws Exception {
        for (int i = 0; i < menus.length(); i++) {
            if (action.equals(menus.getJSONObject(i).getString("menuItem"))) {
                JSONArray commands = menus.getJSONObject(i).getJSONArray("command");
                List<String> names = new ArrayList<>();
                for (int j = 0; j < commands.length(); j++) {
                    names.add(commands.getJSONObject(j).getString("cmd"));
                }
                return names;
            }
        }
        return null;
    }

    private MenuCommandsAct openMenus(String link) {
        Intent intent = new GroupContext(host, orders.groupAccess).newIntent(MenuCommandsAct.class);
        intent.putExtra("garvalio.link", link);
        intent.putExtra("menuGroup", "FORM_RUNTIME");
        intent.putExtra("formname", "Orders");
        intent.putExtra("formDbName", ordersDb);
        return Robolectric.buildActivity(MenuCommandsAct.class, intent).setup().get();
    }

    @Test
    public void newMenuStartsFromTheStandardCommands() throws Exception {
        MenuCommandsAct act = openMenus(null);

        act.onTitlebarActionClick(null);

        JSONArray menus = new JSONArray(shadowOf(act).getResultIntent().getStringExtra("garvalio.link"));
        assertEquals(List.of("SAVE_RECORD", "BACK"), menu(menus, "SAVE"));
        assertEquals(List.of("CLEAR_RECORD"), menu(menus, "CLEAR"));
    }

    @Test
    public void setMenuEditsItsCustomMenu() throws Exception {
        String saved = "[{\"menuItem\":\"SAVE\",\"command\":[{\"cmd\":\"SAVE_RECORD\",\"values\":[]},{\"cmd\":\"BACK\",\"values\":[]}]}]";
        String setMenu = "{\"command\":[{\"cmd\":\"SET_MENU\",\"values\":[{\"type\":\"MENU_FORM\",\"MenuType\":\"CUSTOM\","
                + "\"menuCommands\":" + saved + "}]}]}";
        Intent listIntent = ButtonCommandsAct.buildIntent(new GroupContext(host, orders.groupAccess), setMenu, ordersDb,
                "Orders", null, null, false, null, false);
        ButtonCommandsAct list = Robolectric.buildActivity(ButtonCommandsAct.class, listIntent).setup().get();

        // The user taps the menu param of the SET_MENU row: the menu editor opens on its menus.
        View setMenuRow = commandViews(list.getWindow().getDecorView(), CommandType.SET_MENU, new ArrayList<>()).get(0);
        list.onItemUpdated(null, (CommandGroup) setMenuRow.getTag(), 1, false);
        ShadowActivity.IntentForResult editor = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(MenuCommandsAct.class.getName(), editor.intent.getComponent().getClassName());
        assertEquals("FORM_RUNTIME", editor.intent.getStringExtra("menuGroup"));

        // In the editor the user removes BACK from the SAVE menu and saves.
        MenuCommandsAct menus = Robolectric.buildActivity(MenuCommandsAct.class, editor.intent).setup().get();
        menus.onLVItemButton(commandViews(menus.getWindow().getDecorView(), CommandType.BACK, new ArrayList<>()).get(0));
        menus.onTitlebarActionClick(null);
        Intent edited = shadowOf(menus).getResultIntent();
        assertEquals(List.of("SAVE_RECORD"), menu(new JSONArray(edited.getStringExtra("garvalio.link")), "SAVE"));

        // Back in the command list the SET_MENU command keeps the edited menu.
        shadowOf(list).receiveResult(editor.intent, Activity.RESULT_OK, edited);
        list.onTitlebarActionClick(null);
        JSONObject menuParam = new JSONObject(shadowOf(list).getResultIntent().getStringExtra("garvalio.link"))
                .getJSONArray("command").getJSONObject(0).getJSONArray("values").getJSONObject(0);
        assertEquals("CUSTOM", menuParam.getString("MenuType"));
        assertEquals(List.of("SAVE_RECORD"), menu(menuParam.getJSONArray("menuCommands"), "SAVE"));
    }

    @Test
    public void remoteFieldConnectionIsKept() throws Exception {
        
        FormAccess customers = loadForm(host, orders.groupAccess, "Customers", 0, null, "Zoe");
        String customersDb = FormStore.lookupDbName(orders.groupAccess, customers.formAccess);
        String link = "{\"connection\":[{\"type\":\"GET_VALUE\",\"formName\":\"Customers\",\"formDb\":\"" + customersDb
                + "\",\"fieldName\":\"name\",\"fieldDisplayName\":\"Name\",\"fieldDbName\":\"name\"}]}";
        ArrayList<String> linked = new ArrayList<>(List.of(customersDb));
        // As LinkPropertyEditor opens it for a remote field.
        Intent intent = ConnectionValuesAct.buildIntent(new GroupContext(host, orders.groupAccess), link, "Orders",
                orders.formAccess, ordersDb, "Name", EntryFormat.FORMAT_TEXT.toString(), linked, true);
        ConnectionValuesAct act = Robolectric.buildActivity(ConnectionValuesAct.class, intent).setup().get();
        // The form and field steps fill in the background; the user saves once they show.
        await(() -> shows(act.findViewById(ViewIds.commandView_getRemote), "Name"));

        act.onTitlebarActionClick(null);

        String result = shadowOf(act).getResultIntent().getStringExtra("garvalio.link");
        assertNotNull(result);
        JSONObject connection = new JSONObject(result).getJSONArray("connection").getJSONObject(0);
        assertEquals("GET_VALUE", connection.getString("type"));
        assertEquals(customersDb, connection.getString("formDb"));
        assertEquals("name", connection.getString("fieldDbName"));
    }
}
