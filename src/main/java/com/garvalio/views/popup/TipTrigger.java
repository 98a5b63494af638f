/*
 * UI events under which markSeenFor marks every tip sharing that trigger as seen.
 */
package com.garvalio.views.popup;

public enum TipTrigger {
	MAIN_PICK,
	MAIN_MENU,
	MAIN_LONGPRESS,
	MAIN_RUN_LONGPRESS,
	LIST_TAB,
	LIST_MENU,
	LIST_LONGPRESS,
	FORM_REPLACE,
	FORM_SWIPE,
	IGNORE
}
