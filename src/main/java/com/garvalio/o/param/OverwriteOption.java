/*
 * Lists the two overwrite choices, each with a label and a help string resource, and turns a
 * chosen option into an OverwriteFileParam.
 */
package com.garvalio.o.param;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.garvalio.ResourceIds;

public enum OverwriteOption implements ParamOption<OverwriteOption> {
	DONT_OVERWRITE(ResourceIds.dontOverwrite, ResourceIds.helpDontOverwrite),
	OVERWRITE(ResourceIds.overwrite, ResourceIds.helpOverwrite);

	private final int labelRes;
	private final int helpRes;

	OverwriteOption(final int label, final int help) {
		labelRes = label;
		helpRes = help;
	}

	/**
	 * Returns def for null, empty or unmatched text, so it never throws. For example,
	 * parse("OVERWRITE", DONT_OVERWRITE) gives OVERWRITE, and parse("x", DONT_OVERWRITE) gives
	 * DONT_OVERWRITE.
	 */
	public static OverwriteOption parse(final String nm, final OverwriteOption def) {
		try {

			return TextUtils.isEmpty(nm) ? def : valueOf(nm);
		}
		catch(final IllegalArgumentException careful) {
			return def;
		}
	}

	@Override
	public String getLabel(@NonNull final Resources res) {
		return res.getString(labelRes);
	}

	@Override
	public boolean isDontOverwrite() {
		return this == DONT_OVERWRITE;
	}

	@Override
	public int getHelpRes() {
		return helpRes;
	}

	@NonNull
	@Override
	public Param createParam() {
		return new OverwriteFileParam(false, this);
	}
}
