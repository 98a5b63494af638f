package com.garvalio.commands;

import android.content.Intent;
import android.text.TextUtils;

import com.garvalio.ResourceIds;

/**
 * An enumeration of the types of intent actions
 */
public enum IntentAction {
	
	/**
	 * Each name argument equals the constant's identifier, so getName returns text that
	 * parseOrDefault accepts.
	 */
	VIEW("VIEW", ResourceIds.help_ACTION_VIEW, Intent.ACTION_VIEW),
	SENDTO("SENDTO", ResourceIds.help_ACTION_SENDTO, Intent.ACTION_SENDTO),
	MAIN("MAIN",ResourceIds.help_ACTION_MAIN, Intent.ACTION_MAIN),
	INSERT("INSERT", ResourceIds.help_ACTION_INSERT, Intent.ACTION_INSERT);
	
	/**
	 * Parse the given constant name, falling back to the default
	 * when it is empty or unknown.
	 */
	public static IntentAction parseOrDefault(String string, IntentAction defaultVal) {
		// Null and "" return the default before valueOf, which would throw on null. The match is
		// exact and case-sensitive, so "view" also gives the default.
		try {
			if(TextUtils.isEmpty(string)) {
				return defaultVal;
			} else {
				return IntentAction.valueOf(string);
			}
		} catch(IllegalArgumentException e) {
			return defaultVal;
		}
	}
	
	private final String name;
	private final int helpResId;
	private final String action;
	
	private IntentAction(String name, int helpResId, String action) {
		this.name = name;
		this.helpResId = helpResId;
		this.action = action;
	}

	/**
	 * Get the action string value 
	 * for ex: Intent.ACTION_VIEW
	 */
	public String getAction() {
		return action;
	}
	
	/**
	 * Get the help string resource id for this action
	 */
	public int getHelpResId() {
		return helpResId;
	}
	
	/**
	 * Get the action name (for ex: VIEW)
	 */
	public String getName() {
		return name;
	}
}
