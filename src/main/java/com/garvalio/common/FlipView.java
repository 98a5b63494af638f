/*
 * Draws a wheel of text items on a drum and lets the user spin it by dragging or flinging.
 * onGesture changes scrollOffset directly or starts ViewAnimator animations, whose scrollListener
 * writes each value back. onDraw turns scrollOffset plus offsetRemainder into a selected index and
 * a leftover angle, then draws eleven rows from the outside in. An ItemAdapter supplies the items
 * and their circular order, and onSettled reports a changed selection when an animation ends.
 * onFinishInflate must run before measuring, and setAdapter before the first draw.
 */
package com.garvalio.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;

import java.util.ArrayList;

public class FlipView extends View implements GestureController.GestureListener {

	private NinePatchDrawable flipperDrawable;
	private NinePatchDrawable edgeDrawable;
	private int itemHeight;
	private Rect bounds = new Rect();
	private Camera camera = new Camera();
	private Matrix matrix = new Matrix();

	private Paint strokePaint;
	private Paint shadowPaint;
	private Paint textPaint;

	private ItemAdapter adapter;
	private ViewAnimator scroller;

	private int selectedIndex;
	/**
	 * Whole-item angles that onDraw has moved into selectedIndex; only ever changed by itemAngle
	 * steps or reset to 0, so it stays a multiple of itemAngle.
	 */
	private float offsetRemainder;
	/**
	 * Rotation in degrees from dragging and animation; it may run past one item, and onDraw
	 * carries the excess into selectedIndex.
	 */
	private float scrollOffset;
	/**
	 * Index last reported to changeListener, so onSettled stays quiet when an animation ends on
	 * the same item.
	 */
	private int lastNotifiedIndex = -1;

	private int centerX, centerY;

	/**
	 * Negative as computed in onFinishInflate; used as a z offset in drawItem and for the
	 * preferred height.
	 */
	private int radius;
	private int margin;
	private int widthLimit;

	private int slotCount = 20;
	private int itemCount = 20;
	/**
	 * 360 / 20 is integer division, giving 18 degrees per item.
	 */
	private float itemAngle = 360 / 20;
	private float stepAngle = 360 / 20;
	OnClickListener changeListener;
	ItemClickListener itemClickListener;

	public FlipView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet);
	}

	/**
	 * fractionalPart gives the part of an item in scrollOffset, folded into -0.5..0.5, and its
	 * negated angle is passed as the change. Offset 25 gives 0.389 and a change of -7, landing on
	 * 18; offset 30 gives 0.667, folded to -0.333, a change of +6, landing on 36.
	 */
	private void snapToNearest()
	{
		float offset = this.fractionalPart(this.scrollOffset);
		if (Math.abs(offset) > 0.5f)
		{
			if (offset < 0)
				offset += 1f;
			else
				offset -= 1f;
		}
		offset = -offset * itemAngle;
		scroller.addTwoValueAnimationWithEnd(this.scrollOffset, offset, 300, ViewAnimator.Interpolation.DECELERATE, scrollListener, onSettled);
		invalidate();
	}

	private void drawItem(Canvas canvas, int itemIndex, float angle)
	{
		int cx, cy;
		// The matching restores at the end undo this row's transforms, so rows do not compound.
		canvas.save();
		camera.save();

		cx = this.centerX;
		cy = -this.centerY;

		// Moves the origin to the view centre, with y negated for the camera's axis.
		camera.translate(cx, cy, 0);
		camera.getMatrix(matrix);
		canvas.concat(matrix);
		camera.restore();

		cx = 0;
		cy = 0;

		camera.save();

		// Pushing out along z, rotating about x and pulling back swings the row on the drum
		// instead of about its own centre line.
		camera.translate(cx, cy, -this.radius);
		camera.rotateX(angle);
		camera.translate(-cx, -cy, this.radius);

		camera.getMatrix(matrix);
		canvas.concat(matrix);

		flipperDrawable.draw(canvas);

		adapter.drawItem(canvas, itemIndex, this.getWidth() - this.margin, this.textPaint);

		// Alpha is twice the tilt: 0 at the front, 180 at 90 degrees, at most 198 for the 99
		// degrees onDraw can reach.
		shadowPaint.setAlpha(Math.abs((int)angle) << 1);
		canvas.drawRect(this.bounds, shadowPaint);
		camera.restore();
		canvas.restore();
	}
	
	private int nextIndex(int currentIndex)
	{
		return adapter.nextIndex(currentIndex);
	}
	
	private int previousIndex(int currentIndex)
	{
		return adapter.previousIndex(currentIndex);
	}
	
	/**
	 * Truncates toward zero, so the result keeps the sign of value: 25 gives 0.389, -25 gives
	 * -0.389.
	 */
	private float fractionalPart(float value)
	{
		float result = value / itemAngle;
		return result - (int)result;
	}
	
	/**
	 * Velocity 900 from offset 0 gives 450 ms and a change of -60; -3.333 items lose -0.333, so
	 * the change becomes -54, exactly three items.
	 */
	private void fling(float velocity)
	{
		float frac;
		int millis = (int)Math.abs(velocity / 2);
		float diff = -velocity / 15;
		
		frac = diff + this.scrollOffset;
		diff -= fractionalPart(frac) * itemAngle;
		scroller.addTwoValueAnimationWithEnd(this.scrollOffset, diff, millis, ViewAnimator.Interpolation.BOUNCE, this.scrollListener, onSettled);
		invalidate();
	}

	@Override
	public boolean onGesture(GestureController.GestureType type, float x, float y)
	{
		switch (type)
		{
		case SCROLL_UP:
		case SCROLL_DOWN:
			this.scrollOffset += (y / 4);
			invalidate();
			return true;
		case DOWN:
			// The sum, and so the drawn angle, is unchanged; clearing stops a running snap or
			// fling under the finger.
			scrollOffset += offsetRemainder;
			offsetRemainder = 0;
			scroller.clearAll();
			return true;
		case UP:
		case CANCEL:
			// A running animation is left to finish rather than replaced by a snap.
			if (!scroller.hasAnimations())
				snapToNearest();
			return true;
		case THROW_UP:
		case THROW_DOWN:
			scroller.clearAll();
			this.fling(y);
			return true;
		case SINGLETAP:
			// Only taps within one itemHeight of the vertical centre count; others fall through to
			// return false.
			if (y > centerY - itemHeight && y < centerY + itemHeight && itemClickListener != null)
			{
				itemClickListener.onItemClick(this, x, y);
				return true;
			}
			break;
		default:
			break;
		}

		return false;
	}

	public int getMaxWidth()
	{
		return widthLimit - margin;
	}

	public int getSelected()
	{
		return selectedIndex;
	}

	public Object getSelectedObject()
	{
		return adapter.getItem(selectedIndex);
	}

	/**
	 * FlipView is typically created from XML, and this method sets up the dynamic portions
	 * of the control
	 * @param newAdapter - the ItemAdapter instance
	 * @param initialValueIndex - the index of the selected item
	 * @param desiredWidth - the proposed width for the control
	 */
	public void setAdapter(ItemAdapter newAdapter, int initialValueIndex, int desiredWidth)
	{
		adapter = newAdapter;
		selectedIndex = initialValueIndex;
		lastNotifiedIndex = initialValueIndex;
		// margin comes from onFinishInflate, so this should follow inflation; onMeasure uses
		// widthLimit as the preferred width.
		widthLimit = this.margin + desiredWidth;
	}

	public int measureItemWidth(String text)
	{
		return (int)this.textPaint.measureText(text);
	}

	/**
	 * Walks from index 0 via nextIndex until it returns to 0, so a 3-item StringArrayAdapter
	 * measures 0, 1, 2; index 0 is read first, so at least one item is needed.
	 */
	public int maxItemWidth(ItemAdapter itemAdapter)
	{
		int largestWidth = 0;
		int indx = 0;
		int textWidth;
		String itemText;
		do
		{
			itemText = itemAdapter.getItemText(indx);
			textWidth = measureItemWidth(itemText);
			largestWidth = Math.max(largestWidth, textWidth);
			indx = itemAdapter.nextIndex(indx);
		} while (indx != 0);
		return largestWidth;
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int currentIndexAbove;
		int currentIndexBelow;
		float angle;

		// Keeps the angle within -9..9 degrees, moving selectedIndex one item per 18: offset 25
		// moves to the next item, remainder -18, angle 7.
		angle = scrollOffset + offsetRemainder;
		while (angle > itemAngle / 2)
		{
			selectedIndex = nextIndex(selectedIndex);
			angle = scrollOffset + (offsetRemainder -= itemAngle);
		}
		while (angle < -itemAngle / 2)
		{
			selectedIndex = previousIndex(selectedIndex);
			angle = scrollOffset + (offsetRemainder += itemAngle);
		}
		currentIndexAbove = currentIndexBelow = selectedIndex;
		// 90 / 18 gives 5 rows out each way, the top and bottom of the drum.
		for (int i = 0; i < 90 / itemAngle; i++)
		{
			currentIndexAbove = previousIndex(currentIndexAbove);
			currentIndexBelow = nextIndex(currentIndexBelow);
		}
		// i takes 90, 72, 54, 36, 18, stepping both indices inward, so nearer rows paint over
		// farther ones and the selected row goes last.
		for (float i = 90; i > 0; i -= stepAngle)
		{
			drawItem(canvas, currentIndexAbove, angle + i);
			drawItem(canvas, currentIndexBelow, angle - i);
			currentIndexAbove = nextIndex(currentIndexAbove);
			currentIndexBelow = previousIndex(currentIndexBelow);
		}
	
		drawItem(canvas, selectedIndex, angle);
		edgeDrawable.draw(canvas);
		//now we have to schedule updating
		scroller.scheduleIfNeeded();
		super.onDraw(canvas);
	}

	@Override
	protected void onFinishInflate()
	{
		int height;
		// Flag 1 is Paint.ANTI_ALIAS_FLAG.
		this.textPaint = new Paint(1);


		DisplayMetrics metrics = new DisplayMetrics();
		// The context must be an Activity for this cast; text size is 20 dp in pixels, 40 at
		// density 2.
		Activity activity = (Activity)this.getContext();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float textSize = metrics.density * 20f;
		this.textPaint.setTextSize(textSize);
		this.textPaint.setColor(Color.BLACK);
		this.textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		this.strokePaint = new Paint(1);
		strokePaint.setColor(Color.BLACK);
		strokePaint.setStyle(Paint.Style.STROKE);
		this.shadowPaint = new Paint();
		shadowPaint.setColor(Color.BLACK);
		shadowPaint.setStyle(Paint.Style.FILL);
		Resources resources = this.getContext().getResources();
		flipperDrawable = (NinePatchDrawable)resources.getDrawable(DrawableIds.flipper);
		edgeDrawable = (NinePatchDrawable)resources.getDrawable(DrawableIds.flipperedge);
		itemHeight = height = flipperDrawable.getIntrinsicHeight();
		// Treats itemCount rows as the circumference, r = n*h/(2*pi), negated: height 60 gives
		// -190.
		this.radius = (int)(-this.itemCount * height / (2 * Math.PI));
		new GestureController(this);

		margin = resources.getDimensionPixelSize(DimenIds.flip_view_margin);

		scroller = new ViewAnimator(this);
		super.onFinishInflate();
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int width = SailUtils.resolveSize(widthSpec, this.widthLimit);
		// Positive because radius is negative: -190 gives 266.
		int maxHeight = (int)(-1.40f * (float)this.radius);
		int height = SailUtils.resolveSize(heightSpec, maxHeight);
		Rect temp = new Rect();
		edgeDrawable.getPadding(temp);
		// Rows are centred in the width left of the edge drawable's right padding.
		int maxWidth = width - temp.right;

		this.centerX = maxWidth / 2;
		this.centerY = height / 2;
		// drawItem draws about the view centre, so the flipper spans the width and one itemHeight
		// around 0.
		bounds.set(-centerX, -itemHeight / 2, centerX, itemHeight / 2);
		flipperDrawable.setBounds(this.bounds);
		temp.set(0, 0, width, height);
		edgeDrawable.setBounds(temp);
		this.setMeasuredDimension(width, height);
	}

	private Runnable onSettled = new Runnable()
	{
		@Override
		public void run()
		{
			// Passed to the scroller with each snap and fling.
			if (changeListener != null && lastNotifiedIndex != selectedIndex)
			{
				lastNotifiedIndex = selectedIndex;
				changeListener.onClick(FlipView.this);
			}
		}
	};

	//this is called as the scroller animates the scroll offset
	private ViewAnimator.FloatCallback scrollListener = new ViewAnimator.FloatCallback() {

		@Override
		public void onFloat(float value)
		{
			// Only stores the value; the next onDraw applies it.
			scrollOffset = value;
		}};

	public void setOnItemChangeListener(OnClickListener listener)
	{
		this.changeListener = listener;
	}

	public void setOnItemClickListener(ItemClickListener listener)
	{
		itemClickListener = listener;
	}

	
	/**
	 * Supplies the items shown by a FlipView and draws them
	 */
	public abstract static class ItemAdapter {
		public abstract int previousIndex(int currentIndex);
		public abstract int nextIndex(int currentIndex);
		public abstract String getItemText(int itemIndex);
		public abstract Object getItem(int itemIndex);
		
		/**
		 * Centres the text on the origin; the baseline is -fontSpacing/2 - ascent, so spacing 46
		 * and ascent -37 give 14.
		 */
		public void drawItem(Canvas canvas, int itemIndex, int x, Paint paint) {
			String text = this.getItemText(itemIndex);
			int realBaseline = (int)paint.ascent();
			int paddingAboveText = (int)-paint.getFontSpacing() / 2;
			canvas.drawText(text, -(int)paint.measureText(text) / 2, paddingAboveText - realBaseline, paint);			
		}
	}
	
	/**
	 * A simple ItemAdapter implementation backed by an array of Strings
	 */
	public static class StringArrayAdapter extends ItemAdapter {
		String[] items;
		
		public StringArrayAdapter(String[] values) {
			items = values;
		}
		
		/**
		 * Wraps the last index to 0 and previousIndex wraps 0 to the last, so the wheel cycles
		 * endlessly.
		 */
		@Override
		public int nextIndex(int currentIndex) {
			int newIndex = currentIndex + 1;
			if (newIndex == items.length)
				newIndex = 0;
			return newIndex;
		}

		@Override
		public int previousIndex(int currentIndex) {
			int newIndex = currentIndex - 1;
			if (newIndex < 0)
				newIndex = items.length - 1;
			return newIndex;
		}
		@Override
		 public String getItemText(int itemIndex) {
			 return items[itemIndex];
		 }

		@Override
		public Object getItem(int itemIndex) {
			return items[itemIndex];
		}
	}

	/**
	 * A simple ItemAdapter implementation backed by an ArrayList of Strings
	 */
	public static class StringListAdapter extends ItemAdapter {
		ArrayList<String> items;
		
		public StringListAdapter(ArrayList<String> values) {
			items = values;
		}
		
		/**
		 * Same wrapping as StringArrayAdapter, using the list's current size.
		 */
		@Override
		public int nextIndex(int currentIndex) {
			int newIndex = currentIndex + 1;
			if (newIndex == items.size())
				newIndex = 0;
			return newIndex;
		}

		@Override
		public int previousIndex(int currentIndex) {
			int newIndex = currentIndex - 1;
			if (newIndex < 0)
				newIndex = items.size() - 1;
			return newIndex;
		}
		@Override
		 public String getItemText(int itemIndex) {
			 return items.get(itemIndex);
		 }

		@Override
		public Object getItem(int itemIndex) {
			return items.get(itemIndex);
		}
	}
	
	public static interface ItemClickListener {
		public abstract void onItemClick(FlipView view, float x, float y);
	}

	@Override
	public boolean shouldHandle(MotionEvent e)
	{
		return true;
	}
}
