package com.garvalio.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;
import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.common.ViewAnimator;
import com.garvalio.report.AggregateType;
import com.garvalio.report.ReportColumn;
import com.garvalio.report.ReportColumn.Placement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/** 
 * Class that encapsulates a single section (fixed left/fixed right/floating) of a row
 * Controls all animations for scrolling
 * 
 * Content Coordinates - pertain to content of this item starting at zero
 * Screen Coordinates  - pertain to client coordinates as drawn on screen
 * 
 * Horizontal Scrolls:
 * 
 * The scroll offset between content and the viewport is given by
 * the scroll offset.
 */
public class RowSection {
	private final ReportColumn.Placement layoutMode;
	private final FormRenderer styles;
	private final int textBaseline;
	private final Paint textPaint;
	private final Paint linePaint;
	private final int subtotalColor;
	private final int subtotalTitleColor;
	private final int footerTitleColor;
	private final int footerColor;
	private final float strokeWidth;
	private final int greyColor;
	
	/** Content start position in content coordinates, not adjusted for scroll */
	private int contentStart;
	/** End of the content, inside this item */
	private int contentEnd;
	/** Saved content start for animation */
	private int savedStart;
	/** Right edge of saved range */
	private int savedEnd;
	
	/** Scroll offset between content and viewport */
	private int scrollOffset;
	/** Space beyond content to allow scrolling */
	private int extraScroll;

	/** Saved scroll offset for layout */
	private int savedScrollOffset;
	
	/**
	 * List order is both the draw order and the order used by getContentWidth, so it must match
	 * the left-to-right layout.
	 */
	private ArrayList<ListTabView> items = new ArrayList<ListTabView>(); 
	private GradientDrawable shadowDrawable;
	private Rect clipRect = new Rect();
	
	private static Comparator<ListTabView> ordinaryComparator = new Comparator<ListTabView>() {
		public int compare(ListTabView lhs, ListTabView rhs) {
			// Editable items always come first. The rest are ordered by getMaxWidth, ascending.
			if(lhs.isEditable() != rhs.isEditable()) {//always put the editable field at left
				return lhs.isEditable() ? -1 : 1;
			}
			return lhs.getMaxWidth() - rhs.getMaxWidth();
		}};
		
	private static Comparator<ListTabView> floatingComparator = new Comparator<ListTabView>() {
		public int compare(ListTabView lhs, ListTabView rhs) {
			return lhs.getSortIndex() - rhs.getSortIndex();
		}};
		
	private final Drawable normalRowDrawable;
	private final Drawable pressedRowDrawable;
	
	public RowSection(Context context, ReportColumn.Placement layout) {
		layoutMode = layout;
		styles = FormRenderer.getInstance();
		textBaseline = styles.getLineGap();
		textPaint = styles.getBoldRowDataPaint();
		linePaint = styles.getThickLinePaint();
		Resources resources = context.getResources();
		subtotalColor = resources.getColor(ColorIds.subtotal);
		subtotalTitleColor = resources.getColor(ColorIds.subtotalTitleBkg);
		footerTitleColor = resources.getColor(ColorIds.footerTitleBkg);
		footerColor = resources.getColor(ColorIds.footerBkg);
		strokeWidth = linePaint.getStrokeWidth();
		greyColor = resources.getColor(ColorIds.grey);
		extraScroll = resources.getDimensionPixelSize(DimenIds.extraScroll);	
		
		normalRowDrawable = resources.getDrawable(DrawableIds.row_normal);
		pressedRowDrawable = resources.getDrawable(DrawableIds.row_pressed);
		
	}

	/** Animates the content start from its saved position */
	private void animateStart(final HorzScrollListView listView) {
		// The saved start is restored before animating, so the animation runs from the old
		// position by delta to the new one. For example, saved 100 and new 160 give delta 60;
		// contentStart goes back to 100 and the callback moves it toward 160 over a duration of
		// 300.
		final int delta = contentStart - this.savedStart;
		if(delta != 0) {
			contentStart -= delta;
			listView.getMovingAnimation().addIndexAnimation(contentStart, delta, 300, 
					new ViewAnimator.IntCallback() {
						public void onInt(int value) {
							contentStart = value;
						}
					});
		}
	}

	private void animateEnd(final HorzScrollListView listView) {
		// Same pattern as animateStart: contentEnd is reset to savedEnd, then animated by delta
		// back to the new end.
		final int delta = contentEnd - savedEnd;
		if(delta != 0) {
			contentEnd -= delta;
			listView.getMovingAnimation().addIndexAnimation(contentEnd, delta, 300, 
					new ViewAnimator.IntCallback() {
						public void onInt(int value) {
							contentEnd = value;
						}
					});
		}
	}
	
	private void animateScroll(final HorzScrollListView listView) {
		// Unlike start and end, each step goes through setScrollOffset, so every value is clamped
		// to the scroll range and the items are laid out again.
		final int delta = (scrollOffset - this.savedScrollOffset);
		if(delta != 0) {
			// This sets the field directly, without applyScroll, so the items stay at their old
			// cells until the first animation step.
			scrollOffset -= delta;
			listView.getMovingAnimation().addIndexAnimation(scrollOffset, delta, 300, 
					new ViewAnimator.IntCallback() {
						public void onInt(int value) {
							setScrollOffset(value);
						}
					});
		}
	}
	
	/** Sorts the items in the order used for the given placement */
	public static void sortByMode(Placement layoutMode, ArrayList<ListTabView> items) {
		if(layoutMode == Placement.FLOATING) {
			Collections.sort(items, floatingComparator);
		}
		else {
			Collections.sort(items, ordinaryComparator);
		}		
	}

	/**
	 * Top and bottom of the highlight gradient. The first colour is also used as the flat
	 * highlight tint on cells.
	 */
	public static final int [] shadowColors = {
		Color.rgb(182, 222, 239),
		Color.rgb(109, 164, 193)
	};

	
	/** Draws the highlight shadow and the edges of one item
	 * 
	 * @param canvas
	 * @param highlightCounter
	 * @param rowTop - top of zone where drawn
	 * @param rowBottom - bottom of zone (exclusive)
	 * @param linePaint
	 * @param focusEndEdge edge returned for an item that is not pinned
	 * @param view
	 * @return edge for following sections
	 */
	private int drawRowEdges(final									
			Canvas canvas, ViewAnimator.CounterAnimation highlightCounter,
			int rowTop, int rowBottom,
			final Paint linePaint, int focusEndEdge, final ListTabView view) {
		// Left and right edges of the item in screen coordinates after the scroll offset is
		// applied.
		int vClipLeft = view.getOffsetXFor(scrollOffset);
		int vClipRight = view.getRightXFor(scrollOffset);
		
		if(view.isHighlighted()) {
			// Step 1 - do shadow
			if(highlightCounter.isAboveZero()) {
				// While the counter runs, its count is stored on the item and also used as the
				// shadow alpha, so the highlight fades as the count falls.
				view.setOrderValue(highlightCounter.getCount());
				if(rowTop < rowBottom) {
					if(shadowDrawable == null) {
						shadowDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);   						
					}						
					shadowDrawable.setBounds(vClipLeft, rowTop, vClipRight, rowBottom);
					shadowDrawable.setAlpha(highlightCounter.getCount());
					shadowDrawable.draw(canvas);
				}
			}
			else {
				// Once the counter reaches zero the highlight is cleared, so later passes stop
				// drawing this item last.
				view.setHighlighted(false); // deactivate after animation
			}
		}
		
		// Step 2 - draw lines
		canvas.drawLine(vClipLeft, 0, vClipLeft, rowBottom, linePaint);
		// The return value depends on this branch. A pinned item returns its trailing edge: the
		// right edge, or the left edge in FIXED_RIGHT. Any other item returns focusEndEdge
		// unchanged.
		if(view.isPinned()) {
			// leading edge only
			vClipLeft = (layoutMode != Placement.FIXED_RIGHT)? vClipRight:vClipLeft;
		}
		else {
			canvas.drawLine(vClipRight, 0, vClipRight, rowBottom, linePaint);
			vClipLeft = focusEndEdge;
		}
		return vClipLeft;
	}
	
	/** Draw row bject according to the current type */
	private void drawFooterCell(Canvas canvas, RowAggregator.AggregateMode mode, AggregateType footer, ListTabView rowItem, RowViewItem item, int clipLeft, int clipRight, int rowHeight) {
		int drawStart = rowItem.getOffsetXFor(this.scrollOffset);
		int drawEnd = rowItem.getRightXFor(this.scrollOffset);
		
		// Half-open overlap test. A cell that only touches the clip edge is skipped.
		if(drawStart < clipRight && drawEnd > clipLeft) {
			// draw the background
			if(mode == RowAggregator.AggregateMode.MODE_TOTAL) {
				styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, footerColor, 255);
			}
			else {
				styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, subtotalColor, 255);					
			}
			if(rowItem.isHighlighted()) {
				styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, 
						shadowColors[0], rowItem.getOrder());
			}
			// draw the edges
			canvas.drawLine(drawStart, 0, drawEnd, 0, styles.getGrayStrokePaint());
			canvas.drawLine(drawStart, 0, drawStart, rowHeight, styles.getGrayStrokePaint());
			canvas.drawLine(drawEnd, 0, drawEnd, rowHeight, styles.getGrayStrokePaint());
			
			// only draw the text and lines if there is text to draw
			if(!TextUtils.isEmpty(item.getLabel())) {
				int yText = textBaseline;
				// A total footer gets an underline inset 10 on each side, doubled in MODE_TOTAL,
				// and the text moves below it. With stroke 2: lines at 2 and 5, text at 8. With a
				// single line the text is at 5.
				if((footer != null) && (footer == AggregateType.TOTAL)) {
					int yLine = (int)strokeWidth;
					// Only the local end changes, after the background and edges have already been
					// drawn full width.
					drawEnd -= 10;
					int clippedStart = drawStart + 10;
					canvas.drawLine(
							clippedStart, yLine, 
							drawEnd, yLine, linePaint);
					if(mode == RowAggregator.AggregateMode.MODE_TOTAL) {
						yLine += strokeWidth * 1.5;
						canvas.drawLine(
								clippedStart, yLine, 
								drawEnd, yLine, linePaint);
					}
					yText = (int)(yLine + strokeWidth * 1.5);
				}
	
				item.drawText(canvas, drawStart + 10, yText, rowItem.getMeasuredWidth(), this.textPaint);
			}
		}
	}
	void insertAfter(ListTabView prevView, ListTabView newView) {
		int index = this.items.indexOf(prevView);
		// When prevView is not in the list (index -1), the new view is appended at the end.
		if(index >= 0 && index < items.size()) {
			this.items.add(index + 1, newView);
		}
		else {
			this.items.add(newView);
		}
		reindexItems();
	}
	
	public void applyScroll() {
		for(ListTabView item : items) {
			item.layoutCell(scrollOffset);
		}		
	}

	void reindexItems() {
		int i = 0;
		for(ListTabView item : items) {
			// Each item receives its position in the current list order, starting at 0.
			item.setSize(i);
			++i;
		}
	}
	public void saveState() {
		if(!items.isEmpty()) {
			// Skipped for an empty section, so the previously saved values remain. animateItems
			// also does nothing when empty.
			savedStart = contentStart;
			savedEnd = contentEnd;
			savedScrollOffset = scrollOffset;
			for(ListTabView view : items) {
				view.setPendingOffset(scrollOffset);
			}
		}
	}
	public void setContentStart(int startX) {
		contentStart = startX;
		for(ListTabView item : items) {
			item.setBaseOffset(startX);
		}
	}
	/**
	 * @param endX content coordinate of end of content
	 */
	public void setContentEnd(int endX) {
		contentEnd = endX;
	}
	/**
	 * 
	 * @param offset0
	 * @return  true if changed
	 */
	public boolean setScrollOffset(int offset0) {
		// Clamped to [0, range]. When the content fits, the range is negative and the offset
		// becomes 0. For example, width 500, extraScroll 40 and visible 300 give a range of 240.
		int offset = Math.max(0, Math.min(offset0, getScrollRange()));
		if(scrollOffset != offset) {
			scrollOffset = offset;
			applyScroll();
			return true;
		}
		return false;
		
	}
	public void sortItems() {
		if(layoutMode == Placement.FLOATING) {
			Collections.sort(items, floatingComparator);
		}
		else {
			Collections.sort(items, ordinaryComparator);
		}				
	}
	public int layoutItems() {
		sortItems();
		
		int curr = 0;
		for(ListTabView item : items) {
			// Each call returns the next free offset, so the result is the end of the last item.
			curr = item.setOffset(curr);
		}
		return curr;
	}
	
	/** Layout items and set initial target left edge for animation */
	public int layoutScrolled(HorzScrollListView listView, ViewAnimator animator) {
		sortItems();
		
		int curr = 0;
		for(ListTabView item : items) {
			curr = item.onScrollStep(curr, listView, animator);
		}
		return curr;		
	}
	
	/** Lays out all items except the changed one, leaving room for the changed item
	 * before the first item it does not collide with in the given direction
	 */
	public void relayoutExcept(HorzScrollListView listView, ViewAnimator animator, ListTabView changed, int direction) {
		// Items are laid out in order. A gap of the changed item's full width is inserted before
		// the first item that does not collide with it. If every item collides, no gap is left.
		// The changed item itself is never placed here.
		boolean passedChanged = false;
		int right = 0;
		for(ListTabView item : items) {
			if(item != changed) {
				if(!passedChanged) {
					// check if we have reached it
					if(!item.collidesWith(changed, direction > 0)) {
						// sliding right
						right += changed.getTotalWidth();
						passedChanged = true;
					}
				}
				right = item.onScrollStep(right, listView, animator);
			}
		}
	}
	
	/** Add wrapper item to the list */
	public void add(ListTabView item) {
		items.add(item);
	}
	
	/** Starts the scrolling animations of the section and its items */
	public int animateItems(HorzScrollListView listView, Runnable endCallback) {
		int maxEnd = 0;
		if(!items.isEmpty()) {
			// A fixed-left section keeps its start and a fixed-right section keeps its end. Only
			// the free edge animates.
			if(layoutMode != Placement.FIXED_LEFT) {
				animateStart(listView);
			}
			if(layoutMode != Placement.FIXED_RIGHT) {
				animateEnd(listView);
			}
			if(savedScrollOffset != scrollOffset) {
				animateScroll(listView);
			}
			for(ListTabView item : items) {
				// Dirty items jump straight to their cell. Only clean items animate, and only
				// their results are summed into the return value.
				if(item.isDirty()) {
					item.layoutCell(scrollOffset);
				}
				else {
					maxEnd += item.startMoveAnimation(listView, this, endCallback);
				}
			}
			
		}
		return maxEnd;
	}
	
	/** Brings all rows to the front, the highlighted one last */
	public void bringRowsToFront() {
		// Highlighted items are skipped in the loop and the last one is raised after the rest, so
		// it ends on top. Any earlier highlighted items are not raised.
		ListTabView pinned = null;
		for(ListTabView item : items) {
			if(item.isHighlighted()) {
				pinned = item;
			}
			else {
				item.getLayout().bringToFront();
			}
		}
		if(pinned != null) {
			pinned.getLayout().bringToFront();
		}
	}

	/** Brings the highlighted rows to the front */
	public void bringPinnedToFront() {
		for(ListTabView item : items) {
			if(item.isHighlighted()) {
				item.getLayout().bringToFront();
			}
		}
	}

	
	/**
	 * Only lowers an offset that is too large. With animate false, only the field changes and the
	 * items are not laid out again.
	 */
	public void clampScroll(boolean animate) {
		int range = Math.max(0, getScrollRange());
		if(scrollOffset > range) {
			if(animate) {
				setScrollOffset(range);
			}
			else {
				scrollOffset = range;
			}
		}	
	}
	public void clear() {
		items.clear();
	}
	
	/** Draws only the edges of one item */
	public void drawItemEdges(Canvas canvas, ListTabView rowItem,
			ViewAnimator.CounterAnimation highlightCounter, 
			int rowTop, int rowBottom) {
		// The returned edge is discarded and 0 is passed as the edge, so only the drawing matters
		// here.
		drawRowEdges(canvas, highlightCounter, 
				rowTop, rowBottom, styles.getGrayStrokePaint(), 
				0, rowItem);

	}
	
	/** Draws the edges of all columns, the highlighted one last
	 * 
	 * @return edge of set for following sections
	 */
	public int drawAllRows(Canvas canvas,
			ViewAnimator.CounterAnimation highlightCounter, 
			int rowTop, int rowBottom, int initialBestEdge) {

		canvas.save();
		canvas.clipRect(buildClipRect(rowBottom));
		
		int bestEdge = initialBestEdge;		

		ListTabView pinnedRow = null;
		
		Paint linePaint = styles.getGrayStrokePaint();
		
		// draw grey background lines
		for(ListTabView item : items) {
			if(item.isHighlighted()) {
				pinnedRow = item;
			}
			else {
				drawRowEdges(canvas, highlightCounter, rowTop, rowBottom, linePaint, /* best edge */0, item);
			}
		}
		// then draw pinned focus if we have one
		if(pinnedRow != null) {
			bestEdge = drawRowEdges(canvas, highlightCounter, rowTop, rowBottom, linePaint, bestEdge, pinnedRow);
		}

		drawFooterRowHelper(canvas, rowBottom);
		canvas.restore();
		return bestEdge;
	}

	private void drawFooterRowHelper(Canvas canvas, int rowBottom) {
		// Final drawing trick - end the items at the end of the region
		float xEnd = this.contentEnd - Math.round(linePaint.getStrokeWidth()) + 1;
		canvas.drawLine(xEnd, 0, xEnd, rowBottom, linePaint);
	}
	
	public void drawFooter(Canvas canvas,
			ListTabView view, RowView rowView, 
			int screenStart, int screenEnd) {
		
		int rowHeight = rowView.getHeight();
		boolean pressed = rowView.isPressed();
		RowAggregator.AggregateMode mode = rowView.getMode();
		AggregateType footer = rowView.getFooterType();
		RowViewItem item = rowView.getRow(view.getColumnId());
		if(item != null) {
			drawRowByType(canvas, mode, footer, view, item, screenStart, screenEnd, rowHeight);
		}
	
	}

	/** 
	 * draws the footer by passing requests down
	 * 
	 * @param canvas not translated
	 * @param rowView
	 * @param clipRight
	 */
	public void drawFooterRows(Canvas canvas, RowView rowView, int clipRight) {
		int rowHeight = rowView.getHeight();
		boolean pressed = rowView.isPressed();
		RowAggregator.AggregateMode mode = rowView.getMode();
		AggregateType footer = rowView.getFooterType();

		canvas.save();
		canvas.clipRect(buildClipRect(rowHeight));

		ListTabView focusItem = null; 
		int clipLeft = this.contentStart;
		
		for(ListTabView item : items) {
			
			if(item.isHighlighted()) {
				focusItem = item;
			}
			else {
				RowViewItem itemRow = rowView.getRow(item.getColumnId());
				if(itemRow != null) {
					drawRowByType(canvas, mode, footer, item, itemRow, clipLeft, clipRight, rowHeight);
				}
			}
		}
		if(focusItem != null) {
			RowViewItem itemRow = rowView.getRow(focusItem.getColumnId());
			if(itemRow != null) {
				drawRowByType(canvas, mode, footer, focusItem, itemRow, clipLeft, clipRight, rowHeight);
			}
		}
		drawFooterRowHelper(canvas, rowHeight);
		
		canvas.restore();
	}

	/** Draws a single data item
	 *  @param clipLeft left edge of the clip area
	 *  @param clipRight right edge of the clip area
	 */
	public void drawRowItem(Context context, Canvas canvas, ListTabView btnView, TextPaintMeasure paintMeasure, 
			RowView rowView, int clipLeft, int clipRight) {
		int rowHeight = rowView.getHeight();
		boolean selected = rowView.isLocked();
		RowView.RowState rowState = rowView.getRowState();
		RowViewItem item = rowView.getRow(btnView.getColumnId());
		if(item != null) {
			FontScale fontScale = FontScale.FS_DEFAULT;
			drawDataRow(context, canvas, paintMeasure, fontScale, selected, rowState, btnView, item, 
					clipLeft, clipRight, rowHeight);
		}
	}
	
	/** 
	 * Draws all data items, the highlighted one last
	 * 
	 * @param canvas not translated
	 * @param rowView
	 * @param clipRight
	 */
	public void drawAllDataRows(Context context, Canvas canvas, TextPaintMeasure paintMeasure, RowView rowView, int clipRight) {

		int rowHeight = rowView.getHeight();
		boolean selected = rowView.isLocked();
		RowView.RowState rowState = rowView.getRowState();
		RowAggregator.AggregateMode mode = rowView.getMode();
		// draw all non-highlighted items first
		
		canvas.save();		
		canvas.clipRect(buildClipRect(rowHeight));
				
		ListTabView focusItem = null; 
		int clipLeft = this.contentStart;
		
		for(ListTabView item : items) {
			
			if(item.isHighlighted()) {
				focusItem = item;
			}
			else {
				RowViewItem itemRow = rowView.getRow(item.getColumnId());
				if(itemRow != null) {
					drawDataRow(context, canvas, paintMeasure, FontScale.FS_DEFAULT, selected, rowState, item, itemRow, 
							clipLeft, clipRight, rowHeight);
				}
			}
		}
		if(focusItem != null) {
			RowViewItem itemRow = rowView.getRow(focusItem.getColumnId());
			if(itemRow != null) {
				drawDataRow(context, canvas, paintMeasure, FontScale.FS_DEFAULT, selected, rowState, focusItem, itemRow, 
						clipLeft, clipRight, rowHeight);
			}
		}
		drawFooterRowHelper(canvas, rowHeight); 
		canvas.restore();
	}

	public void reorderAround(HorzScrollListView listView, ViewAnimator animator, ListTabView target) {
		// Renumbers the items so the target sits just before the first item that is not before it,
		// or at the end. layoutScrolled then re-sorts and lays out.
		int i = 0;
		boolean addedTarget = false;
		for(ListTabView item : items) {
			if(item != target) {
				if(addedTarget) {
					item.setSize(i++);
				}
				else if(item.isBefore(target)) {
					item.setSize(i++);
				}
				else {
					// set the target at this point
					target.setSize(i++);
					// then add at the new index
					item.setSize(i++);		
					addedTarget = true;
				}
			}
		}
		if(!addedTarget) {
			target.setSize(i++);
		}
		this.layoutScrolled(listView, animator);

	}

	/** Returns the item under the given screen offset, or null */
	public ListTabView itemAt(int screenOffset) {
		// Converts the screen offset to content coordinates. Both ends are inclusive, so a shared
		// edge belongs to the earlier item.
		int scrollOffset0 = this.scrollOffset + screenOffset;
		for(ListTabView item : items) {
			if(item.getStartX() <= scrollOffset0 && scrollOffset0 <= item.getRightEdge()) {
				return item;
			}
		}
		return null;
	}

	public int getFirstItemIndex() {
		if(items.isEmpty()) {
			return 1;
		}
		return items.get(0).getMaxWidth();
	}

	public int getLastItemIndex() {
		if(items.isEmpty()) {
			return 0;
		}
		return items.get(items.size() - 1).getMaxWidth();
	}

	/** clip to the content range of this section */ 
	private Rect buildClipRect(int rowHeight) {
		// Rect's right bound is exclusive. The +1 keeps the column at contentEnd, including the
		// closing line, inside the clip.
		clipRect.set(contentStart, 0, contentEnd + 1, rowHeight);
		return clipRect;
	}

	public int getContentRight() {
		return contentStart + getContentWidth();
	}
	
	/** Total of all sub items */
	public int getContentWidth() {
		if(items.size() > 0) {
			// Relies on the last item being the rightmost, which holds once the items have been
			// laid out in list order. An empty section has width 0.
			return items.get(items.size() - 1).getRightEdge() - contentStart;
		}
		return 0;
	}
	
	/** Max allowed for scrolling, dynamic size of section, size of all items and visible region */
	public int getScrollRange() {
		// Content width plus extraScroll, minus the visible section width. This is negative when
		// everything fits.
		return (getContentWidth() + extraScroll) - (contentEnd - contentStart);
	}
	
	/** When the scroll range is small, we can scroll down to zero but still need the range
	 * to not be affected
	 */
	public int getScrollMinimum() {
		// Zero while the offset is within range. Otherwise it is the negative overshoot: range 240
		// with offset 260 gives -20.
		return Math.min(0, getScrollRange() - scrollOffset);
	}
	public int getScrollOffset() {
		return scrollOffset;
	}

	/** Draw by section type
	 * @param rowHeight height of row
	 */
	private void drawRowByType(Canvas canvas,
			RowAggregator.AggregateMode mode, AggregateType footer,
			final ListTabView view, final RowViewItem item,
			int leftEdge, int rightEdge, int rowHeight) {

		// Sections other than NORMAL and BREAK draw nothing in footer rows.
		switch(view.getModel().getSection()) {
		case NORMAL:
				drawFooterCell(canvas, mode, footer, view, item, leftEdge, rightEdge, rowHeight);
			break;
		case BREAK:
			// if the item is echoed, then draw it other wise draw the break cell
			if(item.hasLabel()) {
				drawFooterCell(canvas, mode, footer, view, item, leftEdge, rightEdge, rowHeight);
			}
			else {
				drawBreakRow(canvas, mode, footer, view, leftEdge, rightEdge, rowHeight);
			}
			break;
		default:
			break;
		}
	}

	/** Draw using the criteria from this item only */
	private void drawDataRow(Context context, Canvas canvas, 
			TextPaintMeasure paintMeasure, FontScale scale, boolean selected,
			RowView.RowState rowState,
			final ListTabView itemHeader, RowViewItem itemData,
			int clipLeft, int clipRight, int rowHeight) {
		
		int drawStart = itemHeader.getOffsetXFor(this.scrollOffset);
		int drawEnd = itemHeader.getRightXFor(this.scrollOffset);
		if(drawStart < clipRight && drawEnd > clipLeft) {
			switch(itemHeader.getModel().getSection()) {
			case NORMAL:
				switch(rowState) {
				case BUSY:
					styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, greyColor, 255);
					break;
				case NORMAL:
					if(selected) {
						styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, RowView.backgroundColor, 255);							
					}
					else {
						normalRowDrawable.setBounds(drawStart, 0, drawEnd, rowHeight);
						normalRowDrawable.draw(canvas);
					}
					if(itemHeader.isHighlighted()) {
						styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, 
								shadowColors[0], itemHeader.getOrder());
					}
					break;
				case PRESSED:
					// When pressed, the highlight tint replaces the pressed drawable rather than
					// being laid over it.
					if(itemHeader.isHighlighted()) {
						styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, 
								shadowColors[0], itemHeader.getOrder());
					}
					else { 
						pressedRowDrawable.setBounds(drawStart, 0, drawEnd, rowHeight);
						pressedRowDrawable.draw(canvas);
					}
					break;
				default:
					break;
				}
				canvas.drawLine(drawStart, 0, drawStart, rowHeight, styles.getGrayStrokePaint());
				canvas.drawLine(drawEnd, 0, drawEnd, rowHeight, styles.getGrayStrokePaint());

				paintMeasure.applyExactly(itemHeader.getMeasuredWidth());

				itemData.drawItem(context, canvas, drawStart + 10, textBaseline,
						itemHeader.getMeasuredWidth(), rowHeight, selected, 
						paintMeasure, scale);

				break;
				
			case BREAK:
				// Break columns in data rows get a grey fill and a top line but no text.
				styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, Color.LTGRAY, 255);	
				canvas.drawLine(drawStart, 0, drawEnd, 0, styles.getGrayStrokePaint());
				break;
				
			default:
				break;
			}
		}
			
	}
	
	/** Draws a break cell of a footer row */ 
	private void drawBreakRow(Canvas canvas, RowAggregator.AggregateMode mode, AggregateType footer, final ListTabView view,
			int leftEdge, int rightEdge, int rowHeight) {
		
		int drawStart = view.getOffsetXFor(this.scrollOffset);
		int drawEnd = view.getRightXFor(this.scrollOffset);
		if(drawStart < rightEdge && drawEnd > leftEdge) {
			// draw the background
			if(view.isHighlighted()) {
				// The highlight tint replaces the mode background here instead of overlaying it.
				styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, 
						shadowColors[0], view.getOrder());
			}
			else if(mode == RowAggregator.AggregateMode.MODE_BREAK) {
				styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, subtotalTitleColor, 255);
			}
			else {
				styles.fillRectAlpha(canvas, drawStart, 0, drawEnd, rowHeight, footerTitleColor, 255);
			}
			
			// draw the edges
			canvas.drawLine(drawStart, 0, drawEnd, 0, styles.getGrayStrokePaint());
			canvas.drawLine(drawStart, 0, drawStart, rowHeight, styles.getGrayStrokePaint());
			canvas.drawLine(drawEnd, 0, drawEnd, rowHeight, styles.getGrayStrokePaint());

			if(footer != null) {
				// we have some details to add
				// no lines, only text!
				Paint textPait = styles.getEntryLabelPaint(Color.WHITE);
				String text = footer.getLabel();
				// ascent() is negative, so subtracting it places the top of the glyphs at
				// textBaseline rather than the baseline.
				canvas.drawText(text, drawStart + 10, textBaseline - textPait.ascent(), textPait);
			}
		}		
	}

}
