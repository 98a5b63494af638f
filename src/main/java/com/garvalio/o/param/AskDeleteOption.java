/*
 * Lists the two choices for whether to ask before deleting, each with label and help resources,
 * and builds the matching disabled AskDeleteParam from a choice.
 */
package com.garvalio.o.param;

import android.content.res.Resources;
import android.text.TextUtils;

import com.garvalio.ResourceIds;

public enum AskDeleteOption implements ParamOption<AskDeleteOption> {
	ASK_DELETE(ResourceIds.askDelete, ResourceIds.helpAskDelete),
	DONT_ASK(ResourceIds.dontAsk, ResourceIds.helpDontAsk);
	
	private final int labelRes;
	private final int helpRes;

	AskDeleteOption(int labelRes, int helpRes) {
		this.labelRes = labelRes;
		this.helpRes = helpRes;
	}

	/**
	 * Null or empty input, and any text that is not an exact, case-sensitive constant name, all
	 * give the supplied default.
	 */
	public static AskDeleteOption parseOrDefault(String value, AskDeleteOption defaultIfMissing) {
		try {
			if (TextUtils.isEmpty(value)) return defaultIfMissing;
			return AskDeleteOption.valueOf(value);
		} catch (IllegalArgumentException e) {
			return defaultIfMissing;
		}

	}

	@Override
	public String getLabel(Resources r) {
		return r.getString(labelRes);
	}

	@Override
	public int getHelpRes() {
		return helpRes;
	}

	@Override
	public boolean isDontOverwrite() {
		return this == DONT_ASK;
	}

	@Override
	public Param createParam() {
		return new AskDeleteParam(false, this);
	}
}
