/*
 * Represents the overwrite-file choice as a ListParam over OverwriteOption, stored under the
 * "overwriteType" key. The static helpers serve ParamKind: writeOverwrite appends the stored
 * choice to a summary line, addOverwriteItems fills the picker through ListParam.populateChoices,
 * and parseOverwrite rebuilds the param from JSON.
 */
package com.garvalio.o.param;

import androidx.annotation.NonNull;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;

import java.io.FileOutputStream;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OverwriteFileParam extends ListParam<OverwriteOption, OverwriteFileParam> {
	public OverwriteFileParam(final boolean enabled, final OverwriteOption choice) {
		super(CommandParam.OVERWRITE_FILE, enabled, "overwriteType",
			  "OVERWRITE BACKUP", choice);
	}

	/**
	 * Only appends a space and the "overwriteType" text to line; it writes nothing to fos and does
	 * not touch errors.
	 */
	public static void writeOverwrite(final FileOutputStream fos, final int _tabs, final StringBuilder line,
									  final List<String> errors, final JSONObject overwrite) {
		line.append(' ');
		line.append(overwrite.optString("overwriteType"));
	}

	public static void addOverwriteItems(final ParamContext pc, final Param nParam, final CommandParam _paramType,
										 final ParamListView view) {
		ListParam.populateChoices(OverwriteOption.values(), pc, pc.getString(ResourceIds.selectOverwrite), nParam, view);
	}

	/**
	 * Throws JSONException when "type" or "overwriteType" is missing, or when "type" is not the
	 * text of OVERWRITE_FILE. An empty or unknown choice falls back to OVERWRITE.
	 */
	public static @NonNull OverwriteFileParam parseOverwrite(final JSONObject jsonObj, final boolean enabled) throws JSONException {
		final String overText = jsonObj.getString("type");

		if(!overText.equals(CommandParam.OVERWRITE_FILE.toString()))
			throw new JSONException("OverwriteFileParam: Type not correct " + overText);

		final String choiceText = jsonObj.getString("overwriteType");
		final OverwriteOption choice = OverwriteOption.parse(choiceText, OverwriteOption.OVERWRITE);

		return new OverwriteFileParam(enabled, choice);
	}
}
