package com.garvalio.form.items;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.RecordCache;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.FormStore;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.NativeSQLData;
import com.garvalio.form.element.BoxItemView;
import com.garvalio.form.element.PictureItemView;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.TextFieldControl;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.tablecontrol.BaseControl;
import com.garvalio.form.DialogActions;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.pdf.PdfWriter.WriteResult;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds all API for handling the forms definition as backing database for the forms - and is the controller for all views from the form.
 * 
 */
public class FormController {

	private final FormDb formData;
	private HashMap<String, FormItem> itemsByName = new HashMap<String, FormItem>();
	// the text input table controls for searching
	private ArrayList<TextFieldControl> listItems = new ArrayList<TextFieldControl>();
	// the items which implement the table base interface
	private ArrayList<BaseControl> groupItems = new ArrayList<BaseControl>();

	private MessageHandler handler;

	/**
	 * Must be created on the main thread: the handler is built first, and its constructor throws
	 * otherwise. A null entrySet throws before any item is loaded.
	 */
	private FormController(final GroupContext groupContext, final FormDb formData, final FormDataSet entrySet, boolean createNew, ArrayList<String> joinColumns) {
		this.formData = formData;
		this.handler = new MessageHandler();
		if (entrySet == null) {
			throw new IllegalArgumentException("No FormDataSet");
		}
		// The data set gets this controller as its remote listener before any item is created from
		// it.
		entrySet.setRemoteListener(this);
		loadItems(groupContext, entrySet, createNew);
	}

	/**
	 * Loads all form items from Form table definitions and links to dataset.
	 * @param groupContext
	 * @param entrySet
	 * @param fromExisting
	 */
	private void loadItems(final GroupContext groupContext, final FormDataSet entrySet, boolean fromExisting) {
		// All three collections are cleared first, so a repeated load starts empty.
		itemsByName.clear();
		listItems.clear();
		groupItems.clear();
		FormItem formItem;
		FormRenderer formRenderer = FormRenderer.getInstance();
		for (FormDbItem item : formData.getFieldCollection()) {
			// A single item in the deleted record state aborts the whole load.
			if (FormItemsDao.isDeleted(item.getFlags())) {
				throw new RuntimeException("Found Delete items from FormDb");
			}
			formItem = FormItem.createFormItem(groupContext, this, item, entrySet, formRenderer);
			// A null from createFormItem is skipped. An item can go into both listItems and
			// groupItems.
			if (formItem != null) {
				// onFormUpdated runs only when fromExisting is set, which the constructor passes
				// as createNew.
				if (fromExisting) {
					formItem.onFormUpdated();
				}
				itemsByName.put(formItem.getName(), formItem);
				if (formItem instanceof TextFieldControl) {
					this.listItems.add((TextFieldControl) formItem);
				}
				if (formItem instanceof BaseControl) {
					this.groupItems.add((BaseControl) formItem);
				}
			}
		}
	}

	/**
	 * Called at end of each page of layout rendering to check if any items should move to
	 * the new page added due to one item needing to be rendered over the page end line.
	 * @param styles
	 * @param writeResult
	 * @param pageNum 
	 */
	private void adjustPagePositions(final PdfWriter pdfWriter, ArrayList<PdfStyle> styles, int startItem, final int pageNum, final WriteResult writeResult) {
		/**
		 * Not only is the current item a problem if written over page boundary - but all
		 * others will need to be adjusted.
		 */
		boolean adjustItem = false;
		// From startItem on, each style on pageNum is moved down by pointsShift. The first one
		// whose bottom passes the content bottom goes to the top margin of the next page.
		// pointsShift then becomes the margin minus its old top, so the styles after it keep their
		// spacing from it, and the caller sees the new shift. Example: margin 36 and old top 700
		// give a shift of -664, so a following style at 720 lands at 56.
		for (int i = startItem; i < styles.size(); ++i) {
			final PdfStyle style = styles.get(i);
			if (style.getPage() == pageNum) {
				final int oldPos = style.getTop();
				style.offsetTop(writeResult.pointsShift);
				if (style.getBottom()> pdfWriter.getContentBottom()) {
					writeResult.pointsShift = pdfWriter.getMargin()- oldPos;
					style.setTop(pdfWriter.getMargin());	// reset back to top of page
					// Only one page may be added per call; a second overflow throws.
					if (adjustItem) {
						throw new IllegalStateException("Page already added");
					}
					adjustItem = true;
				}
			}
			// Once a style has moved, every later style moves to the next page too, whatever page
			// it was on.
			if (adjustItem) { 
				style.moveToNextPage(); 
			}
		}
	}

	/** used for handling DB check for duplicate name. */
	private static boolean hasDuplicateName(String name, FieldSpec ignoreItem, List<FieldSpec> items) {
		// ignoreItem is excluded by identity, null entries are skipped, and names compare
		// case-sensitively.
		for (FieldSpec item : items) {
			if (item != null && ignoreItem != item && item.getDbName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** used for handling title duplicate check. */
	private static boolean hasDuplicateTitleIgnoreCase(String title, FieldSpec ignoreItem, List<FieldSpec> items) {
		// Same as hasDuplicateName, but the title or prompt is compared ignoring case.
		for (FieldSpec item : items) {
			if (item != null && ignoreItem != item && item.getTitleOrPrompt().equalsIgnoreCase(title)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Create controller for database managed form.
	 * @param groupContext
	 * @param formData
	 * @param entrySet
	 * @param createNew
	 * @param joinColumns
	 * @return
	 */
	public static FormController create(final GroupContext groupContext, final FormDb formData, final FormDataSet entrySet, boolean createNew, ArrayList<String> joinColumns) {
		// Date formats are set up before the controller and its items are built.
		EntryFormat.initDateFormats(groupContext.context);
		return new FormController(groupContext, formData, entrySet, createNew, joinColumns);
	}

	/**
	 * Opens the data set of the form and creates the controller for it.
	 * @param groupContext
	 * @param formDbItem
	 * @param createNew
	 * @param joinColumns
	 * @return
	 */
	public static FormController openForm(final GroupContext groupContext, final FormDb formDbItem, boolean createNew, ArrayList<String> joinColumns) {
		EntryFormat.initDateFormats(groupContext.context);
		// The record is opened fully, with errors appended, before the controller exists. The same
		// joinColumns go to both.
		final FormDataSet dataSet = formDbItem.openRecord(groupContext, FormDataSet.OpenMode.OPEN_FULLY_APPEND_ERRORS, joinColumns, "Form Constructor");
		return new FormController(groupContext, formDbItem, dataSet, createNew, joinColumns);
	}

	/**
	 * Appends "_1", "_2" and so on until no existing name matches: with "Name" and "Name_1" taken,
	 * the result is "Name_2". Matching is on sanitised names ignoring case, so "Name" also clashes
	 * with "name".
	 */
	private void ensureUniqueName(FormItem item) {
		/** Name is used to link layout and data to controls - and should be unique. */
		String fieldName = item.getName();
		int index = 1;
		String extraString = "";
		while (nameExists(fieldName + extraString)) {
			extraString = String.format("_%d", index++);
		}
		item.setName(fieldName + extraString);
	}

	/**
	 * Writes out to sailform database set of sql table column definitions, and also the form definition
	 * which ties them together.
	 * 
	 * @param formTitle
	 * @param db
	 * @param fields
	 * @param screenWidth
	 */
	public static String saveForm(final String formTitle, final GroupAccess db, final List<FieldSpec> fields, final int screenWidth) {
		// Order matters. Titles are made unique first, because getDbName falls back to the title
		// or prompt when no db name is set. Names are then sanitised, and only after that made
		// unique, since sanitising can turn different names into equal ones. Null entries are
		// skipped throughout.
		final FormStore fstore = new FormStore(db);

		// The same ContentValues is reused: first for the form record, then cleared and refilled
		// by writeToValues for each item.
		final ContentValues values = new ContentValues();
		values.put("title", formTitle);
		values.put("groupid", db.guid);

		/** Inserts the form record and returns its id. */
		final String formId = fstore.insertFormNewId(values, formTitle, db.guid);

		// One buffer is passed to every toSafeName call.
		final StringBuilder nameBuffer = new StringBuilder();
		// do a loop to skip possible entries of null
		for (final FieldSpec field : fields) {
			if (field != null) {
				// Duplicate title is NOT a problem - but it is confusing so try to fix it
				field.setTitle(FormController.makeUniqueTitle(field, fields));
			}
		}

		for (final FieldSpec field : fields) {
			if (field != null) {
				/** Take current db name and try and make sane. */
				final String sanitisedName = SailUtils.toSafeName(field.getDbName(), nameBuffer);
				field.setDbName(sanitisedName);
			}
		}
		// Duplicate db name is cleared by renaming
		for (final FieldSpec field : fields) {
			if (field != null) {
				field.setDbName(FormController.makeUniqueDbName(field, fields));
			}
		}

		// Items are stacked in one column from (10, 10), each starting where the previous one
		// ends. With an item height of 60, the tops are 10, 70 and 130. Display order starts at 1
		// and counts only non-null fields.
		int xpos = 10; // always start at same point
		int ypos = 10;

		final FormItemsDao formItems = FormItemsDao.create(db);
		int order = 1;
		for (final FieldSpec field : fields) {
			if (field != null) {
				final int itemWidth = field.getWidth();
				final int itemHeight = field.getItemHeight();
				field.writeToValues(xpos, ypos, itemWidth, itemHeight, order++, values);
				// formid must be added after writeToValues, which clears the values.
				values.put("formid", formId);
				formItems.insert(values);
				ypos += itemHeight;
			}
		}
		formItems.close();
		fstore.close();

		return formId;
	}

	/**
	 * Names are compared after sanitising and ignoring case. Items with an empty name never match.
	 */
	private boolean nameExists(String fieldName) {
		final String sanitised = NativeSQLData.sanitizeName(fieldName);
		for (FormItem item : itemsByName.values()) {
			final String itemName = item.getName();
			if (!TextUtils.isEmpty(itemName)) {
				if (NativeSQLData.sanitizeName(itemName).equalsIgnoreCase(sanitised)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when layoutData is null or lacks the key for the orientation.
	 */
	public static JSONObject getLayout(JSONObject layoutData, boolean portrait) {
		JSONObject layout = null;
		if (layoutData != null) {
			layout = portrait ? layoutData.optJSONObject("layoutsPortrait") : layoutData.optJSONObject("layoutsLandscape");
		}
		return layout;
	}

	/** used for handling DB check for duplicate name */
	private static String makeUniqueDbName(FieldSpec ignoreItem, List<FieldSpec> items) {
		final String startingName = ignoreItem.getDbName();
		String name = startingName;
		int doIndex = 1;
		while (FormController.hasDuplicateName(name, ignoreItem, items)) {
			name = ignoreItem.getDbName() + "_" + String.valueOf(doIndex++);
		}
		return name;
	}

	/**
	 * If a duplicate title is found - create one with a number on end which is not a
	 * duplicate.
	 * @param ignoreItem
	 * @param items
	 * @return
	 */
	private static String makeUniqueTitle(FieldSpec ignoreItem, List<FieldSpec> items) {
		// Works like makeUniqueDbName but ignores case: of "Name" and "name", the first becomes
		// "Name_1" and the second keeps "name".
		final String startingTitle = ignoreItem.getTitleOrPrompt();
		String title = startingTitle;
		int doIndex = 1;
		while (FormController.hasDuplicateTitleIgnoreCase(title, ignoreItem, items)) {
			title = ignoreItem.getTitleOrPrompt() + "_" + String.valueOf(doIndex++);
		}
		return title;
	}

	public boolean isEditable() {
		return this.listItems.size() > 0;
	}

	/**
	 * Checks for any item which is hidden or has no layout - when textWritable only plain items are checked.
	 * @param textWritable 
	 * @return
	 */
	public boolean hasVisibleItem(boolean textWritable) {
		for (FormItem item : itemsByName.values()) {
			if (textWritable && !item.isPlainItem()) { continue; }
			if (item.isHiddenOrNoLayout()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Hides every item which cannot be edited.
	 */
	public void releaseItems() {
		for (FormItem item : itemsByName.values()) {
			if (!item.canEdit()) {
				item.setItemVisible(false);
			}
		}
	}

	public void setAllEnabled(boolean enable) {
		for (FormItem item : itemsByName.values()) {
			// Enabled items take users again; disabled ones ignore them.
			item.setIgnoreUsers(!enable);
		}
	}

	/**
	 * Populates the display with all items in the layout json - after fitting all incoming items to the target screen.
	 *  @param targetGroup to display layout on.
	 * @param focusListener 
	 */
	public void applyLayout(ViewGroup targetGroup, final FormLayout.ExportTarget target, final FormLayout layout,final FormRenderer render, int inset, final int topY, final int availableSpace, final double fontSquash, View.OnFocusChangeListener focusListener) {
		JSONObject layoutTree = target.selectLayouts(layout);

		final int editHeight = render.getEditHeight();
		LayoutItem layoutItem;

		// For a PDF target, only plain items are placed, offset by inset and topY and scaled by
		// fontSquash. On screen, every item is scaled by the layout's density conversion. An item
		// with no entry in the layout tree raises JSONException and is marked as having no layout;
		// like hidden items, it is then set to GONE.
		if (target.isPdf()) {
			for (final FormItem item : itemsByName.values()) {
				if (item.isPlainItem()) {
					try {
						layoutItem = LayoutItem.fromJsonScaled(layoutTree.getJSONObject(item.getName()), inset, topY, fontSquash);
						if (layoutItem != null) {
							item.bindLayoutItem(layoutItem, render);
							item.addToGroup(targetGroup, focusListener);
						} else {
							item.setHasNoLayout(true);
						}
					} catch (JSONException e) {
						item.setHasNoLayout(true);
					}
					if (item.isHiddenOrNoLayout()) {
						item.setVisibility(View.GONE);
					}
				}
			}
		} else {
			double scale = layout.convertToDensity(render);
			for (final FormItem item : itemsByName.values()) {
				try {
					layoutItem = LayoutItem.fromJsonAtScale(layoutTree.getJSONObject(item.getName()), editHeight, scale);
					if (layoutItem != null) {
						item.bindLayoutItem(layoutItem, render);
						item.addToGroup(targetGroup, focusListener);
					} else {
						item.setHasNoLayout(true);
					}
				} catch (JSONException e) {
					item.setHasNoLayout(true);
				}
				if (item.isHiddenOrNoLayout()) {
					item.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Lays out the plain items which have a layout for the given row.
	 * @param newRow
	 * @param editHeight
	 * @param labelHeight
	 */
	public void updateLayout(Context context, int newRow, int editHeight, int labelHeight) {
		for (FormItem item : itemsByName.values()) {
			if (item.isPlainItem() && !item.hasNoLayout()) {
				item.layoutForRow(context, false, false, newRow, editHeight, labelHeight);
			}
		}
	}

	/**
	 * Recalculate layout of all items which have a layout for the current renderer.
	 * 
	 * @param render
	 */
	public void refresh(Context context, final FormRenderer render) {
		final int labelHeight = render.getLabelHeight();
		final int editHeight = render.getEditHeight();
		for (FormItem item : itemsByName.values()) {
			if (!item.hasNoLayout()) {
				item.layoutOnScreen(context, false, false, labelHeight, editHeight);
			}
		}
	}

	/**
	 * 
	 * When called by any sub thread - wrap all data up ready and call the main thread.
	 * 
	 * @param entry
	 * @param mode 
	 */
	public void postUpdate(BaseField entry, BaseField.UpdateMode mode) {
		// Message code 1 carries the entry, and MessageHandler applies it on the main thread, so
		// this may be called from any thread.
		handler.sendMessage(handler.obtainMessage(1, entry));
	}

	/**
	 * Loads the values of every item which is not hidden.
	 * 
	 * @param pdfWriter 
	 * @param valuesMap
	 */
	public void applyValues(PdfWriter pdfWriter, JSONObject valuesMap) {
		// Items with no entry in valuesMap, or flagged hidden there, are skipped. Each remaining
		// item reads from the whole map.
		for (FormItem item : itemsByName.values()) {
			JSONObject itemLayout = valuesMap.optJSONObject(item.getName());
			if (itemLayout != null) {
				boolean hiddenItem = LayoutItem.ItemFlag.HIDE.readDefault(itemLayout);
				if (!hiddenItem) {
					item.loadFromJson(pdfWriter, valuesMap);
				}
			}
		}
	}

	public void removeItem(FormItem item) {
		if (item instanceof TextFieldControl) {
			listItems.remove(item);
		}
		if (item instanceof BaseControl) {
			groupItems.remove(item);
		}
		itemsByName.remove(item.getName());
	}

	public void startAll() {
		for (TextFieldControl item : listItems) {
			item.onSearchCleared();
		}
	}

	/**
	 * Called on return from a launched activity.
	 * @param selectedItem
	 * @param entrySet
	 * @param data
	 * @return a newly created item if the intent updated the field, else the selected item.
	 */
	public FormItem handleActivityResult(GroupContext groupContext, final FormRenderer render, FormItem selectedItem, FormDbItem item, final FormDataSet entrySet, Intent data) {
		final FormItem resultItem;
		// A new item is built only when the intent changed the field. The field is reloaded from
		// its record either way, with no join columns.
		if (item.updateFromIntent(groupContext.context, data)) {
			resultItem = FormItem.createFormItem(groupContext, this, item, entrySet, render);
		} else {
			resultItem = selectedItem;
		}
		item.loadFromRecord(groupContext, new ArrayList<String>());
		return resultItem;
	}

	public void setListValues(String sgSelectedName, JSONArray selected) {
		FormDbItem item = this.formData.getFieldByKey(sgSelectedName);
		item.setDataArray("LIST", selected);
	}

	public void applyDataSet(FormDataSet selectionSet) {
		for (FormItem item : itemsByName.values()) {
			BaseField entry = selectionSet.getItem(item.getName());
			if (entry != null) {
				item.applyDataState(entry);
			}
		}
	}

	/**
	 * Write out the required pages of data from this controller.
	 * @param pdfWriter
	 * @param layouts
	 * @param group - first page, moved on when pages are added.
	 * @return number of pages used.
	 */
	public int layoutRows(final PdfWriter pdfWriter, final DialogActions target, final int selectBook, final JSONObject layouts, int group, String toGroup, final String selectedPage) {
		// Items rendered first on a page are kept apart from the rest. Hidden items and items
		// without a layout entry are left out. rows starts at the highest page index plus one.
		ArrayList<PdfStyle> firstItems = new ArrayList<PdfStyle>();
		int unlocatedStart = 0;
		int rows = 0;
		JSONObject itemRec;

		// items which are rendered first on each page
		for (FormItem item : itemsByName.values()) {
			if (item.isInsertedFirst()) {
				itemRec = layouts.optJSONObject(item.getName());
				if (itemRec != null) {
					boolean hiddenItem = LayoutItem.ItemFlag.HIDE.readDefault(itemRec);
					if (!hiddenItem) {
						final PdfStyle style = new PdfStyle(itemRec, item);
						firstItems.add(style);
						rows = Math.max(rows, style.getPage() + 1);
					}
				}
			}
		}

		ArrayList<PdfStyle> unlocated = new ArrayList<PdfStyle>();
		for (FormItem item : itemsByName.values()) {
			if (!item.isInsertedFirst()) {
				itemRec = layouts.optJSONObject(item.getName());
				if (itemRec != null) {
					boolean hiddenItem = LayoutItem.ItemFlag.HIDE.readDefault(itemRec);
					if (!hiddenItem) {
						final PdfStyle style = new PdfStyle(itemRec, item);
						unlocated.add(style);
						rows = Math.max(rows, style.getPage() + 1);
					}
				}
			}
		}

		// Order the fields by page first then y down top left to right.
		Collections.sort(firstItems);
		Collections.sort(unlocated);

		// The first page is selected even when there is nothing to write, in which case 0 is
		// returned.
		pdfWriter.selectPage(0 + group, toGroup, selectedPage, selectBook, false, null);

		int firstStart = 0;
		int row = 0;
		// Each pass handles one page. row is relative, and group is advanced by the pages added,
		// so row + group is always the output page.
		while ((unlocated.size() > unlocatedStart) || (firstItems.size() > firstStart)) {

			pdfWriter.selectPage(row + group, toGroup, selectedPage, selectBook, false, null);

			PdfStyle style;

			// The first-rendered items of this page are written before any other item on it.
			for (; firstItems.size() > firstStart; ++firstStart) {
				style = firstItems.get(firstStart);
				if (style.getPage() != row) {
					break;
				}
				style.getItem().renderItem(pdfWriter, target, style);
			}

			while (unlocated.size() > unlocatedStart) {
				style = unlocated.get(unlocatedStart);
				if (style.getPage() != row) {
					break;
				}

				rows = Math.max(rows, row + 1);

				style.getItem().renderItem(pdfWriter, target, style);

				// If the write moved the content or added pages, the items beside it on the same line are
				// written out too and the largest move is kept.
				WriteResult maxResult = pdfWriter.takeWriteResult();
				// A write result means the content moved or pages were added. Further items on
				// this page whose top is no lower than this item's bottom are rendered in the same
				// step. Of their results, the one with the most pages added is kept, or on a tie
				// the one with the largest shift.
				if (maxResult != null) {
					final int itemBottom = style.getRect().bottom;

					// The index moves past every item rendered here, so none is rendered twice and
					// adjustPagePositions starts at the first one left.
					for (++unlocatedStart; unlocated.size() > unlocatedStart; ++unlocatedStart) {
						final PdfStyle nextStyle = unlocated.get(unlocatedStart);
						if (nextStyle.getPage() != row || nextStyle.getTop() > itemBottom) {
							break;
						}

						nextStyle.getItem().renderItem(pdfWriter, target, nextStyle);

						final WriteResult secondResult = pdfWriter.takeWriteResult();
						if (secondResult != null) {
							if ((secondResult.pagesAdded > maxResult.pagesAdded) || ((secondResult.pagesAdded == maxResult.pagesAdded) && (secondResult.pointsShift > maxResult.pointsShift))) {
								maxResult = secondResult;
							}
						}
					}

					// adjust all the items on page lower than the max space used.
					adjustPagePositions(pdfWriter, unlocated, unlocatedStart, row, maxResult);

					// A page break counts as one more page on top of pagesAdded, in both group and
					// rows.
					if ((maxResult.pagesAdded > 0) || (maxResult.pageBreak)) {
						group += maxResult.pagesAdded;
						rows += maxResult.pagesAdded;
						if (maxResult.pageBreak) {
							group++;
							rows++;
						}
						pdfWriter.selectPage(row + group, toGroup, selectedPage, selectBook, false, null);
					}
				} else {
					unlocatedStart++;
				}
			}
			row++;
		}
		return rows;
	}

	/**
	 * Adds the item to the parent and to this controller with a unique name.
	 * @param parent
	 * @param item
	 * @param handler
	 */
	public void addItem(ViewGroup parent, FormItem item, View.OnFocusChangeListener handler) {
		// The name is made unique before the item is keyed by it, since items with the same name
		// would replace each other in the map.
		ensureUniqueName(item);
		item.addToGroup(parent, handler);
		itemsByName.put(item.getName(), item);
		if (item instanceof TextFieldControl) {
			this.listItems.add((TextFieldControl) item);
			// A column order of 0 counts as unset and becomes the item's position in listItems,
			// starting at 1.
			if (item.getColumnOrder() == 0) {
				final int colNum = listItems.size();
				item.setColumnOrder(colNum);
			}
		}
		if (item instanceof BaseControl) {
			this.groupItems.add((BaseControl) item);
		}
	}

	public void releaseAll() {
		for (TextFieldControl item : listItems) {
			item.refreshField();
		}
	}

	/**
	 * Removes the cached records of the form's table.
	 */
	public void updateDb() {
		RecordCache.getInstance().removeGroup(formData.getTableName());
	}

	public void pauseAll() {
		for (FormItem item : itemsByName.values()) {
			item.onPrepare();
		}

	}

	public void stopAll() {
		for (FormItem item : itemsByName.values()) {
			item.getFieldNames();
		}
	}

	/**
	 * Draw shaded setup regions and double lines for the editable items in the given range.
	 * @param canvas
	 * @param render 
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	public void drawOverlays(Canvas canvas, final FormRenderer render, final int left, int top, final int right, final int bottom) {
		Paint paint;
		for (FormItem item : itemsByName.values()) {
			// Only editable items that have items or a complete layout are drawn, and only when
			// they overlap the vertical range from top to bottom.
			if (!item.canEdit() || !(item.findActiveField() || item.isLayoutComplete())) {
				continue;
			}
			final Rect pos = item.getScreenRect();
			if (((pos.top < bottom) && (pos.bottom > top))) {

				if (item.findActiveField()) {
					// The shaded band spans the full width from left to right, not just the item.
					paint = render.getFillPaint(Color.argb(100, 100, 100, 100));
					canvas.drawRect(left, pos.top, right, pos.bottom, paint);
				}

				if (item.isLayoutComplete()) {
					paint = render.getThickLinePaint();
					float strokeWidth = paint.getStrokeWidth();
					canvas.drawLine(left, pos.bottom, right, pos.bottom, paint);
					// The second line sits two stroke widths below the first: with a stroke of 3,
					// the lines are at bottom and bottom + 6.
					canvas.drawLine(left, pos.bottom+strokeWidth*2, right, pos.bottom+strokeWidth*2, paint);
				}
			}
		}
	}

	/**
	 * Adds debug info from this screen.
	 * @param sb
	 */
	public void appendDebugInfo(StringBuilder sb) {
		sb.append("FORM: ").append(formData.getName()).append('\n');
		sb.append("DB: ").append(formData.getTableName()).append('\n');
		sb.append("GUID: ").append(formData.getFormId()).append('\n');
	}

	/** Used to calculate the end of layout space below all items except the source.
	 * When not full the top of a box item is used, for a picture item its bottom without margin.
	 * @param source
	 * @param isFull
	 * @param margin
	 * @return
	 */
	public int getMaxBottom(FormItem source, boolean isFull, int margin) {
		// Returns 0 when there are no other items. When isFull is set, box items count by bottom
		// plus margin like other items. Picture items never add the margin.
		int max = 0;

		for (FormItem layoutItem : itemsByName.values()) {
			if (layoutItem != source) {
				if ((isFull == false) && (layoutItem instanceof BoxItemView)) { 
					max = Math.max(max, layoutItem.getTop()+ margin);
				} else if (layoutItem instanceof PictureItemView) {
					max = Math.max(max, layoutItem.getBottom());
				}else {
					max = Math.max(max, layoutItem.getBottom() + margin);
				}
			}
		}

		return max;
	}

	/**
	 * Given a screen point find the nearest item to snap to.
	 * @param point
	 * @param sx
	 * @param sy
	 * @return
	 */
	public FormItem findNearestItem(int point, int sx, int sy) {
		FormItem result = null;
		// sy is also the starting distance, so only an item strictly closer than sy can be
		// returned. Returns null when none is.
		int hitDist = sy;
		for (FormItem layoutItem : itemsByName.values()) {
			if (!layoutItem.isHiddenOrNoLayout()) {

				final int lineBelow = layoutItem.hitDistance(point, sx, sy);
				if (lineBelow < hitDist) {
					result = layoutItem;
					hitDist = lineBelow;
				}
			}
		}
		return result;
	}

	/**
	 * Check if in BOX and make adjustment.
	 * @param mid
	 * @param margin 
	 * @param xPos left and width, updated when moved into a box
	 * @return
	 */
	public boolean snapToEdge(int mid, int margin,int[] xPos) {
		// Only the first box found is used, and it must meet all of these: it spans mid (top
		// inclusive, bottom exclusive), it starts at or left of xPos[0], and its left plus margin
		// lies right of xPos[0]. Example: box from 100 to 300, margin 10, xPos {95, 250}. The left
		// becomes 110, and since 360 passes 290, the width becomes 180.
		int left0 = xPos[0];
		int width = xPos[1];
		for (FormItem layoutItem : itemsByName.values()) {
			if ((layoutItem instanceof BoxItemView) && (layoutItem.getTop() <= mid && layoutItem.getBottom() > mid)) {
				final int left = layoutItem.getLeft();
				if (left <= left0) {
					final int offset = left + margin;
					if (offset > left0) {
						// shrink the width when it would pass the right side of the box
						final int newWidth = (offset + width > layoutItem.getRight() - margin) ? layoutItem.getRight() - (margin + offset) : width;
						xPos[0] = offset;
						xPos[1] = newWidth;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns json corresponding to the current bindings (which are fit to an absolute pixel size).
	 * @param adjustTable
	 * @param density
	 * @return
	 */
	public JSONObject toLayoutJson(Rect[] adjustTable, double density) {
		JSONObject fieldLayouts = new JSONObject();
		String name;
		for (FormItem item : itemsByName.values()) {
			try {
				if (!item.hasNoLayout()) {
					// Bounds are refreshed first so the JSON holds the current position. Items
					// without a layout are left out, and an item that fails to convert is skipped.
					item.refreshBounds(null);
					final LayoutItem layoutItem = item.getLayoutItem();
					name = item.getName();
					fieldLayouts.put(name, layoutItem.toJson(adjustTable, density));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return fieldLayouts;
	}

	public JSONObject buildLayoutJson(FormLayout layout, Rect[] rect, int width, int height, float scale) {
		LayoutItem layoutItem;
		JSONObject fieldLayouts = new JSONObject();
		String name;
		for (FormItem item : itemsByName.values()) {
			// Only plain items are written.
			if (item.isPlainItem()) {
				try {
					layoutItem = layout.getLayoutItem(item.getName(), true, width, height, scale);
					name = item.getName();
					fieldLayouts.put(name, layoutItem.toJsonScaled(rect, scale));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return fieldLayouts;
	}

	/**
	 * Returns the live map, so changes made through it change this controller.
	 */
	public HashMap<String, FormItem> getItemMap() {
		return itemsByName;
	}

	public FormItem getItem(String key) {
		return itemsByName.get(key);
	}

	/**
	 * Returns the column names of the form's fields.
	 */
	public ArrayList<String> getFieldNames() {
		return formData.collectColumnNames();
	}

	public String getTitle() {
		return formData.getName();
	}

	@Override
	public String toString() {
		return formData.getName() + " " + formData.getTableName() + " " + this.hashCode();
	}

	private class MessageHandler extends Handler {

		/**
		 * Handler() binds to the looper of the creating thread, and this check makes that the main
		 * looper.
		 */
		public MessageHandler() {
			if (Looper.myLooper() != Looper.getMainLooper()) { throw new IllegalStateException("Creating Form not on UI thread"); }
		}

		@Override
		public void handleMessage(Message msg) {
			/*
			 * Notifications posted from other threads are applied here on the main thread.
			 */
			switch (msg.what) {
				case 1:
					// The entry's error label is the key of the item to update.
					final String errorLabel = ((BaseField) msg.obj).getName();
					FormItem updateItem = itemsByName.get(errorLabel);
					if (updateItem != null) {
						updateItem.applyDataState((BaseField) msg.obj);
					}
					break;
			}

			super.handleMessage(msg);
		}
	}

	public TextFieldControl findActiveField() {
		for (TextFieldControl item : listItems) {
			if (item.canEditInline()) { return item; }
		}
		return null;
	}

	public int getItemCount() {
		return this.itemsByName.size();
	}

	public Collection<FormItem> getItems() {
		return itemsByName.values();
	}

	public int getRowCount() {
		return formData.getFlags();
	}

	public FormDb getFormData() {
		return formData;
	}

}
