/*
 * Stores the keyboard visibility choice as a list param under the JSON key showKeyboard,
 * summarises it from that key and offers both KeyboardVisibility values as rows.
 */
package com.garvalio.o.param;

import com.garvalio.commands.CommandParam;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShowKeyboardParam extends ListParam<KeyboardVisibility, ShowKeyboardParam> {
	public ShowKeyboardParam(boolean enabled, KeyboardVisibility option) {
		super(CommandParam.SHOW_KBD, enabled, "showKeyboard", "SHOW KEYBOARD", option);
	}

	public static void appendSummary(FileOutputStream writer, int position, StringBuilder builder, List<String> children, JSONObject json) {
		builder.append(" ");
		// A missing key adds nothing after the leading space, because optString yields the empty
		// string.
		builder.append(json.optString("showKeyboard"));
	}
	public static void collectInto(ParamContext paramContext, Param currentParam, CommandParam template, ParamListView listView) {
		populateChoices(KeyboardVisibility.values(), paramContext, null, currentParam, listView);
	}

	public static ShowKeyboardParam parseJson(JSONObject json, boolean enabled) throws JSONException {
		String type = json.getString("type");
		if (!type.equals(CommandParam.SHOW_KBD.toString())) {
			throw new JSONException("ShowKeyboardParam: Type not correct " + type);
		}
		// A missing showKeyboard key throws through getString; an empty or unknown value falls
		// back to SHOW_KEYBOARD.
		KeyboardVisibility option = KeyboardVisibility.parseOrDefault(json.getString("showKeyboard"), KeyboardVisibility.SHOW_KEYBOARD);
		return new ShowKeyboardParam(enabled, option);
	}

	public static JSONObject toJsonDefault() throws JSONException {
		return createDefault().toJson();
	}

	/**
	 * The default is enabled and shows the keyboard; toJsonDefault serialises exactly this value.
	 */
	public static ShowKeyboardParam createDefault() {
		return new ShowKeyboardParam(true, KeyboardVisibility.SHOW_KEYBOARD);
	}
}
