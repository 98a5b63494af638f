/*
 * Shows multi-line prompt text as HTML using the paragraph_view layout. convertNewlines turns
 * blank lines into paragraph tags and single newlines into line breaks before Html.fromHtml parses
 * the text. performAction sizes a new item by measuring a throwaway TextView at the given width
 * with unbounded height. drawContent builds and caches a TextView, and computeViewRect clears that
 * cache so the next draw rebuilds it at the new bounds. In a PDF the text is drawn into a white
 * bitmap through a renderer callback.
 */
package com.garvalio.form.element;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.ViewIds2;
import com.garvalio.common.FormRenderer;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.BitmapElement;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.form.DialogActions;
import com.garvalio.views.FormRunControlView;

import java.util.ArrayList;

public class ParagraphItemView extends FormItemView {
	private TextView textView;

	public ParagraphItemView(GroupContext groupContext, FormController controller,
			FormDbItem item, FormDataSet order) {
		super(groupContext, controller, item, order);
	}

	/**
	 * Double newlines are replaced first, or each would become two line breaks; "A\n\nB\nC"
	 * becomes "A<p>B<br>C". Null or empty input is returned unchanged.
	 */
	private String convertNewlines(String prompt) {
		if (!TextUtils.isEmpty(prompt)) {
			prompt = prompt.replace("\n\n", "<p>");
			prompt = prompt.replace("\n", "<br>");
		}
		return prompt;
	}

	@Override
	protected Rect computeViewRect(LayoutItem root) {
		// Dropping the cached view makes drawContent build a new one that matches the new bounds.
		textView = null;
		return super.computeViewRect(root);
	}

	@Override
	public void performAction(Context context, int userScreenWidth,
			Rect userScreenRect, FormRenderer drawer, String prompt,
			Intent result) {
		TextView textView = (TextView) View.inflate(getContext(),
				ViewIds2.paragraph_view, null);
		textView.setText(Html.fromHtml(convertNewlines(prompt)));
		// An UNSPECIFIED height lets the text wrap inside the fixed width and report its full
		// height, which then sets the new rect's bottom.
		textView.measure(
				View.MeasureSpec.makeMeasureSpec(userScreenWidth,
						View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		userScreenRect.bottom = userScreenRect.top
				+ textView.getMeasuredHeight();
		// Width is the whole user screen width passed in, not a measured text width.
		userScreenRect.right = userScreenRect.left + userScreenWidth;
	}

	@Override
	public void drawContent(Canvas canvas) {
		if (!TextUtils.isEmpty(getPrompt())) {
			// Built once with the screen rect in force at that time, and reused until
			// computeViewRect clears it.
			if (textView == null) {
				textView = (TextView) View.inflate(getContext(),
						ViewIds2.paragraph_view, null);
				textView.setText(Html.fromHtml(convertNewlines(getPrompt())));
				textView.setTextColor(getColor());
				Rect rt = getScreenRect();
				textView.measure(
						View.MeasureSpec.makeMeasureSpec(
								rt.width(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(
								rt.height(), View.MeasureSpec.EXACTLY));
				textView.layout(rt.left, rt.top, rt.right, rt.bottom);
			}
			textView.draw(canvas);
		}
	}

	@Override
	public void setItemVisible(boolean visible) {
		super.setItemVisible(visible);
		if (textView != null)
			textView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public void renderItem(final PdfWriter pdfWriter,
			final DialogActions controller, PdfStyle style) {
		final String prompt = style.getString("prompt");
		if (!TextUtils.isEmpty(prompt)) {
			// Falls back to the darkblue color resource when the style has no promptColor.
			final int promptColor = style.getInt("promptColor", pdfWriter.getContext()
					.getResources().getColor(ColorIds.darkblue));
			Rect r = PdfReportBuilder.toRect(style);
			// The rect is converted to PDF point units, and the bitmap is made at that size.
			final int width = pdfWriter.toPointValue(r.width());
			final int height = pdfWriter.toPointValue(r.height());
			// The callback captures the final locals and builds its own TextView, separate from
			// the screen view.
			pdfWriter.drawImage(r, null, false, width, height,
					new BitmapElement.BitmapRenderer() {
						@Override
						public Bitmap render(BitmapElement element,
								DbFormat context, boolean accurate) {
							TextView textView = (TextView) View.inflate(getContext(),
									ViewIds2.paragraph_view, null);
							textView.setText(Html
									.fromHtml(convertNewlines(prompt)));
							textView.setTextColor(promptColor);
							textView.measure(View.MeasureSpec.makeMeasureSpec(
									width, View.MeasureSpec.EXACTLY),
									View.MeasureSpec.makeMeasureSpec(height,
											View.MeasureSpec.EXACTLY));
							textView.layout(0, 0, width, height);
							try {
								Bitmap scaledBitmap = Bitmap.createBitmap(
										width, height, Bitmap.Config.ARGB_8888);
								Canvas canvas = new Canvas(scaledBitmap);
								// A white background is filled first, so the bitmap holds white
								// behind the text.
								canvas.drawColor(getContext().getResources()
										.getColor(android.R.color.white));
								textView.draw(canvas);
								return scaledBitmap;
							} catch (OutOfMemoryError oom) {
								return null;
							}
						}

					});
		}
	}

	@Override
	public void attachLayout(FormRenderer renderer) {
		super.attachLayout(renderer);
	}

	@Override
	public int getItemMinHeight() {
		return drawer.getFormLabelHeight();
	}

	@Override
	public int getItemMinWidth() {
		// The minimum width comes from the minParagraphWidth dimension resource.
		return getContext().getResources().getDimensionPixelSize(
				DimenIds.minParagraphWidth);
	}

	@Override
	public void createLayout(GroupContext groupContext,
			ViewGroup formScreenLayout, FormRunControlView formView,
			int formTopEdge, ArrayList<String> tabOrder) {
		// No view is added to the screen when the prompt is empty.
		if (!TextUtils.isEmpty(getPrompt())) {
			textView = (TextView) View.inflate(getContext(),
					ViewIds2.paragraph_view, null);
			Rect rt = getScreenRect();
			textView.setText(Html.fromHtml(convertNewlines(getPrompt())));
			textView.measure(View.MeasureSpec.makeMeasureSpec(
					rt.width(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(
							rt.height(), View.MeasureSpec.EXACTLY));
			textView.layout(rt.left, rt.top, rt.left
					+ textView.getMeasuredWidth(),
					rt.top + textView.getMeasuredHeight());
			textView.setTextColor(getColor());
			formScreenLayout.addView(textView);
		}
	}

	@Override
	public int getItemMaxHeight() {
		return Integer.MAX_VALUE;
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
