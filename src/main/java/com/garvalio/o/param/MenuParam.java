/*
 * Models a menu parameter, either STANDARD or CUSTOM, with an optional JSON array of menu
 * commands, plus static helpers that ParamKind's switches call. Two JSON shapes are kept apart:
 * toJson writes "MenuType" and "menuCommands", which fromMenuJson reads back, while writeExtra
 * writes "menuType" and "menuCmds", which parseMenu reads. The static helpers take a raw command
 * object rather than an instance, pull its "menuCommands" array, and hand it to LinkUtils to run,
 * relink or print. addMenuItems builds the two-entry picker shown in a ParamListView.
 */
package com.garvalio.o.param;

import android.content.Context;
import android.text.TextUtils;

import com.garvalio.ResourceIds;
import com.garvalio.commands.CommandParam;
import com.garvalio.commands.MenuSlots;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.views.listBox.ListBoxObjectItem;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MenuParam extends Param {
	public enum MenuType {
		STANDARD(ResourceIds.STANDARD_MENU), CUSTOM(ResourceIds.CUSTOM_MENU);

		int labelRes;

		MenuType(final int rs){ labelRes = rs;	}

		public String getLabel(final Context c) {
			return c.getString(labelRes);
		}
	}

	private final MenuType menuType;
	/**
	 * Stays null when built with the three-argument constructor, or when setCommands gets empty or
	 * unparsable text.
	 */
	private JSONArray commands;

	public MenuParam(final CommandParam t, final boolean f, final MenuType mt) {
		super(t, f);
		menuType = mt;
	}

	public MenuParam(final CommandParam t, final boolean f, final MenuType mt,
					  final JSONArray mc) {
		super(t, f);
		menuType = mt;
		commands = mc;
	}

	/**
	 * Does nothing when jo is null or has no "menuCommands" array; otherwise the array goes to
	 * LinkUtils.runCommandsEach with the group access and the name nFN.
	 */
	public static void applyMenuCommands(final GroupAccess fa, final JSONObject jo, final String nFN) {
		if(jo != null) {
			final JSONArray mc = jo.optJSONArray("menuCommands");

			if(mc != null)
				LinkUtils.runCommandsEach(fa, mc, nFN);
		}
	}

	/**
	 * Same guard as applyMenuCommands, but the array goes to LinkUtils.runRemoteCommandsEach with
	 * both oFN and nFN and no group access.
	 */
	public static void applyMenuCommandsTo(final JSONObject jo, final String oFN, final String nFN) {
		if(jo != null) {
			final JSONArray mc = jo.optJSONArray("menuCommands");

			if(mc != null)
				LinkUtils.runRemoteCommandsEach(mc, oFN, nFN);
		}
	}

	private static void addCustomItem(final Context c, final ArrayList<ListBoxObjectItem<? extends Param>> items,
									  final CommandParam _param) {
		items.add(new MenuParam(_param, false, MenuType.CUSTOM).makeListBoxItem(c, false));
	}

	private static MenuParam addStandardItem(final Context c, final ArrayList<ListBoxObjectItem<? extends Param>> items,
									  final CommandParam _param) {
		final MenuParam m = new MenuParam(_param, false, MenuType.STANDARD);

		items.add(m.makeListBoxItem(c, false));
		return m;
	}

	/**
	 * Appends " MENU " and the stored "MenuType" text to the pending line. When there is a
	 * "menuCommands" array, the pending line is first written at the current indent and cleared,
	 * so the commands, printed four tabs deeper, come after it. Without commands the line stays in
	 * the builder for the caller to finish.
	 */
	public static void writeMenu(final Context c, final GroupAccess fa, final FileOutputStream fos, final int _tabs, final StringBuilder line,
								 final List<String> errors, final JSONObject cmnd) throws IOException {
		if(cmnd != null) { // menu
			line.append(" MENU ");
			line.append(cmnd.optString("MenuType"));
			final JSONArray cmds = cmnd.optJSONArray("menuCommands");

			if(cmds != null) {
				if(line.length() > 0) {
					SailUtils.writeIndentedLine(fos, _tabs, line.toString());
					line.setLength(0);
				}

				LinkUtils.printMenuCommands(c, fa, fos, (_tabs + 4), errors, cmds);
			}
		}
	}

	/**
	 * Always yields two entries, STANDARD first and CUSTOM second. When nParam is already a menu,
	 * its own item, built enabled, takes the slot of its type and a fresh item fills the other,
	 * and selection stays null. For example, an existing CUSTOM param gives [fresh STANDARD,
	 * existing CUSTOM]. Otherwise both entries are fresh and the new STANDARD param is passed as
	 * the selection.
	 */
	public static void addMenuItems(final ParamContext pc, final Param nParam, final CommandParam _paramType,
									final ParamListView view) {
		final ArrayList<ListBoxObjectItem<? extends Param>> menus = new ArrayList<>();
		MenuParam selection = null;

		if(nParam != null && nParam.getKind() == ParamKind.MENU) {
			final MenuParam mp = (MenuParam) nParam;
			final String menuName = mp.getName(pc.getContext());
			final MenuType mt = mp.getMenuType();

			if(mt == MenuType.STANDARD)
				menus.add(mp.makeListBoxItem(pc.getContext(), true));
			else addStandardItem(pc.getContext(), menus, _paramType);

			if(mt == MenuType.CUSTOM)
				menus.add(mp.makeListBoxItem(pc.getContext(), true));
			else addCustomItem(pc.getContext(), menus, _paramType);
		}
		else {
			selection = addStandardItem(pc.getContext(), menus, _paramType);
			addCustomItem(pc.getContext(), menus, _paramType);
		}

		view.fillItems(menus, selection, MenuSlots.NO_CLEAR_MODE, noProvider);
	}

	/**
	 * True only when jo holds a "menuCommands" array and LinkUtils.relinkArray reports a change
	 * that needs saving; a null jo or a missing array gives false.
	 */
	public static boolean matchMenu(final GroupAccess la, final JSONObject jo, final ArrayList<String> dNs,
									final LinkUtils.FormResolver fr, final String dbName) {
		boolean needSave = false;

		if(jo != null) {
			final JSONArray menuCommands = jo.optJSONArray("menuCommands");

			if(menuCommands != null) { // menu contains commands
				needSave = LinkUtils.relinkArray(la, menuCommands, dNs, fr, dbName);
			}
		}

		return needSave;
	}

	/**
	 * Reads the toJson shape. "type" must name one of the four menu command types, otherwise a
	 * JSONException is thrown. A missing "type" or "MenuType" also throws JSONException, and an
	 * unknown "MenuType" name makes valueOf throw IllegalArgumentException.
	 */
	public static MenuParam fromMenuJson(final JSONObject s, final boolean enabled) throws JSONException {
		final String type = s.getString("type");
		final CommandParam typeParam = CommandParam.fromName(type, null);

		if(typeParam != null && (typeParam == CommandParam.MENU_FORM || typeParam == CommandParam.MENU_REPORT
								 || typeParam == CommandParam.MENU_LAYOUT || typeParam == CommandParam.MENU_TABLE_REPORT)) {
			final String menuType = s.getString("MenuType");
			final JSONArray commands = s.optJSONArray("menuCommands");

			return new MenuParam(typeParam, enabled, MenuType.valueOf(menuType), commands);
		}
		else throw new JSONException("MenuParam: Type not correct " + type);
	}

	/**
	 * Reads the writeExtra shape. An empty or absent "menuType" means STANDARD, and "menuCmds" is
	 * read only for CUSTOM, so a STANDARD menu comes back without commands. The result is always
	 * enabled.
	 */
	public static MenuParam parseMenu(final CommandParam type, final JSONObject obj) throws JSONException {
		final String mTypeS = obj.optString("menuType");
		MenuType mType;
		JSONArray menuCmds = null;

		if(!TextUtils.isEmpty(mTypeS)) {
			mType = MenuType.valueOf(mTypeS);
			if(mType == MenuType.CUSTOM)
				menuCmds = obj.optJSONArray("menuCmds");
		}
		else mType = MenuType.STANDARD;

		return new MenuParam(type, true, mType, menuCmds);
	}

	public JSONArray getCommands() {
		return commands; }

	public String getName(final Context c) {
		return menuType.getLabel(c); }

	public MenuType getMenuType() {
		return menuType; }

	/**
	 * Clears the commands first, so empty or unparsable text leaves no commands rather than the
	 * previous ones; the parse error is dropped.
	 */
	public void setCommands(final String cmds) {
		commands = null;

		if(!TextUtils.isEmpty(cmds)) {
			try {
				commands = new JSONArray(cmds);
			}
			catch(final JSONException ignore) { }
		}
	}

	@Override
	public JSONObject toJson() throws JSONException {
		final JSONObject info = toJsonBase();
		info.put("MenuType", menuType.toString());
		if(commands != null)
			info.put("menuCommands", commands);
		return info;
	}

	@Override
	public boolean equals(final Object other) {
		if(other != null && other instanceof MenuParam) {
			final MenuParam mp = (MenuParam) other;

			return mp.menuType.equals(menuType) && SailUtils.hashJsonArray(mp.commands) == SailUtils.hashJsonArray(commands);
		}

		return false;
	}

	/**
	 * Starts from the base hash of the command type, then folds in the menu type and the hash of
	 * the command array with factor 31.
	 */
	@Override
	public int hashCode() {
		int result = super.hashCode(); // type hashCode
		result = 31 * result + menuType.hashCode();
		result = 31 * result + SailUtils.hashJsonArray(commands);
		return result;
	}

	@Override
	public <T> ListBoxObjectItem<T> makeListBoxItem(final Context c, final boolean enabled) {
		switch(menuType) {
			case STANDARD: return makeTextItem(enabled, getName(c), ResourceIds.STANDARD_MENU_help);
			case CUSTOM: return makeTextItem(enabled, getName(c), ResourceIds.CUSTOM_MENU_help);

			default: throw new IllegalStateException("MenuParam.makeListBoxItem invalid mType");
		}
	}

	@Override
	public void writeExtra(final JSONObject json) throws JSONException {
		// Uses the lowercase keys that parseMenu reads, not the keys toJson writes.
		json.put("menuType", menuType.name());
		json.put("menuCmds", commands);
	}

	@Override
	public String toString() {
		return "MenuParam " + menuType.toString();
	}

	public String getCommandsJson() {
		if(commands != null)
			return commands.toString();
		return null;
	}
}
