/*
 * Draws a rectangular outline for a form element in three outputs: on a canvas through
 * drawContent, as an ImageView placed on the form screen by createLayout, and in a PDF through
 * renderItem. Both screen paths take the label_box gradient drawable, mutate it, and set its
 * stroke to the thick line width in the item's color. Height has no upper bound and a minimum of
 * one form label height, and width has a minimum of 100. The measure methods pass the spec's own
 * size to resolveSize, so the offered size is resolved rather than a content size.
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

public class BoxItemView extends FormItemView {

	/**
	 * Created only in createLayout and null until then, so setItemVisible checks it before
	 * changing visibility.
	 */
	private ImageView imageView;
	/**
	 * Built on the first drawContent call and reused on later draws.
	 */
	private GradientDrawable boxDrawable;

	public BoxItemView(GroupContext groupContext, FormController controller,
			FormDbItem item, FormDataSet order) {
		super(groupContext, controller, item, order);
	}

	@Override
	public void drawContent(Canvas canvas) {
		if (boxDrawable == null) {
			// mutate() gives this item its own drawable state, so the stroke set below does not
			// change other drawables loaded from the same resource.
			boxDrawable = (GradientDrawable) getResources().getDrawable(
					DrawableIds.label_box).mutate();
		}
		// The stroke is set again on every draw, so a change in the item's color shows up on the
		// next draw.
		boxDrawable.setStroke(getResources().getDimensionPixelSize(
				DimenIds.thick_line_width), getColor());
		boxDrawable.setBounds(getViewRect());
		boxDrawable.draw(canvas);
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
		// In PDF output the style rect is outlined in the item color, as on screen.
		Rect rt = PdfReportBuilder.toRect(style);
		// The style rect is drawn with width 1.0 in the color taken from the style, not from
		// getColor().
		pdfWriter.fillRect(rt, 1.0f, style.getColor());
	}

	@Override
	public void attachLayout(FormRenderer renderer) {
		super.attachLayout(renderer);
	}

	@Override
	public int getItemMaxHeight() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getItemMinHeight() {
		return drawer.getFormLabelHeight();
	}

	@Override
	public void createLayout(GroupContext groupContext,
			ViewGroup formScreenLayout, FormRunControlView formView,
			int formTopEdge, ArrayList<String> tabOrder) {
		imageView = new ImageView(groupContext.context);
		// A separate drawable is built here, so the screen image view never shares state with the
		// cached boxDrawable.
		GradientDrawable d = (GradientDrawable) groupContext.context
				.getResources().getDrawable(DrawableIds.label_box).mutate();
		d.setStroke(groupContext.context.getResources().getDimensionPixelSize(
				DimenIds.thick_line_width), getColor());
		imageView.setImageDrawable(d);
		Rect userScreenRect = this.getScreenRect();
		// EXACTLY specs force the view to the screen rect's size, and layout places it at the
		// rect's corner; a screen rect (10,20,110,70) yields a 100x50 view laid out from 10,20 to
		// 110,70.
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
		// The requested size comes from the spec itself, so the box resolves to what the parent
		// offers instead of a minimum.
		int myh = View.MeasureSpec.getSize(height);
		return SailUtils.resolveSize(height, myh);
	}

	@Override
	public int measureWidth(int width) {
		int myw = View.MeasureSpec.getSize(width);
		return SailUtils.resolveSize(width, myw);
	}

	@Override
	public int getItemMinWidth() {
		// This width is also used when performAction sizes a newly placed box.
		return 100;
	}

	@Override
	public boolean isLocked() {
		return true;
	}

	@Override
	public boolean getRowCount() {
		return true;
	}

	@Override
	public boolean findActiveField() {
		return true;
	}
}
