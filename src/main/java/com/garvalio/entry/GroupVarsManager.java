package com.garvalio.entry;

import android.app.Activity;
import android.graphics.Rect;
import android.text.SpannedString;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.GroupVariableTable;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.text.SpannableTextKt;
import com.garvalio.views.VarExtract;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.ListPopup;
import com.garvalio.views.popup.Popup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.Lambda;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages access to group variables.
 * <p/>
 * JSON transfer data between server and mobile clients has the capability to send/receive encoded group variable.
 * <p/>
 * Variables for entries can be referred to with a $` prefix.
 */
public final class GroupVarsManager {
	public static final GroupVarsManager INSTANCE = new GroupVarsManager();

	private final static HashMap<String, HashMap<String, FormEntry>> cache = new HashMap<>();
	private final static Comparator<FormEntry> comparator = new VariableComparator();

	// name of group variabkles in json object
	private static final String GROUP_VARS = "groupVars";

	private GroupVarsManager() {
	}

	/**
	 * Add a map of variables to a JSON object.
	 * @param vars the variables hash
	 * @param json the existing JSON object or null
	 * @return a new JSON string or the existing json
	 */
	public static String attachGroupVars(HashMap<String, FormEntry> vars, String json) {
		// With null or empty vars, or JSON that fails to parse, the input string is returned as
		// is, including null.
		String returnVal = json;
		if (vars != null && vars.size() > 0) {
			try {
				// An empty or null json yields an object that holds only the groupVars array.
				JSONObject jobj = !TextUtils.isEmpty(json) ? new JSONObject(json) : new JSONObject();
				// put replaces any groupVars array already in the JSON rather than adding to it.
				jobj.put(GROUP_VARS, INSTANCE.toJsonArray(vars));
				returnVal = jobj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return returnVal;
	}

	/**
	 * Load variables from a JSONArray and store them in the group variables.
	 *
	 * @param groupContext the group context
	 * @param groupVars    the JSONArray object
	 */
	private void loadGroupVars(GroupContext groupContext, JSONArray groupVars) {
		// parse array contents into entries
		int count = groupVars.length();
		List<FormEntry> variables = new ArrayList<>(count);
		for (int i = 0; i < count; i++) {
			try {
				JSONObject dataObj = groupVars.getJSONObject(i);
				FormEntry entry = FormEntry.factory.fromJson(dataObj);
				// A null from fromJson is skipped silently, like an element that throws.
				if (entry != null) {
					variables.add(entry);
				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}
		}
		storeVariables(groupContext, variables, null);
	}

	/**
	 * @param groupAccess the group access
	 * @param name        the variable name
	 * @return the value or null
	 */
	private String getVariableValue(GroupAccess groupAccess, String name) {
		FormEntry v = findVariable(groupAccess, name);
		return v != null ? v.getCurrentValue() : null;
	}

	/**
	 * @param vars the vars
	 * @return json array
	 */
	private JSONArray toJsonArray(HashMap<String, FormEntry> vars) {
		JSONArray arrayValue = new JSONArray();
		for (FormEntry entry : vars.values()) {
			arrayValue.put(entry.toJson());
		}
		return arrayValue;
	}

	/**
	 * Encode group variables.
	 *
	 * @param groupAccess the group context object
	 * @param json        existing json to attach vars to
	 * @return a new JSON string
	 */
	public String encodeGroupVars(GroupAccess groupAccess, String json) {
		HashMap<String, FormEntry> vars = getGlobals(groupAccess);
		return attachGroupVars(vars, json);
	}

	/**
	 * Store entry variables
	 *
	 * @param groupContext the group access object
	 * @param variables    the variables
	 * @param runnable     optional runnable to run on UI thread after completed
	 */
	public synchronized void storeVariables(GroupContext groupContext, List<FormEntry> variables, Runnable runnable) {
		// we need to additive as new variables are added
		HashMap<String, FormEntry> vars = getGlobals(groupContext.groupAccess);
		for (FormEntry entry : variables) {
			// Entries are merged into the cached map itself, so a later entry with the same name
			// overwrites an earlier one. The cache reflects the change before the table write
			// below.
			vars.put(entry.getName(), entry);
		}

		// store variables
		GroupVariableTable.saveVariables(groupContext, vars.values());
		if (runnable != null) {
			groupContext.getActivity().runOnUiThread(runnable);
		}
	}

	/**
	 * Delete the variable for group file.
	 *
	 * @param groupContext the group context
	 * @param v            the variable
	 * @param runnable     optional runnable to run on UI thread after completed
	 */
	public void deleteVariable(GroupContext groupContext, FormEntry v, Runnable runnable) {
		// The cache and table removal run on a worker thread, and the optional runnable is posted
		// back to the UI thread afterward.
		ThreadManager.getInstance().execute(new Runnable() {
			@Override
			public void run() {
				synchronized (GroupVarsManager.this) {
					HashMap<String, FormEntry> vars = cache.get(groupContext.getGroupName());
					vars.remove(v.getName());
				}

				// remove from store
				GroupVariableTable.removeVariable(groupContext.groupAccess, v);

				if (runnable != null) {
					groupContext.getActivity().runOnUiThread(runnable);
				}
			}
		});
	}

	/**
	 * Extract a JSON string for group variables. The variables will be loaded directly into the store.
	 * This method extracts the objects from the JSONObject.
	 *
	 * @param groupContext the group context
	 * @param json         the JSON string
	 * @return the JSON string minus group variable data
	 */
	public String extractGroupVars(GroupContext groupContext, String json) {
		if (!TextUtils.isEmpty(json)) {
			try {
				JSONObject obj = new JSONObject(json);
				JSONArray groupVars = obj.optJSONArray(GROUP_VARS);
				// Without a groupVars key the original string is returned unchanged, not
				// re-serialized.
				if (groupVars != null) {
					// load into store
					loadGroupVars(groupContext, groupVars);

					// remove group vars data
					obj.remove(GROUP_VARS);
					json = obj.toString();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * Load the global variables that exist for the group.
	 *
	 * @param groupAccess    the group access for which globals are loaded
	 * @param onGlobalsLoaded the callback
	 */
	public void loadGlobals(final GroupAccess groupAccess, final Function1<? super HashMap<String, FormEntry>, Unit> onGlobalsLoaded) {
		// cached check
		HashMap<String, FormEntry> vars;
		synchronized (this) {
			vars = cache.get(groupAccess.guid);
		}
		if (vars != null) {
			// On a cache hit the callback runs at once on the caller's thread. Otherwise it runs
			// from the table listener later, which is why PopupShower posts its work to the UI
			// thread.
			onGlobalsLoaded.invoke(vars);
			return;
		}

		// load variables
		GroupVariableTable.loadVariablesInBackground(groupAccess, new GroupVariableTable.VariablesListener() {
			@Override
			public void onLoaded(HashMap<String, FormEntry> vars) {
				// The loaded map becomes the shared cache entry, so a callback that changes it
				// also changes the cache.
				synchronized (GroupVarsManager.this) {
					cache.put(groupAccess.guid, vars);
				}

				// callbackl
				onGlobalsLoaded.invoke(vars);
			}
		});
	}

	/**
	 * Load group variables
	 *
	 * @param groupAccess the group access
	 * @return hash map of entries
	 */
	public synchronized HashMap<String, FormEntry> getGlobals(GroupAccess groupAccess) {

		HashMap<String, FormEntry> vars = cache.get(groupAccess.guid);
		if (vars != null) {
			// The cached map is returned itself, not a copy, and storeVariables relies on this to
			// add to it.
			return vars;
		}

		// load variables
		vars = GroupVariableTable.loadVariables(groupAccess);
		cache.put(groupAccess.guid, vars);

		return vars;
	}

	/**
	 * Load the list values for the popup
	 *
	 * @param groupContext     the group context
	 * @param allowClear   set true to allow clearing the variable
	 * @param selectedName the name of currently selected variable or empty string
	 * @param entryType    the target type against which variables are marked as convertible
	 * @param listValues   the listener that will receive the list values
	 */
	public void loadListValues(GroupContext groupContext, boolean allowClear, String selectedName,
							   final EntryType entryType, Function1<? super List<? extends ListBoxObjectItem<FormEntry>>, Unit> listValues) {
		loadGlobals(groupContext.groupAccess, new VariableListBuilder(allowClear, groupContext, selectedName, entryType, listValues));
	}

	/**
	 * Produce a sorted list of variables.
	 *
	 * @param varsHash collection of variables
	 * @return a sorted list by data type and name
	 */
	public List<FormEntry> sortVariables(HashMap<String, FormEntry> varsHash) {

		// sort variables
		Collection<FormEntry> values = varsHash.values();
		List<FormEntry> vars = CollectionsKt.sortedWith(values, comparator);

		return vars;
	}

	/**
	 * Look up an individual variable by name and return it from global storage
	 *
	 * @param groupAccess the group context
	 * @param varName     the vaeiable name as entered by the ser
	 * @return the variable or null
	 */
	public synchronized FormEntry findVariable(GroupAccess groupAccess, String varName) {
		HashMap<String, FormEntry> vars = cache.get(groupAccess.guid);
		if (vars == null) {
			// A cache miss loads from the table synchronously on the calling thread and fills the
			// cache as getGlobals does.
			vars = GroupVariableTable.loadVariables(groupAccess);
			cache.put(groupAccess.guid, vars);
		}

		return vars.get(varName);
	}

	/**
	 * Get the display value of a variable reference.
	 *
	 * @param groupAccess the group context
	 * @param name     the variable name
	 * @return the display value or null
	 */
	public String getVariableDisplayValue(GroupAccess groupAccess, String name, EntryType entryType) {
		FormEntry v = findVariable(groupAccess, name);
		return v != null ? v.formatValue(entryType) : null;
	}

	/**
	 * Show a popup listing the group variables.
	 *
	 * @param groupContext         the group context
	 * @param view         the view that triggered the popup
	 * @param includeClear set true to include clear item for clearing selection
	 * @param selectedName the name of currently selected variable or empty string
	 * @param entryType    the target type against which variables are marked as convertible
	 * @param popupListener the listener for popup actions
	 */
	public void showPopup(final GroupContext groupContext, final View view, boolean includeClear,
						  String selectedName, final EntryType entryType,
						  final Function3<? super Popup, ? super Integer, ? super Boolean, Unit> popupListener) {
		final Activity activity = groupContext.getActivity();
		Display display = activity.getWindowManager().getDefaultDisplay();
		int padding = groupContext.context.getResources().getDimensionPixelSize(DimenIds.popup_margin);
		// The same padding serves as the left margin in PopupShower, so the popup keeps an equal
		// gap from both screen edges.
		final int availWidth = display.getWidth() - padding;

		loadListValues(groupContext, includeClear, selectedName, entryType, new PopupShower(groupContext, popupListener, availWidth, view, padding));
	}

	/**
	 * Expand the variables in a text string.
	 *
	 * @param groupAccess the group context
	 * @param str      the string to expand
	 * @return a string with expanded variable values
	 */
	public String expandVariables(GroupAccess groupAccess, String str) {
		if (TextUtils.isEmpty(str)) {
			return str;
		}

		// fast check to see if variable chars are present
		if (str.indexOf("$`") < 0) {
			return str;
		}

		// loop through string until there are no more variables
		VarExtract ve = SpannableTextKt.findStartEnd(str);
		StringBuilder sb = new StringBuilder();
		while (!ve.isMissing()) {
			// start - end of vars
			String part = ve.extractName(str);
			String value = getVariableValue(groupAccess, ve.getVarName());

			// update possible empty var and string builder
			str = ve.extractValue(str);
			sb.append(part);
			// An unknown variable or one with an empty value is dropped from the output, so the
			// reference is replaced by nothing.
			if (!TextUtils.isEmpty(value)) {
				sb.append(value);
			}

			// try again
			ve = SpannableTextKt.findStartEnd(str);
		}
		// Whatever follows the last reference is appended unchanged.
		sb.append(str);
		return sb.toString();
	}

	/**
	 * Listener to build list of variables for the popup window for the group variables.
	 */
	final static class VariableListBuilder extends Lambda<Unit> implements Function1<HashMap<String, FormEntry>, Unit> {

		private final boolean showClear;
		private final GroupContext groupContext;
		private final String selectedName;
		private final EntryType entryType;
		private final Function1<? super List<? extends ListBoxObjectItem<FormEntry>>, Unit> listValues;

		VariableListBuilder(boolean showClear, GroupContext groupContext, String selectedName,
							EntryType entryType, Function1<? super List<? extends ListBoxObjectItem<FormEntry>>, Unit> listValues) {
			super(1);
			this.showClear = showClear;
			this.groupContext = groupContext;
			this.selectedName = selectedName;
			this.entryType = entryType;
			this.listValues = listValues;
		}

		@Override
		public Unit invoke(HashMap<String, FormEntry> vars) {
			buildList(vars);
			return Unit.INSTANCE;
		}

		public final void buildList(HashMap<String, FormEntry> vars) {
			List<ListBoxObjectItem<FormEntry>> values = new ArrayList<>();

			// sort variables
			List<FormEntry> varList = GroupVarsManager.INSTANCE.sortVariables(vars);

			// add clear option if item is being edited
			if (showClear) {
				SpannedString ss = SpannableTextKt.coloredSpanned(groupContext.getResourceString(ResourceIds.clearVariable),
						groupContext.context.getResources().getColor(ColorIds.red));
				// The fixed ids 1 here and 2 for the add row identify these action rows, which
				// carry no variable object.
				values.add(new ListBoxObjectItem<FormEntry>(1, ss, null, false, -1, -1, DrawableIds.delete_sm));
			}

			// add variable button
			SpannedString ss = SpannableTextKt.coloredSpanned(groupContext.getResourceString(ResourceIds.addGroupVar),
					groupContext.context.getResources().getColor(ColorIds.darkblue));
			values.add(new ListBoxObjectItem<FormEntry>(2, ss, null, false, -1, ResourceIds.addGroupVarHelp,
					DrawableIds.ic_varaiable_sm));

			// add categorized variables without header repeat
			EntryType lastEType = null;

			for (FormEntry v : varList) {
				EntryType eType = v.getGroup();
				String label = v.getName();
				// Selection is matched by name, so an empty selectedName selects nothing.
				boolean selected = TextUtils.equals(label, selectedName);
				// The first variable of each type carries the type label as a category header, and
				// later variables of that type are plain rows.
				if (lastEType != eType) {
					String typeDisplay = eType.getLabel(groupContext.context);
					values.add(new ListBoxObjectItem<FormEntry>(v, typeDisplay, DrawableIds.category_background,
							SpannableTextKt.enabledSpanned(label, eType.canConvert(entryType)), selected, -1, -1, -1));
					lastEType = eType;
				} else {
					values.add(new ListBoxObjectItem<FormEntry>(v,
							SpannableTextKt.enabledSpanned(label, eType.canConvert(entryType)), selected, -1, -1, -1));
				}
			}

			listValues.invoke(values);
		}
	}

	/**
	 * Sorts variables by data type and then name.
	 */
	private static class VariableComparator<T> implements Comparator<FormEntry> {
		@Override
		public int compare(FormEntry o1, FormEntry o2) {
			// The data type is compared first so that entries of one type sit next to each other.
			// buildList depends on this to emit a type header only once.
			int val = EntryFormat.compareDataType(o1.getEntryType(), o2.getEntryType());
			if (val == 0) {
				// Names that differ only in case tie at 0, so their relative order is left to the
				// sort.
				val = String.CASE_INSENSITIVE_ORDER.compare(o1.getName(), o2.getName());
			}
			return val;
		}
	}

	/**
	 * Listener to show popup window for group variables.
	 */
	final static class PopupShower extends Lambda<Unit> implements Function1<List<? extends ListBoxObjectItem<FormEntry>>, Unit> {

		private final GroupContext groupContext;
		private final Function3<? super Popup, ? super Integer, ? super Boolean, Unit> popupListener;
		private final int availableWidth;
		private final View view;
		private final int margin;

		PopupShower(GroupContext groupContext, Function3<? super Popup, ? super Integer, ? super Boolean, Unit> popupListener,
					int availableWidth, View view, int margin) {
			super(1);
			this.groupContext = groupContext;
			this.popupListener = popupListener;
			this.availableWidth = availableWidth;
			this.view = view;
			this.margin = margin;
		}

		@Override
		public Unit invoke(List<? extends ListBoxObjectItem<FormEntry>> values) {
			showValues(values);
			return Unit.INSTANCE;
		}

		public final void showValues(final List<? extends ListBoxObjectItem<FormEntry>> values) {

			// Building and showing the popup touches views, so it is posted to the UI thread
			// whatever thread delivered the list.
			groupContext.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// With no listener the popup gets a null callback.
					BasePopup.PopupCallback callback = popupListener != null ? new ItemSelectedListener(popupListener) : null;
					final ListPopup listPopup = new ListPopup(groupContext.getActivity(), "GroupVars",
							BasePopup.ArrowPosition.STRETCH_FIT, callback);
					listPopup.setListItems(groupContext.getActivity(), values, ListPopup.DividerMode.ADD_DIVIDER);

					// figure out popup w and h
					int popupW = listPopup.measureMaxWidth(availableWidth);
					Rect anchorRect = SailUtils.getScreenRect(view);

					// figure out a good x placement
					// default to center justified under anchor view
					int anchorCenter = anchorRect.centerX();
					// Worked example with availableWidth 1000 and margin 20: a 400 px popup
					// centred at 900 gives 700..1100, the right overflow shifts it to 600..1000,
					// and centred at 100 it gives -100..300, shifted to 20..420. Odd widths lose
					// one pixel to the integer halving.
					int popupX1 = anchorCenter - popupW / 2;
					int popupX2 = anchorCenter + popupW / 2;

					// adjust to find best
					if (popupX2 > availableWidth) {
						popupX1 -= popupX2 - availableWidth;
						popupX2 = availableWidth;
					}
					if (popupX1 < margin) {
						int delta = margin - popupX1;
						popupX1 = margin;
						popupX2 += delta;
					}

					// The clamps only bite when the popup is wider than the space between the
					// margins. A 1000 px popup centred at 500 becomes 0..1000, then 20..1020 after
					// the left shift, and is clipped here to 20..1000.
					int popupX1Constrained = Math.max(margin, popupX1);
					int popupX2Constrained = Math.min(availableWidth, popupX2);

					// show it
					PopupViewLayout layout = PopupViewLayout.getPopupLayout(view);
					layout.showPopup(listPopup, popupX1Constrained, popupX2Constrained, anchorRect.top,
							anchorRect.bottom, false);
				}
			});
		}
	}

	/**
	 * Handles result callback from popup
	 */
	static final class ItemSelectedListener implements BasePopup.PopupCallback {

		private final Function3<? super Popup, ? super Integer, ? super Boolean, Unit> listener;

		ItemSelectedListener(Function3<? super Popup, ? super Integer, ? super Boolean, Unit> listener) {
			this.listener = listener;
		}

		@Override
		public void onSelected(Popup popup, int itemId, boolean isLabelSelected) {
			listener.invoke(popup, itemId, isLabelSelected);
		}
	}
}
