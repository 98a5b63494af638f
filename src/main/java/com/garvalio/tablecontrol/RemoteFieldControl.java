/*
 * Shows a field whose value comes from another form through a connection: a read-only text view,
 * or, when an autocomplete connection exists, a single-line edit with asynchronous search.
 * attachLayout fixes the row height that both min and max height report, and createLayout then
 * builds the prompt, the optional format and lookup buttons and the field view inside the
 * control's screen rect. applyDataState pushes each new value into that view, while the static
 * helpers read the linked field's format from the database to find its value kind. PDF output
 * writes the formatted value inside an outlined box below the prompt label.
 */
package com.garvalio.tablecontrol;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.method.SingleLineTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.ViewIds2;
import com.garvalio.adapters.AsyncSearch;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupAccess;
import com.garvalio.data.GroupContext;
import com.garvalio.database.FormItemsDao;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.ConnectionLink;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.RemoteLookupField;
import com.garvalio.form.DialogActions;
import com.garvalio.formula.ValueKind;
import com.garvalio.forms.views.ScrollingEditText;
import com.garvalio.form.items.FormController;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.entry.format.TextFieldControl;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.FormRunControlView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteFieldControl extends BaseControl
{
	//--------------------------------------------------------------------------------
	protected TextView fieldView;
	/**
	 * Set from a dimension resource in attachLayout and 0 before that; both min and max height
	 * return it, so the control's height is fixed.
	 */
	private int rowHeight;
	private ImageButton lookupButton;

	//==============================================================================================
	public RemoteFieldControl(GroupContext formContext, FormController formController, FormDbItem dbItem, FormDataSet formDataSet)
	{
		super(formContext, formController, dbItem, formDataSet);
	}

	@Override
	public String getFieldStringValue()
	{
		// A missing value and a value flagged null both print as an empty string.
		if (getDataValue() == null || getDataValue().isNull())
		{
			return "";
		}
		else
		{
			return getDataValue().getFormattedValue();
		}
	}

	@Override
	public int getItemMaxHeight()
	{
		return this.rowHeight;
	}

	@Override
	public int getItemMinHeight()
	{
		return this.rowHeight;
	}

	@Override
	public int getItemMinWidth()
	{
		// The minimum width is one renderer spacing unit.
		return drawer.getSpacing();
	}

	@Override
	public boolean getRowCount()
	{
		return true;
	}

	@Override
	public boolean findActiveField()
	{
		return true;
	}

	//--------------------------------------------------------------------------------
	@Override
	public void onFormUpdated()
	{
		// The parent adds the index icon first; the format icon of the first connection follows
		// when connections exist.
		super.onFormUpdated();

		if (hasItemControlData())
		{
			EntryFormat format = getItemControlDataSet().getFirstConnection().getFormat();
			if (format != null)
			{
				addIcon(format.getDefaultDrawableId());
			}
		}

	}

	//--------------------------------------------------------------------------------
	private void updateAutocomplete(boolean isActive)
	{
		ConnectionLink connectionLink = getAutocompleteConnection();
		// Only a searchable autocomplete connection toggles the field; any other connection leaves
		// the view as it was created.
		if (connectionLink != null && connectionLink.getType().isSearchable())
		{
			if (this.fieldView != null)
			{
				// createLayout makes fieldView a ScrollingEditText whenever an autocomplete
				// connection is present, and this cast depends on that.
				ScrollingEditText scrollingText = (ScrollingEditText) this.fieldView;
				// The search filter and the view's enabled flag are switched together.
				scrollingText.setFilterEnabled(isActive);
				this.fieldView.setEnabled(isActive);
			}
		}
	}

	//--------------------------------------------------------------------------------
	public static EntryFormat findFormatType(GroupAccess groupData, String formDbName, String fieldDbName)
	{
		EntryFormat result = null;
		// The DAO is released in the finally block even when the lookup throws.
		FormItemsDao formItemsDao = FormItemsDao.create(groupData);
		try
		{
			String fieldFormatType = formItemsDao.getFormatByDbname(groupData, formDbName, fieldDbName);
			// An unknown format key gives the null default, so callers must handle null.
			result = EntryFormat.fromKey(fieldFormatType, null);
		}
		finally
		{
			formItemsDao.release();
		}
		return result;
	}

	//--------------------------------------------------------------------------------
	public static ValueKind findValueType(GroupAccess groupData, long linkId)
	{
		ValueKind result = null;
		FormItemsDao formItemsDao = FormItemsDao.create(groupData);
		JSONObject linkData;
		try
		{
			// The DAO is released before parsing, so it is not held while the JSON is read.
			linkData = formItemsDao.getLinkJson(linkId);
		}
		finally
		{
			formItemsDao.release();
		}
		
		if (linkData != null)
		{
			try
			{
				// Only links marked isFixedup are resolved; a missing key makes getBoolean throw
				// JSONException, which also ends in a null result.
				if (linkData.getBoolean("isFixedup"))
				{
					JSONArray connectionArray = linkData.getJSONArray("connection");
					// When several connections exist, only the first is used.
					if (connectionArray.length() >= 1)
					{
						JSONObject connectionData = connectionArray.getJSONObject(0);
						String connectionFormDbName = connectionData.getString("formDb");
						String connectionFieldDbName = connectionData.getString("fieldDbName");
						// The first connection's form and field names lead through findFormatType
						// to that format's default value kind.
						result = findValueTypeByName(groupData, connectionFormDbName, connectionFieldDbName);
					}
				}
			}			
			catch (JSONException e)
			{
				// field not found in json so use the default
			}
		}

		return result;
	}

	//--------------------------------------------------------------------------------
	public static ValueKind findValueTypeByName(GroupAccess groupData, String formDbName, String fieldDbName)
	{
		ValueKind result = null;
		// A field with no known format gives null rather than any default kind.
		EntryFormat format = findFormatType(groupData, formDbName, fieldDbName);
		if (format != null)
		{
			result = format.getDefaultValueType();
		}
		return result;
	}

	//--------------------------------------------------------------------------------
	private boolean hasItemControlData()
	{
		boolean result = false;

		RemoteLookupField formItemControlData = getItemControlDataSet();

		if (formItemControlData != null)
		{
			// A lookup field without connections counts as no data, so createLayout falls back to
			// the plain text format and the control's own name.
			result = formItemControlData.hasConnections();
		}
		return result;
	}

	//--------------------------------------------------------------------------------
	@Override
	public void drawContent(Canvas canvas)
	{
		// The prompt is drawn first; icons then take their space from the view rect, and the field
		// is drawn in what remains.
		drawPromptText(canvas);

		Rect bounds = getViewRect();
		
		if (bounds != null)
		{
			bounds = drawIconsAndTrim(bounds, canvas);
			drawer.drawRemoteField(canvas, bounds, false, false);
		}
	}

	@Override
	protected void setActiveView(boolean isActive)
	{
		// The parent does nothing here; the real work is in updateAutocomplete.
		super.setActiveView(isActive);
		updateAutocomplete(isActive);
	}

	@Override
	public void setItemVisible(boolean isVisible)
	{
		super.setItemVisible(isVisible);

		if (this.fieldView != null)
		{
			// INVISIBLE keeps the views' space in the layout.
			this.fieldView.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
		if (this.lookupButton != null)
		{
			this.lookupButton.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void getFieldNames()
	{
		// not implemented
	}

	@Override
	public void applyDataState(BaseField baseField)
	{
		if (this.fieldView != null)
		{
			DbFormat value = baseField.getField();
			// A ScrollingEditText takes the DbFormat itself, while a plain TextView gets the
			// formatted text, or an empty string for a null value.
			if (this.fieldView instanceof ScrollingEditText)
			{
				ScrollingEditText edit = (ScrollingEditText) this.fieldView;
				edit.setValue(value);
			}
			else
			{
				if (value == null || value.isNull())
				{
					this.fieldView.setText("");
				}
				else
				{
					this.fieldView.setText(value.getFormattedValue());
				}
			}
		}
		// The parent's state is applied after the text, and if the control is then selected the
		// text is overwritten with NO LINK.
		super.applyDataState(baseField);
		if (this.selected)
		{
			if (this.fieldView != null)
			{
				this.fieldView.setText("NO LINK");
			}

		}
	}

	@Override
	public void renderItem(PdfWriter pdf, DialogActions dialogActions, PdfStyle pdfStyle)
	{
		// The label, the outline and the wrapped value text all share the one rectangle taken from
		// the style.
		Rect rect = PdfReportBuilder.toRect(pdfStyle);
		drawPromptLabel(pdf, rect, pdfStyle);
		drawOutline(pdf, rect, pdfStyle);
		pdf.drawWrappedText(rect, getFieldStringValue(), pdfStyle);
	}

	
	// =================================================================================================
	@Override
	public void attachLayout(FormRenderer drawer)
	{
		super.attachLayout(drawer);
		// Read after the parent attaches the renderer; until this runs, min and max height both
		// report 0.
		this.rowHeight = getResources().getDimensionPixelSize(DimenIds.remoteFieldHeight);
	}
   
    //--------------------------------------------------------------------------------
    @Override
	public void createLayout(final GroupContext formContext,  final ViewGroup formLayout, FormRunControlView controlView, int currentId, ArrayList<String> linkIds)
	{
		// addPromptView returns the height the prompt takes, which pushes the field down.
		int topMargin = addPromptView(formContext.getActivity(), formLayout, getViewRect().width(), getPromptHeight());

		Rect screenBounds = getScreenRect();
		// The field gets the rest of the height, so an 80-pixel screen rect with a 24-pixel prompt
		// leaves 56.
		int fieldViewHeight = screenBounds.height() - topMargin;
		int iconImageId = -1;

		ConnectionLink autocompleteLink = getAutocompleteConnection();
		// Without an autocomplete connection the field is a plain inflated view and no lookup icon
		// is added.
		if (autocompleteLink == null)
		{
		    LayoutInflater inflater = LayoutInflater.from(formContext.context);
		    this.fieldView = (TextView) inflater.inflate(ViewIds2.remote_field, null);
		}
		else
		{
		    ScrollingEditText edit = new ScrollingEditText(formContext.context, controlView, false);
		    // The single-line transformation and one max line keep the search entry on one row.
		    edit.setTransformationMethod(SingleLineTransformationMethod.getInstance());
		    edit.setMaxLines(1);
		    this.fieldView = edit;
		    
		    final AsyncSearch.Searcher searcher = autocompleteLink.createSearchAction();
		    // Without a searcher no filter is attached, so typing brings no suggestions.
		    if (searcher != null)
		    {
		        AsyncSearch asyncSearch = new AsyncSearch(this.formContext, 0, searcher, getOnItemSelectedListener());
		        edit.attachFilter(asyncSearch, true);
		    }
		    SailUtils.applyEntryStyle(formContext.context, this.fieldView);
		    
			// The lookup icon is added only when the connection type allows lookup; otherwise
			// iconImageId stays -1.
			if (autocompleteLink.getType().allowsLookup())
			{
				iconImageId = DrawableIds.ic_connection;
			}
	    }
		
		final EntryFormat fieldFormat;
		final String fieldText;
		// With connections, the format and display name come from the first connection; without
		// them, the plain text format and the control's own name are used.
		if (hasItemControlData())
		{
			fieldFormat = getItemControlDataSet().getFirstConnection().getFormat();
			fieldText = getItemControlDataSet().getFirstConnection().getFieldDisplayName();
		}
		else
		{
			fieldFormat = EntryFormat.FORMAT_TEXT;
			fieldText = getName();
		}

        // -1 means the format has no icon
        int formatIconId = fieldFormat != null ? fieldFormat.getDefaultDrawableId() : -1;
        if (formatIconId != -1)
	    {
	        // screenBounds is replaced by what addHelpButton returns, and the field is later
	        // measured against the last bounds returned; the format button is added before the
	        // lookup button.
	        screenBounds = addHelpButton(formLayout, null, screenBounds, fieldViewHeight, formatIconId, false, new View.OnClickListener()
	        {
	             @Override
	             public void onClick(View v)
	             {
                     if (!isBusy())
                     {
                         // The format action gets the value current at click time, not the value
                         // at creation.
                         TextFieldControl.performFormatAction(formContext, fieldFormat, getDataValue(), fieldText);
                     }
	             }
	        });
	    }
		
		if (iconImageId != -1)
		{
		    final ConnectionLink linkFinal = autocompleteLink;
		    screenBounds = addHelpButton(formLayout, null, screenBounds, fieldViewHeight, iconImageId, false, new View.OnClickListener()
            {
                 @Override
                 public void onClick(View v)
                 {
                     if (!isBusy())
                     {
                         // Opens a lookup over the linked form's data set and layout, reading its
                         // current record at click time.
                         TextFieldControl.startLookupActivity(formContext, getFormDataSet(), getName(), linkFinal.getFormDataSet(), linkFinal.getLayoutGuid(), linkFinal.getLayout(), linkFinal.getForm().getCurrentRecord(), getName(), 11);
                    }
                 }
            });
		}

		// Width comes from the screen bounds as left after the buttons, and height from
		// fieldViewHeight, both exact.
		this.fieldView.measure(View.MeasureSpec.makeMeasureSpec(screenBounds.width(), View.MeasureSpec.EXACTLY), 
				               View.MeasureSpec.makeMeasureSpec(fieldViewHeight, View.MeasureSpec.EXACTLY));

		// The top is shifted by topMargin so the field sits below the prompt view.
		this.fieldView.layout(screenBounds.left, 
		        			  screenBounds.top + topMargin, 
		        			  screenBounds.left + this.fieldView.getMeasuredWidth(), 
		        			  screenBounds.top + topMargin + this.fieldView.getMeasuredHeight());


		// Takes the caller's id; the prompt view and any buttons were added to formLayout before
		// the field.
		this.fieldView.setId(currentId);
		formLayout.addView(this.fieldView);
	}

}
