/*
 * Shows a form field's stored picture, decoding it off the main thread, and draws it into PDF
 * reports. drawControl creates the image view and a progress overlay. applyDataState is called on
 * the main thread and compares the field's blob hash with the hash tagged on the view. It reloads
 * only when that hash differs, cancelling any earlier load first. While lockUpdates is in effect,
 * the picture is left as it is, though the base class still gets the data. The camera drawable is
 * the placeholder whenever there is no picture.
 */
package com.garvalio.entry.format;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garvalio.ColorIds;
import com.garvalio.DrawableIds;
import com.garvalio.ViewIds;
import com.garvalio.common.CameraFrameDrawable;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.PopupViewLayout;
import com.garvalio.common.SailUtils;
import com.garvalio.o.param.BitmapCallback;
import com.garvalio.data.GroupContext;
import com.garvalio.data.item.FormDbItem;
import com.garvalio.form.DialogActions;
import com.garvalio.entry.BaseField;
import com.garvalio.entry.DbFormat;
import com.garvalio.entry.FormDataSet;
import com.garvalio.form.items.FormController;
import com.garvalio.form.layout.LayoutItem;
import com.garvalio.forms.views.PictureFieldView;
import com.garvalio.reports.PdfReportBuilder;
import com.garvalio.pdf.BitmapElement;
import com.garvalio.pdf.PdfStyle;
import com.garvalio.pdf.PdfWriter;
import com.garvalio.views.FormRunControlView;
import com.garvalio.views.popup.BasePopup;
import com.garvalio.views.popup.BubblePopupView;
import com.garvalio.views.popup.ButtonBar;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PictureField extends TextFieldControl implements BubblePopupView.PopupPresenter
	{
	/**
	 * Set by setActiveView; show uses it to enable or disable every popup action.
	 */
	private boolean editable = true;
	private PictureFieldView imageView;
	private ProgressBar progressBar;
	private Drawable cameraIcon;
	/**
	 * Pending async decode; applyDataState unsubscribes it before starting another, so an older,
	 * slower load cannot overwrite a newer picture.
	 */
	private Subscription loadTask;
	private boolean updatesLocked;

	public PictureField(GroupContext group_context, FormController parent, FormDbItem dbField, FormDataSet dataSet)
		{
		super(group_context, parent, dbField, dataSet);
		}

	/**
	 * Returns the hash of the blob now shown, kept as a tag on the view itself; returns null
	 * before drawControl has created the view.
	 */
	private String getBlobHash()
		{
		return imageView!=null?(String)imageView.getTag(ViewIds.blobHash):null;
		}

	/**
	 * Created lazily and reused, so drawContent, drawControl and refreshField all share one
	 * placeholder instance.
	 */
	private Drawable getCamera()
		{
		if(cameraIcon == null)
			cameraIcon = new CameraFrameDrawable(getContext());

		return cameraIcon;
		}

	private boolean isBlobChanged(String blobHash)
		{
		return SailUtils.isChanged(getBlobHash(), blobHash);
		}

	/**
	 * A null or empty hash is stored as the fixed marker "ci", the same value refreshField writes,
	 * so hash comparisons see a placeholder state rather than a null tag.
	 */
	private void setBlobHash(String blobHash)
		{
		if(imageView!=null)
			{
			if(!TextUtils.isEmpty(blobHash))
				imageView.setTag(ViewIds.blobHash, blobHash);
			else
				imageView.setTag(ViewIds.blobHash, "ci");
			}
		}

	/**
	 * Stretches the camera placeholder over the whole view rect after drawing the prompt, whatever
	 * picture is stored.
	 */
	@Override
	public void drawContent(Canvas g)
		{
		drawPromptText(g);
		Drawable cam = getCamera();
		Rect bounds = getViewRect();
		cam.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
		cam.draw(g);
		}

	@Override
	public void refreshView()
		{
		if(imageView != null)
			imageView.setHighlighted(visibility.isError());
		}

	@Override
	protected void setActiveView(boolean active)
		{
		editable = active;
		}

	@Override
	public void setItemVisible(boolean visible)
		{
		super.setItemVisible(visible);
		if(imageView != null)
			{
			imageView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
			if(!visible)
				hideProgress();
			}
		}

	/**
	 * Enforces the main thread because it touches views and replaces loadTask directly. Callers
	 * must have run drawControl first, since the loading path uses progressBar without a null
	 * check.
	 */
	@Override
	public void applyDataState(BaseField dataField)
		{
		if(Looper.myLooper() != Looper.getMainLooper())
			throw new RuntimeException("Picture Update Other Thread");

		// When updates are locked, the image, hash and progress bar are left as they are, but the
		// base class is still updated below.
		if(imageView != null && !updatesLocked)
			{
			DbFormat dbFormat = dataField.getField();
			String blobHash = dbFormat.getBlobHash();
			if (isBlobChanged(blobHash))
				{
				setBlobHash(blobHash);
				if(loadTask != null)
					{
					loadTask.unsubscribe();
					loadTask = null;
					}
				// A null value skips decoding. The progress bar is hidden and the camera
				// placeholder is restored through refreshField.
				if(dbFormat.isNull())
					{
					hideProgress();
					refreshField();
					}
				else
					{
					Resources res = getContext().getResources();
					// Swaps the placeholder background for a plain color with no padding, so the
					// decoded image fills the view.
					imageView.setBackgroundColor(res.getColor(ColorIds.picture_background));
					imageView.setPadding(0,0,0,0);
					// Shows the progress overlay for the length of the decode.
					onSearchCleared();
					// The first callback hides the progress bar. The pair passed to subscribe either
					// sets the decoded drawable or puts the camera placeholder back through
					// refreshField.
					loadTask = SailUtils.decodeDrawableAsync(res, dbFormat.getBlobData())
							.observeOn(AndroidSchedulers.mainThread())
							.doAfterTerminate(() -> hideProgress())
							.subscribe(drawable -> imageView.setImageDrawable(drawable),
							   fail -> refreshField());
					}
				}
			else
				hideProgress();
			}

		super.applyDataState(dataField);
		}

	/**
	 * Draws the prompt and outline, then the picture scaled to the target rect. The rect is
	 * converted to points first, so the renderer builds a bitmap of matching size.
	 */
	@Override
	public void renderItem(PdfWriter writer, DialogActions controller, PdfStyle style)
		{
		Rect rect = PdfReportBuilder.toRect(style);
		drawPromptLabel(writer, rect, style);
		drawOutline(writer, rect, style);
		int w = writer.toPointValue(rect.width());
		int h = writer.toPointValue(rect.height());
		final DbFormat dbFormat = getDataValue();
		if(dbFormat.getBlobData()!=null)
			{
			writer.drawImage(rect, dbFormat, false, w, h, new BitmapElement.BitmapRenderer()
					{
					@Override
					public Bitmap render(BitmapElement bitmap, DbFormat blob, boolean slowPrinter)
						{
						// A null blob argument falls back to the field's current value.
						DbFormat format = blob == null ? getDataValue() : blob;
						try
							{
							Bitmap bm = ImageUtils.decodeBitmapFromBytes(format.getBlobData());
							if(bm != null)
								{
								// The CROP_PICTURE style flag selects FIT_FULLY scaling; otherwise
								// FIT_INSIDE is used. Both scale to the w and h captured above.
								if (LayoutItem.ItemFlag.CROP_PICTURE.isSetInStyle(style))
									return BitmapCallback.FIT_FULLY.scale(bm, w, h);
								else
									return BitmapCallback.FIT_INSIDE.scale(bm, w, h);
								}
							}
						catch (OutOfMemoryError oome)
							{
							Log.d("SF", "writeToPDF Picture " + oome.getMessage());
							}
						return null;
						}
					});
			}

		}

	@Override
	public void attachLayout(FormRenderer layout)
		{
		super.attachLayout(layout);
		}

	public void refresh()
		{
		applyDataState(getItemDataSet());
		}

	@Override
	public void refreshField()
		{
		if(imageView != null)
			{
			imageView.setImageDrawable(getCamera());
			setBlobHash("ci");
			}
		}

	@Override
	public boolean isLocked()
		{
		return true;
		}

	/**
	 * Opens a four-button bar anchored at the top center of the holder, with its arrow at the
	 * bottom. The view is attached as the tag. Camera also needs the device's camera feature.
	 * Picture and Clear need a stored picture. All four need the field to be editable.
	 */
	@Override
	public void show(Activity activity, PopupViewLayout popupLayout, Rect holderBounds, BasePopup.PopupCallback callback)
		{
		int y = holderBounds.top;
		int x = holderBounds.centerX();
		ButtonBar popupView = new ButtonBar(activity, "Picture", 4, BasePopup.ArrowPosition.BOTTOM, callback);
		popupView.setTag(imageView);
		PackageManager pm = activity.getPackageManager();
		boolean cameraSupported = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
		popupView.addLabelItem("Camera", DrawableIds.camera, 0, 0, true, editable && cameraSupported);
		popupView.addLabelItem("Gallery", DrawableIds.gallery, 1, 1, true, editable);
		String pictureData = getPicture();
		popupView.addLabelItem("Picture", DrawableIds.picture, 2, 2, true, editable && pictureData != null);
		popupView.addLabelItem("Clear", DrawableIds.delpicture, 3, 3, true, editable && pictureData != null);
		popupLayout.showPopupAt(popupView, x, y, false);
		}

	public String getPicture()
		{
		return getDataValue().getBlobString();
		}

	/**
	 * The result of saveBlob goes straight into applyDataState, so this must also be called on the
	 * main thread.
	 */
	public void setPictureBytes(byte[] pictureBytes, String fileName, boolean internalData)
		{
		applyDataState(saveBlob(pictureBytes, fileName, internalData));
		}

	public String getPictureDir()
		{
		return getFormDbItem().getPictureDir();
		}

	public PictureFieldView getSavingImageView()
		{
		return imageView;
		}

	/**
	 * Blocks picture refreshes in applyDataState until unlockUpdates is called.
	 */
	public void lockUpdates()
		{
		updatesLocked = true;
		}

	public void unlockUpdates()
		{
		updatesLocked = false;
		}


	/**
	 * Under EXACTLY, the given size is used; in any other mode, half of it. For example, AT_MOST
	 * 800 gives 400 before SailUtils.resolveSize is applied.
	 */
	@Override
	public int measureWidth(int widthMeasureSpec)
		{
		int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		int width = widthMode == View.MeasureSpec.EXACTLY?widthSize:widthSize / 2;
		return SailUtils.resolveSize(widthMeasureSpec, width);
		}

	/**
	 * Unless the height is EXACTLY, it is 1.3 times the width measureWidth returns; a width of 400
	 * gives 520.
	 */
	@Override
	public int measureHeight(int widthMeasureSpec, int heightMeasureSpec)
		{
		int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		return heightMode == View.MeasureSpec.EXACTLY?heightSize:(int)(measureWidth(widthMeasureSpec)*1.3f);
		}

	@Override
	public int getItemMinWidth()
		{
		return getResources().getDrawable(DrawableIds.ic_picture).getIntrinsicWidth();
		}

	/**
	 * Raises the progress bar above the image so it overlays the picture while loading.
	 */
	@Override
	public void onSearchCleared()
		{
		progressBar.bringToFront();
		progressBar.setVisibility(View.VISIBLE);
		}

	public void hideProgress()
		{
		progressBar.setVisibility(View.GONE);
		}

	/**
	 * The image view is created once and reused on later calls. The progress bar is given the same
	 * bounds and placed after it, so it sits on top. Its padding is a third of the view rect on
	 * each axis: 300 by 240 gives 100 and 80.
	 */
	@Override
	void drawControl(Activity activity, ViewGroup parentView, FormRunControlView layout, int resid, int editHeight, int offset)
		{
		if(imageView == null)
			{
			imageView = new PictureFieldView(activity, layout, name, this);
			imageView.setId(resid);
			imageView.setTag(this);
			}
		Rect controlRect = getScreenRect();
		int itemWidth = getViewRect().width();
		imageView.measure(View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(editHeight, View.MeasureSpec.EXACTLY));
		imageView.layout(controlRect.left, controlRect.top + offset, controlRect.left + imageView.getMeasuredWidth(), controlRect.top + offset + imageView.getMeasuredHeight());
		imageView.setBackgroundDrawable(getCamera());
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		parentView.addView(imageView);

		progressBar = new ProgressBar(activity);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
		progressBar.setBackgroundResource(ColorIds.black_30);
		int xPadding = getViewRect().width()/3;
		int yPadding = getViewRect().height()/3;
		progressBar.setPadding(xPadding, yPadding, xPadding, yPadding);
		progressBar.measure(View.MeasureSpec.makeMeasureSpec(getViewRect().width(), View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(editHeight, View.MeasureSpec.EXACTLY));
		progressBar.layout(controlRect.left, controlRect.top + offset, controlRect.left + progressBar.getMeasuredWidth(), controlRect.top + offset + progressBar.getMeasuredHeight());
		parentView.addView(progressBar);
		}
	}
