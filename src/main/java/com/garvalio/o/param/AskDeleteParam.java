/*
 * Stores the ask-before-delete choice as a list param under the JSON key askType, summarises it
 * from that key and offers every AskDeleteOption as a selectable row.
 */
package com.garvalio.o.param;

import com.garvalio.commands.CommandParam;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AskDeleteParam extends ListParam<AskDeleteOption, AskDeleteParam> {
	public AskDeleteParam(boolean enabled, AskDeleteOption option) {
		super(CommandParam.ASK_DELETE, enabled, "askType", "ASK DELETE", option);
	}

	/**
	 * Appends a space and the stored choice name; a missing key adds nothing after the space.
	 */
	public static void appendSummary(FileOutputStream writer, int position, StringBuilder builder, List<String> children, JSONObject json) {
		builder.append(" ");
		builder.append(json.optString("askType"));
	}
	public static void collectInto(ParamContext paramContext, Param currentParam, CommandParam template, ParamListView listView) {
		populateChoices(AskDeleteOption.values(), paramContext, null, currentParam, listView);
	}

	public static AskDeleteParam parseJson(JSONObject json, boolean enabled) throws JSONException {
		String type = json.getString("type");
		if (!type.equals(CommandParam.ASK_DELETE.toString())) {
			throw new JSONException("AskDeleteParam: Type not correct " + type);
		}
		// A missing askType key throws through getString; an empty or unknown value falls back to
		// ASK_DELETE.
		AskDeleteOption option = AskDeleteOption.parseOrDefault(json.getString("askType"), AskDeleteOption.ASK_DELETE);
		return new AskDeleteParam(enabled, option);
	}

	public static JSONObject toJsonFor(boolean enabled) throws JSONException {
		return createFor(enabled).toJson();
	}

	/**
	 * The argument picks the option, true giving DONT_ASK and false giving ASK_DELETE, while the
	 * param itself is always created enabled.
	 */
	public static AskDeleteParam createFor(boolean enabled) {
		return new AskDeleteParam(true, enabled ? AskDeleteOption.DONT_ASK : AskDeleteOption.ASK_DELETE);
	}
}
