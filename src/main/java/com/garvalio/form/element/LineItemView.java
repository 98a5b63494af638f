/*
 * Draws a horizontal rule for a form, on a canvas, as an ImageView on the form screen, and as a
 * PDF underline. Height is fixed to the line_control_height dimension read in attachLayout.
 * measureHeight returns that value whatever spec it gets, so attachLayout has to run before
 * measuring, or the height is 0. Width resolves to the size the parent offers, with a minimum of
 * 100.
 */
package com.garvalio.form.element;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.form.DialogActions;
import com.garvalio.views.FormRunControlView;

import java.util.ArrayList;

public class LineItemView extends FormItemView {
	/**
	 * Built on the first drawContent call and reused on later draws.
	 */
	private GradientDrawable lineDrawable;
	private ImageView imageView;
	/**
	 * Zero until attachLayout loads it from resources.
	 */
	private int lineHeight;

	public LineItemView(GroupContext groupContext, FormController controller,
			FormDbItem item, FormDataSet order) {
		super(groupContext, controller, item, order);
	}

	@Override
	public void drawContent(Canvas canvas) {
		if (lineDrawable == null) {
			lineDrawable = (GradientDrawable) getResources().getDrawable(
					DrawableIds.label_line).mutate();
		}
		lineDrawable.setStroke(getResources().getDimensionPixelSize(
				DimenIds.thick_line_width), getColor());
		lineDrawable.setBounds(getViewRect());
		lineDrawable.draw(canvas);
	}

	@Override
	public void setItemVisible(boolean visible) {
		super.setItemVisible(visible);
		if (imageView != null)
			imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void renderItem(PdfWriter pdfWriter, DialogActions controller,
			PdfStyle style) {
		Rect rt = PdfReportBuilder.toRect(style);
		// Uses the item's own color rather than a color from the PDF style.
		pdfWriter.drawUnderline(rt, 2.0f, getColor());
	}

	@Override
	public void attachLayout(FormRenderer renderer) {
		super.attachLayout(renderer);
		lineHeight = getResources().getDimensionPixelSize(
				DimenIds.line_control_height);
	}

	@Override
	public int getItemMaxHeight() {
		// Maximum and minimum height are equal, so layout cannot stretch the line vertically.
		return lineHeight;
	}

	@Override
	public int getItemMinHeight() {
		return lineHeight;
	}

	@Override
	public void createLayout(GroupContext groupContext,
			ViewGroup formScreenLayout, FormRunControlView formView,
			int formTopEdge, ArrayList<String> tabOrder) {
		imageView = new ImageView(groupContext.context);
		GradientDrawable d = (GradientDrawable) groupContext.context
				.getResources().getDrawable(DrawableIds.label_line).mutate();
		d.setStroke(groupContext.context.getResources().getDimensionPixelSize(
				DimenIds.thick_line_width), getColor());
		imageView.setImageDrawable(d);
		Rect userScreenRect = this.getScreenRect();
		// EXACTLY specs make the image view match the screen rect, including its fixed line
		// height.
		imageView.measure(
				View.MeasureSpec.makeMeasureSpec(userScreenRect.width(),
						View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(userScreenRect.height(),
						View.MeasureSpec.EXACTLY));
		imageView.layout(userScreenRect.left, userScreenRect.top,
				userScreenRect.left + imageView.getMeasuredWidth(),
				userScreenRect.top + imageView.getMeasuredHeight());

		formScreenLayout.addView(imageView);
	}

	@Override
	public int measureHeight(int width, int height) {
		// Ignores both specs and returns the fixed line height.
		return lineHeight;
	}

	@Override
	public int measureWidth(int width) {
		int myw = View.MeasureSpec.getSize(width);
		return SailUtils.resolveSize(width, myw);
	}

	@Override
	public int getItemMinWidth() {
		return 100;
	}

	@Override
	public boolean getRowCount() {
		return false;
	}

	@Override
	public boolean findActiveField() {
		return true;
	}
}
