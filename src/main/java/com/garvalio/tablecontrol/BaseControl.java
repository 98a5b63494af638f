/*
 * Base for the table controls that hold no editable value of their own: it reports no data, no
 * editing and empty field text, draws nothing over the parent's content and writes nothing to the
 * PDF. createForType turns a stored item into a concrete control by asking the item's ControlType
 * to build it. Subclasses override the sizing, drawing and view-building hooks they need. Its one
 * active hook, onFormUpdated, looks up the form data set item under this control's name and, when
 * one exists, adds an icon taken from that item's index.
 */
package com.garvalio.tablecontrol;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.View;

import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.entry.RemoteLookupField;
import com.garvalio.form.DialogActions;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.entry.format.EntryFormat;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;

import org.json.JSONObject;

public abstract class BaseControl extends FormItem
{
    //==============================================================================================
	public BaseControl(GroupContext formContext, FormController formController, FormDbItem dbItem, FormDataSet formDataSet)
	{
		super(formContext, formController, dbItem, formDataSet);
	}

	//--------------------------------------------------------------------------------
	public static FormItem createForType(GroupContext formContext, FormController formController, FormDbItem dbItem, FormDataSet formDataSet, FormRenderer drawer)
	{
		// Stays null when the stored item carries no control type, so callers get null rather than
		// an exception.
		FormItem result = null;

		ControlType controlType = dbItem.getControlType();
		if (controlType != null)
		{
			result = controlType.createControl(formContext, formController, dbItem, formDataSet, drawer);
		}

		return result;
	}

    //--------------------------------------------------------------------------------
    protected ControlType getControltype()
    {
        return this.dbItem.getControlType();
    }
    
	public String getDbNameForMath()
	{
		// Prefixes the name with "!", so a control named total yields "!total".
		return "!" + this.name;
	}

	@Override
	public int getType()
	{
		return 2;
	}

	@Override
	public int getItemMinWidth()
	{
		return 0;
	}

	@Override
	public int getItemMinHeight()
	{
		return 0;
	}

	@Override
	public int getItemMaxHeight()
	{
		return 0;
	}

	@Override
	public boolean getItemCount()
	{
		return false;
	}

	@Override
	public boolean getRowCount()
	{
		return false;
	}

	@Override
	public boolean findActiveField()
	{
		return false;
	}


	//--------------------------------------------------------------------------------
	protected RemoteLookupField getItemControlDataSet()
	{
		// A missing item yields null, which the cast passes through; an item of any other class
		// throws ClassCastException.
		return (RemoteLookupField) getFormDataSet().getItem(this.name);
	}

	//--------------------------------------------------------------------------------
	@Override
	protected Rect computeViewRect(LayoutItem layoutItem)
	{
		Rect result;
		// The view area starts below the prompt and ends at the layout height, so a 200x60 layout
		// with a 20-pixel prompt gives the rect (0, 20, 200, 60), which is 40 pixels tall.
		int promptHeight = getPromptHeight();

		Rect layoutRect = layoutItem.getBounds();
		result = new Rect(0, promptHeight, layoutRect.width(), layoutRect.height());

		return result;
	}

	@Override
	public void layoutFor(Context context, Rect bounds, int minHeight, int maxHeight)
	{
		// Only the bottom edge moves: it is set from the current top plus the plain text format's
		// measured height, with whether the prompt is empty passed to the measure.
		bounds.bottom = bounds.top + EntryFormat.FORMAT_TEXT.measureHeight(context, TextUtils.isEmpty(getPrompt()), bounds.height(), minHeight, maxHeight);
	}

	@Override
	protected boolean supportsEditing()
	{
		return false;
	}

	@Override
	public DbFormat getData()
	{
		return null;
	}

	@Override
	protected void setActiveView(boolean active)
	{
		// do nothing
	}

	public String getFieldStringValue()
	{
		return "";
	}

	@Override
	public void performAction(Context context, int leftMargin, Rect bounds, FormRenderer drawer, String title, Intent intent)
	{
		// Lays out the bounds with the plain text format, the same format layoutFor measures with.
		EntryFormat.FORMAT_TEXT.layoutBounds(leftMargin, title, bounds, drawer);
	}

	@Override
	public void setItemVisible(boolean isVisible)
	{
		super.setItemVisible(isVisible);
	}

	@Override
	protected View.OnClickListener createHelpListener(String helpText, View anchorView)
	{
		return null;
	}

	@Override
	public void drawContent(Canvas canvas)
	{
		// draw nothing - overrides parents drawing of the data
	}

	@Override
	public void renderItem(PdfWriter pdf, DialogActions dialogActions, PdfStyle pdfStyle)
	{
		// Only converts the style to a rectangle; no drawing call follows, so the PDF gets nothing
		// for this control.
		PdfReportBuilder.toRect(pdfStyle);
	}
	
	@Override
	public void attachLayout(FormRenderer drawer)
	{
		super.attachLayout(drawer);
	}

	@Override
	public void onFormUpdated()
	{
		// Adds an icon only when a lookup field is stored under this control's name;
		// RemoteFieldControl calls this first and then adds its format icon.
		RemoteLookupField itemControlData = getItemControlDataSet();
		if (itemControlData != null)
		{
			addIcon(itemControlData.getIndex());
		}
	}

	@Override
	public void refreshView()
	{
		// not implemented
	}

	@Override
	public void loadFromJson(PdfWriter pdf, JSONObject itemJson)
	{
		// not implemented
	}

	@Override
	public void getFieldNames()
	{
		// not implemented
	}

	@Override
	public int measureHeight(int widthHint, int heightHint)
	{
		// The height hint is resolved against getItemMinHeight, which is 0 here and raised by
		// subclasses.
		return SailUtils.resolveSize(heightHint, getItemMinHeight());
	}

	@Override
	public int measureWidth(int hint)
	{
		// The size part of the measure spec is taken out with MeasureSpec.getSize and resolved
		// against the same spec.
		return SailUtils.resolveSize(hint, View.MeasureSpec.getSize(hint));
	}

	@Override
	public void layoutBounds(Rect result, boolean defaultHint)
	{
		// not implemented
	}

	
}
