/*
 * Stores a seen flag and a show counter for each tip in the private "tipslog" preferences, under
 * the constant's key and that key plus "_ct". Each constant pairs its key with the trigger under
 * which markSeenFor marks it seen, and with the string resource shown to the user. Callers use
 * showOnce to decide whether to show a tip. The static helpers set the flag for every tip, or only
 * for the tips that share one trigger. Clearing a flag also zeroes its counter.
 */
package com.garvalio.views.popup;

import android.content.Context;
import android.content.SharedPreferences;

import com.garvalio.ResourceIds;

public enum Tip {
	SCROLL_REPLACE("tipReplace", TipTrigger.IGNORE, ResourceIds.tipReplace),
	PICK_GROUP("tipPickGroup", TipTrigger.MAIN_PICK, ResourceIds.tipPickGroup),
	NEW_FORM ("tipNewForm", TipTrigger.IGNORE, ResourceIds.tipNewForm ),
	ADD_FIELDS ("tipAddFields", TipTrigger.IGNORE, ResourceIds.tipAddFields),
	NEW_FIELD ("tipNewField", TipTrigger.IGNORE, ResourceIds.tipNewField ),
	LIST_TAB("tipListTab", TipTrigger.LIST_TAB, ResourceIds.tipListTab),	
	LIST_MENU("tipListMenu", TipTrigger.LIST_MENU, ResourceIds.tipListMenu),	
	NEW_ENTRY ("tipNewEntry", TipTrigger.IGNORE, ResourceIds.tipNewEntry),
	SAVE_NEW ("tipSaveNewEntry", TipTrigger.FORM_REPLACE, ResourceIds.tipSaveNewEntry ),
	SCREEN_FLIP ("tipScreenflip", TipTrigger.FORM_SWIPE, ResourceIds.tipScreenFlip),
	COLUMN_MOVE("tipMoveColumn", TipTrigger.LIST_LONGPRESS, ResourceIds.tipMoveColumn),
	GROUP_MOVE("Tip_MoveGroup", TipTrigger.MAIN_LONGPRESS, ResourceIds.tipMoveGroup),
	ADD_VALUES("tipAddValues", TipTrigger.IGNORE, ResourceIds.tipAddValues),
	CHANGE_ORDER("tipChangeOrder", TipTrigger.LIST_LONGPRESS, ResourceIds.tipChangeOrder),
	FORM_MOVE("Tip_MoveForm", TipTrigger.MAIN_RUN_LONGPRESS, ResourceIds.tipMoveForm),
	FORMS_LIST("tipFormsList", TipTrigger.MAIN_RUN_LONGPRESS, ResourceIds.tipFormsList),
	SCREEN_ROTATE("tipScreenRotate", TipTrigger.IGNORE, ResourceIds.tipScreenRotate),
	FIELD_LAYOUT("tipFieldLayout", TipTrigger.IGNORE, ResourceIds.tipFieldLayout),
	SHOW_FAVORITES("tipFavorites", TipTrigger.MAIN_RUN_LONGPRESS, ResourceIds.tipFavorite),
	LAYOUT_SELECT("tipLayoutSelect", TipTrigger.IGNORE, ResourceIds.tipLayoutSel),
	LAYOUTS("tipLayouts", TipTrigger.IGNORE, ResourceIds.tipLayouts);
	
	final String key;
	final TipTrigger trigger;
	final int textResId;
	
	Tip(String key, TipTrigger trigger, int textResId) {
		this.key = key;
		this.trigger = trigger;
		this.textResId = textResId;
	}
	
	public static void resetAll (Context ctx) {
		for(Tip t : Tip.values()) {
			t.setSeen(ctx, false);
		}
	}
	
	public static void markAllSeen(Context ctx) {
		for (Tip t : Tip.values()) {
			t.setSeen(ctx, true);
		}
	}
	
	/**
	 * Matches triggers exactly, so IGNORE tips are marked only when IGNORE itself is passed.
	 */
	public static void markSeenFor(Context ctx, TipTrigger triggerType) {
		for (Tip t : Tip.values()) {
			if (t.trigger == triggerType) {
				t.setSeen(ctx, true);
			}
		}
	}
	
	/**
	 * Returns the count from before the increment, so the first call returns 0 and stores 1;
	 * commit writes synchronously.
	 */
	public int incrementShowCount(Context ctx) {
		
		SharedPreferences prefs = ctx.getSharedPreferences("tipslog", Context.MODE_PRIVATE);
		int ct = prefs.getInt(key + "_ct", 0);
		SharedPreferences.Editor pedit = prefs.edit();
		pedit.putInt(key + "_ct", ct+1);
		pedit.commit();
		
		return ct;
	}
	
	public int getTextResId() {
		return textResId;
	}
	
	/**
	 * Clearing the flag also resets the counter to 0, so a reset tip counts from scratch; setting
	 * it true leaves the counter unchanged.
	 */
	public void setSeen(Context ctx, boolean val) {
		SharedPreferences prefs = ctx.getSharedPreferences("tipslog", Context.MODE_PRIVATE);
		SharedPreferences.Editor pedit = prefs.edit();
		pedit.putBoolean(key, val);
		if (!val) {
			pedit.putInt(key + "_ct", 0);
		}
		pedit.commit();
	}
	
	/**
	 * Check-and-set: returns true only on the first call while the flag is clear, storing the flag
	 * at once so later calls return false.
	 */
	public boolean showOnce(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("tipslog", Context.MODE_PRIVATE);
		boolean hasSeen = prefs.getBoolean(key, false);
		if (hasSeen) {
			return false;
		}
		
		SharedPreferences.Editor pedit = prefs.edit();
		pedit.putBoolean(key, true);
		pedit.commit();
		return true;			
	}
	
	public boolean isSeen(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("tipslog", Context.MODE_PRIVATE);
		return prefs.getBoolean(key, false);
	}
}
