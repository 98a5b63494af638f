/*
 * Base class for form text fields. It sizes and draws the entry area, renders it to PDF, adds
 * format and barcode buttons, sets up autocomplete and lookup launches, and tracks edits as a
 * TextWatcher. Android calls beforeTextChanged, onTextChanged and afterTextChanged in that order;
 * the first two share previousText and textChanged, so only a real change reaches
 * applySelectedValue. A format-button tap passes through FormatClickListener and a permission
 * check before it reaches the static performFormatAction, which opens the dialer, mail, map,
 * browser or file viewer for the field's value. Subclasses supply drawControl, which createLayout
 * calls after the prompt view has taken its height.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Location;
import android.net.Uri;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.DrawableIds;
import com.garvalio.ResourceIds;
import com.garvalio.activities.AlertAct;
import com.garvalio.activities.DirectoryActivity;
import com.garvalio.activities.FormRunAct;
import com.garvalio.activities.ListValuesAct;
import com.garvalio.adapters.AsyncSearch;
import com.garvalio.adapters.AsyncSearch.Searcher;
import com.garvalio.adapters.AsyncSearch.SuggestionProvider;
import com.garvalio.commands.MenuType;
import com.garvalio.o.param.MenuParam;
import com.garvalio.common.AppUtils;
import com.garvalio.common.FileIntentHelper;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.LocationFinder;
import com.garvalio.common.LocationFinder.LocationCallback;
import com.garvalio.common.SailUtils;
import com.garvalio.data.DbSession;
import com.garvalio.data.FormDb;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.BaseField.UpdateMode;
import com.garvalio.entry.ConnectionLink;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.PictureEntryDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.listBox.ListBox;
import com.garvalio.views.listBox.ListBoxItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class TextFieldControl extends FormItem implements TextWatcher{

	/**
	 * Set by onTextChanged when the text differs from the snapshot taken in beforeTextChanged.
	 * afterTextChanged applies the value only while this is true.
	 */
	boolean textChanged;
	/**
	 * Holds the text as it was just before the current edit. onTextChanged reads it and then
	 * clears it, so it only holds a value between those two callbacks.
	 */
	String previousText;
    /**
     * Reset to zero each time attachLayout runs.
     */
    protected int updateCount;

    public TextFieldControl(GroupContext formContext, FormController formController, FormDbItem dbItem, FormDataSet dataSet){
		super(formContext, formController, dbItem, dataSet);
	}
	
	/**
	 * Runs the action tied to a field format. It returns true for the phone, email, GPS, web and
	 * file formats, even when the value is empty and nothing is launched, and false for every
	 * other format. When no app can handle an intent, the ActivityNotFoundException is caught, and
	 * only the phone case shows an alert for it.
	 */
	public static boolean performFormatAction(GroupContext formContext, EntryFormat format, DbFormat dataValue, String fieldName) {
		switch(format) {
		case FORMAT_PHONE:
			String phone = dataValue.getFormattedValue();
			if (!TextUtils.isEmpty(phone)) {
				// An empty number skips the dial intent but still returns true. The value goes
				// straight after tel:, so 5551234 becomes tel:5551234.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + phone));
				try {
					formContext.context.startActivity(intent);
				}
				catch(ActivityNotFoundException e) {
					Intent i = AlertAct.createIntent(formContext.context, "Phone Not Available", "Calling it not available on this device", AlertAct.CancelType.NONE);
					formContext.context.startActivity(i);
				}
			}
			return true;
		case FORMAT_EMAIL:
			// The mail intent is started even when the address is empty; in that case no recipient
			// extra is added.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			String email = dataValue.getFormattedValue();
			if (!TextUtils.isEmpty(email)) {
				emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
			}
			try {
				formContext.context.startActivity(emailIntent);
			}
			catch(ActivityNotFoundException e) {
			}
			return true;
		case FORMAT_GPS:
			String location = dataValue.getFormattedValue();
			// Location counts as available when either GPS or network is. This flag decides
			// whether a fresh fix is requested, and which message openGeoLocation shows if there
			// is still no location.
			final boolean gpsOn = AppUtils.getAppType(formContext.context).isGpsAvailable() || 
					AppUtils.getAppType(formContext.context).isNetworkAvailable();
			
			// A fresh fix is requested only when the field is empty and a provider exists. A
			// stored value is opened as it is, without being refreshed.
			if (TextUtils.isEmpty(location) && gpsOn) {
				final ProgressDialog progress = ProgressDialog.show(formContext.context, formContext.getResourceString(ResourceIds.location), formContext.getResourceString(ResourceIds.gettingLocation));
				
				new LocationFinder(formContext.context).requestLocation(new LocationCallback() {

					@Override
					public void onLocation(Location loc) {
						progress.dismiss();
						// A null fix leaves location null, and because gpsOn is true on this path,
						// openGeoLocation then shows the GPS error message.
						String location = null;
						
						if (loc != null) {
							// The fix is stored as latitude,longitude: 12.5 and -3.25 give
							// 12.5,-3.25, which is later opened as geo:12.5,-3.25. The value is
							// written silently with a UI update before the map opens.
							location = String.valueOf(loc.getLatitude())+","+String.valueOf(loc.getLongitude());
							dataValue.setStringSilently(formContext, location, UpdateMode.UPDATE_UI);
						}
						openGeoLocation(formContext.getActivity(), location, gpsOn);
					}
				});
			}
			else {
				openGeoLocation(formContext.getActivity(), location, gpsOn);
			}
			
			return true;
		case FORMAT_WEB:
			String url = dataValue.getFormattedValue();
			
			if (!TextUtils.isEmpty(url)) {
				String lowerCase = url.toLowerCase();
				if (lowerCase.startsWith("http://")) {
					url = "http"+url.substring(4);
				}
				else if (lowerCase.startsWith("https://")) {
					url = "https"+url.substring(5);
				}
				else {
					url = "http://"+url;
				}
				Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					formContext.context.startActivity(webIntent);
				}
				catch(ActivityNotFoundException e) {
				}
			}
			return true;
		case FORMAT_FILE:
			String filePath = dataValue.getFormattedValue();
			if (!TextUtils.isEmpty(filePath)) {
				File file = new File(filePath);
				
				// An existing file opens through a granted view intent with a wildcard MIME type.
				// A missing path shows a File Not Found alert that names the path.
				if (file.exists()) {
					Intent fileIntent = FileIntentHelper.INSTANCE.createGrantedViewIntent(formContext.context, file, "*/*");
					try {
						formContext.context.startActivity(fileIntent);
					}
					catch(ActivityNotFoundException e) {
					}
				}
				else {
					Intent i = AlertAct.createIntent(formContext.context, "File Not Found", "File " + filePath + " not found.", AlertAct.CancelType.NONE);
					formContext.context.startActivity(i);
				}
			}
			else {
				// When no path is stored, a directory browser starts at /mnt for the named field
				// with request code 13, so the chosen path comes back through the activity result.
				Intent directoryIntent = new Intent(formContext.context, DirectoryActivity.class);
				directoryIntent.putExtra("dir", "/mnt");
				directoryIntent.putExtra("item.name", fieldName);
				formContext.getActivity().startActivityForResult(directoryIntent, 13);
			}
			
			return true;
		}
		
		return false;
	}

	/**
	 * Reads a named JSON array from this item's database record; openListValues uses the LIST
	 * entry.
	 */
	private JSONArray queryJsonArray(String name) {
		return getFormDbItem().getJsonArray(name);
	}

	/**
	 * Opens a map for a lat,long string through a geo URI. With no location, the message depends
	 * on gpsOn: a GPS error when a provider exists, otherwise the GPS empty message with a cancel
	 * option.
	 */
	private static void openGeoLocation(Activity activity, String location, final boolean gpsOn) {
		if (!TextUtils.isEmpty(location)) {
			Intent geoIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:"+location));
			try {
				activity.startActivity(geoIntent);
			}
			catch(ActivityNotFoundException e) {
			}						
		}
		else {
			if (gpsOn) {
				AlertAct.showMessage(activity, ResourceIds.GPS_error, ResourceIds.GPS_errorMessage);
			}
			else {
				AlertAct.showMessageWithCancel(activity, ResourceIds.GPS_empty, ResourceIds.GPS_emptyMessage, AlertAct.CancelType.GARVALIO_PRO);
			}
		}
	}

	/**
	 * Temporary entries get no format-based autocomplete (see setupAutocomplete).
	 */
	private boolean isAutocompleteDisabled() {
        return dbItem.isTempEntry();
	}
	
	
	/**
	 * The item's format builds the matching subclass. The method returns null when the item has no
	 * format, so callers must check the result.
	 */
	public static TextFieldControl createControl(GroupContext formContext, FormController formController, FormDbItem dbItem, FormDataSet dataSet, FormRenderer drawer) {
		EntryFormat format = dbItem.getFormat();
		if (format != null) {
			return format.createView(formContext, formController, dbItem, dataSet, drawer);
		}
		else {
			return null;
		}
	}

	public static void startLookupActivity(GroupContext formContext, FormDataSet dataSet, String fieldName, FormDb formDb,
			String layoutGuid, MenuParam menuParam, long recordId, String jumpName, int requestCode) {
		// The boolean argument is true when the data set's record id is -1. The extras carry the
		// field name, the jump name and the runtime menu group; menu commands are added only when
		// menuParam is non-null.
		Intent intent = FormRunAct.createRecordIntent(formContext, formDb, dataSet.getRecId() == -1L, recordId, true, layoutGuid);
		intent.putExtra("fieldName", fieldName);
		intent.putExtra("jumpName", jumpName);
		intent.putExtra("menuGroup", MenuType.FORM_RUNTIME.name());
		if (menuParam != null) {
			intent.putExtra("menuCommands", menuParam.getCommandsJson());
		}
		formContext.getActivity().startActivityForResult(intent, requestCode);
	}

	
	abstract void drawControl(Activity activity, ViewGroup parent, FormRunControlView form,
                              int marginWidth, int maxHeight, int labelHeight);

	public abstract void refreshField();

	@Override
	public int getType() {
		return 0;
	}


    @Override
    protected Rect computeViewRect(LayoutItem layoutItemData) {
        // Places the entry below the prompt label, in the item's own coordinates. For a 200 by 60
        // layout item with a 20-pixel label, the rect is (0, 20, 200, 60), which leaves 40 pixels
        // of entry height.
        int labelHeight = getPromptHeight();

        Rect rect = layoutItemData.getBounds();
        return new Rect(0, labelHeight, rect.width(), rect.height());
    }

    @Override
    public void performAction(Context context, int behavior, Rect entryRect, FormRenderer drawer, String prompt, Intent intent) {
        // The format lays out the bounds first, because measureHeight reads entryRect's height
        // after that layout. Then the bottom is reset from the measured height and the right edge
        // from the scale factor for the digit width.
        getFormat().layoutBounds(behavior, prompt, entryRect, drawer);

        entryRect.bottom = entryRect.top + getFormat().measureHeight(context, TextUtils.isEmpty(prompt), entryRect.height(), drawer.getLabelHeight(), drawer.getEditHeight());
        entryRect.right = entryRect.left + getFormat().getScaleFactor(drawer.getDigitWidth());
	}

	@Override
	public void drawContent(Canvas canvas) {
        // The prompt is drawn even when there is no view rect. The entry background fills the rect
        // left after the icons are trimmed off, styled by format flags X and C.
        drawPromptText(canvas);

        Rect viewRect = getViewRect();

        if (viewRect != null) {
            Rect trimRect = drawIconsAndTrim(viewRect, canvas);

            drawer.drawEntryBackground(canvas, trimRect, isFormatFlagX(), isFormatFlagC());
        }
	}

    @Override
    public void renderItem(PdfWriter canvas, DialogActions dialogActions, PdfStyle pdfStyle) {
        // For PDF output, the rect comes from the style. The label, the outline and the formatted
        // value in black are all drawn into that same bounds.
        Rect bounds = PdfReportBuilder.toRect(pdfStyle);

        drawPromptLabel(canvas, bounds, pdfStyle);
        drawOutline(canvas, bounds, pdfStyle);
        canvas.drawText(bounds, Color.BLACK, getDataValue().getFormattedValue());
    }

	@Override
	public void attachLayout(FormRenderer drawer) {
		super.attachLayout(drawer);
        // Each attach restarts the update count, and fields that have equations get autocomplete
        // turned off.
        updateCount = 0;

        if(dbItem.hasEquations()) {
            setAutoComplete(false);
        }

	}

    /**
     * For barcode items, adds a barcode button and returns the entry area left after it; other
     * items get entryRect back unchanged. The same barcodeRect object goes both to addHelpButton
     * and to the listener, so whatever addHelpButton writes into it is the area the permission
     * callback later uses.
     */
    protected Rect buildBarcodeButton(final View view, ViewGroup parent, Rect entryRect, int maxHeight) {
        Rect barcodeRect;

        if(dbItem.isBarcode()) {
            barcodeRect = new Rect();
            return addHelpButton(parent, barcodeRect, entryRect, maxHeight,
                    DrawableIds.ic_barcode_go, false,
                    new BarcodeClickListener(this, view, barcodeRect));
        }
        else {
            return entryRect;
        }
    }

	
	protected Rect buildFormatButton(final View view, ViewGroup container, Rect entryRect, int maxHeight, final EntryFormat format) {
		int iconId = format.getDefaultDrawableId();
		
		// An icon id of -1 means the format has no action button, and the entry area is
		// returned unchanged.
		if (iconId != -1) {
			// Unlike the barcode button, no rect is kept for this listener; it needs only the
			// format.
			return addHelpButton(container, null, entryRect, maxHeight, iconId, false, new FormatClickListener(this, view, format));
		}
		else {
			return entryRect;
		}
	}

	@Override
	public final void afterTextChanged(final Editable s) {
		// A value is applied only when onTextChanged found a real change, and it is stored without
		// refreshing the UI, since the edit field already shows the text.
		if (textChanged) {
            applySelectedValue(s.toString(), UpdateMode.NO_UPDATE_UI);
		}
	}

	protected void setFlags(int flags) {
	}
	
	@Override
	protected boolean supportsEditing() {
		EntryFormat format = getFormat();
    	Rect bounds = getViewRect();
		// Editing is allowed only when the format finds the view rect tall enough for the
		// renderer's edit height. This requires getViewRect to be non-null here.
		return format.isWideEnough(bounds.height(), drawer.getEditHeight());
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
		// Captures the text before the edit is applied, so onTextChanged can compare against it.
		previousText = s.toString();
	}

	protected void saveToDatabase() {
		FormDbItem formDbItem = getFormDbItem();
		formDbItem.showListPicker(formContext, getFormDataSet(), null);
	}

	protected void openListValues(Activity formRunAct) {
		// Starts the list-values screen for this field with request code 14. The stored LIST array
		// is passed as a JSON string only when the item has one.
		Intent intent = ListValuesAct.buildLimitedIntent(formContext, true, getFormat(), getName(),
                getDisplayName(), getFormDbItem().isReadOnlyList());
		JSONArray jsonArray = queryJsonArray("LIST");
		if (jsonArray != null) {
			intent.putExtra("listvalues", jsonArray.toString());
		}
		formRunAct.startActivityForResult(intent, 14);
	}

	@Override
	public int getColumnOrder() {
		return dbItem.getColOrder();
	}

	@Override
	public DbFormat getData() {
		return getDataValue();
	}

    public EntryFormat getFormat() {
        return dbItem.getFormat();
    }

    /**
     * The item's list mode is Values, so it is entered through a list box.
     */
    protected boolean usesListBox() {
        return dbItem.isListEnabled();
    }

    /**
     * The list box lets several values be picked (multi select).
     */
    protected boolean isListEditable() {
        return dbItem.isReadOnlyList();
    }

	protected String getHint() {
		return dbItem.getHint();
	}

	protected SuggestionProvider getILookupChoices() {
        // Only a PictureEntryDataSet can supply search choices; any other field type, or no field
        // at all, gives null.
        BaseField field = getItemDataSet();
        if(field instanceof PictureEntryDataSet) {
            PictureEntryDataSet pictureDataSet = (PictureEntryDataSet) field;
            return pictureDataSet.createSearchSource();
        }
        else {
            return null;
        }
	}

    protected BaseField getItemDataSet() {
        // Looks up this item's name in the current form data set. The result may be null, which
        // callers handle through their instanceof or null checks.
        return getFormDataSet().getItem(name);
    }

	@Override
	public int getItemMaxHeight() {
		return getFormat().minHeight(getContext(), drawer.getEditHeight(), getPromptHeight());
	}

	@Override
	public int getItemMinHeight() {
        return getFormat().preferredHeight(getContext(), drawer.getEditHeight(), getPromptHeight());
    }

	@Override
	public int getItemMinWidth() {
		return drawer.getEntryNormalWidth();
	}

    protected ConnectionLink getSearchLink() {
        // Uses the same type test as getILookupChoices: it returns the primary connection of a
        // PictureEntryDataSet, and null otherwise.
        BaseField baseField = getItemDataSet();
        if(baseField instanceof PictureEntryDataSet) {
            PictureEntryDataSet srcField = (PictureEntryDataSet) baseField;
            return srcField.getPrimaryConnection();
        }
        else {
            return null;
        }
    }

    @Override
	public void onFormUpdated() {
        // Adds icons for the field's index when the field exists, for the format's default
        // drawable and, for barcode items, for the barcode.
        BaseField field = getItemDataSet();

        if(field != null) {
            addIcon(field.getIndex());
        }

        FormDbItem item = dbItem;

        addIcon(item.getFormat().getDefaultDrawableId());

        if(item.isBarcode()) {
            addIcon(DrawableIds.ic_barcode_go);
        }
    }

    @Override
    public void createLayout(final GroupContext formContext, ViewGroup container, FormRunControlView form, int marginWidth,
                             ArrayList<String> googleMapsKey) {
        int labelHeight = getPromptHeight();


        // The prompt view is added first, and the height it uses is subtracted from the screen
        // rect, so the control gets the rest. A 120-pixel item with a 30-pixel prompt leaves a
        // maxHeight of 90.
        int usedHeight = addPromptView(formContext.getActivity(), container, getViewRect().width(), labelHeight);
        int maxHeight = getScreenRect().height() - usedHeight;

        drawControl(formContext.getActivity(), container, form, marginWidth, maxHeight, labelHeight);
    }

    @Override
    public int measureHeight(final int parentWidthSpec, final int parentHeightSpec) {
        // The height follows the parent spec, with the item's minimum height as the wanted size.
        return SailUtils.resolveSize(parentHeightSpec, getItemMinHeight());
    }

    /**
     * Shows a stored value in a list box and applies it to the field without updating the UI, so
     * the box and the data agree.
     */
    public void bindListBox(final ListBox listBox, BaseField field) {
		DbFormat dbFormat = field.getField();
		
		// A null value clears the box and applies an empty string.
		if (dbFormat.isNull()) {
			listBox.setText("");
			applySelectedValue("", UpdateMode.NO_UPDATE_UI);
		}
		else {
            // The comma list is matched against the box items. If red,blue are both present, those
            // rows are selected and the joined selection is applied. If nothing matches, as with
            // purple, the raw text is shown and applied as it is.
            List<String> list = SailUtils.splitCommaList(dbFormat.getFormattedValue());
			List<Integer> indices = listBox.indicesOf(list);
			if (indices != null && indices.size() != 0) {
                List<ListBoxItem> selected = listBox.selectIndices(indices);
                String result = SailUtils.joinListBoxItems(selected);
				applySelectedValue(result, UpdateMode.NO_UPDATE_UI);
			}
			else {
				listBox.setText(dbFormat.getFormattedValue());
				applySelectedValue(dbFormat.getFormattedValue(), UpdateMode.NO_UPDATE_UI);
			}
		}
	}

    public void onInitLookup() {

    }

    public void onSearchCleared() {

    }

    @Override
    public void loadFromJson(PdfWriter writer, JSONObject layout) {

    }

    @Override
    public void layoutBounds(Rect itemRect, boolean checkMax) {
        // Grows the rect to the minimum height and then, when checkMax is set, shrinks it to the
        // maximum; the top edge stays fixed. With a minimum of 40 and a maximum of 80, a 30-high
        // rect becomes 40 and a 100-high rect becomes 80. The maximum is checked last, so it wins
        // if it is below the minimum.
        if(itemRect.height() < getItemMinHeight()) {
            itemRect.set(itemRect.left, itemRect.top, itemRect.right, itemRect.top+getItemMinHeight());
        }

        if(checkMax && (itemRect.height() > getItemMaxHeight())) {
            itemRect.set(itemRect.left, itemRect.top, itemRect.right, itemRect.top+getItemMaxHeight());
        }
    }

    @Override
    public void getFieldNames() {

    }

    @Override
    public int measureWidth(int parentWidthSpec) {
        // Asks for the full size the parent spec offers.
        return SailUtils.resolveSize(parentWidthSpec, View.MeasureSpec.getSize(parentWidthSpec));
    }

    @Override
	public void layoutFor(Context context, Rect bounds, final int behavior, final int parentHeightSpec) {
		String prompt = getPrompt();

        // Only the bottom edge moves. The format measures the height from the current height,
        // whether a prompt exists, the behavior and the parent spec.
        bounds.bottom = bounds.top + getFormat().measureHeight(context, TextUtils.isEmpty(prompt), bounds.height(), behavior, parentHeightSpec);
	}

    @Override
    public boolean getItemCount() {
        return getFormat().isBinary();
    }

    @Override
	public void onTextChanged(CharSequence s, int start, int before,
			int count) {
		// Compares the new text with the snapshot from beforeTextChanged; TextUtils.equals treats
		// two nulls as equal.
		textChanged = !TextUtils.equals(s, previousText);
		// so that duplicates don't get repeated 'after' firing
		previousText = null;
	}

	@Override
	public boolean isLocked() {
		return getFormat().isCheckable();
	}

	@Override
	public boolean getRowCount() {
		return getFormat().isCheckable();
	}

	@Override
	public boolean findActiveField() {
		return getFormat().isMultiLine();
	}

	@Override
	public void setColumnOrder(int index) {
		dbItem.setColOrder(index);
	}

    public void setValue(String value) {
        // Writes the value silently with a UI update, the same way the GPS action stores a fix.
        getDataValue().setStringSilently(formContext, value, UpdateMode.UPDATE_UI);
    }

    protected void setupAutocomplete(ScrollingEditText editField) {
        // A connection always takes precedence: when one exists, the format-based source is never
        // used, even if createSearchAction returns null and no filter gets attached.
        ConnectionLink searchLink = getAutocompleteConnection();

        if(searchLink != null) {
            Searcher autocompleteAction = searchLink.createSearchAction();
            if(autocompleteAction != null) {
                editField.attachFilter(new AsyncSearch(formContext, 0, autocompleteAction, getOnItemSelectedListener()), false);
            }
        }
        else if (isFormatFlagT() && !isAutocompleteDisabled()) {
            // Falls back to a source from the item's own data set, used only for format flag T on
            // non-temporary entries. That source is null when the field is not a
            // PictureEntryDataSet.
            editField.attachFilter(new AsyncSearch(formContext, 1, getILookupChoices(), null), false);
        }
    }

    @Override
    protected View.OnClickListener createHelpListener(final String text, final View control) {
        return new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(!isReadOnly()) {
                    control.requestFocus();
                    BaseField field = getItemDataSet();
                    if(field instanceof PictureEntryDataSet) {
                        PictureEntryDataSet pictureField = (PictureEntryDataSet) field;
                        ConnectionLink connection = pictureField.getPrimaryConnection();

                        if (connection != null) {
                            long recordId = connection.getForm().getCurrentRecord();
                            int requestId = 11;
                            // For searchable connections, the record id comes from a search in a
                            // database session that is opened and closed under the same tag. The
                            // request code becomes 12 instead of 11.
                            if(connection.getType().isSearchable()) {
                                DbSession dbSession = formContext.groupAccess.getFormAccess("SearchLinkClickListener");
                                SQLiteDatabase db = dbSession.getDb();
                                recordId = connection.searchRecordId(formContext, db, getFormDataSet());
                                dbSession.close("SearchLinkClickListener");
                                requestId = 12;
                            }

                            startLookupActivity(formContext, getFormDataSet(), getName(), connection.getFormDataSet(),
                                    connection.getLayoutGuid(), connection.getLayout(), recordId,
                                    text, requestId);
                        }
                    }

                }
            }
        };
    }

	/**
	 * Inline editing is off by default.
	 */
	public boolean canEditInline() {
		return false;
	}

}
