package com.garvalio.commands;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.garvalio.data.GroupContext;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The command JSON every command list is stored as: {"command":[{"cmd":NAME,"values":[...]}]}.
 */
@RunWith(RobolectricTestRunner.class)
public class CommandFactoryTest {

    private static final String FORM = "{\"type\":\"FORM_ALONE1\",\"dbName\":\"Orders\",\"formName\":\"Orders\"}";

    private GroupContext context() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        return new GroupContext(host, CommandEngineJobsTest.newGroup());
    }

    @Test
    public void commandListWithParamsRoundTrips() throws Exception {
        // Keys in the order the params write them, one command per kind of param.
        JSONArray commands = new JSONArray()
                .put(new JSONObject("{\"cmd\":\"GOTO_FORM\",\"values\":[" + FORM + "]}"))
                .put(new JSONObject("{\"cmd\":\"GOTO_FORM_LAYOUT\",\"values\":[{\"type\":\"FORM_LAYOUT\",\"dbName\":\"Orders\","
                        + "\"formName\":\"Orders\"},{\"type\":\"LAYOUT\",\"layoutGuid\":\"g1\",\"layoutName\":\"Wide\"},"
                        + "{\"type\":\"MENU_LAYOUT\",\"MenuType\":\"STANDARD\"}]}"))
                .put(new JSONObject("{\"cmd\":\"DO_URI\",\"values\":[{\"type\":\"INTENT_ACTION\",\"intentAction\":\"SENDTO\"},"
                        + "{\"type\":\"FORM_FIELD1\",\"dbName\":\"Orders\",\"formName\":\"Orders\"},"
                        + "{\"type\":\"FIELD_ALL1\",\"fieldName\":\"mail\",\"displayName\":\"Mail\",\"dbName\":\"mail\"}]}"))
                .put(new JSONObject("{\"cmd\":\"SHOW_ALERT\",\"values\":[{\"type\":\"ALERT\",\"title\":\"T\",\"message\":\"M\","
                        + "\"okButton\":\"OK\",\"cancelButton\":\"No\"}]}"))
                .put(new JSONObject("{\"cmd\":\"DELETE_RECORD\",\"values\":[{\"type\":\"ASK_DELETE\",\"askType\":\"DONT_ASK\"}]}"))
                .put(new JSONObject("{\"cmd\":\"SET_VARIABLE\",\"values\":[{\"type\":\"GROUP_VAR\",\"equation\":\"total\"},"
                        + "{\"type\":\"FORM_EQUATION\",\"dbName\":\"Orders\",\"formName\":\"Orders\"},"
                        + "{\"type\":\"EQUATION\",\"equation\":\"[qty]*2\"}]}"))
                .put(new JSONObject("{\"cmd\":\"PUSH\",\"values\":[" + FORM + ",{\"type\":\"COMMANDS\",\"commands\":"
                        + "{\"command\":[{\"cmd\":\"BACK\",\"values\":[]}]}}]}"))
                .put(new JSONObject("{\"cmd\":\"STOP\",\"values\":[]}"));

        List<CommandGroup> groups = CommandFactory.parseCommands(context(), new JSONObject().put("command", commands).toString());

        assertEquals(commands.length(), groups.size());
        for (int i = 0; i < commands.length(); i++) {
            assertEquals(commands.getJSONObject(i).toString(), groups.get(i).toJsonCommands().toString());
        }
    }

    @Test
    public void unknownCommandsAndWrongValueCountsAreDropped() {
        List<CommandGroup> groups = CommandFactory.parseCommands(context(), "{\"command\":["
                + "{\"cmd\":\"NO_SUCH_COMMAND\",\"values\":[]},"
                + "{\"cmd\":\"GOTO_FORM\",\"values\":[]},"
                + "{\"cmd\":\"BACK\",\"values\":[]}]}");

        assertEquals(1, groups.size());
        assertEquals(CommandType.BACK, groups.get(0).getRootCmd());
        assertNull(CommandFactory.parseCommands(context(), "not json"));
    }
}
