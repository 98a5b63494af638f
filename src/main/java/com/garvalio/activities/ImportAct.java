/*
 * Previews a delimited text file as a table, lets the user map each column to a form field, and
 * imports the file's rows into a new, copied or existing form. onCreate reads the file path,
 * number format and separator from the intent. onResume opens the file with a CsvImporter, builds
 * the header tabs, and indexes the records on a background thread before it enables Load. Tapping
 * a header tab shows a popup whose buttons change that column's name match, data type or enabled
 * state. The settings screen (request 1) picks the import mode, target form and match field. Load
 * validates the column states, asks StartImportAct for a name (request 7), and starts a
 * ProcessingTask whose runTask picks an import path by importMode; each path hands the records to
 * importRecords.
 */
package com.garvalio.activities;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.CursorListAdapter;
import com.garvalio.grouplist.GroupListItem;
import com.garvalio.grouplist.ListLoaders;
import com.garvalio.grouplist.SelectAdapter;
import com.garvalio.common.AppUtils;
import com.garvalio.common.BufferedFileReader;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormField;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.GlowBubbleDrawable;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.common.ThreadManager;
import com.garvalio.data.DbSession;
import com.garvalio.data.FilePointerDb;
import com.garvalio.data.FormAccess;
import com.garvalio.data.FormDb;
import com.garvalio.data.FormManager;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormItemsDao;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.dialogs.progressRx.ProcessingTask;
import com.garvalio.dialogs.progressRx.ProgressDialog2;
import com.garvalio.dialogs2.PickValueDialog;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FieldSpec;
import com.garvalio.form.items.FormController;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.form.layout.PageLayoutSet;
import com.garvalio.form.layout.ScreenSizeManager;
import com.garvalio.forms.views.TableView;
import com.garvalio.report.CsvImporter;
import com.garvalio.report.ReportLoader;
import com.garvalio.report.ReportSeparator;
import com.garvalio.views.BtnRowView;
import com.garvalio.views.ListTabView;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.ButtonBar;
import com.garvalio.views.popup.BubblePopupView;
import com.garvalio.views.popup.Popup;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own popup layout, popup selection, popup attach and processing-task host listener,
 * so header tab taps and the background import call straight back into this activity.
 */
public class ImportAct extends BasePermissionActivity implements PopupViewLayout.LayoutListener, BasePopup.PopupCallback, BubblePopupView.PopupAttachListener, ProcessingTask.ProcessingTaskHost {
	private static final String TAG = Package.class.getSimpleName();

	private TableView tableView;
	private CsvImporter importer;
	private String fileTitle;
	private String filePath;
	private FormRenderer manager;
	/**
	 * The three popup bubbles are created lazily by showTabPopup and updateFieldView and are then
	 * only recoloured and retexted, so every column's popup shares them, and applyFieldMatch and
	 * onActivityResult also update them.
	 */
	GlowBubbleDrawable matchStatusPopup;
	GlowBubbleDrawable fieldNamePopup;
	GlowBubbleDrawable fieldTypePopup;
	private CursorListAdapter importAdapter;
	private ReportSeparator separator;
	private String formName;
	private String formGuid;
	private String fieldName;
	private FieldSummary.NumberFormat numberFormat;
	/**
	 * Set by onSelected before its switch; the results for requests 2 and 8 and the pick-value
	 * callback all act on it, so it must be the column whose popup was used last.
	 */
	private ListTabView selectedRow;
	private String fieldItemName;
	/**
	 * Stays CREATE_NEW until the settings screen returns a different mode under request 1.
	 */
	private ImportSettingsAct.ImportMode importMode = ImportSettingsAct.ImportMode.CREATE_NEW;
	private GroupContext session;

	/**
	 * Builds the "Tab" ButtonBar for the column whose key is the tapped view's tag, with bubbles
	 * for match status, field name and data type plus on and off buttons. The numbers 2 to 5
	 * passed to the bar are the same numbers onSelected switches on.
	 */
	private void showTabPopup(int x, int y, Object tag) {
		String key = (String) tag;
		ListTabView fieldColumn = tableView.getBtnRowView().getItem(key);
		FieldSpec fieldSpec = fieldColumn.getSortManager();

		PopupViewLayout layout = (PopupViewLayout) findViewById(ViewIds.popupviewlayout);

		ButtonBar bar = new ButtonBar(this, "Tab", 3, BasePopup.ArrowPosition.BOTTOM, this);
		bar.setTag(tag);
		int rowWidth = getResources().getDimensionPixelSize(DimenIds.popup_button_width);
		int dataColor = getFieldColor(fieldColumn);

		// The first call creates the name bubble and later calls only reset its colours, so the
		// width given here applies only on creation.
		if (fieldNamePopup == null) {
			fieldNamePopup = new GlowBubbleDrawable(this, Color.TRANSPARENT, Color.BLACK, rowWidth );
		}
		else {
			fieldNamePopup.setColors(Color.BLACK,  Color.TRANSPARENT);
		}
		fieldNamePopup.setText(fieldColumn.getKey());
		// updateFieldView creates matchStatusPopup on first use, so it has to run before
		// addIconItem; otherwise the first popup would receive a null bubble.
		updateFieldView(fieldColumn, rowWidth);
		bar.addIconItem(matchStatusPopup, fieldNamePopup, 2, 0, true, true);


		if (fieldTypePopup == null) {
			fieldTypePopup = new GlowBubbleDrawable(this, dataColor, Color.BLACK, rowWidth );
		}
		else {
			fieldTypePopup.setColors(Color.BLACK, dataColor);
		}
		fieldTypePopup.setText(fieldSpec.getFormat().getShortTitle());

		bar.addIconResItem(-1, fieldTypePopup, 3, 1, true, true);

		// A DISABLED column shows the off button checked, and a column in any other state shows
		// the on button checked.
		boolean isEnabled = fieldColumn.getState() != ListTabView.TabState.DISABLED;
		bar.addIdItem(ResourceIds.enabled, DrawableIds.on, 4, 2, isEnabled, true);
		bar.addIdItem(ResourceIds.disabled, DrawableIds.off, 5, 2, !isEnabled, false);

		layout.showPopupAt(bar, x, y, false);
	}

	/**
	 * Writes every indexed record of the file into form. An optional backup runs first. The method
	 * then collects one spec per column, finds the key column if one is needed, and performs all
	 * writes in a single transaction. Each record is either saved as a new entry or passed to
	 * loadFiltered with the key value as the WHERE argument.
	 */
	private void importRecords(DialogActions dialog, GroupAccess groupAccess, FormDb form, boolean isBackup, boolean isTruncate, boolean hasKey) {
		if (isBackup) {
			// When setDismissable(false) returns true, the method returns before any backup or
			// write.
			if (dialog.setDismissable(false)) return;
			dialog.setMessage3("Backing up Form...");
			form.backupTable(session, dialog);
		}
		// Only the message is set here; the rows themselves are deleted later inside the
		// transaction, so an import that stops on a read error rolls the delete back with
		// everything else.
		if (isTruncate) {
			dialog.setMessage3("Clearing Form...");
		}

		// The list has one entry per header column in sorted order, with null for unused columns,
		// and the keyIdx found below is used as an index into each record's values.
		List<FieldSpec> fieldSpecs = collectImportFields();
		form.updateFieldRows(fieldSpecs);

		int keyIdx = -1;
		String wClause = null;
		FormDbItem keyWrapper = null;
		DbFormat dbFormat = null;
		String [] keyArg = null;
		// The key is the first non-null spec marked required, which is the first KEYMATCH column;
		// for example, specs [null, A, B(required)] give keyIdx 2. A missing row or WHERE clause
		// throws before anything is written.
		if (hasKey) {
			int i = 0;
			for (FieldSpec fieldSpec : fieldSpecs) {
				if (fieldSpec != null && fieldSpec.isRequired()) {
					keyIdx = i;
					keyWrapper = fieldSpec.getRow();
					wClause = keyWrapper.getWhereClause();
					break;
				}
				i++;
			}
			if (keyWrapper == null) throw new RuntimeException("selectionItem Null for keyword lookup");
			if (wClause == null) throw new RuntimeException("Selection string Null for keyword lookup");
			// A nameless column of the key's format converts each raw key text through
			// numberFormat into its stored text form. keyArg is a one-slot array that is reused
			// for every record.
			dbFormat = keyWrapper.getFormat().createNoNameColumn();
			keyArg = new String[1];
		}

		ArrayList<String> values = new ArrayList<>();
		StringBuilder error = new StringBuilder();
		dialog.setMessage3("Loading Records...");

		// The entry set is opened once and reused for all records.
		FormDataSet entries = form.openRecord(session, FormDataSet.OpenMode.OPEN_FULLY_NO_ERRORS, FormManager.defaultList, "Import");

		DbSession dbSession = groupAccess.getFormAccess(TAG);
		SQLiteDatabase db = dbSession.getDb();

		// The delete and all inserts share one transaction. endTransaction in the finally block
		// commits only if setTransactionSuccessful ran first, and the session is closed with the
		// same TAG used to open it.
		db.beginTransaction();
		try {
			if (isTruncate) db.delete(form.getQuotedTableName(), null, null);
			FilePointerDb dbFilePointer = new FilePointerDb(this);
			dbFilePointer.ensureOpen();
			int count = 0;
			// Column 0 of each pointer row is the record id handed to readRecord, and the cursor's
			// row count sets the second progress maximum. With a null cursor nothing is read, but
			// the transaction is still marked successful, so a truncate delete stands.
			Cursor cursor = dbFilePointer.queryPointers();
			if (cursor != null) {
				dialog.setMax2(cursor.getCount());
				// The pair, the values list and the error buffer are allocated once and refilled
				// for each record.
				CsvImporter.CharBufferPair charPair = new CsvImporter.CharBufferPair();

				while (cursor.moveToNext()) {
					long rowId = cursor.getLong(0);
					try {
						dialog.show();
						// When isShowing2 reports true, the transaction is marked successful and
						// the method returns, so records already written are kept and the
						// remaining records are skipped.
						if (dialog.isShowing2()) {
							db.setTransactionSuccessful();
							return;
						}
						importer.readRecord(rowId, values,  error, charPair);
						count++;
						dialog.setProgress2(count);
						// With a key, the formatted key goes into keyArg[0] and loadFiltered
						// receives the WHERE clause together with the row's values; without a key,
						// every record is saved as a new entry.
						if (hasKey) {
							dbFormat.setStringWithFormatter(session, values.get(keyIdx), numberFormat, BaseField.UpdateMode.NO_UPDATE_UI);
							keyArg[0] = dbFormat.toText();
							entries.loadFiltered(session, db, wClause, keyArg, fieldSpecs, values, numberFormat, 0);
						}
						else {
							entries.saveNewRecord(session, db, fieldSpecs, values, numberFormat, 0);
						}
					} catch (IOException e) {
						// a read error abandons the import and rolls the transaction back
						Log.d("SF", "Import Error ", e);
						return;
					}
				}
			}
			db.setTransactionSuccessful();
		}
		finally {
			db.endTransaction();
			dbSession.close(TAG);
		}
	}

	/**
	 * If formGuid loads no form setup, nothing is imported and the method returns quietly.
	 */
	private void importIntoForm(DialogActions dialog, GroupAccess group, boolean isBackup, boolean isTruncate, boolean hasKey) {
		FormDb form = FormManager.getInstance().loadSetup(session, formGuid);
		if (form != null) {
			importRecords(dialog, group, form, isBackup, isTruncate, hasKey);
		}
	}

	/**
	 * Refreshes the three settings labels. When fieldItemName differs from fieldName, it is shown
	 * in parentheses; for example, "Code" and "Code2" give "Match Field: Code (Code2)". An empty
	 * name leaves only the label prefix.
	 */
	private void updateSettingsLabels() {
		TextView settings = (TextView) findViewById(ViewIds.settings);
		settings.setText(importMode.toSpanned(formName, fieldName));
		TextView settingsForm = (TextView) findViewById(ViewIds.settingsForm);
		if (!TextUtils.isEmpty(formName)) {
			settingsForm.setText(Html.fromHtml("Use Form:<b> " + formName + "</b>"));
		}
		else {
			settingsForm.setText(Html.fromHtml("Use Form:"));
		}
		TextView settingsField = (TextView) findViewById(ViewIds.settingsField);
		if (!TextUtils.isEmpty(fieldName)) {
			if (fieldName.equals(fieldItemName)) {
				settingsField.setText(Html.fromHtml("Match Field:<b> " + fieldName + "</b>"));
			}
			else {
				settingsField.setText(Html.fromHtml("Match Field:<b> " + fieldName + "</b> (" + fieldItemName + ")"));
			}
		}
		else {
			settingsField.setText(Html.fromHtml("Match Field:"));
		}
	}

	/**
	 * Loads the source form from formGuid, clones it under newName, and imports into the clone
	 * with no backup, truncate or key lookup. A true result from setDismissable stops the method
	 * before cloning.
	 */
	private void copyFromForm(DialogActions dialog, GroupAccess group, String newName) {
		FormManager manager = FormManager.getInstance();
		FormDb formSetup = manager.loadAndCache(session, formGuid, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.IGNORE_ERRORS, FormManager.defaultList);
		if ( formSetup != null) {
			if (dialog.setDismissable(false)) return;
			FormDb newFormDb = formSetup.cloneForm(session, newName);
			importRecords(dialog, group, newFormDb, false, false, false);
		}
	}

	/**
	 * Each used spec's title is set from its prompt before the form is saved, so the new form's
	 * fields carry the column prompts. Null slots are skipped in the loop but are still passed to
	 * saveForm.
	 */
	private void createNewForm(DialogActions dialog, GroupAccess group, String newName) {
		List<FieldSpec> fieldSpecs = collectImportFields();
		for (FieldSpec item : fieldSpecs) {
			if (item != null) {
				item.setTitle(item.getPrompt());
			}
		}
		String formGuid = FormController.saveForm(newName, group, fieldSpecs, getPopupWidth());
		FormManager manager = FormManager.getInstance();
		FormDb formDb = manager.loadAndCache(session, formGuid, null, FormDb.GuidMode.CONVERT_GUID_SETUP_REMOTES, FormDb.ErrorMode.IGNORE_ERRORS, FormManager.defaultList);
		// Report loading and page layout creation start asynchronously, and the records are then
		// imported into the newly saved form.
		ReportLoader.loadInBackground(session, formDb);
		PageLayoutSet.createLayoutAsync(formDb, ScreenSizeManager.getInstance().getCurrentSize());
		importRecords(dialog, group, formDb, false, false, false);
	}

	private BtnRowView getHeaderRow() {
		return (BtnRowView) findViewById(ViewIds.listheader);
	}

	private HashMap<String, ListTabView> getRowItems() {
		return getHeaderRow().getBtnRowViewItems();
	}

	/**
	 * Sets the required flag as a side effect: true for KEYMATCH and false for LISTITEM. For
	 * example, states [LISTITEM, DISABLED, KEYMATCH] yield [spec0 not required, null, spec2
	 * required].
	 */
	private List<FieldSpec> collectImportFields() {
		ArrayList<FieldSpec> values = new ArrayList<>();
		for (ListTabView column : getSortedRowItems()) {
			switch (column.getState()) {
			case LISTITEM:
				FieldSpec manager = column.getSortManager();
				manager.setRequired(false);
				values.add(manager);
				break;
			case KEYMATCH:
				FieldSpec fieldSpec = column.getSortManager();
				fieldSpec.setRequired(true);
				values.add(fieldSpec);
				break;
			case NOMATCH:
			case DATAERROR:
			case DISABLED:
				values.add(null);
				break;
			}
		}
		return values;
	}

	/**
	 * Returns light grey for every state except DATAERROR, which takes that state's text colour.
	 */
	private int getFieldColor(ListTabView column) {
		ListTabView.TabState state = column.getState();
		int resId = Color.rgb(222, 222, 236);
		switch (state) {
		case DATAERROR: resId = state.getTextColor(); break;
		}
		return resId;
	}

	/**
	 * Loads the form's items for guid and keeps only those whose isReadOnly is true;
	 * refreshMatches and applyFieldMatch match columns against this list.
	 */
	private List<FormField> findFormFields(String guid) {
		ArrayList<FormField> values = new ArrayList<>();
		for (FormField formField : FormItemsDao.getItems(session.groupAccess, guid, false, false)) {
			if (formField.isReadOnly()) {
				values.add(formField);
			}
		}
		return values;
	}

	/**
	 * Returns 80% of the display width. The multiplication happens first in integer arithmetic, so
	 * a 1080-pixel display gives 864.
	 */
	private int getPopupWidth() {
		return (getWindowManager().getDefaultDisplay().getWidth() * 8 / 10);
	}



	/**
	 * LISTITEM, KEYMATCH and NOMATCH columns take their state's text colour; any other state is
	 * transparent.
	 */
	private int getFieldStatusValue(ListTabView column) {
		ListTabView.TabState state = column.getState();
		int resId = Color.TRANSPARENT;
		switch (state) {
		case LISTITEM:
		case KEYMATCH:
		case NOMATCH: resId = state.getTextColor(); break;
		}
		return resId;
	}

	/**
	 * In CREATE_NEW mode a LISTITEM column reads "Name Ok", and in other modes it reads "Name
	 * Match". DISABLED, DATAERROR and any other unlisted state fall through to plain "Name".
	 */
	private String getFieldStatusLabel(ListTabView column) {
		ListTabView.TabState state = column.getState();
		switch (state) {
			case LISTITEM:
				if (importMode == ImportSettingsAct.ImportMode.CREATE_NEW) {
					return "Name\nOk";
				}
				return "Name\nMatch";
			case KEYMATCH:
				return "Key\nMatch";
			case NOMATCH:
				return "No\nMatch";
		}
		return "Name";
	}

	/**
	 * Collects the title or prompt of each column whose spec isReadOnly. The order follows HashMap
	 * iteration rather than column order.
	 */
	private ArrayList<String> getEnabledFieldNames() {
		ArrayList<String> values = new ArrayList<>();
		for (ListTabView column : getRowItems().values()) {
			FieldSpec fieldSpec = column.getSortManager();
			if (fieldSpec.isReadOnly()) {
				values.add(fieldSpec.getTitleOrPrompt());
			}
		}
		return values;
	}

	/**
	 * Looks up the bar that showTabPopup registered as "Tab". Its button 0 is redrawn after name
	 * or status changes, and button 1 after type changes.
	 */
	private ButtonBar getPopupTab() {
		return (ButtonBar) ((PopupViewLayout) findViewById(ViewIds.popupviewlayout)).getPopup("Tab");
	}

	private List<ListTabView> getSortedRowItems(){
		return getHeaderRow().getBtnRowViewItemsAsSortedList();
	}

	/**
	 * Creates one header tab per importer column; any tab click goes through attach, which centres
	 * the popup on that tab.
	 */
	private void setupRowList() {
		BtnRowView rowView = getHeaderRow();
		rowView.setColumns(importer.getColumns(), getPopupWidth());
		rowView.setOnRowClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				attach(null , v); // invoke the popup
			}
		});
	}

	/**
	 * The extra keys set here are the ones onCreate reads back.
	 */
	public static Intent createIntent(GroupContext session, String filename, String title, String numberFmt, String separator) {
		Intent picker = session.newIntent(ImportAct.class);
		picker.putExtra("file", filename);
		picker.putExtra("fileTitle", title);
		picker.putExtra("numberFmt", numberFmt);
		picker.putExtra("separator", separator);
		return picker;
	}

	/**
	 * Resets every column to LISTITEM. Outside CREATE_NEW, each column then tries to match its
	 * label against the form's fields, and only REPLACE_TO passes fieldItemName as the guid.
	 */
	private void refreshMatches() {
		HashMap<String, ListTabView> fields = getRowItems();
		for (ListTabView column : fields.values()) {
			column.setState(ListTabView.TabState.LISTITEM);
		}
		if (importMode != ImportSettingsAct.ImportMode.CREATE_NEW) {
			String guid = null;
			if (importMode == ImportSettingsAct.ImportMode.REPLACE_TO) {
				guid = fieldItemName;
			}
			List<FormField> formFields = findFormFields(formGuid);
			for (ListTabView column : fields.values()) {
				column.matchByLabel(formFields, guid);
			}
		}
	}


	/**
	 * Any column whose title or prompt already equals fieldName, the selected one included, loses
	 * its title and becomes NOMATCH. selectedRow then takes that field, matchNext re-evaluates the
	 * column, and all three popup bubbles are refreshed.
	 */
	private void applyFieldMatch(ListTabView column, String name, String fieldName) {
		for (ListTabView fieldColumn : getRowItems().values()) {
			FieldSpec fieldSpec = fieldColumn.getSortManager();
			if (fieldSpec.getTitleOrPrompt().equals(fieldName)) {
				fieldSpec.setTitle(null);
				fieldColumn.setState(ListTabView.TabState.NOMATCH);
			}
		}
		selectedRow.updateColumn(name, fieldName, true, FormRenderer.getInstance().buildTextBubble(this, getPopupWidth(), 0), FontScale.FS_DEFAULT);
		fieldNamePopup.setText(name);
		String guid = null;
		if (importMode == ImportSettingsAct.ImportMode.REPLACE_TO) {
			guid = fieldItemName;
		}
		column.matchNext(guid, findFormFields(formGuid));
		matchStatusPopup.setColors(Color.BLACK, getFieldStatusValue(selectedRow));
		matchStatusPopup.setText(getFieldStatusLabel(selectedRow));
		fieldTypePopup.setText(selectedRow.getModel().getFormat().getShortTitle());
	}

	/**
	 * Renames the column while keeping its column name, then refreshes the name and status bubbles
	 * from the column's current state.
	 */
	private void setFieldName(ListTabView column, String name) {
		column.updateColumn(name, column.getColumnName(), false, FormRenderer.getInstance().buildTextBubble(this, getPopupWidth(), 0), FontScale.FS_DEFAULT);
		fieldNamePopup.setText(name);
		matchStatusPopup.setColors(Color.BLACK, getFieldStatusValue(column));
		matchStatusPopup.setText(getFieldStatusLabel(column));
	}

	/**
	 * rowWidth is used only when the bubble is first created, so the later calls that pass 0 do
	 * not change its size.
	 */
	private void updateFieldView(ListTabView column, int rowWidth) {
		if (matchStatusPopup == null) {
			matchStatusPopup = new GlowBubbleDrawable(this, getFieldStatusValue(column), Color.BLACK, rowWidth );
		}
		else {
			matchStatusPopup.setColors(Color.BLACK,  getFieldStatusValue(column));
		}
		matchStatusPopup.setText(getFieldStatusLabel(column));
	}

	/**
	 * Counts LISTITEM and KEYMATCH columns separately. CREATE_NEW, TRUNCATE_TO, COPY_FROM and
	 * APPEND_TO need at least one LISTITEM, and REPLACE_TO needs at least one KEYMATCH. For
	 * example, APPEND_TO with only KEYMATCH columns fails. A failure opens an alert under request
	 * 10, which onActivityResult passes straight to super.
	 */
	private boolean validateSettings() {
		HashMap<String, ListTabView> items = getRowItems();
		int count = 0;
		int keyCount = 0;
		for (ListTabView column: items.values()) {
			switch (column.getState()){
			case LISTITEM:
				count++;
				break;
			case KEYMATCH:
				keyCount++;
				break;
			}
		}

		switch (importMode) {
		case CREATE_NEW:
			if (count == 0) {
				Intent intent = AlertAct.createIntent(this, "Settings Error", "At least one field must be enabled.<br>Tap on the column tab and tap enable.", AlertAct.CancelType.NONE);
				startActivityForResult(intent, 10);
				return false;
			}
			break;
		case TRUNCATE_TO:
		case COPY_FROM:
		case APPEND_TO:
			if (count == 0) {
				Intent intent = AlertAct.createIntent(this, "Settings Error", "At least one field must match one of the form's field.<br>Tap on the column tab and tap Name to pick the match.", AlertAct.CancelType.NONE);
				startActivityForResult(intent, 10);

				return false;
			}
			break;
		case REPLACE_TO:
			if (keyCount == 0) {
				Intent intent = AlertAct.createIntent(this, "Settings Error", "At least one field must match the lookup key.<br>Tap on the column tab and tap Name to pick the match.", AlertAct.CancelType.NONE);
				startActivityForResult(intent, 10);
				return false;
			}
			break;
		}
		return true;
	}

	@Override
	public void onLaidOut(PopupViewLayout popupViewLayout) {
		// Redraws the list once the popup layout has laid itself out.
		tableView.getListView().invalidate();
	}

	/**
	 * Anchors the popup at the tab's horizontal centre and vertical midpoint in screen
	 * coordinates; for example, top 100 and bottom 160 give y 130. The presenter argument is not
	 * used.
	 */
	@Override
	public void attach(BubblePopupView.PopupPresenter presenter, View view) {
		Rect rect = SailUtils.getScreenRect(view);
		int y = rect.top + (rect.bottom - rect.top)/2;

		showTabPopup(rect.centerX(), y, view.getTag());
	}

	@Override
	public void onFinished(DialogActions dialog, Integer integer) {
		// Closes the activity when the processing task reports that it has finished.
		finish();
	}


	/**
	 * Request codes: 1 is settings, 2 is field name entry, 7 is the import start screen and 8 is
	 * data type selection. Codes 9 and 10 come from alerts and only reach super.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// A non-empty mode must be an ImportMode constant name, because valueOf throws
				// otherwise; an empty mode keeps the current one. The other settings are
				// overwritten even when absent.
				String mode = data.getStringExtra("ImportSettingsAct.mode");
				if (!TextUtils.isEmpty(mode)) {
					importMode = ImportSettingsAct.ImportMode.valueOf(mode);
				}
				formName = data.getStringExtra("ImportSettingsAct.formName");
				formGuid = data.getStringExtra("formGuid");
				fieldName = data.getStringExtra("ImportSettingsAct.fieldName");
				fieldItemName = data.getStringExtra("ImportSettingsAct.fieldItemName");
				updateSettingsLabels();
				refreshMatches();
			}
			break;
		case 2:
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("com.garvalio.field_name");
				setFieldName(selectedRow, name);
				updateFieldView(selectedRow, 0);
				tableView.getListView().resetItem(selectedRow);
				tableView.finishHeaderAnimation();
				getPopupTab().getButton(0).invalidate();
			}
			break;
		case 7:
			if (resultCode == RESULT_OK) {
				String name = data.getStringExtra("com.garvalio.form_name");
				// If the extra is missing, a backup is performed.
				boolean performBackup = data.getBooleanExtra("com.garvalio.backup", true);
				ProgressDialog2 dlg = new ProgressDialog2(this, true, null);
				dlg.setMessage(getString(ResourceIds.pleaseWait));
				dlg.setTitleText("Importing Entries");
				CursorListAdapter cursorAdapter = (CursorListAdapter) tableView.getListView().getAdapter();
				dlg.setMax(cursorAdapter.getCount());
				dlg.show();
				// The chosen name becomes runTask's arg, and performBackup becomes its isBackup
				// flag.
				new ProcessingTask(dlg, name, performBackup, this).execute();
			}
			break;
		case 8:
			if (resultCode == RESULT_OK) {
				// valueOf throws on an unknown type name. The new format goes to selectedRow's
				// spec, and button 1 is redrawn to show it.
				EntryFormat type = EntryFormat.valueOf(data.getStringExtra("entryType"));
				FieldSpec fieldSpec = selectedRow.getSortManager();
				fieldSpec.setFormat(type);
				fieldTypePopup.setText(type.getShortTitle());
				fieldTypePopup.setColors(Color.BLACK, getFieldColor(selectedRow));
				getPopupTab().getButton(1).invalidate();
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An unparsable number format falls back to the default, and an unparsable separator falls
	 * back to comma. Load stays disabled and shows the reading text until the background indexing
	 * in onResume finishes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(ViewIds2.import_list);
		tableView = (TableView) findViewById(ViewIds.tableView);
		tableView.getListView().setTouchEnabled(false);
		Intent intent = getIntent();
		session = new GroupContext(this, intent);
		filePath = intent.getStringExtra("file");
		fileTitle = intent.getStringExtra("fileTitle");
		numberFormat = FieldSummary.NumberFormat.parse( intent.getStringExtra("numberFmt"), FieldSummary.NumberFormat.getDefault());
		separator =  ReportSeparator.parse( intent.getStringExtra("separator"), ReportSeparator.Comma);

		TextView fileView = (TextView) findViewById(ViewIds.file_name);
		fileView.setText(filePath);
		updateSettingsLabels();
		Button loadButton = (Button) findViewById(ViewIds.ok);
		loadButton.setText(ResourceIds.reading);
		loadButton.setEnabled(false);
	}

	/**
	 * The importer null check makes the file load run only once, not on every resume. If the file
	 * does not exist, reader stays null and the activity stays open with Load disabled. Each early
	 * return still calls super.onResume, as Android requires.
	 */
	@Override
	protected void onResume() {
		if (importer == null) {
			manager = FormRenderer.getInstance();

			BtnRowView rowView = getHeaderRow();

			importer = new CsvImporter(separator);
			BufferedFileReader reader = null;
			try {
				File file = new File(filePath);
				if (file.exists()) {
					reader = new BufferedFileReader(file);
				}
			} catch (FileNotFoundException ignored) {
				finish();
				Intent intent = AlertAct.createIntent(this, "Error Loading File", "Unable to import this file " + filePath, AlertAct.CancelType.NONE);

				startActivity(intent);
				super.onResume();
				return;
			}
			if (reader != null) {
				tableView.resetMargin();
				// If the importer cannot open the reader, the activity finishes and shows the same
				// load error alert as a missing reader.
				if (importer.open(tableView.getListView(), reader, getPopupWidth())) {
					setupRowList();

					tableView.getListView().setup(tableView, manager.buildTextBubble(this, getPopupWidth(), 0), FontScale.FS_DEFAULT, rowView);
					importAdapter = new CursorListAdapter(tableView.getListView(), importer, rowView, manager, getPopupWidth());

					refreshMatches();

					// The whole file is read off the UI thread. The adapter is attached and Load
					// enabled only after buildRecordIndex returns, so no import can start on a partly
					// read table.
					ThreadManager.getInstance().execute(new Runnable() {
						@Override
						public void run() {
							importer.buildRecordIndex(ImportAct.this, importAdapter);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									((ScannerView)getApplication()).showToast(ResourceIds.doneLoadingImport, 0);
									Button loadButton = (Button) findViewById(ViewIds.ok);
									loadButton.setText(ResourceIds.Load);
									loadButton.setEnabled(true);
									tableView.getListView().setAdapter(importAdapter);
									tableView.scrollToStart();
								}
							});
						}
					});
				}
				else {
					finish();
					Intent intent = AlertAct.createIntent(this, "Error Loading File", "Unable to import this file " + filePath, AlertAct.CancelType.NONE);
					startActivity(intent);
					super.onResume();
					return;
				}
			}
		}
		super.onResume();
	}

	/**
	 * Sends the current settings under the same extra keys that request 1 reads back in
	 * onActivityResult.
	 */
	public void onSettings(View view) {
		Intent intent = new Intent(this, ImportSettingsAct.class);
		intent.putExtra("ImportSettingsAct.mode", importMode.toString());
		intent.putExtra("ImportSettingsAct.formName", formName);
		intent.putExtra("formGuid", formGuid);
		intent.putExtra("ImportSettingsAct.fieldName", fieldName);
		intent.putExtra("ImportSettingsAct.fieldItemName", fieldItemName);
		intent.putExtra("groupAccess", session.groupAccess);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onDestroy() {
		importer.close();
		super.onDestroy();
	}

	/**
	 * Only a pro app type proceeds; any other type gets an informational alert under request 10.
	 * CREATE_NEW suggests the file title minus its last four characters, so "items.csv" gives
	 * "items", and titles of four characters or fewer get no suggestion. Only CREATE_NEW and
	 * COPY_FROM let the user edit the name.
	 */
	public void onTitlebarActionClick(View v) {
		if (AppUtils.getAppType(this).isProUser()) {
			if (validateSettings()) {
				Intent intent = new Intent(this, StartImportAct.class);
				switch (importMode) {
				case CREATE_NEW:
					if (fileTitle.length() > 4) {
						intent.putExtra("com.garvalio.form_name", fileTitle.substring(0, fileTitle.length() - 4));
					}
					intent.putExtra("com.garvalio.editname", true);
					break;
				case COPY_FROM:
					intent.putExtra("com.garvalio.editname", true);
					intent.putExtra("com.garvalio.form_name", formName);
					break;
				case APPEND_TO:
				case REPLACE_TO:
				case TRUNCATE_TO:
					intent.putExtra("com.garvalio.editname", false);
					break;
				}
				intent.putExtra("com.garvalio.message", importMode.describe(formName, fieldName));
				startActivityForResult(intent, 7);
			}
		}
		else {
			Intent intent = AlertAct.createIntent(this, "File Import", "Thank you for exploring Data Importing.<br>The full File Importing is only available in <b>GarvalioPro</b>, available for download on the " + AppUtils.getLogTag() + ".", AlertAct.CancelType.GARVALIO_PRO);
			startActivityForResult(intent, 10);
		}
	}

	/**
	 * The popup's tag holds the column key. Ids 4 and 5 enable or disable the column, id 2 changes
	 * its field match, and id 3 changes its data type.
	 */
	@Override
	public void onSelected(Popup popup, int resId, boolean isChecked) {
		BubblePopupView bubble = (BubblePopupView) popup;
		String key = (String) bubble.getTag();
		ListTabView fieldColumn = tableView.getBtnRowView().getItem(key);
		selectedRow = fieldColumn;

		switch (resId) {
		case 5: // turn off field
			selectedRow.setEnabled(false);
			updateFieldView(selectedRow, 0);
			getPopupTab().getButton(0).invalidate();
			break;
		case 4: // turn on field
			selectedRow.setEnabled(true);
			updateFieldView(selectedRow, 0);
			getPopupTab().getButton(0).invalidate();
			break;
		case 2: // match field
			 // Existing-form modes offer a pick list of the form's fields. CREATE_NEW instead
			 // opens free-text name entry under request 2.
			 if (importMode != ImportSettingsAct.ImportMode.CREATE_NEW) {
				 FormAccess formAccess = session.groupAccess.findForm(formGuid);
				 if (formAccess != null) {
					 String guid = null;
					 ArrayList<String> enabledFieldNames;
					 if (importMode == ImportSettingsAct.ImportMode.REPLACE_TO) {
						 guid = fieldItemName;
					 }
					 enabledFieldNames = getEnabledFieldNames();

					 // When the user picks an item, its first sub-label becomes the column name
					 // and its second sub-label becomes the form field name passed to
					 // applyFieldMatch.
					 ListLoaders.loadFormChoices(this, formAccess, enabledFieldNames, false, false, guid, new SelectAdapter.ResultCallback() {
						 @Override
						 public void onResult(SelectAdapter adapter, int position) {

							 new PickValueDialog(ImportAct.this, ResourceIds.selectField, -1, adapter, new PickValueDialog.ValuePickListener() {
								 @Override
								 public void onValuePicked(boolean isPicked, GroupListItem item) {
									 if (isPicked) {
										 applyFieldMatch(selectedRow, item.getSubLabel().toString(), item.getSubLabel2());
										 updateFieldView(selectedRow, 0);
										 tableView.getListView().resetItem(selectedRow);
										 tableView.finishHeaderAnimation();
										 getPopupTab().getButton(0).invalidate();
									 }
								 }
							 }).show();
						 }
					 });
				 }
			 }
			 else {
				Intent intent = new Intent(this, EnterFieldNameAct.class);
				intent.putExtra("com.garvalio.field_name", selectedRow.getKey());
				startActivityForResult(intent, 2);
			}
			break;
		case 3: // field type
			// Only CREATE_NEW lets the type change, through request 8. Other modes show an alert
			// for enabled columns and do nothing for DISABLED ones.
			if (importMode == ImportSettingsAct.ImportMode.CREATE_NEW) {
				Intent intent = new Intent(this, PickDataTypeAct.class);
				intent.putExtra("entryType", selectedRow.getModel().getFormat().toString());
				startActivityForResult(intent, 8);
			}
			else {
				if (fieldColumn.getState() == ListTabView.TabState.DISABLED) break;
				String message = this.getString(ResourceIds.import_fieldType);
				String msg = getString(ResourceIds.import_fieldTypeError);
				Intent intent = AlertAct.createIntent(this, message, msg, AlertAct.CancelType.NONE);
				startActivityForResult(intent, 9);
			}
			break;
		}
	}

	/**
	 * Maps each mode to a path: CREATE_NEW and COPY_FROM use arg as the new form name and ignore
	 * isBackup; APPEND_TO inserts; REPLACE_TO looks up rows by key; TRUNCATE_TO deletes the rows,
	 * then inserts. The method always returns 0.
	 */
	@Override
	public int runTask(DialogActions dialog, Object arg, boolean isBackup) {
		switch (importMode) {
		case CREATE_NEW:
			createNewForm(dialog, session.groupAccess, (String) arg);
			break;
		case COPY_FROM:
			copyFromForm(dialog, session.groupAccess, (String) arg);
			break;
		case APPEND_TO:
			importIntoForm(dialog, session.groupAccess,  isBackup, false, false);
			break;
		case REPLACE_TO:
			importIntoForm(dialog, session.groupAccess,  isBackup, false, true);
			break;
		case TRUNCATE_TO:
			importIntoForm(dialog, session.groupAccess, isBackup, true, false);
			break;
		}
		return 0;
	}

}
