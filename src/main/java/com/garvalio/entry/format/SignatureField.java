/*
 * Shows a captured signature in a read-only view, and tapping it opens a separate signature
 * screen. The result returns through applySignatureValue, which stores the value and redraws the
 * view. Layout keeps a 4:1 width-to-height ratio for the signature area, with the prompt height
 * added on top. PDF output renders the stored strokes as a blue line on white.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.DrawableIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.forms.views.SignatureView;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.BitmapElement;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.FormRunControlView;

public class SignatureField extends TextFieldControl
	{
	private SignatureView signatureView;
	private Drawable background;
	/**
	 * Package-visible so SignatureClickListener can check it before opening the editor.
	 */
	boolean editable = true;

	public SignatureField(GroupContext group_context, FormController parent, FormDbItem dbField, FormDataSet dataSet)
		{
		super(group_context, parent, dbField, dataSet);
		}

	/**
	 * Always clears the view before applying a value, so strokes from an earlier signature never
	 * remain under the new one.
	 */
	private void setDataValue(DbFormat dataField)
		{
		if(signatureView != null)
			{
			if(dataField.isNull())
				signatureView.clearSignature();
			else
				{
				signatureView.clearSignature();
				signatureView.setSignature(dataField.getFormattedValue());
				}
			}
		}

	/**
	 * Relies on attachLayout having loaded background before any drawing.
	 */
	@Override
	public void drawContent(Canvas g)
		{
		drawPromptText(g);
		Rect itemSize = getViewRect();
		if(itemSize != null)
			{
			background.setBounds(itemSize);
			background.draw(g);
			}
		}

	@Override
	public void refreshView()
		{
		if(signatureView != null)
			signatureView.showError(visibility.isError());
		}

	@Override
	protected void setActiveView(boolean active)
		{
		editable = active;
		if(signatureView != null)
			signatureView.setSignatureEnabled(active);
		}

	@Override
	public void setItemVisible(boolean visible)
		{
		super.setItemVisible(visible);
		if(signatureView != null)
			signatureView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
		}

	@Override
	public void applyDataState(BaseField dataField)
		{
		setDataValue(dataField.getField());
		super.applyDataState(dataField);
		}

	@Override
	public void renderItem(PdfWriter writer, DialogActions controller, PdfStyle style)
		{
		Rect rect = PdfReportBuilder.toRect(style);
		drawPromptLabel(writer, rect, style);
		drawOutline(writer, rect, style);
		// A null value draws only the prompt and outline, with no image.
		if(!getDataValue().isNull())
			{
			int w = writer.toPointValue(rect.width());
			int h = writer.toPointValue(rect.height());
			writer.drawImage(rect, getDataValue(), false, w, h, new BitmapElement.BitmapRenderer(){
				@Override
				public Bitmap render(BitmapElement bitmap, DbFormat dbFormat, boolean slowPrinter)
					{
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					paint.setColor(Color.BLUE);
					paint.setStrokeWidth(6);
					// A null argument falls back to the current value, which is rendered at the
					// point size computed above.
					DbFormat format = dbFormat == null ? getDataValue() : dbFormat;
					return SignatureView.renderToBitmap(format.getFormattedValue(), paint, Color.WHITE, w, h);
					}
				});
			}
		}

	@Override
	public void attachLayout(FormRenderer layout)
		{
		super.attachLayout(layout);
		background = getResources().getDrawable(DrawableIds.signature_background);
		}

	/**
	 * Expects drawControl to have created signatureView, since it is used here without a null
	 * check.
	 */
	@Override
	public void refreshField()
		{
		signatureView.clearSignature();
		}

	@Override
	public int getItemMaxHeight()
		{
		return Integer.MAX_VALUE;
		}

	@Override
	public int getItemMinAspectWidth()
		{
		return 10;
		}

	@Override
	public int getItemMinWidth()
		{
		return getMeasuredHeight() * 4;
		}

	/**
	 * The height is a quarter of the width, so 800 gives 200, then passes through
	 * SailUtils.resolveSize.
	 */
	@Override
	public int measureHeight(int widthMeasureSpec, int heightMeasureSpec)
		{
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int signatureHeight = widthSize / 4;
		return SailUtils.resolveSize(heightMeasureSpec, signatureHeight);
		}

	@Override
	public boolean getRowCount()
		{
		return true;
		}

	/**
	 * Forces the same 4:1 ratio on the bounds before the base layout runs.
	 */
	@Override
	public void layoutBounds(Rect bounds, boolean vertical)
		{
		bounds.bottom = bounds.top + bounds.width() / 4;
		super.layoutBounds(bounds, vertical);
		}

	/**
	 * Stores the value without a UI update, then pushes it into the view by hand. Lost-focus
	 * commands then run with the view's current focus state.
	 */
	public void applySignatureValue(String signature)
		{
		applySelectedValue(signature, BaseField.UpdateMode.NO_UPDATE_UI);
		setDataValue(getDataValue());
		if(signatureView != null)
			runLostFocusCmds(signatureView.hasFocus());
		}

	@Override
	public boolean findActiveField()
		{
		return false;
		}

	/**
	 * scaleHeight and scaleWidth invert each other around the prompt height. With a prompt of 20,
	 * a column of 400 gives 120, and scaleWidth(120) gives back 400.
	 */
	@Override
	protected int scaleHeight(int columnHeight)
		{
		return columnHeight/4 + getPromptHeight();
		}

	@Override
	protected int scaleWidth(int columnHeight)
		{
		return (columnHeight - getPromptHeight()) * 4;
		}

	@Override
	void drawControl(Activity activity, ViewGroup parentView, FormRunControlView layout, int resid, int editHeight, int offset)
		{
		if(signatureView == null)
			{
			signatureView = new SignatureView(activity);
			signatureView.setId(resid);
			signatureView.setTag(this);
			// The view stays read-only and editing happens only in the activity opened by the
			// click listener.
			signatureView.makeReadOnly();
			signatureView.setup(drawer);
			signatureView.setOnClickListener(new SignatureClickListener(this, activity));
			}

		Rect rect = getScreenRect();
		// The width is fixed exactly, and the height is left unspecified so the view picks its
		// own.
		signatureView.measure(View.MeasureSpec.makeMeasureSpec(rect.width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		signatureView.layout(rect.left, rect.top + offset, rect.left + signatureView.getMeasuredWidth(), rect.top + offset + signatureView.getMeasuredHeight());
		parentView.addView(signatureView);

		}
	}
