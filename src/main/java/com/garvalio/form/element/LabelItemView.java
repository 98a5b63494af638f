/*
 * Shows a single line of prompt text as a form label. Width follows the measured width of the
 * prompt in the renderer's scaled label paint, plus 5 px, so an empty prompt gives a width of 0.
 * On screen the text is either drawn straight onto the canvas or shown in a TextView sized to the
 * screen rect. In a PDF it is drawn at 60% of the rect height. reinitWith keeps the item only when
 * the new prompt is not empty; otherwise it marks the layout modified and returns null.
 */
package com.garvalio.form.element;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.layout.property.LayoutValueKey;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.form.DialogActions;
import com.garvalio.views.FormRunControlView;

import java.util.ArrayList;

public class LabelItemView extends FormItemView {

	/**
	 * Created only by createLayout, and only when the layout is not hidden.
	 */
	private TextView textView;

	public LabelItemView(GroupContext groupContext, FormController controller, FormDbItem item,
			FormDataSet order) {
		super(groupContext, controller, item, order);
	}
	
	/**
	 * Returns the text width in a paint scaled to the given height, plus 5 px; text measuring
	 * 120.7 px gives 125. A null or empty prompt gives 0.
	 */
	public static int measurePromptWidth(FormRenderer drawer, int height, String prompt) {
		if (!TextUtils.isEmpty(prompt)) {
			Paint bg = drawer.getScaledFormLabelPaint(height);
			return (int) bg.measureText(prompt) + 5;
		} else {
			return 0;
		}
	}

	@Override
	public void performAction(Context context, int userScreenWidth,
			Rect userScreenRect, FormRenderer drawer, String prompt,
			Intent result) {
		// A new label is three label heights tall, and its width is the prompt width measured at
		// that height.
		userScreenRect.bottom = userScreenRect.top + drawer.getLabelHeight()*3;
		userScreenRect.right = userScreenRect.left + measurePromptWidth(drawer, userScreenRect.height(), prompt);
	}
	
	@Override
	public void drawContent(Canvas canvas) {
		if (!isLayoutHidden()) {
			Paint bg = drawer.getScaledFormLabelPaint(this.getScreenRect().height());
			// The paint belongs to the renderer, so its color is saved and restored around this
			// draw.
			int saved = bg.getColor();
			bg.setColor(getColor());
			canvas.drawText(getPrompt(), 0, FormRenderer.getBaseline(bg, 0), bg);
			bg.setColor(saved);
		}
	}
	
	@Override
    public void setItemVisible(boolean visible) {
		super.setItemVisible(visible);
		if (textView != null)
			textView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
	
	@Override
	public FormItem reinitWith(GroupContext groupContext,
			FormDbItem newData, Intent result, FormLayout layout) {
		// The new prompt is read from the result intent, not from newData.
		String prompt = LayoutValueKey.PROMPT_VALUE.getStringFrom(result);
		if (!TextUtils.isEmpty(prompt)) {
			super.reinitWith(groupContext, newData, result, layout);
			Rect rt = getScreenRect();
			// Width is recomputed from the new prompt, and the left, top and bottom edges are
			// kept.
			int width = getItemMinWidth();
			updateBounds(rt.left, rt.top, rt.left + width, rt.bottom);
			return this;
		} else {
			layout.markModified();
		}
		// Returns null to the caller when the prompt was empty.
		return null;
	}
	
	@Override
	protected int scaleWidth(int width) {
	    return measurePromptWidth(drawer, width, getPrompt());
    }

	@Override
	public void renderItem(PdfWriter pdfWriter, DialogActions controller,
			PdfStyle style) {
		String prompt = style.getString("prompt");
		if (!TextUtils.isEmpty(prompt)) {
			// Falls back to the style's color when no promptColor is set.
			int promptColor = style.getInt("promptColor", style.getColor());
			Rect r = PdfReportBuilder.toRect(style);
			FontScale scale = FontScale.FS_CUSTOM;
			// Font size is 60% of the rect height; a 50-point-high rect gives 30.
			float scaledSize = 0.6f * r.height();
			scale.setCustomSize(scaledSize);
			pdfWriter.drawTextWithSize(r, scale, promptColor, prompt);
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
		if (!TextUtils.isEmpty(getPrompt())) {
			// Measures with the larger of min height + 5 and the current screen height, so the
			// width matches the font size actually drawn.
			int height = getItemMinHeight() + 5;
			if (getScreenRect().height() > height)
				height = getScreenRect().height();
			Paint bg = drawer.getScaledFormLabelPaint(height);
			return (int) bg.measureText(getPrompt()) + 5;
		} else {
			return 0;
		}
	}

	@Override
	public void createLayout(GroupContext groupContext,
			ViewGroup formScreenLayout, FormRunControlView formView,
			int formTopEdge, ArrayList<String> tabOrder) {
		if (!this.isLayoutHidden()) {
			textView = new TextView(groupContext.context);
			textView.setText(getPrompt());
			Rect rt2 = getScreenRect();
			Paint bg = textView.getPaint();
			// Text size is 8/13 of the rect height with integer division; a height of 52 gives 32.
			int HeightOfText = ((rt2.height())  * 8) / 13;
            bg.setTextSize(HeightOfText);
            bg.setTypeface(Typeface.DEFAULT_BOLD);
            textView.measure(
					View.MeasureSpec.makeMeasureSpec(rt2.width(),
							View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(rt2.height(),
							View.MeasureSpec.EXACTLY));
			textView.layout(rt2.left, rt2.top, rt2.left
					+ textView.getMeasuredWidth(),
					rt2.top + textView.getMeasuredHeight());
			textView.setTextColor(getColor());
			formScreenLayout.addView(textView);
		}
	}
	
	@Override
	public int measureHeight(int width, int height) {
	    // Adds the same 5 px used as the measuring height in getItemMinWidth.
	    return SailUtils.resolveSize(height, getItemMinHeight() + 5);
	}

	@Override
	public int getItemMaxHeight() {
		return Integer.MAX_VALUE;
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
