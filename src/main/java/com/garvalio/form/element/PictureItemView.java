/*
 * Shows an image stored on the form item, with a camera frame drawable as a placeholder when there
 * is none. reinitWith decodes the file named by the new data's link and sets it on that data
 * before the base reinit runs. drawContent draws the prompt text and then the image cropped to the
 * view rect. createLayout adds a center-crop ImageView only when an image exists, and renderItem
 * writes the prompt label and, if there is an image, a bitmap cropped to the PDF rect. The minimum
 * size is 200x200.
 */
package com.garvalio.form.element;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.garvalio.common.CameraFrameDrawable;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.SailUtils;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.items.FormItem;
import com.garvalio.form.layout.FormLayout;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.BitmapElement;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.form.DialogActions;
import com.garvalio.views.FormRunControlView;

import java.util.ArrayList;

public class PictureItemView extends FormItemView {
	private ImageView imageView;
	/**
	 * Created on first use by getCamera and reused.
	 */
	private Drawable cameraDrawable;

	public PictureItemView(GroupContext groupContext,
			FormController controller, FormDbItem item, FormDataSet order) {
		super(groupContext, controller, item, order);
	}

	private Drawable getCamera() {
		if (cameraDrawable == null)
			cameraDrawable = new CameraFrameDrawable(getContext());
		return cameraDrawable;
	}

	@Override
	public void performAction(Context context, int userScreenWidth,
			Rect userScreenRect, FormRenderer drawer, String prompt,
			Intent result) {
		if (result != null) {
			// Size comes from the intent extras with 400 as the default for each; a null intent
			// also gives 400x400.
			int height = result.getIntExtra("com.picrop.height", 400);
			int width = result.getIntExtra("com.picrop.width", 400);
			userScreenRect.bottom = userScreenRect.top + height;
			userScreenRect.right = userScreenRect.left + width;
		} else {
			userScreenRect.bottom = userScreenRect.top + 400;
			userScreenRect.right = userScreenRect.left + 400;
		}
	}

	@Override
	public void drawContent(Canvas canvas) {
		this.drawPromptText(canvas);
		Rect viewRect = getViewRect();
		Bitmap image = getFormDbItem().getImage();
		if (image != null) {
			// The source starts as the whole bitmap, and cropToRect adjusts it against the view
			// rect before the bitmap is scaled into that rect.
			Rect src = new Rect(0, 0, image.getWidth(), image.getHeight());
			SailUtils.cropToRect(src, viewRect);
			canvas.drawBitmap(image, src, viewRect, null);
		} else {
			Drawable d = getCamera();
			d.setBounds(viewRect.left, viewRect.top, viewRect.right,
					viewRect.bottom);
			d.draw(canvas);
		}
	}

	@Override
	public void setItemVisible(boolean visible) {
		super.setItemVisible(visible);
		if (imageView != null)
			imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public FormItem reinitWith(GroupContext groupContext, FormDbItem newData,
			Intent result, FormLayout layout) {
		String fileName = newData.getLink();
		// An empty link leaves whatever image newData already holds.
		if (!TextUtils.isEmpty(fileName)) {
			Bitmap source = ImageUtils.decodeInternalFile(groupContext.context,
					fileName, 1);
			newData.setImage(source);
		}
		super.reinitWith(groupContext, newData, result, layout);
		return this;
	}

	@Override
	public void renderItem(final PdfWriter pdfWriter,
			final DialogActions controller, PdfStyle style) {
		Rect r = PdfReportBuilder.toRect(style);
		drawPromptLabel(pdfWriter, r, style);
		final int width = pdfWriter.toPointValue(r.width());
		final int height = pdfWriter.toPointValue(r.height());
		// Without an image only the prompt label is written to the PDF.
		final Bitmap source = getFormDbItem().getImage();
		if (source != null) {
			pdfWriter.drawImage(r, null, false, width, height,
					new BitmapElement.BitmapRenderer() {

						@Override
						public Bitmap render(BitmapElement element,
								DbFormat data, boolean accurate) {
							Bitmap scaledBitmap = Bitmap.createBitmap(width,
									height, Bitmap.Config.ARGB_8888);
							Rect dimensions = new Rect(0, 0, source.getWidth(),
									source.getHeight());
							// The source region is narrowed by cropToAspect for the target width
							// and height before it is drawn into the full bitmap.
							SailUtils.cropToAspect(dimensions, width, height);
							Canvas canvas = new Canvas(scaledBitmap);
							canvas.drawBitmap(source, dimensions, new Rect(0,
									0, width, height), null);
							return scaledBitmap;
						}

					});
		}
	}

	@Override
	public void createLayout(GroupContext groupContext,
			ViewGroup formScreenLayout, FormRunControlView formView,
			int formTopEdge, ArrayList<String> tabOrder) {
		Bitmap image = getFormDbItem().getImage();
		// Without an image no view is added; drawContent then shows the camera placeholder
		// instead.
		if (image != null) {
			imageView = new ImageView(groupContext.context);
			Rect userScreenRect = this.getScreenRect();
			imageView.measure(View.MeasureSpec.makeMeasureSpec(
					userScreenRect.width(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(
							userScreenRect.height(), View.MeasureSpec.EXACTLY));
			imageView.layout(userScreenRect.left, userScreenRect.top,
					userScreenRect.left + imageView.getMeasuredWidth(),
					userScreenRect.top + imageView.getMeasuredHeight());
			imageView.setPadding(0, 0, 0, 0);
			// Center crop with no padding fills the whole screen rect and trims the image edges
			// that do not fit.
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(image);
			formScreenLayout.addView(imageView);
		}
	}

	@Override
	public int getItemMaxHeight() {
		return Integer.MAX_VALUE;
	}

	@Override
	public int getItemMinHeight() {
		return 200;
	}

	@Override
	public int getItemMinWidth() {
		return 200;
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

	@Override
	public boolean isInsertedFirst() {
		return true;
	}
}
