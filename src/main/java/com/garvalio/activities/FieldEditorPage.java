/*
 * Edits the properties of one form field. The constructor reads the field's settings from an
 * incoming Intent (flags, prompt, hint, format, math equations, link, and a JSON blob holding
 * list, count, picture and event-command data) into checkboxes, list boxes and four JSON holders.
 * It then calls applyFormat, and refreshVisibility shows only the option groups the chosen
 * EntryFormat and list mode support. Edits go into the "Current" copies of the original values and
 * into the holders. Results from launched sub-activities return through onActivityResult, keyed by
 * request code. applyName writes everything back into an outgoing Intent, and hasUnsavedChanges
 * compares the edited state with the values read at construction.
 */
package com.garvalio.activities;

import static android.app.Activity.RESULT_OK;
import static com.garvalio.common.SailUtils.isChanged;
import static com.garvalio.database.FormItemsDao.isAlarm;
import static com.garvalio.database.FormItemsDao.isAutocomplete;
import static com.garvalio.database.FormItemsDao.isBarcode;
import static com.garvalio.database.FormItemsDao.isDictionary;
import static com.garvalio.database.FormItemsDao.isHidden;
import static com.garvalio.database.FormItemsDao.isFlagBit64;
import static com.garvalio.database.FormItemsDao.isListLastDefault;
import static com.garvalio.database.FormItemsDao.isListboxFlag;
import static com.garvalio.database.FormItemsDao.isLoadLast;
import static com.garvalio.database.FormItemsDao.isMultiSelect;
import static com.garvalio.database.FormItemsDao.isNoEmptyListValues;
import static com.garvalio.database.FormItemsDao.isNoListValuesEdit;
import static com.garvalio.database.FormItemsDao.isNoWrap;
import static com.garvalio.database.FormItemsDao.isRequired;
import static com.garvalio.database.FormItemsDao.isUnique;
import static com.garvalio.database.FormItemsDao.isWriteOnce;
import static com.garvalio.database.FormItemsDao.withAlarmFlag;
import static com.garvalio.database.FormItemsDao.withAutocomplete;
import static com.garvalio.database.FormItemsDao.withBarcode;
import static com.garvalio.database.FormItemsDao.withDictionary;
import static com.garvalio.database.FormItemsDao.withHidden;
import static com.garvalio.database.FormItemsDao.withFlagBit64;
import static com.garvalio.database.FormItemsDao.withListLastDefault;
import static com.garvalio.database.FormItemsDao.withListboxFlag;
import static com.garvalio.database.FormItemsDao.withLoadLast;
import static com.garvalio.database.FormItemsDao.withMultiSelect;
import static com.garvalio.database.FormItemsDao.withNoEmptyListValues;
import static com.garvalio.database.FormItemsDao.withNoListValuesEdit;
import static com.garvalio.database.FormItemsDao.withNoWrap;
import static com.garvalio.database.FormItemsDao.withReadOnly;
import static com.garvalio.database.FormItemsDao.withRequired;
import static com.garvalio.database.FormItemsDao.withUnique;
import static com.garvalio.database.FormItemsDao.withWriteOnce;
import static com.garvalio.entry.format.EntryFormat.FORMAT_COUNT;
import static com.garvalio.entry.format.EntryFormat.FORMAT_COUNT_DN;
import static com.garvalio.entry.format.EntryFormat.FORMAT_PICTURE;
import static com.garvalio.entry.format.EntryFormat.FORMAT_TEXT;

import android.content.Intent;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garvalio.ResourceIds;
import com.garvalio.ScannerView;
import com.garvalio.ViewIds;
import com.garvalio.adapters.FieldQueries;
import com.garvalio.common.AppUtils;
import com.garvalio.common.AppUtils.GarvalioEdition;
import com.garvalio.common.FormField;
import com.garvalio.common.HelpTextView;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.JsonArrayValue;
import com.garvalio.common.JsonObjectValue;
import com.garvalio.common.SailUtils;
import com.garvalio.common.SettingsStore;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormItemsDao;
import com.garvalio.database.FormStore;
import com.garvalio.dialogs2.DirPickerDlg;
import com.garvalio.dialogs2.DirPickerDlg.OnDirPickedListener;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormEntry;
import com.garvalio.entry.GroupVarsManager;
import com.garvalio.form.items.LinkUtils;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.EntryType;
import com.garvalio.entry.format.FieldSummary;
import com.garvalio.entry.format.FieldSummary.Currency;
import com.garvalio.layout.property.FieldBinder;
import com.garvalio.layout.property.LayoutValueKey;
import com.garvalio.formula.FormulaTextHelper;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBox.ItemSelectionListener;
import com.garvalio.views.listBox.ListBoxObjectItem;
import com.garvalio.views.tabView.TabView;
import com.garvalio.views.tabView.TabViewPage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One tab page of the item editor. It shares flags, readOnly, isNew, formDbName and the view
 * lookup helpers with BaseItemActivity, and relies on the host activity to forward
 * onActivityResult.
 */
public class FieldEditorPage extends BaseItemActivity {
  /**
   * Index positions matter: listModeCurrent stores the selected position, and the code treats 0 as
   * none or math, 1 as autocomplete and 2 as the values list. Both arrays must keep that order.
   */
  private static final String[] listModeNamesNoAuto = { "None", "Autocomplete", "Values" };
  private static final String[] listModeNamesMath = { "Math", "Autocomplete", "Values" };

  /**
   * Request codes for sub-activities started through activity.startActivityForResult. Each is
   * matched by one case in onActivityResult, so they must stay distinct.
   */
  private static final int REQ_MATH_ACT = 2;
  private static final int REQ_MATH_INIT_ACT = 3;
  private static final int REQ_ITEM_LINK = 4;
  private static final int REQ_CONFIRM_COMPARE_SELECT_VIEW = 5;
  private static final int REQ_CONFIRM_CONVERT_SELECT_VIEW = 6;
  private static final int REQ_CHANGE_LISTVALUES = 7;
  private static final int REQ_GOT_FOCUS_LINK = 10;
  private static final int REQ_LOST_FOCUS_LINK = 11;
  private static final int REQ_ON_CHANGE_LINK = 12;

  /**
   * Each holder is loaded from the shared "com.garvalio.datajson" root object in the constructor.
   * putDataJson chains them back into one root object.
   */
  private JsonArrayValue listData = new JsonArrayValue("LIST");
  private JsonObjectValue countData = new JsonObjectValue("COUNT");
  private JsonObjectValue pictureData = new JsonObjectValue("PICTURE_DIR");
  private JsonObjectValue eventData = new JsonObjectValue("EVENT_CMDS");

  /**
   * Cache of equation-capable fields, filled on first use by loadLinkedItems and kept for the life
   * of the page.
   */
  private List<FormField> linkedItems;
  /**
   * format is the format currently selected. originalFormat is fixed once in the constructor.
   * savedFormat comes from "item.savedformat", and changeFormat skips the conversion prompt when
   * the new format equals it.
   */
  private EntryFormat format;
  private EntryFormat originalFormat;
  private EntryFormat savedFormat;

  /**
   * Both are computed in the constructor from the app edition and the "com.garvalio.showPro"
   * extra. proUnlocked gates math results, and remoteEnabled gates link and event-command groups.
   */
  private boolean proUnlocked = false;
  private boolean remoteEnabled = false;
  private TabView entryTabView;
  /**
   * Set once autoFillPrompts has run, so prompt and hint are filled from the display name at most
   * once per page.
   */
  private boolean promptDefaulted;
  private String linkFormName;
  private String linkFieldName;

  /**
   * One binder per LayoutValueKey, read from the Intent in the constructor and written back in
   * applyName. A binder whose validate returns true counts as an unsaved change.
   */
  private FieldBinder<?>[] binders = LayoutValueKey.createDefaultValues();

  FieldEditorPage(GroupContext runtime, TabView mainTabView, TabViewPage tabViewPage, TabView entryTabView,
          Intent data, boolean isNew, boolean hasData) {
    super(runtime, mainTabView, tabViewPage, data, isNew, hasData);
    this.entryTabView = entryTabView;

    // An upgraded flag on the Intent enables both features even when the edition alone would not.
    GarvalioEdition type = AppUtils.getAppType(activity);
    boolean upgraded = data.getBooleanExtra("com.garvalio.showPro", false);
    proUnlocked = upgraded || type.allowsPlanning;
    remoteEnabled = upgraded || type.isProOrUpgraded();

    for (LayoutValueKey key : LayoutValueKey.values()) {
      key.readFromData(binders, data);
    }

    // Only the prompt colour binder is attached to a view here. The other binders just carry
    // values from the input Intent to the output Intent.
    LayoutValueKey.PROMPT_TEXT_COLOR.bindView(binders, findView(ViewIds.promptColorButton));

    prompt = LayoutValueKey.PROMPT_VALUE.getStringFrom(data);
    // numberFormat may be absent. In that case defaultCurrencySymbol stays null, and
    // refreshVisibility creates a default FieldSummary when a numeric format is shown.
    numberFormat = data.getParcelableExtra("item.numberFormat");
    if (numberFormat != null) {
      defaultCurrencySymbol = numberFormat.getDefaultCurrencySymbol();
    }

    // The unsuffixed values keep what was loaded and the "Current" copies take edits.
    // hasUnsavedChanges compares the pairs, so only the copies may be changed later.
    mathEquation = data.getStringExtra("garvalio.math.equation");
    mathEquationCurrent = mathEquation;

    mathInit = data.getStringExtra("garvalio.math.init");
    mathInitCurrent = mathInit;

    linkedForms = data.getStringArrayListExtra("garvalio.linked.forms");
    link = data.getStringExtra("garvalio.link");
    linkCurrent = link;
    // Records the incoming link value for the link log.
    logLinkAction("Link in");

    hint = data.getStringExtra("item.hint");

    ((CheckBox) findView(ViewIds.cb_alarm)).setChecked(isAlarm(flags));
    ((CheckBox) findView(ViewIds.cb_required)).setChecked(isRequired(flags));
    ((CheckBox) findView(ViewIds.cb_hidden)).setChecked(isHidden(flags));
    ((CheckBox) findView(ViewIds.cb_unique)).setChecked(isUnique(flags));
    ((CheckBox) findView(ViewIds.cbLoadLast)).setChecked(isLoadLast(flags));
    ((CheckBox) findView(ViewIds.cbTemp)).setChecked(FormItemsDao.isReadOnly(flags));
    // A read-only field cannot have its read-only (Temp) checkbox toggled.
    if (readOnly) {
      findView(ViewIds.cbTemp).setEnabled(false);
    }

    ((CheckBox) findView(ViewIds.cb_dictionary)).setChecked(isDictionary(flags));
    ((CheckBox) findView(ViewIds.cb_writeOnce)).setChecked(isWriteOnce(flags));
    ((CheckBox) findView(ViewIds.cb_barcode)).setChecked(isBarcode(flags));
    ((CheckBox) findView(ViewIds.cb_noWrap)).setChecked(isNoWrap(flags));

    // The JSON is optional. A JSONException partway through leaves the holders loaded before the
    // failure filled and the rest empty.
    String jsonStr = data.getStringExtra("com.garvalio.datajson");
    if (!TextUtils.isEmpty(jsonStr)) {
      try {
        JSONObject root = new JSONObject(jsonStr);
        listData.loadFrom(root);
        countData.loadFrom(root);
        pictureData.loadFrom(root);
        eventData.loadFrom(root);
      } catch (JSONException e) {
        // ignore bad data
      }
    }

    // Derives the starting list mode from flags and equation. Any equation forces 0. Otherwise
    // autocomplete wins over listbox: with both flags set the mode is 1, with only listbox it is
    // 2, and with neither it is 0.
    boolean hasEquation = !TextUtils.isEmpty(mathEquation);
    boolean autoComplete = isAutocomplete(flags);
    boolean listbox = isListboxFlag(flags);
    int listModeDefault = 0;
    if (!hasEquation) {
      if (autoComplete) {
        listModeDefault = 1;
      } else if (listbox) {
        listModeDefault = 2;
      }
    }
    listMode = listModeDefault;
    listModeCurrent = listMode;

    String formatStr = data.getStringExtra("item.format");
    // The format field is still null here, so applyFormat always fills the format sub-list on this
    // first call. An unknown or missing name falls back to FORMAT_TEXT.
    applyFormat(EntryFormat.fromName(formatStr, EntryFormat.FORMAT_TEXT));

    String savedStr = data.getStringExtra("item.savedformat");
    // Reading savedFormat and originalFormat after applyFormat lets them default to the format
    // actually in use.
    savedFormat = EntryFormat.fromName(savedStr, format);
    originalFormat = format;

    // A checked Temp box rules out list editing: bit 64 is cleared in flags, and the list-edit
    // checkbox is unchecked and locked.
    if (isTempChecked()) {
      flags = withFlagBit64(false, flags);
      ((CheckBox) findView(ViewIds.cb_listEdit)).setChecked(false);
      findView(ViewIds.cb_listEdit).setEnabled(false);
    } else {
      // When the format does not allow list editing, the checkbox is shown checked.
      // listEditChanged and applyName ignore it in that case.
      if (isListEditable()) {
        ((CheckBox) findView(ViewIds.cb_listEdit)).setChecked(isFlagBit64(flags));
      } else {
        ((CheckBox) findView(ViewIds.cb_listEdit)).setChecked(true);
      }
    }

    // The order matters: setupListValues needs format and listModeCurrent, both of which are set
    // above.
    populateFormatGroup((ListBox) findView(ViewIds.sp_format_group), format.getEntryType());
    setupListValues();
    setEditText(ViewIds.entry_prompt, prompt);
    setEditText(ViewIds.hint, hint);
    setupDisplayNameFocus();
  }

  /**
   * Count stored under "C". An empty count holder yields "1".
   */
  private String getCount() {
    return countData.getIntAsString("C", 1);
  }

  /**
   * Formats that have a group accept math equations. The init and math groups, the math list names
   * and equation clearing all depend on this.
   */
  private boolean isMathFormat() {
    return format.hasGroup();
  }

  /**
   * Only for existing fields and only once: fills an empty prompt and an empty hint with the
   * display name. Nothing happens while the display name is empty, and the attempt can then repeat
   * on a later call.
   */
  private void autoFillPrompts() {
    if (promptDefaulted || isNew) {
      return;
    }

    String name = getDisplayName();
    if (TextUtils.isEmpty(name)) {
      return;
    }

    promptDefaulted = true;
    if (TextUtils.isEmpty(readText(ViewIds.entry_prompt))) {
      setEditText(ViewIds.entry_prompt, name);
    }
    if (TextUtils.isEmpty(readText(ViewIds.hint))) {
      setEditText(ViewIds.hint, name);
    }
  }

  /**
   * Persist the count field value into countData.
   * 
   * @return whether the count data changed
   */
  private boolean saveCount() {
    // Side effect: this is called from hasUnsavedChanges, so checking for changes writes the typed
    // count into countData, or clears it when the format is not a count format. Unparsable text
    // falls back to 1 through parseIntOr.
    if (format == FORMAT_COUNT || format == FORMAT_COUNT_DN) {
      EditText countText = (EditText) findView(ViewIds.entry_count);
      String value = countText.getText().toString();
      int count = SailUtils.parseIntOr(value, 1);
      countData.putInt("C", count);
      return countData.isChanged();
    } else {
      countData.clear();
      return false;
    }
  }

  /**
   * Like saveCount, this also stores the current directory selection while reporting whether the
   * picture data changed.
   */
  private boolean savePicture() {
    if (format == FORMAT_PICTURE) {
      savePictureDir();
      return pictureData.isChanged();
    } else {
      pictureData.clear();
      return false;
    }
  }

  /**
   * Rebuilds the command button area from the stored JSON object for key, such as "GOT_FOCUS".
   */
  private void addCommandButton(int headerId, int buttonContainerId,
          String key, OnClickListener listener) {
    showDialog(headerId, buttonContainerId, eventData.getObject(key), listener);
  }

  /**
   * The button is active only for math formats, because linkedItems is left null otherwise. An
   * equation that formats to empty text shows the NoEquation label, the same as having no
   * equation. Non-math formats show the disabled label and drop the click listener.
   */
  private void setupEquationButton(int buttonId, OnClickListener clickListener,
          String equation) {
    TextView mathView = (TextView) findView(buttonId);
    List<FormField> linkedItems = isMathFormat() ? loadLinkedItems() : null;
    if (linkedItems != null) {
      mathView.setEnabled(true);
      mathView.setOnClickListener(clickListener);
      if (!TextUtils.isEmpty(equation)) {
        HashMap<String, FormEntry> globals = GroupVarsManager.INSTANCE
            .getGlobals(getFormData());
        Editable text = FormulaTextHelper.formatEditable(activity, equation,
            globals, linkedItems, null, format.getDefaultValueType());
        if (!TextUtils.isEmpty(text)) {
          mathView.setGravity(Gravity.TOP | Gravity.LEFT);
          mathView.setText(text);
        } else {
          mathView.setGravity(Gravity.CENTER);
          mathView.setText(ResourceIds.NoEquation);
        }
      } else {
        mathView.setGravity(Gravity.CENTER);
        mathView.setText(ResourceIds.NoEquation);
      }
    } else {
      mathView.setGravity(Gravity.CENTER);
      mathView.setText(ResourceIds.disabled);
      mathView.setEnabled(false);
      mathView.setOnClickListener(null);
    }
  }

  private void setupInitButton() {
    // The init button edits mathInitCurrent with the same button logic as the main equation.
    setupEquationButton(ViewIds.init, initClick, mathInitCurrent);
  }

  private void setupInitGroup() {
    View initGroup = findView(ViewIds.initGroup);
    // The init group is shown only for formats with a group, matching isMathFormat.
    if (format.hasGroup()) {
      initGroup.setVisibility(View.VISIBLE);
      setupInitButton();
    } else {
      initGroup.setVisibility(View.GONE);
    }
  }

  /**
   * Shows either the "no connections" label or the linked form and field names. A link that fails
   * to parse counts as none. Both views open the link editor through linkClick.
   */
  private void setupLinkButton() {
    // set the forms and fields for the links button
    loadLinkedFormField(linkCurrent);
    if (TextUtils.isEmpty(linkCurrent) || TextUtils.isEmpty(linkFormName)
            || TextUtils.isEmpty(linkFieldName)) {
      TextView noconnection = (TextView) findView(ViewIds.noConnections);
      noconnection.setVisibility(View.VISIBLE);
      noconnection.setOnClickListener(linkClick);
      findView(ViewIds.formFieldContainer).setVisibility(View.GONE);
    } else {
      findView(ViewIds.noConnections).setVisibility(View.GONE);
      View ff = findView(ViewIds.formFieldContainer);
      ff.setVisibility(View.VISIBLE);
      ff.setOnClickListener(linkClick);
      ((TextView) ff.findViewById(ViewIds.formName)).setText(linkFormName);
      ((TextView) ff.findViewById(ViewIds.fieldName)).setText(linkFieldName);
    }
  }

  private void setupMathGroup() {
    View mathGroup = findView(ViewIds.mathGroup);
    // Values mode hides the math group. The list box is re-enabled here because setupMathButton
    // may have locked it earlier.
    if (!format.hasGroup() || listModeCurrent == 2) {
      findView(ViewIds.sp_listbox).setEnabled(true);
      mathGroup.setVisibility(View.GONE);
    } else {
      mathGroup.setVisibility(View.VISIBLE);
      setupMathButton();
    }
  }

  private void setupMathButton() {
    // A field with an equation must stay in math mode, so the mode box is forced to position 0 and
    // disabled until the equation is removed.
    if (!TextUtils.isEmpty(mathEquationCurrent)) {
      // If this field has an equation, select the math option.
      listModeCurrent = 0;
      ((ListBox) findView(ViewIds.sp_listbox)).selectIndex(listModeCurrent);
      ((ListBox) findView(ViewIds.sp_listbox)).setEnabled(false);
    } else {
      findView(ViewIds.sp_listbox).setEnabled(true);
    }
    setupEquationButton(ViewIds.math, mathClick, mathEquationCurrent);
  }

  /**
   * Side effect: this removes event commands the current format or mode cannot use before
   * reporting whether eventData changed. It is called from hasUnsavedChanges.
   */
  private boolean saveCommands() {
    clearGotFocus();
    clearLostFocus();
    clearOnChange();
    return eventData.isChanged();
  }

  // loads the linked form and field names
  private void loadLinkedFormField(String jsonString) {
    linkFormName = null;
    linkFieldName = null;
    if (TextUtils.isEmpty(linkCurrent)) {
      return;
    }

    try {
      JSONObject root = new JSONObject(jsonString);
      ArrayList<String> changes = new ArrayList<String>();
      LinkUtils.relinkConnections(getFormData(), formDbName, root, changes,
              FormStore.getNameResolver());
      JSONArray array = root.getJSONArray("connection");
      // Only the first entry of "connection" is shown. An empty array throws and leaves both names
      // null.
      JSONObject link = array.getJSONObject(0);
      linkFormName = link.getString("formName");
      linkFieldName = link.getString("fieldName");

    } catch (JSONException e) {
      // Do nothing
    }
  }

  /**
   * Reformat the list values with the current format, dropping empty ones.
   */
  private void renameListItems() {
    // Each list entry's "N" value is run through a DbFormat column built from the current format
    // and replaced by its formatted text. Entries that format to empty are dropped. For example,
    // with three entries where the second formats to "", two remain. If none remain the array is
    // set to null. A JSONException ends the loop and keeps only the entries already processed.
    int length = listData.length();
    JSONArray values = null;

    if (length > 0) {
      DbFormat listDbFormat = format.createNoNameColumn();
      for (int i = 0; i < length; i++) {
        try {
          JSONObject jObj = listData.getObjectAt(i);
          listDbFormat.setStringSilently(runtime, jObj.getString("N"), BaseField.UpdateMode.NO_UPDATE_UI);
          String name = listDbFormat.getFormattedValue();
          if (!TextUtils.isEmpty(name)) {
            if (values == null) {
              values = new JSONArray();
            }
            jObj.put("N", name);
            values.put(jObj);
          }
        } catch (JSONException e) {
          break;
        }
      }
    }
    listData.setArray(values);
  }

  private FieldSummary numberFormat;
  private String defaultCurrencySymbol;
  /**
   * A currency change calls refreshVisibility, which shows or hides the currency-symbol group
   * according to the selected currency's showsSymbol.
   */
  private ItemSelectionListener<ListBoxObjectItem<Currency>> numberListener = new ItemSelectionListener<ListBoxObjectItem<Currency>>() {
    @Override
    public void onItemSelected(View v, int position,
            ListBoxObjectItem<Currency> item) {
      refreshVisibility();
    }

    @Override
    public boolean onItemSelectable(View v, int position,
            ListBoxObjectItem<Currency> item) {
      return true;
    }
  };

  /** returns FieldSummary Object or null if non numeric format. */
  private FieldSummary buildNumberFormat() {
    // Assumes the layout and currency list boxes have selections. They are filled by
    // refreshVisibility whenever a numeric format is shown. A symbol that is non-empty and differs
    // from the default is also saved as the "currencySymbol" setting, even when this is only
    // called from hasUnsavedChanges.
    if (format.isNumericFormat()) {
      FieldSummary.NumberFormat layout = (FieldSummary.NumberFormat) ((ListBox) findView(ViewIds.sp_numberLayout)).getSelected()
          .getValue();
      Currency currency = (Currency) ((ListBox) findView(ViewIds.sp_currency)).getSelected()
          .getValue();
      String symbol = readText(ViewIds.currencySymbol);
      if (!TextUtils.isEmpty(symbol) && !symbol.equals(defaultCurrencySymbol)) {
        SettingsStore.putSetting("currencySymbol", symbol);
      }
      return new FieldSummary(layout, currency, symbol);
    }

    return null;
  }

  /**
   * Loaded once. Equation buttons reuse the same list for formatting.
   */
  private List<FormField> loadLinkedItems() {
    if (linkedItems == null) {
      linkedItems = FieldQueries.getEquationFields(runtime, true, formDbName);
    }
    return linkedItems;
  }

  private boolean isListEditable() {
    // Whether list editing is allowed depends on both the format and whether values mode (2) is
    // on.
    return format.allowsListEdit(listModeCurrent == 2);
  }

  private boolean isTempChecked() {
    CheckBox box = (CheckBox) findView(ViewIds.cbTemp);
    return box.isChecked();
  }

  /**
   * Compares the checkbox with bit 64 only when list editing applies. Otherwise it reports no
   * change.
   */
  private boolean listEditChanged() {
    if (isListEditable()) {
      CheckBox box = (CheckBox) findView(ViewIds.cb_listEdit);
      boolean listEdit = isFlagBit64(flags);
      return box.isChecked() != listEdit;
    } else {
      return false;
    }
  }

  /**
   * attachTo is chained starting from null. If every holder leaves the root null, the extra is
   * removed instead of being set to an empty object.
   */
  private void putDataJson(Intent data) {
    JSONObject root = listData.attachTo(null);
    root = countData.attachTo(root);
    root = pictureData.attachTo(root);
    root = eventData.attachTo(root);
    if (root != null) {
      data.putExtra("com.garvalio.datajson", root.toString());
    } else {
      data.removeExtra("com.garvalio.datajson");
    }
  }

  /**
   * Both tab views re-read their selection after this page's layout changes.
   */
  private void refreshViews() {
    entryTabView.refreshSelection();
    tabView.refreshSelection();
  }

  /**
   * The format is switched without the read-only conversion checks in changeFormat.
   */
  private void applyFormat(EntryFormat newFormat) {
    // Runs before the switch so the display name is copied into empty prompt and hint fields once.
    autoFillPrompts();

    // The sub-list only needs rebuilding when the entry type changes. It is always built on the
    // first call, while format is still null.
    if (format == null || format.getEntryType() != newFormat.getEntryType()) {
      ListBox lb = (ListBox) findView(ViewIds.sp_format);
      populateFormats(lb, newFormat);
    }

    // refreshVisibility overwrites the count EditText from countData. Without this save, a count
    // typed under the old format would be lost on a switch between FORMAT_COUNT and
    // FORMAT_COUNT_DN.
    if (format == FORMAT_COUNT || format == FORMAT_COUNT_DN) {
      saveCountFromField();
    }

    format = newFormat;
    refreshVisibility();
  }

  /**
   * Switches to newFormat and may first ask for confirmation. For a read-only field whose target
   * differs from savedFormat, join SQL takes priority over compare SQL. Either one opens an
   * AlertAct and returns at once, and onActivityResult finishes or undoes the switch.
   */
  private void changeFormat(EntryFormat newFormat) {
    if (format != newFormat) {
      if (readOnly && savedFormat != newFormat) {
        String joinSql = newFormat.getJoinSql(originalFormat);
        if (!TextUtils.isEmpty(joinSql)) {
          Intent data = new Intent(activity, AlertAct.class);
          data.putExtra("title", "Data Conversion");
          data.putExtra("message", joinSql);
          data.putExtra("item.format", newFormat.toString());
          // The conversion prompt carries a cancel value, and its result case in onActivityResult
          // only restores the previous selection.
          data.putExtra("cancel", -2);
          activity.startActivityForResult(data, REQ_CONFIRM_CONVERT_SELECT_VIEW);
          return;
        }

        String compareSql = newFormat.getCompareSql(originalFormat);
        if (!TextUtils.isEmpty(compareSql)) {
          Intent data = new Intent(activity, AlertAct.class);
          data.putExtra("title", "Data Conversion");
          data.putExtra("message", compareSql);
          data.putExtra("item.format", newFormat.toString());
          activity.startActivityForResult(data, REQ_CONFIRM_COMPARE_SELECT_VIEW);
          return;
        }
      }
    }

    // Group formats cannot use autocomplete, so mode 1 becomes 0. Formats without a group have no
    // math mode, so mode 0 becomes 1. Values mode (2) is kept either way.
    if (!isReadOnly()) {
      if (newFormat.hasGroup()) {
        if (listModeCurrent == 1) {
          listModeCurrent = 0;
        }
      } else if (listModeCurrent == 0) {
        listModeCurrent = 1;
      }
    }

    applyFormat(newFormat);
  }

  /**
   * Used when a format change is declined: puts both list boxes back on the current format. The
   * sub-list is touched only if it is visible.
   */
  private void restoreFormatSelection() {
    ((ListBox) findView(ViewIds.sp_format_group)).setSelectedObj(format.getEntryType());
    ListBox formatSpinner = (ListBox) findView(ViewIds.sp_format);
    if (formatSpinner.getVisibility() == View.VISIBLE) {
      formatSpinner.setSelectedObj(format);
    }
  }

  /**
   * Lists only formats that share newFormat's entry type. The sub-list and its group are shown
   * only when there is more than one choice. A pick there calls applyFormat directly, without
   * changeFormat's prompts and list-mode adjustment.
   */
  private void populateFormats(ListBox spinner, EntryFormat newFormat) {
    ArrayList<ListBoxObjectItem<EntryFormat>> items = new ArrayList<ListBoxObjectItem<EntryFormat>>();

    // populate appropriate values
    for (EntryFormat f : EntryFormat.values()) {
      if (f.getEntryType() == newFormat.getEntryType()) {
        items.add(new ListBoxObjectItem<EntryFormat>(f, f.getTitle(),
            f == newFormat, -1, -1, -1));
      }
    }

    // enable if a group
    if (items.size() > 1) {
      spinner.setVisibility(View.VISIBLE);
      findView(ViewIds.formatGroup).setVisibility(View.VISIBLE);
      spinner.setEnabled(true);
      spinner.setValues(items);
      spinner.setOnItemSelectedListener(new ItemSelectionListener<ListBoxObjectItem<EntryFormat>>() {
        @Override
        public void onItemSelected(View v, int position,
                ListBoxObjectItem<EntryFormat> item) {
          applyFormat(item.getValue());
        }

        @Override
        public boolean onItemSelectable(View v, int position,
                ListBoxObjectItem<EntryFormat> item) {
          return true;
        }
      });
    } else {
      spinner.setVisibility(View.GONE);
      findView(ViewIds.formatGroup).setVisibility(View.GONE);
    }
  }

  /**
   * Lists every entry type. Choosing a different type returns to originalFormat when it has that
   * type, otherwise to the first format of that type. Either way the choice goes through
   * changeFormat.
   */
  private void populateFormatGroup(ListBox spinner, EntryType newFormat) {
    spinner.setEnabled(true);

    ArrayList<ListBoxObjectItem<EntryType>> items = new ArrayList<ListBoxObjectItem<EntryType>>();
    for (EntryType f : EntryType.values()) {
      items.add(new ListBoxObjectItem<EntryType>(f, f.getLabel(activity), f == newFormat, -1, -1, -1));
    }

    spinner.setValues(items);

    spinner.setOnItemSelectedListener(new ItemSelectionListener<ListBoxObjectItem<EntryType>>() {
      @Override
      public void onItemSelected(View v, int position,
              ListBoxObjectItem<EntryType> item) {
        EntryType newType = item.getValue();
        if (format.getEntryType() != newType) {
          if (originalFormat.getEntryType() == newType) {
            changeFormat(originalFormat);
          } else {
            changeFormat(EntryFormat.firstOfEntryType(newType));
          }
        }
      }

      @Override
      public boolean onItemSelectable(View v, int position,
              ListBoxObjectItem<EntryType> item) {
        return true;
      }
    });
  }

  private <T> void setListBoxValues(int id, List<ListBoxObjectItem<T>> items) {
    ListBox lb = (ListBox) findView(id);
    lb.setValues(items);
  }

  /**
   * Rebuilt on each refreshVisibility, so the mode names follow the format's group (math or none).
   * listModeCurrent is reselected by position.
   */
  private void setupListValues() {
    ListBox lb = (ListBox) findView(ViewIds.sp_listbox);
    ArrayList<ListBoxObjectItem<String>> items = new ArrayList<ListBoxObjectItem<String>>();
    if (format.hasGroup()) {
      for (String item : listModeNamesMath) {
        items.add(new ListBoxObjectItem<String>(item, item, false, false));
      }
    } else {
      for (String item : listModeNamesNoAuto) {
        items.add(new ListBoxObjectItem<String>(item, item, false, false));
      }
    }
    lb.setValues(items);
    lb.selectIndex(listModeCurrent);
    lb.setOnItemSelectedListener(new ItemSelectionListener<ListBoxObjectItem<String>>() {
      @Override
      public void onItemSelected(View v, int position,
              ListBoxObjectItem<String> item) {
        // The position becomes the mode directly, which ties the 0/1/2 meaning to the array order.
        listModeCurrent = position;
        refreshVisibility();
      }

      @Override
      public boolean onItemSelectable(View v, int position,
              ListBoxObjectItem<String> item) {
        return true;
      }
    });

    TextView valuesView = (TextView) findView(ViewIds.listvalues);
    // List values can only be edited once the field has a display name. The flags are passed
    // inverted where they store a "no" form, for example the NoEmptyListValues bit is sent as
    // allow-empty. The result returns under REQ_CHANGE_LISTVALUES.
    valuesView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        String displayName = getDisplayName();
        if (TextUtils.isEmpty(displayName)) {
          ((ScannerView) activity.getApplication()).showToast(ResourceIds.ToastEnterFieldName, Toast.LENGTH_SHORT);
        } else {
          Intent data = ListValuesAct.buildIntent(runtime, format, displayName,
              isMultiSelect(flags), !isNoEmptyListValues(flags),
              !isNoListValuesEdit(flags), isListLastDefault(flags));
          listData.putIntoIntent(data, "listvalues");
          activity.startActivityForResult(data, REQ_CHANGE_LISTVALUES);
        }
      }
    });
  }

  /**
   * New fields get no auto-fill, so this listener is attached only for existing ones.
   */
  private void setupDisplayNameFocus() {
    if (!isNew) {
      EditText displayNameText = (EditText) findView(ViewIds.displayName);
      displayNameText.setOnFocusChangeListener(new OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
          if (!hasFocus) {
            autoFillPrompts();
          }
        }
      });
    }
  }

  /**
   * Guards setupPictureDir so its views and listeners are set up once per page.
   */
  private boolean pictureDirLoaded;

  /**
   * Fills the picture-directory views from pictureData, defaulting the type to "sysDir". A dirType
   * other than the two known values checks neither radio button.
   */
  private void setupPictureDir() {
    if (pictureDirLoaded) {
      return;
    }
    pictureDirLoaded = true;

    RadioButton sysButton = (RadioButton) findView(ViewIds.sysDirRB);
    RadioButton userButton = (RadioButton) findView(ViewIds.userDirRB);

    String dirPath = pictureData.getString("dirName", null);

    ListBox dirLb = (ListBox) findView(ViewIds.pictureDirLb);
    dirLb.setValues(ImageUtils.getImageDirectories(activity, dirPath));

    final EditText userDirText = (EditText) findView(ViewIds.entry_userDir);

    String dirType = pictureData.getString("dirType", "sysDir");
    switch (dirType) {
      case "userDir":
        userButton.setChecked(true);
        userDirText.setText(dirPath);
        break;
      case "sysDir":
        sysButton.setChecked(true);
        break;
    }
    // The two radio buttons are kept mutually exclusive by setting the other to the opposite
    // state.
    sysButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
        userButton.setChecked(!isChecked);
      }
    });
    userButton.setOnCheckedChangeListener(new OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView,
              boolean isChecked) {
        sysButton.setChecked(!isChecked);
      }
    });

    ImageButton dirButton = (ImageButton) findView(ViewIds.dirButton);
    dirButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        String current = userDirText.getText().toString();
        // The picker starts from "/mnt" with the typed path as the current value. Picking a
        // directory also switches to the user-directory option, and a null result leaves both
        // unchanged.
        DirPickerDlg dlg = new DirPickerDlg(activity, "/mnt", current,
            getStringRes(ResourceIds.pickPictureDirectory), new OnDirPickedListener() {
              @Override
              public void onPicked(File dir) {
                if (dir != null) {
                  userDirText.setText(dir.getAbsolutePath());
                  userButton.setChecked(true);
                }
              }
            });
        dlg.show();
      }
    });
  }

  /**
   * Recomputes every option group from format and listModeCurrent. It also refreshes the count
   * text, the event command buttons, the number lists, the list-mode box and the equation buttons,
   * and it can change listModeCurrent.
   */
  private void refreshVisibility() {
    // FORMAT_COUNT and FORMAT_COUNT_DN share one count group and differ only in help and label
    // text. The count text is always reloaded from countData.
    boolean countVisible = format == FORMAT_COUNT;
    setVisible(ViewIds.countGroup, countVisible);
    if (countVisible) {
      String count = getCount();
      ((EditText) findView(ViewIds.entry_count)).setText(count);
      HelpTextView tv = (HelpTextView) findView(ViewIds.countHelp);
      tv.setHelpRes(ResourceIds.help_count);
      tv.setText(ResourceIds.propCount);
    } else {
      countVisible = format == FORMAT_COUNT_DN;
      setVisible(ViewIds.countGroup, countVisible);
      if (countVisible) {
        String count = getCount();
        ((EditText) findView(ViewIds.entry_count)).setText(count);
        HelpTextView tv = (HelpTextView) findView(ViewIds.countHelp);
        tv.setHelpRes(ResourceIds.help_count_dn);
        tv.setText(ResourceIds.propCountDn);
      }
    }

    setVisible(ViewIds.alarmGroup, format.isTimestamp());
    // Link and event-command groups need remoteEnabled. Without it all five groups are hidden.
    if (remoteEnabled) {
      boolean isLink = format.isSingleLine();
      setVisible(ViewIds.linkGroup, isLink);
      if (isLink) {
        setupLinkButton();
      }
      setVisible(ViewIds.writeOnceGroup, format.isSpecial());

      // Focus commands are offered only for editable formats outside values mode. These are the
      // same conditions clearGotFocus and clearLostFocus use when removing commands.
      boolean gotFocus = listModeCurrent != 2 && format.isEditable();
      setVisible(ViewIds.gotFocusGroup, gotFocus);
      if (gotFocus) {
        addCommandButton(ViewIds.gotFocusGroup, ViewIds.gotFocusCommandsContainer, "GOT_FOCUS",
            gotFocusClick);
      }

      boolean lostFocus = listModeCurrent != 2 && format.isEditable();
      setVisible(ViewIds.lostFocusGroup, lostFocus);
      if (lostFocus) {
        addCommandButton(ViewIds.lostFocusGroup, ViewIds.lostFocusCommandsContainer,
            "LOST_FOCUS", lostFocusClick);
      }

      boolean onChange = format.isCheckLike(listModeCurrent == 2);
      setVisible(ViewIds.onChangeGroup, onChange);
      if (onChange) {
        addCommandButton(ViewIds.onChangeGroup, ViewIds.onChangeCommandsContainer, "ON_CHANGE",
            onChangeClick);
      }
    } else {
      setVisible(ViewIds.linkGroup, false);
      setVisible(ViewIds.writeOnceGroup, false);
      setVisible(ViewIds.gotFocusGroup, false);
      setVisible(ViewIds.lostFocusGroup, false);
      setVisible(ViewIds.onChangeGroup, false);
    }

    setVisible(ViewIds.barcodeGroup, format.isTagged());
    setVisible(ViewIds.requiredGroup, format.isVisible());
    setVisible(ViewIds.uniqueGroup, format.isEnabled());
    setVisible(ViewIds.loadLastGroup, format.isSearchable());
    setVisible(ViewIds.dictionaryGroup, format.isText());
    setVisible(ViewIds.noWrapGroup, format.isSortable());
    setVisible(ViewIds.pictureDirGroup, format == FORMAT_PICTURE);
    if (format == FORMAT_PICTURE) {
      setupPictureDir();
    }

    if (format.isNumericFormat()) {
      setVisible(ViewIds.numberLayoutGroup, true);
      setVisible(ViewIds.currencyGroup, true);

      if (numberFormat == null) {
        numberFormat = new FieldSummary();
      }
      // The layout and currency lists are filled once. The integer-like choice comes from the
      // format current at that moment.
      if (!numberLayoutLoaded) {
        numberLayoutLoaded = true;
        setListBoxValues(ViewIds.sp_numberLayout,
            numberFormat.getNumberLayouts(getResources(),
                format.isIntegerLike()));
        setListBoxValues(ViewIds.sp_currency, numberFormat.getCurrencies(getResources()));
        setTextView(ViewIds.currencySymbol,
            numberFormat.getDefaultCurrencySymbol());
      }

      ListBox currencyLb = (ListBox) findView(ViewIds.sp_currency);
      currencyLb.setOnItemSelectedListener(numberListener);
      // The currency-symbol group follows the selected currency. numberListener reruns this check
      // when the currency changes.
      ListBoxObjectItem<Currency> currency = currencyLb.getSelected();
      setVisible(ViewIds.currencySymbolGroup, currency.getValue().showsSymbol());
    } else {
      setVisible(ViewIds.numberLayoutGroup, false);
      setVisible(ViewIds.currencyGroup, false);
      setVisible(ViewIds.currencySymbolGroup, false);
    }

    boolean listEdit = isListEditable();
    setVisible(ViewIds.listEditGroup, listEdit);
    if (listEdit) {
      findView(ViewIds.hint_listEdit).requestLayout();
    }

    // Formats that fail isNumeric hide the list-mode box and fall back to mode 0.
    boolean valueGroup = format.isNumeric();
    setVisible(ViewIds.listbox_Layout, valueGroup);
    if (!valueGroup) {
      findView(ViewIds.valuesGroup).setVisibility(View.GONE);
      listModeCurrent = 0;
    }

    boolean valuesVisible = listModeCurrent == 2;
    setVisible(ViewIds.valuesGroup, valuesVisible);

    // These run after the values group is set. setupMathGroup can still force mode 0 when an
    // equation exists, and setupListValues below then shows the final mode.
    setupInitGroup();
    setupMathGroup();

    setVisible(ViewIds.hintGroup, format.isPrimary());

    setupListValues();
    ((HelpTextView) findView(ViewIds.format_help)).setHelpRes(format.getEntryType().getHelpRes());

    // Signature fields show a fixed "no settings" message in place of values.
    if (format == EntryFormat.FORMAT_SIGNATURE) {
      TextView valuesNone = (TextView) findView(ViewIds.noValues);
      valuesNone.setVisibility(View.VISIBLE);
      valuesNone.setText(getStringRes(
          ResourceIds.noSignatureSettings));
    } else {
      findView(ViewIds.noValues).setVisibility(View.GONE);
    }

    refreshViews();
  }

  private void logLinkAction(String action) {
  }

  /**
   * Shown when an equation result comes back but math is not unlocked.
   */
  private void showProUpgrade() {
    Intent data = AlertAct.createIntent(activity,
        getStringRes(ResourceIds.mathEquations),
        getFormattedString(ResourceIds.mathEquationsUpgrade, AppUtils.getLogTag()),
        AlertAct.CancelType.GARVALIO_PRO);
    activity.startActivity(data);
  }

  /* Save the count data from the form control. */
  private void saveCountFromField() {
    if (format == FORMAT_COUNT || format == FORMAT_COUNT_DN) {
      String countValue = ((EditText) findView(ViewIds.entry_count)).getText().toString();
      int count = SailUtils.parseIntOr(countValue, 1);
      countData.putInt("C", count);
    } else {
      countData.clear();
    }
  }

  /**
   * The removal rules match the visibility rules in refreshVisibility, so commands whose group is
   * hidden are not saved.
   */
  private void clearGotFocus() {
    if (!format.isEditable() || listModeCurrent == 2) {
      eventData.remove("GOT_FOCUS");
    }
  }

  private void clearLostFocus() {
    if (!format.isEditable() || listModeCurrent == 2) {
      eventData.remove("LOST_FOCUS");
    }
  }

  private void clearOnChange() {
    if (!format.isCheckLike(listModeCurrent == 2)) {
      eventData.remove("ON_CHANGE");
    }
  }

  /**
   * With the system option checked, the path is the selected list item. Otherwise it is the typed
   * user path. Other formats clear pictureData.
   */
  private void savePictureDir() {
    if (format == FORMAT_PICTURE) {
      String selPath;
      String selType;
      if (((RadioButton) findView(ViewIds.sysDirRB)).isChecked()) {
        selPath = ((ListBox) findView(ViewIds.pictureDirLb)).getSelected().getValue().toString();
        selType = "sysDir";
      } else {
        selPath = ((EditText) findView(ViewIds.entry_userDir)).getText().toString();
        selType = "userDir";
      }
      pictureData.putString("dirName", selPath);
      pictureData.putString("dirType", selType);
    } else {
      pictureData.clear();
    }
  }

  /**
   * Reads the stored selection, so savePictureDir must run first, as it does in applyName. The
   * "userDir" branch rejects an empty path or one that does not resolve to an existing directory,
   * and shows a toast in each case.
   */
  private boolean validatePictureDir() {
    String selType = pictureData.getString("dirType", "sysDir");
    String selPath;
    File selDir;
    if (selType == "userDir") {
      selPath = pictureData.getString("dirName", null);
      if (TextUtils.isEmpty(selPath)) {
        ((ScannerView) activity.getApplication()).showToast(
            ResourceIds.toastPicDirEmpty, Toast.LENGTH_LONG);

        return false;
      }
      selDir = SailUtils.internalDir(selPath);
      if (selDir == null || !selDir.isDirectory()) {
        ((ScannerView) activity.getApplication()).showToast(
            ResourceIds.toastPicDirNotValid,
            Toast.LENGTH_LONG);
        return false;
      }
    }
    return true;
  }

  /**
   * Copies the edited state into data. Returning false makes the caller stop, either when the base
   * class rejects the name or when the picture directory fails validation.
   */
  @Override
  boolean applyName(Intent data) {
    if (!super.applyName(data)) {
      return false;
    }

    // The holders are updated from their fields before renaming and clearing, so the JSON written
    // below matches the screen.
    saveCountFromField();
    savePictureDir();

    renameListItems();

    clearLostFocus();
    clearGotFocus();
    clearOnChange();

    String promptValue = readText(ViewIds.entry_prompt);
    // The display-name fallback applies only to existing fields that were never auto-filled. A new
    // field keeps an empty prompt or hint.
    if (TextUtils.isEmpty(promptValue) && !promptDefaulted && !isNew) {
      promptValue = getDisplayName();
    }
    LayoutValueKey.PROMPT_VALUE.updateString(binders, promptValue, false);

    String hintValue = readText(ViewIds.hint);
    if (TextUtils.isEmpty(hintValue) && !promptDefaulted && !isNew) {
      hintValue = getDisplayName();
    }
    data.putExtra("item.hint", hintValue);

    data.putExtra("item.format", format.toString());
    if (format.isNumericFormat()) {
      data.putExtra("item.numberFormat", buildNumberFormat());
    }

    // Validation runs after several extras are already written. A false result leaves them on data
    // but rejects the save.
    if (format == FORMAT_PICTURE && !validatePictureDir()) {
      return false;
    }

    // Each flag bit takes its checkbox value only when the format supports that option, and is
    // cleared otherwise. For example, a non-timestamp format always clears the alarm bit, even if
    // the alarm box was checked under an earlier format.
    if (format.isTimestamp()) {
      flags = withAlarmFlag(((CheckBox) findView(ViewIds.cb_alarm)).isChecked(), flags);
    } else {
      flags = withAlarmFlag(false, flags);
    }

    if (format.isVisible()) {
      flags = withRequired(((CheckBox) findView(ViewIds.cb_required)).isChecked(), flags);
    } else {
      flags = withRequired(false, flags);
    }

    if (format.isAllowed()) {
      flags = withHidden(((CheckBox) findView(ViewIds.cb_hidden)).isChecked(), flags);
    } else {
      flags = withHidden(false, flags);
    }

    if (format.isEnabled()) {
      flags = withUnique(((CheckBox) findView(ViewIds.cb_unique)).isChecked(), flags);
    } else {
      flags = withUnique(false, flags);
    }

    if (format.isSearchable()) {
      flags = withLoadLast(((CheckBox) findView(ViewIds.cbLoadLast)).isChecked(), flags);
    } else {
      flags = withLoadLast(false, flags);
    }

    if (format.isAlwaysTrue()) {
      flags = withReadOnly(((CheckBox) findView(ViewIds.cbTemp)).isChecked(), flags);
    } else {
      flags = withReadOnly(false, flags);
    }

    if (format.isText()) {
      // Existing plain-text fields always keep the dictionary bit. The checkbox is read only for
      // new fields or other text formats.
      if (!isNew && format == FORMAT_TEXT) {
        flags = withDictionary(true, flags);
      } else {
        flags = withDictionary(((CheckBox) findView(ViewIds.cb_dictionary)).isChecked(), flags);
      }
    } else {
      flags = withDictionary(false, flags);
    }

    if (format.isSpecial()) {
      flags = withWriteOnce(((CheckBox) findView(ViewIds.cb_writeOnce)).isChecked(), flags);
    } else {
      flags = withWriteOnce(false, flags);
    }

    if (format.isTagged()) {
      flags = withBarcode(((CheckBox) findView(ViewIds.cb_barcode)).isChecked(), flags);
    } else {
      flags = withBarcode(false, flags);
    }

    if (format.isSortable()) {
      flags = withNoWrap(((CheckBox) findView(ViewIds.cb_noWrap)).isChecked(), flags);
    } else {
      flags = withNoWrap(false, flags);
    }

    // Values mode drops the equation, and non-math formats drop both the equation and the init
    // expression.
    if (listModeCurrent == 2) {
      mathEquationCurrent = null;
    }

    if (!isMathFormat()) {
      mathEquationCurrent = null;
      mathInitCurrent = null;
    }

    // The two list bits are rebuilt from the mode: 1 sets autocomplete, 2 sets listbox, 0 sets
    // neither. This mirrors how the constructor derived the mode.
    flags = withAutocomplete(listModeCurrent == 1, flags);
    flags = withListboxFlag(listModeCurrent == 2, flags);

    data.putExtra("garvalio.math.equation", mathEquationCurrent);
    data.putExtra("garvalio.math.init", mathInitCurrent);
    data.putExtra("garvalio.link", linkCurrent);
    // List editing is stored only when allowed, checked, and the Temp box is unchecked. This
    // matches the lock applied in the constructor.
    if (isListEditable()) {
      flags = withFlagBit64(((CheckBox) findView(ViewIds.cb_listEdit)).isChecked() && !isTempChecked(), flags);
    } else {
      flags = withFlagBit64(false, flags);
    }

    // Runs after all holder updates above, so the written JSON reflects them.
    putDataJson(data);

    data.putExtra("com.sailform.flags", flags);

    // Each layout binder writes its own value into data.
    for (LayoutValueKey key : LayoutValueKey.values()) {
      key.prepareAndWrite(binders, data);
    }

    return true;
  }

  /**
   * Reports true when any binder validates as changed, or when any compared value differs from
   * what was loaded. Because of short-circuit evaluation, the calls with side effects (saveCount,
   * saveCommands, savePicture, and buildNumberFormat's setting write) run only when every earlier
   * test is false.
   */
  @Override
  boolean hasUnsavedChanges() {
    for (LayoutValueKey key : LayoutValueKey.values()) {
      if (key.validate(binders)) {
        return true;
      }
    }

    return super.hasUnsavedChanges()
        || flags != initialFlags
        || isChanged(prompt, readText(ViewIds.entry_prompt))
        || isChanged(hint, readText(ViewIds.hint))
        || originalFormat != format
        || ((CheckBox) findView(ViewIds.cb_alarm)).isChecked() != isAlarm(flags)
        || ((CheckBox) findView(ViewIds.cb_required)).isChecked() != isRequired(flags)
        || ((CheckBox) findView(ViewIds.cb_hidden)).isChecked() != isHidden(flags)
        || ((CheckBox) findView(ViewIds.cb_unique)).isChecked() != isUnique(flags)
        || ((CheckBox) findView(ViewIds.cbLoadLast)).isChecked() != isLoadLast(flags)
        || isTempChecked() != FormItemsDao.isReadOnly(flags)
        || ((CheckBox) findView(ViewIds.cb_dictionary)).isChecked() != isDictionary(flags)
        || ((CheckBox) findView(ViewIds.cb_writeOnce)).isChecked() != isWriteOnce(flags)
        || ((CheckBox) findView(ViewIds.cb_barcode)).isChecked() != isBarcode(flags)
        || ((CheckBox) findView(ViewIds.cb_noWrap)).isChecked() != isNoWrap(flags)
        || isChanged(mathEquationCurrent, mathEquation)
        || isChanged(mathInitCurrent, mathInit)
        || listData.isChanged()
        || countData.isChanged()
        || pictureData.isChanged()
        || saveCount()
        || listEditChanged()
        || saveCommands()
        || isChanged(linkCurrent, link)
        || (savePicture())
        || listModeCurrent != listMode
        || !FieldSummary.isEquivalent(numberFormat, buildNumberFormat());
  }

  /**
   * All setup happens in the constructor, so nothing is done here.
   */
  @Override
  void onSetup() {
    // do nothing
  }

  /**
   * Handles every request code this page starts. Cancelled results mostly leave state unchanged,
   * except the two format-confirmation cases, which restore the list boxes.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case REQ_MATH_ACT:
        // Equation and init results are kept only when math is unlocked. Otherwise the upgrade
        // notice is shown whatever the result code. Both results arrive under the
        // "garvalio.math.equation" key.
        if (proUnlocked) {
          if (resultCode == RESULT_OK) {
            String equationValue = data.getStringExtra("garvalio.math.equation");
            this.mathEquationCurrent = equationValue;
            setupMathButton();
            refreshViews();
          }
        } else {
          showProUpgrade();
        }
        break;

      case REQ_ITEM_LINK:
        if (resultCode == RESULT_OK) {
          this.linkCurrent = data.getStringExtra("garvalio.link");
          setupLinkButton();
          logLinkAction("Link out");
          refreshViews();
        }
        break;

      case REQ_MATH_INIT_ACT:
        if (proUnlocked) {
          if (resultCode == RESULT_OK) {
            String initValue = data.getStringExtra("garvalio.math.equation");
            this.mathInitCurrent = initValue;
            setupInitButton();
            refreshViews();
          }
        } else {
          showProUpgrade();
        }
        break;

      case REQ_CONFIRM_COMPARE_SELECT_VIEW:
        if (resultCode == RESULT_OK) {
          // Confirmed comparison: the format is applied directly, without changeFormat's list-mode
          // adjustment.
          applyFormat(EntryFormat.valueOf(data.getStringExtra("item.format")));
        } else {
          restoreFormatSelection();
        }
        break;

      case REQ_CONFIRM_CONVERT_SELECT_VIEW:
        // The conversion prompt does not apply the format here. Both of its outcomes put the list
        // boxes back on the current format.
        restoreFormatSelection();
        break;

      case REQ_CHANGE_LISTVALUES:
        if (resultCode == RESULT_OK) {
          String compare = data.getStringExtra("listvalues");
          // A non-empty result replaces the list and sets four list flags. The "listClear" and
          // "listEdit" answers are inverted into the NoEmpty and NoEdit bits. An empty result
          // clears the list and leaves the flags as they were.
          if (!TextUtils.isEmpty(compare)) {
            listData.parse(compare);
            flags = withNoEmptyListValues(!data.getBooleanExtra("listClear", false), flags);
            flags = withNoListValuesEdit(!data.getBooleanExtra("listEdit", false), flags);
            flags = withListLastDefault(data.getBooleanExtra("lastDefault", false), flags);
            flags = withMultiSelect(data.getBooleanExtra("multiSelect", false), flags);
          } else {
            listData.clear();
          }
        }
        break;

      case REQ_GOT_FOCUS_LINK:
        if (resultCode == RESULT_OK) {
          // Event command results arrive under "garvalio.link" and are stored under the matching
          // event key, then that key's button area is rebuilt.
          eventData.putJson("GOT_FOCUS", data.getStringExtra("garvalio.link"));
          addCommandButton(ViewIds.gotFocusGroup, ViewIds.gotFocusCommandsContainer, "GOT_FOCUS", gotFocusClick);
          refreshViews();
        }
        break;

      case REQ_LOST_FOCUS_LINK:
        if (resultCode == RESULT_OK) {
          eventData.putJson("LOST_FOCUS", data.getStringExtra("garvalio.link"));
          addCommandButton(ViewIds.lostFocusGroup, ViewIds.lostFocusCommandsContainer, "LOST_FOCUS", lostFocusClick);
          refreshViews();
        }
        break;

      case REQ_ON_CHANGE_LINK:
        if (resultCode == RESULT_OK) {
          eventData.putJson("ON_CHANGE", data.getStringExtra("garvalio.link"));
          addCommandButton(ViewIds.onChangeGroup, ViewIds.onChangeCommandsContainer, "ON_CHANGE", onChangeClick);
          refreshViews();
        }
        break;
    }
  }

  private OnClickListener initClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // The init and equation buttons open the same editor and are told apart only by request
      // code. They pass the current text so edits continue from it.
      Intent data = MathAct.buildIntent(runtime, formDbName, mathInitCurrent,
          getDisplayName(), format.getDefaultValueType());
      activity.startActivityForResult(data, REQ_MATH_INIT_ACT);
    }
  };
  private OnClickListener mathClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      Intent data = MathAct.buildIntent(runtime, formDbName, mathEquationCurrent,
          getDisplayName(), format.getDefaultValueType());
      activity.startActivityForResult(data, REQ_MATH_ACT);
    }
  };

  private OnClickListener lostFocusClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // Each event button passes its stored command JSON and its own request code, so the result
      // returns to the right key.
      startNameCommand(eventData.getObjectString("LOST_FOCUS"), REQ_LOST_FOCUS_LINK);
    }
  };

  private OnClickListener gotFocusClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      startNameCommand(eventData.getObjectString("GOT_FOCUS"), REQ_GOT_FOCUS_LINK);
    }
  };

  private OnClickListener onChangeClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      startNameCommand(eventData.getObjectString("ON_CHANGE"), REQ_ON_CHANGE_LINK);
    }
  };

  private OnClickListener linkClick = new OnClickListener() {
    @Override
    public void onClick(View v) {
      // Link editing needs remoteEnabled and a display name. Without remoteEnabled an upgrade
      // alert is shown, and without a display name a toast.
      if (remoteEnabled) {
        String name = getDisplayName();
        if (TextUtils.isEmpty(name)) {
          ((ScannerView) activity.getApplication()).showToast(ResourceIds.ToastEnterFieldName, Toast.LENGTH_SHORT);
        } else {
          Intent data = ConnectionValuesAct.buildIntent(runtime, linkCurrent,
              formName, formGuid, formDbName, name, format.toString(), linkedForms, false);
          activity.startActivityForResult(data, REQ_ITEM_LINK);
        }
      } else {
        Intent data = new Intent(activity, AlertAct.class);
        data.putExtra("title", "Remote Links");
        data.putExtra("message",
            "Entering remote Search is only avaliable in <b>FormDeckPremium</b>, available for download on the "
            + AppUtils.getLogTag() + ".");
        data.putExtra("cancel", AlertAct.CancelType.GARVALIO_PRO);
        activity.startActivity(data);
      }
    }
  };

  private String hint;
  /**
   * listMode holds the mode derived at load time (0 none or math, 1 autocomplete, 2 values).
   * listModeCurrent holds the edited mode, and the two are compared for unsaved changes.
   */
  private int listMode;
  private int listModeCurrent;
  /**
   * Original and edited equation, init expression and link. Only the "Current" copies change after
   * construction.
   */
  private String mathEquation;
  private String mathEquationCurrent;
  private String mathInit;
  private String mathInitCurrent;
  private ArrayList<String> linkedForms;
  private String link;
  private String linkCurrent;
  /**
   * Set once the number layout and currency lists are filled, so later refreshes keep the user's
   * selections.
   */
  private boolean numberLayoutLoaded;
  private String prompt;
}
