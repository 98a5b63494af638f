package com.garvalio.views;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.shapes.PathShape;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.garvalio.DimenIds;
import com.garvalio.ResourceIds;
import com.garvalio.activities.SizePictureAct;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.GestureController;
import com.garvalio.common.GestureController.GestureListener;
import com.garvalio.common.GestureController.GestureType;
import com.garvalio.common.ImageUtils;
import com.garvalio.common.ViewAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * View needs the ability to draw the following, all dynamically:
 * background image
 * SizePic graph
 * mask over the background image to block out sizing area
 */
public class SizePicView extends View implements GestureListener {

	/**
	 * none means a drag pans the image, and fullRect means a drag moves the frame.
	 */
	private enum DragHandle {none, left, right, top, bottom, fullRect}
	private enum SaveResult {ok, fileError, outOfMemory, unknown}
	
	//have to keep track so we can recycle if we create a new one, or we throw an exception
	private Bitmap bitmap;
	private Rect imageRectInt = new Rect();
	private File file;
	
	private int minSelection;
	private Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
	private Path clipPath = new Path();
	private FormRenderer frameDrawer;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private DragHandle dragHandle = DragHandle.none;
	private float peakSize;
	private float scale = 1.5f;
	private float lastX, lastY;
	private ViewAnimator overlay;
	private boolean pinching;
	private int rotation;
	private float aspectRatio;
	private String fileName;
	
	//top, left, bottom, right of rectangle in bitmap coordinates
	private RectF imageRect = new RectF();
	
	//the rect we're actually drawing (in view coordinates)
	//this is the imageRect without the aspect forced
	private RectF displayRect = new RectF();
	private RectF frameRect = new RectF();
	private RectF visibleRect = new RectF();
	private int viewWidth, viewHeight;

	public SizePicView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private void initFrame() {
		// This resets the sampled region to the whole bitmap. It runs on every layout, so any zoom
		// or pan is lost when layout changes.
		imageRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// aspectRatio comes from setSizing and is 0 until that is called, so setSizing must come
		// before a bitmap is set or laid out. For viewWidth 1000 and aspect 2, the frame is
		// 800x400 at left 100, centred vertically.
		if (aspectRatio > 1) {
			//initialize the bitmask to fill 80% of width
			float rectWidth = (float)viewWidth * .8f;
			float rectHeight = rectWidth / aspectRatio;
			
			//center the rect
			float left = (viewWidth - rectWidth) / 2f;
			float top = (viewHeight - rectHeight) / 2f;
			frameRect.set(left, top, left + rectWidth, top + rectHeight);
		}
		else {
			//initialize the bitmask to fill 80% of height
			float rectHeight = (float)viewHeight * .8f;
			float rectWidth = rectHeight * aspectRatio;

			//center the rect
			float left = (viewWidth - rectWidth) / 2f;
			float top = (viewHeight - rectHeight) / 2f;
			frameRect.set(left, top, left + rectWidth, top + rectHeight);
		}
		
		updateFramePath();
		computeDisplayRect();
	}	
	
	/**
	 * Take the current background and the rectangle we show, and figure out where to
	 * sample that in the actual bitmap.  This is critical since we don't have to sample
	 * the whole thing, just the area we can see, which makes life much easier!
	 * @param bitmapWidth width of the full bitmap
	 * @param bitmapHeight height of the full bitmap
	 * @param visibleScale ratio of the loaded bitmap to the full bitmap
	 * @return the region of the full bitmap to decode
	 */
	private Rect toBitmapRect(int bitmapWidth, int bitmapHeight, float visibleScale) {
		float left, top, width, height;
		switch (rotation) {
			case 0:
				left = visibleRect.left / visibleScale;
				top = visibleRect.top / visibleScale;
				width = visibleRect.width() / visibleScale;
				height = visibleRect.height() / visibleScale;
				break;
			case 90:
				left = visibleRect.top / visibleScale;
				top = bitmapHeight - (visibleRect.left + visibleRect.width()) / visibleScale;
				width = visibleRect.height() / visibleScale;
				height = visibleRect.width() / visibleScale;
				break;
			case 270:
				left = bitmapWidth - (visibleRect.top + visibleRect.height()) / visibleScale;
				top = visibleRect.left / visibleScale;
				width = visibleRect.height() / visibleScale;
				height = visibleRect.width() / visibleScale;
				break;
			default:
				left = visibleRect.left / visibleScale;
				top = visibleRect.top / visibleScale;
				width = visibleRect.width() / visibleScale;
				height = visibleRect.height() / visibleScale;
				break;
		}
		
		// Maps visibleRect, measured in the loaded and already rotated bitmap, back to the
		// unrotated file. For 90 the displayed x axis runs down the file, so the right edge of the
		// view counts back from bitmapHeight. With rotation 0 and visibleScale 0.25, a visible
		// (100,50,300,250) becomes (400,200,1200,1000). The int casts truncate.
		return new Rect((int)left, (int)top, (int)(left + width), (int)(top + height));
	}
	
	/**
	 * To decide which way to zoom the image: compare the free space around the frame rectangle
	 * @return true if there is more free space vertically, false for more free space horizontally
	 */
	private boolean hasMoreVerticalSpace() {
		// Zoom works on the axis with more free space around the frame.
		return (viewHeight - (int)frameRect.height()) > viewWidth - (int)frameRect.width();
	}
	
	/**
	 * 
	 * Resize the rect to the given height around its center and keep it within the given bounds.
	 * @param rect
	 * @param height
	 * @param min
	 * @param max
	 */
	private void clampVertical(RectF rect, float height, float min, float max) {
		// This grows or shrinks about the centre, then shifts the rect to stay in [min, max]. It
		// stays inside only while height <= max - min; otherwise top ends below min.
		float deltaHeight = (height - rect.height()) / 2;
		
		//move the rect by the change in height
		rect.top -= deltaHeight;
		
		//clamp top to view
		if (rect.top < min) rect.top = min;
		
		//reset bottom
		rect.bottom = rect.top + height;
		
		//clamp bottom to view
		if (rect.bottom > max) rect.bottom = max;		
		
		//if the clamps caused us to get smaller, then keep the same bottom and adjust top
		if (rect.height() < height) rect.top = rect.bottom - height;
	}	

	/**
	 * Resize the rect to the given width around its center and keep it within the given bounds.
	 * @param rect
	 * @param width
	 * @param min
	 * @param max
	 */
	private void clampHorizontal(RectF rect, float width, float min, float max) {
		float deltaWidth = (width - rect.width()) / 2;
		
		//move the rect by the change in width
		rect.left -= deltaWidth;
		
		//clamp left to view
		if (rect.left < min) rect.left = min;
		
		//reset right
		rect.right = rect.left + width;
		
		//clamp right to view
		if (rect.right > max) rect.right = max;
		
		//if the clamps caused us to get smaller, then keep the same right and adjust left
		if (rect.width() < width) rect.left = rect.right - width;
	}
	
	private void syncImageRect() {
		// drawBitmap takes an int source rect, so the float edges are truncated here.
		imageRectInt.set((int)imageRect.left, (int)imageRect.top, (int)imageRect.right, (int)imageRect.bottom);
	}
	
	/**
	 * Compute the visibleRect from imageRect and frameRect
	 */
	private void updateVisibleRect() {
		//find what percentage of original size we're displaying
		float scaledown = imageRect.width() / displayRect.width();
		
		//now get the location in originally sized coordinates, which is used to sample the bitmap
		//This is our visible rectangle
		float left = imageRect.left + (Math.max(0, frameRect.left - displayRect.left) * scaledown);
		// scaledown is bitmap pixels per view pixel, and only frame edges inside displayRect move
		// the sample in. With imageRect 1000 wide shown 500 wide, it is 2, so a frame 50 px inside
		// the display edge adds 100 to left. Frame edges outside the image clamp to imageRect.
		float top = imageRect.top + (Math.max(0, frameRect.top - displayRect.top) * scaledown);
		float right = imageRect.right + (Math.min(0, frameRect.right - displayRect.right) * scaledown);
		float bottom = imageRect.bottom + (Math.min(0, frameRect.bottom - displayRect.bottom) * scaledown);
		
		visibleRect.set(left, top, right, bottom);
	}
	
	private boolean isNear(float touch, float handle) {
		return (handle - peakSize < touch) && (touch < handle + peakSize);
	}
	
	/**
	 * Return which drag handle is (approximately) at the touch point. Each
	 * edge handle lies just outside the frame edge; a touch within peakSize
	 * of it selects that handle. A touch inside the frame returns fullRect,
	 * anything else returns none.
	 * 
	 * @param x
	 *            x-coordinate of touch event
	 * @param y
	 *            y-coordinate of touch event
	 */
	private DragHandle hitTest(float x, float y) {
		//we are assuming 0 <= x <= viewWidth and same for y
		if (x >= frameRect.left && x <= frameRect.right) {
			// Each handle is centred peakSize/2 outside its edge, and isNear accepts plus or minus
			// peakSize. So a touch from 1.5*peakSize outside to 0.5*peakSize inside the edge
			// selects it. Edges are tested before fullRect, so that inner band wins over a
			// whole-frame drag. There are no corner handles, since top and bottom need x within
			// the frame.
			if (isNear(y, frameRect.top - peakSize / 2f)) return DragHandle.top;
			if (isNear(y, frameRect.bottom + peakSize / 2f)) return DragHandle.bottom;
		}
		
		if (y >= frameRect.top && y <= frameRect.bottom) {
			if (isNear(x, frameRect.left - peakSize / 2f)) return DragHandle.left;
			if (isNear(x, frameRect.right + peakSize / 2f)) return DragHandle.right;
		}

		if (frameRect.contains(x, y)) return DragHandle.fullRect;
		return DragHandle.none;
	}	

	private void updateFramePath() {
		// The mask path lies 2 px outside the frame, so the two 2 px border strokes are drawn over
		// unmasked pixels.
		buildFramePath(clipPath, frameRect.left - 2, frameRect.top - 2, frameRect.right + 2, frameRect.bottom + 2);
	}
	
	private void buildFramePath(Path path, float left, float top, float right, float bottom) {
		path.rewind();

		//inverse fill so everything outside the frame is masked
		path.setFillType(Path.FillType.INVERSE_WINDING);
		path.moveTo(left, top);
		path.lineTo(right, top);
		path.lineTo(right, bottom);
		path.lineTo(left, bottom);

		path.close();
	}
	
	/**
	 * Shift the sampled part of the image by diffX and diffY view pixels,
	 * keeping it within the bitmap
	 * @param diffX
	 * @param diffY
	 */
	private void panImage(float diffX, float diffY) {
		// Converts a view pixel delta to bitmap pixels, then clamps so imageRect never leaves the
		// bitmap. Callers pass last minus current, so the image follows the finger.
		float scaleDown = 0;
		if (bitmap == null) return;
		scaleDown = imageRect.width() / viewWidth;
		
		//scale our diffX and diffY to be scaled down the same that imageRect is
		diffX *= scaleDown;
		diffY *= scaleDown;
		
		if (imageRect.left + diffX < 0) diffX = -imageRect.left;
		if (imageRect.right + diffX > bitmap.getWidth()) diffX = bitmap.getWidth() - imageRect.right;
		if (imageRect.top + diffY < 0) diffY = -imageRect.top;
		if (imageRect.bottom + diffY > bitmap.getHeight()) diffY = bitmap.getHeight() - imageRect.bottom;

		imageRect.offset(diffX, diffY);
		syncImageRect();
	}

	private void setFrameBottom(float yMax) { 
		yMax = Math.max(Math.min(viewHeight, yMax), frameRect.top + minSelection);
		// scale is the frame's width to height ratio. Changing the height sets the width to
		// height*scale, capped at viewWidth. With scale 1.5, top 100, yMax 400 and viewWidth 400,
		// the width is capped at 400 and yMax becomes about 366.7. minSelection is applied after
		// the viewHeight clamp, so it wins.
		float diffY =(yMax - frameRect.top) * scale;
		if (diffY > viewWidth) {
			diffY = viewWidth;
			yMax = frameRect.top + (diffY / scale);
		}
		frameRect.set(frameRect.left, frameRect.top, frameRect.right, yMax);
		clampHorizontal(frameRect, diffY, 0, viewWidth);
		updateFramePath(); 
	}
	
	private void setFrameLeft(float xMin) { 
		xMin = Math.min(Math.max(0, xMin), frameRect.right - minSelection);
		// Dragging a side sets the width, and the height follows as width/scale, capped at
		// viewHeight. xMin is then moved back so width/height stays equal to scale.
		float diffX = (frameRect.right - xMin) / scale;
		if (diffX > viewHeight) {			
			diffX = viewHeight;
			xMin = frameRect.right - (diffX * scale);
		}
		frameRect.set(xMin, frameRect.top, frameRect.right, frameRect.bottom);
		clampVertical(frameRect, diffX, 0, viewHeight);
		updateFramePath(); 
	}
	
	private void setFrameRight(float xMax) { 
		xMax = Math.max(Math.min(viewWidth, xMax), frameRect.left + minSelection);
		float diffX = (xMax - frameRect.left) / scale;
		if (diffX > viewHeight) {			
			diffX = viewHeight;
			xMax = frameRect.left + (diffX * scale);
		}
		frameRect.set(frameRect.left, frameRect.top, xMax, frameRect.bottom);
		clampVertical(frameRect, diffX, 0, viewHeight);
		updateFramePath(); 
	}
	
	private void setFrameTop(float yMin) { 
		yMin = Math.min(Math.max(0, yMin), frameRect.bottom - minSelection);
		float diffY = (frameRect.bottom - yMin) * scale;
		if (diffY > viewWidth) {
			diffY = viewWidth;
			yMin = frameRect.bottom - (diffY / scale);
		}
		frameRect.set(frameRect.left, yMin, frameRect.right, frameRect.bottom);
		clampHorizontal(frameRect, diffY, 0, viewWidth);
		updateFramePath(); 
	}
	
	/**
	 * OK, we've scaled the image and need to recalculate displayRect
	 * @param dScale
	 */
	private void rescaleDisplay(float dScale) {
		float policyEntryAspect = displayRect.width() / displayRect.height();
		float viewAspectRatio = (float)viewWidth / (float)viewHeight;
		
		float newWidth, newHeight, left, top;
		if (policyEntryAspect > viewAspectRatio) {
			//dScale in terms of height change
			float dHeight = (dScale * displayRect.height()) / viewHeight;
			//we're covering the width of the view and shrinking the height
			newHeight = Math.min(displayRect.height() + dHeight, viewHeight);
			newWidth = policyEntryAspect * newHeight;
		}
		else {
			//dScale in terms of width change
			float dWidth = (dScale * displayRect.width()) / viewWidth;
			//we're covering the height of the view and shrinking the width
			newWidth = Math.min(displayRect.width() + dWidth, viewWidth);
			newHeight = newWidth / policyEntryAspect;
		}
		left = (viewWidth - newWidth) / 2f;
		top = (viewHeight - newHeight) / 2f;
		displayRect.set(left, top, left + newWidth, top + newHeight);
	}
	
	/**
	 * Resize the sampled part of the image, but stop once it covers the whole
	 * bitmap in this orientation.
	 * @param percent
	 * @return false if the whole bitmap is already sampled and it should grow further
	 */
	private boolean zoomImage(float percent) {
		//try to increase image size by changing the rectangle
		//change is based on the size of the image in relation to screen, when we reset the rectangle
		if (hasMoreVerticalSpace()) {
			//width of image should not be more than actual width of bitmap
			if (imageRect.width() == bitmap.getWidth() && percent > 0) {
				//already at full expansion, and still want more
				return false;
			}
			// Positive percent widens the sampled area, which shows more of the bitmap. Each step
			// shrinks it to no less than a quarter of its current width and grows it to no more
			// than the bitmap width. The other axis follows the bitmap aspect in setImageWidth.
			float modVal = (percent * imageRect.width()) / (float)viewWidth;
			setImageWidth(Math.min(bitmap.getWidth(), Math.max(imageRect.width() + modVal, imageRect.width() / 4)));
		}
		else {
			//height of image should not be more than actual height of bitmap
			if (imageRect.height() == bitmap.getHeight() && percent > 0) {
				//already at full expansion, and still want more
				return false;
			}
			float modVal = (percent * imageRect.height()) / (float)viewHeight;
			setImageHeight(Math.min(bitmap.getHeight(), Math.max(imageRect.height() + modVal, imageRect.height() / 4)));
		}
		
		return true;
	}
	
	/**
	 * Set the height of the image rectangle, changing width to keep proper ratio
	 * @param height
	 */
	private void setImageHeight(float height) {
		float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
		clampVertical(imageRect, height, 0, bitmap.getHeight());
		//adjust width to maintain ratio
		float w = Math.min(bitmap.getWidth(), (int)(aspectRatio * height));
		clampHorizontal(imageRect, w, 0, bitmap.getWidth());		
		syncImageRect();
	}
	
	/**
	 * Set the imageRect's width, adjusting height to maintain the proper aspect
	 * @param width
	 */
	private void setImageWidth(float width) {
		float aspectRatio = (float)bitmap.getWidth() / (float)bitmap.getHeight();
		clampHorizontal(imageRect, width, 0, bitmap.getWidth());
		float h = Math.min(bitmap.getHeight(), (int)(width / aspectRatio));
		clampVertical(imageRect, h, 0, bitmap.getHeight());
		syncImageRect();
	}	
	
	private void computeDisplayRect() {
		//calculate displayRect from image rectangle and layout
		float imageRatio = imageRect.width() / imageRect.height();
		float layoutRatio = (float)viewWidth / (float)viewHeight;
		// The displayed image fills the view on one axis and keeps the image aspect. With
		// viewWidth 1000 and imageRatio 2, it is 500 high and centred.
		if (imageRatio > layoutRatio) {
			//want to reduce height and center vertically
			int height = (int)((float)viewWidth / imageRatio);
			int top = (viewHeight - height) / 2;
			displayRect.set(0, top, viewWidth, top + height);
		}
		else {
			//want to reduce width and center horizontally
			int width = (int)((float)viewHeight * imageRatio);
			int left = (viewWidth - width) / 2;
			displayRect.set(left, 0, left + width, viewHeight);
		}
		
		imageRectInt.set((int)imageRect.left, (int)imageRect.top, (int)imageRect.right, (int)imageRect.bottom);
	}
	
	@Override
	public boolean onGesture(GestureType type, float x, float y) {

		switch (type) {
			case DOWN:
				this.lastX = x;
				this.lastY = y;
				dragHandle = hitTest((int)x, (int)y);
				break;
			case MOVE:
				if (!pinching) {
					float dx, dy;
					switch (dragHandle) {
						case none:
							//move the image
							panImage(lastX - x, lastY - y);
							lastX = x;
							lastY = y;
							break;
						case left:
							setFrameLeft((int) x);
							break;
						case right:
							setFrameRight((int) x);
							break;
						case top:
							setFrameTop((int) y);
							break;
						case bottom:
							setFrameBottom((int) y);
							break;
						case fullRect:
							dx = x - lastX;
							dy = y - lastY;
							
							// If the move would push the frame past a view edge, the frame snaps
							// to that edge and the image pans instead.
							if (dx > 0) {
								if (frameRect.right + dx > viewWidth) {
									//the rectangle would leave the view, so pan the image
									//and make the rectangle touch the edge
									float adj = frameRect.right - viewWidth;
									panImage(dx + adj, 0);
									dx = -adj;
								}
							}
							else if (frameRect.left + dx < 0) {
								float adj = frameRect.left;
								panImage(dx + adj, 0);
								dx = -adj;
							}
							
							if (dy > 0) {
								if (frameRect.bottom + dy > viewHeight) {
									float adj = frameRect.bottom - viewHeight;
									panImage(0, dy + adj);
									dy = -adj;
								}
							}
							else if (frameRect.top + dy < 0) {
								float adj = frameRect.top;
								panImage(0, dy + adj);
								dy = -adj;
							}
							
							frameRect.offset(dx, dy);
							updateFramePath();
							lastX = x;
							lastY = y;
							break;
					}
					invalidate();
				}
				break;
			case UP:
			case CANCEL:
				dragHandle = DragHandle.none;
				pinching = false;
				break;
			case PINCH_START: 
				pinching = true;
				break;
			case PINCH_IN: 
			case PINCH_OUT:
				//x is percent zoomed
				//if we're max screen zoom, zoom the image until it's full-size
				if (displayRect.height() == viewHeight || displayRect.width() == viewWidth) {
					//try to increase image scale, but check we if we're already maxed out
					if (!zoomImage(x)) {
						//we're maxed out, so zoom out the screen instead
						rescaleDisplay(-x);
					}
				}
				else {
					//zoom the screen
					rescaleDisplay(-x);
				}
				invalidate();
				break;
		}

		return true;		
	}
	
	@Override
	public boolean shouldHandle(MotionEvent ev) {
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final Rect selectionRect = this.imageRectInt; 
		canvas.drawColor(0xFF0000FF);

		if (bitmap != null) {
			//draw the image	
			bitmapPaint.setAlpha(0xFF);
			canvas.drawBitmap(bitmap, selectionRect, displayRect, bitmapPaint);

			//mask everything outside the frame rectangle
			PathShape shape = new PathShape(clipPath, frameRect.width() + (peakSize * 2), frameRect.height() + (peakSize * 2));
			shape.resize(frameRect.width() + (peakSize * 2), frameRect.height() + (peakSize * 2));
			shape.draw(canvas, fillPaint);
			
			//put a border in
			strokePaint.setColor(0xFF444444);
			strokePaint.setAlpha(0x8C);
			// frameRect is shared state, so the -2 inset for the outer border must be undone
			// before the inner border and the arrows are drawn.
			frameRect.inset(-2, -2);
			canvas.drawRect(frameRect, strokePaint);
			frameRect.inset(2, 2);
			strokePaint.setColor(0xFFFFFFFF);
			strokePaint.setAlpha(0x8C);
			canvas.drawRect(frameRect, strokePaint);
			frameDrawer.drawArrowsAround(canvas, frameRect, 1f);
		}
 		
		overlay.scheduleIfNeeded();
		
		super.onDraw(canvas);
	}

	@Override
	protected void onFinishInflate() {
		Activity activity = ((Activity) getContext());
		frameDrawer = FormRenderer.getInstance();
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(0xFF000000);
		fillPaint.setAlpha(0x8C);

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(2);

		new GestureController(this);
		
		Resources res = activity.getResources();
		minSelection = res.getDimensionPixelSize(DimenIds.sizepic_minselection);
		peakSize = res.getDimension(DimenIds.peak_size);
		overlay = new ViewAnimator(this);
		super.onFinishInflate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		viewWidth = right - left;
		viewHeight = bottom - top;
		
		//if we have a bitmap, then the height/width of the selected region is now changing, since layout changed.
		if (bitmap != null) initFrame();
		super.onLayout(changed, left, top, right, bottom);
	}
	
	/**
	 * User picked a new background, get rid of currently held background placeholders
	 * @param b the image coming in
	 * @param f the file the image was loaded from
	 * @param rotate rotation of the image in degrees
	 */
	public void setBackground(Bitmap b, File f, int rotate) {
		file = f;
		// The previous bitmap is recycled before being replaced, and callers must not use it
		// afterwards.
		if (bitmap != null) bitmap.recycle();
		bitmap = b;
		
		//initialize the selected region
		if (b != null) initFrame();
		rotation = rotate;
		invalidate();
	}
	
	/**
	 * Save the currently selected portion of this background to the phone
	 * so we can display it.  We assume the bitmap is loaded into memory
	 */
	public void saveBackground() {
		// fileName is captured now, so a later setSizing does not change where this save writes.
		SaveTask saveTask = new SaveTask(fileName);
		saveTask.execute();
	}
	
	public void setSizing(float sampleDiff, String name, float aspect) {
		scale = sampleDiff;
		fileName = name;
		aspectRatio = aspect;
	}
	
	private class SaveTask extends AsyncTask<Void, Void, SaveResult> {
		ProgressDialog progressDialog;
		private String fileName;
		
		SaveTask(String tmp) {
			fileName = tmp;
		}
		
		@Override
		protected SaveResult doInBackground(Void... nothing) {
			try {
				//figure out the proper rect
				updateVisibleRect();
				
				BitmapRegionDecoder decoder;
				
				//need to get the full image (unsampled) so I can 
				//figure out which portion corresponds to the visible rect
				decoder = BitmapRegionDecoder.newInstance(file.getCanonicalPath(), false);				
				
				float visibleScale;
				// A 90 or 270 rotation swaps axes, so the loaded width matches the file height. A
				// 750 wide bitmap from a 4000x3000 file turned 90 gives 750/3000 = 0.25.
				if (rotation == 90 || rotation == 270) {
					visibleScale = (float)bitmap.getWidth() / decoder.getHeight();
				}
				else {
					visibleScale = (float)bitmap.getWidth() / decoder.getWidth();
				}
				
				//now get the decoded region from that portion of the bitmap, as big as possible
				Rect r = toBitmapRect(decoder.getWidth(), decoder.getHeight(), visibleScale);			
				Bitmap newBitmap = decoder.decodeRegion(r, null);		
				decoder.recycle();
				
				if (rotation != 0) {
					newBitmap = ImageUtils.rotateBitmap(rotation, newBitmap);
				}
				
				//now store the picture on the phone
				try (FileOutputStream out = getContext().openFileOutput(fileName, Activity.MODE_PRIVATE)) {
					if (!newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) return SaveResult.fileError;
				}
				newBitmap.recycle();
				return SaveResult.ok;
			}
			catch (FileNotFoundException fnfe) {
				return SaveResult.fileError;
			}
			catch (IOException ioe) {
				return SaveResult.fileError;				
			}
			catch(OutOfMemoryError oom) {
				return SaveResult.outOfMemory;
			}
		}	
		
		@Override
		protected void onPostExecute(SaveResult res) {
			progressDialog.cancel();
			switch (res) {
				case ok:
					// After a successful save the preview bitmap is released and set to null, so
					// onDraw shows only the blue background until setBackground is called again.
					bitmap.recycle();
					bitmap = null;
					//activity callback
					((SizePictureAct)getContext()).onBackgroundSaved(fileName);
					break;
				case fileError:
					Toast.makeText(getContext(), "Unable to save new background to file", Toast.LENGTH_SHORT).show();
					break;
				case outOfMemory:
					Toast.makeText(getContext(), "Unable to allocate memory for new background", Toast.LENGTH_SHORT).show();
					break;
				case unknown:
					Toast.makeText(getContext(), "Unable to save new background", Toast.LENGTH_SHORT).show();
					break;
			}
		}
		
		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(getContext(), "Saving Image", getResources().getString(ResourceIds.pleaseWait), true);
		}
	}
	
}
