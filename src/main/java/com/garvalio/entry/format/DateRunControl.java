/*
 * Runs a date field on a form: drawContent paints the prompt, a square calendar icon at the right
 * of the view rectangle and an entry background to its left, while drawControl creates the live
 * DateView, places help and barcode buttons and lays the view out. The dateView field stays null
 * until drawControl runs, so most overrides check it, but refreshField and setDate use it directly
 * and need drawControl to have run first. measureWidth relies on a separate, once-measured
 * DateView instead of the live one.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.DrawableIds;
import com.garvalio.common.SailUtils;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.items.FormController;
import com.garvalio.forms.views.DateView;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.FormDataSet;
import com.garvalio.views.FormRunControlView;

import java.util.GregorianCalendar;

public class DateRunControl extends TextFieldControl {

	/**
	 * Loaded on first draw and reused on every later draw.
	 */
	private Bitmap calendarBitmap;
	private Rect bitmapDestRect;
	private Rect bitmapSrcRect;

	public DateRunControl(GroupContext context, FormController formDef,  FormDbItem item, FormDataSet dataSet) {
		super(context, formDef, item, dataSet);
		}
		

	/**
	 * Measured once with unspecified specs and never laid out; it only supplies the natural width
	 * for measureWidth.
	 */
	private DateView measuredDateView;
	private DateView getDateViewMeasured() {
		if (measuredDateView == null) {
			measuredDateView = new DateView(getContext());
		
			measuredDateView.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		}
		return measuredDateView;
	}

	private DateView dateView;

	/**
	 * The icon resource must be a BitmapDrawable for the cast to work; the source rect spans the
	 * whole bitmap.
	 */
	private void initCalendarBitmap() {
		if (calendarBitmap == null) {
			calendarBitmap = ((BitmapDrawable)getContext().getResources().getDrawable(
					DrawableIds.ic_calendar)).getBitmap();
			bitmapSrcRect = new Rect(0,0,calendarBitmap.getWidth(), calendarBitmap.getHeight());
			bitmapDestRect = new Rect();
		}
	}
	@Override
	public void drawContent(Canvas c) {
		drawPromptText(c);
		Rect viewR = getViewRect();
		if (viewR == null
				) return;

		initCalendarBitmap();
		
		// Example: a view rect of left 100, top 0, right 260, bottom 40 gives a 40-by-40 icon from
		// 220 to 260, since the icon is a square as tall as the rect, and the background then ends
		// at 220 minus updateCount.
		int right = viewR.right;
		
		//Draw calendar bitmap
		bitmapDestRect.set(
				right-viewR.height(),viewR.top, right, viewR.bottom);
		c.drawBitmap(calendarBitmap, bitmapSrcRect, bitmapDestRect, null);
		// The background stops updateCount pixels left of the icon. In the example above, its
		// right edge becomes 260 minus updateCount.
		viewR.right = right - (bitmapDestRect.width()+updateCount);
		
		// draw the date background
		drawer.drawEntryBackground(c, viewR, isFormatFlagX(), isFormatFlagC());

		// Restores the right edge so the Rect from getViewRect is left as it was found.
		viewR.right = right;
		
	}

	@Override
	public void refreshView() {
		if (dateView != null) {
			this.setBackgroundDrawable(dateView.getEditText());
		}
	}

	@Override
	protected void setActiveView(boolean doActive) {
		if (dateView != null) {
			dateView.setEditEnabled(doActive);
		}
	}
	
	/**
	 * INVISIBLE keeps the view's space in the layout while it is hidden.
	 */
	@Override
	public void setItemVisible(boolean isVisible) {
		super.setItemVisible(isVisible);
		if (dateView != null) {
			dateView.setVisibility(isVisible?View.VISIBLE:View.INVISIBLE);
		}
	}

		/**
		 * The view gets the field's value before the superclass applies its state.
		 */
		@Override
		public void applyDataState(final BaseField targetField) {
			if (dateView != null) {
				dateView.setOnValueChanged(targetField.getField());
			}
			super.applyDataState(targetField);
		}
		

		@Override
		public void attachLayout(FormRenderer layoutService) {
			super.attachLayout(layoutService);
		}
		@Override
		void drawControl(Activity context, ViewGroup parentLayout,
						 FormRunControlView itemContainer, int left, int groupWidth, int controlTop) {
			dateView = new DateView(context);
			
			dateView.bind(context, itemContainer, left, getHint(),
				getFormat().getLowerDatePattern(), name, this, 
				createFocusListener(itemContainer));
			
			parentLayout.addView(dateView);
			
			Rect viewRect = getScreenRect();
			
			// Each helper returns the rect the next step uses, so the date view is positioned from
			// the rect left after both buttons.
			viewRect = addHelpButtonFor(dateView.getEditText(), parentLayout, viewRect, groupWidth, getName(), true);
			viewRect = buildBarcodeButton(dateView.getEditText(), parentLayout, viewRect, groupWidth);

			// Layout dateView
			dateView.measure(
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
					View.MeasureSpec.makeMeasureSpec(groupWidth, View.MeasureSpec.EXACTLY));
			// For example, rect top 10, controlTop 50 and measured height 40 place the view from
			// 60 to 100.
			dateView.layout(
					viewRect.left, 
					viewRect.top
						+ controlTop, 
						viewRect.left
						+ dateView.getMeasuredWidth(),
						viewRect.top
							+ controlTop
							+ dateView.getMeasuredHeight());
			
			

		}
		/**
		 * Passing null clears the value the view shows.
		 */
		@Override
		public void refreshField() {
			dateView.setOnValueChanged(null);
			
		}
		

	public GregorianCalendar getDate() {
		return getDataValue().toCalendar();
	}
	
	
	
	@Override
	public void onInitLookup() {
		if (dateView != null) {
			SailUtils.hideKeyboard(dateView.getEditText());
		}
	}

	@Override
	public int measureWidth(int attrHeight) {
		return getDateViewMeasured().getMeasuredWidth();
	}

	@Override
	public boolean canEditInline() {
		if (dateView != null) {
			return dateView.isEditFocused();
		}
		return false;
	}


	/**
	 * Storing first means getDataValue already holds the new date when the view is updated.
	 */
	public void setDate(int year, int month, int day) {
		setThreeIntValue(year, month, day);
		dateView.setOnValueChanged(getDataValue());
		runLostFocusCmds(dateView.hasFocus());
		
	}


	/**
	 * Requests focus as a side effect of returning the view; null before drawControl.
	 */
	@Override
	public View getOverlayView() {
		if (dateView != null) {
			dateView.requestFocus();
			return dateView;
		}
		return null;
	}

	
	

}
