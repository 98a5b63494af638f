/*
 * Lists the show and hide keyboard choices with their label and help resources, and turns a choice
 * into a disabled ShowKeyboardParam.
 */
package com.garvalio.o.param;

import android.content.res.Resources;
import android.text.TextUtils;

import com.garvalio.ResourceIds;

public enum KeyboardVisibility implements ParamOption<KeyboardVisibility> {
	SHOW_KEYBOARD(ResourceIds.showKbd, ResourceIds.helpShowKbd),
	HIDE_KEYBOARD(ResourceIds.hideKbd, ResourceIds.helpHideKbd);
	
	private final int labelRes;
	private final int helpRes;

	private KeyboardVisibility(int labelRes, int helpRes) {
		this.labelRes = labelRes;
		this.helpRes = helpRes;
	}

	/**
	 * Null, empty or unrecognised names, matched case-sensitively, all give the default instead of
	 * throwing.
	 */
	public static KeyboardVisibility parseOrDefault(String value, KeyboardVisibility defaultIfMissing) {
		try {
			if (TextUtils.isEmpty(value)) return defaultIfMissing;
			return KeyboardVisibility.valueOf(value);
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

	public boolean isShowKeyboard() {
		return this == SHOW_KEYBOARD;
	}

	@Override
	public boolean isDontOverwrite() {
		// Returns true for SHOW_KEYBOARD only, the same test as isShowKeyboard.
		return this == SHOW_KEYBOARD;
	}

	@Override
	public Param createParam() {
		return new ShowKeyboardParam(false, this);
	}
}
