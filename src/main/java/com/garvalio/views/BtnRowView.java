/*
 * A ViewGroup that holds one row of column header tabs (ListTabView) keyed by column subtitle and
 * sorts the unlocked ones into three RowSection groups: fixed left, floating and fixed right.
 * setColumns builds the tabs and child views; onMeasure measures each unlocked tab when the width
 * changes and calls relayout, which places the left group from 0, the right group against the
 * right edge, and gives the floating group the span between them. Drawing is delegated group by
 * group in the order floating, right, left, with the moving column drawn again last so it sits on
 * top. Child positions come from the groups, not from onLayout.
 */
package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garvalio.common.FontScale;
import com.garvalio.common.FormRenderer;
import com.garvalio.common.SailUtils;
import com.garvalio.common.SpanMeasure;
import com.garvalio.common.TextPaintMeasure;
import com.garvalio.common.ViewAnimator;
import com.garvalio.common.WhereClause;
import com.garvalio.report.ReportColumn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/** 
 * Creates and manages button layouts within a single row of buttons.
 */
public class BtnRowView extends ViewGroup {
	/**
	 * Keyed by ReportColumn subtitle; setColumns clears and refills it, so a duplicate subtitle
	 * keeps only the last tab made for it. Locked tabs stay in the map but are never children or
	 * group members.
	 */
	private HashMap<String, ListTabView> items = new HashMap<String, ListTabView>();

	/**
	 * Zero means not yet measured; onMeasure remeasures tabs only when the resolved width differs,
	 * so setColumns and resetCache set it back to zero to force that.
	 */
	private int availableWidth = 0;
	/**
	 * Resolved in onMeasure; drawForeground divides it by the model's scaled line spacing to set
	 * the paint margin.
	 */
	private int measuredHeight = 0;

	private FormRenderer model;
	/** highlight to show pinned column when moving to new position */
	private ListTabView movingColumn;
	private OnClickListener rowClickListener;

	/**
	 * Given to every tab at inflation so all clicks pass through one forwarder; the row listener
	 * can be replaced later without inflating again.
	 */
	private final OnClickListener itemClickListener = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if (rowClickListener != null)
			{
				rowClickListener.onClick(v);
			}
		}
	};

	/** place free floating headers together */
	private static Comparator<ListTabView> columnComparator = new Comparator<ListTabView>() {
		@Override
		public int compare(ListTabView lhs, ListTabView rhs)
		{
			// Orders FIXED_LEFT before everything, FIXED_RIGHT after everything and floating tabs
			// in between by sort index; within a fixed group the narrower max width sorts first,
			// e.g. left tabs of width 80 and 120 compare as -40, so the 80 tab comes first.
			switch (lhs.getDisplayMode())
			{

				case FIXED_LEFT:
				{
					if (rhs.getDisplayMode() == ReportColumn.Placement.FIXED_LEFT)
					{
						return lhs.getMaxWidth() - rhs.getMaxWidth();
					}
					else
					{
						return -1;
					}
				}

				case FIXED_RIGHT:
				{
					if (rhs.getDisplayMode() == ReportColumn.Placement.FIXED_RIGHT)
					{
						return lhs.getMaxWidth() - rhs.getMaxWidth();
					}
					else
					{
						return 1;
					}
				}

				case FLOATING:
				{
					switch (rhs.getDisplayMode())
					{
						case FIXED_LEFT:
						{
							return 1;
						}
						case FIXED_RIGHT:
						{
							return -1;
						}
						case FLOATING:
						{
							return lhs.getSortIndex() - rhs.getSortIndex();
						}
						default:
						{
							break;
						}
					}
					break;
				}

				default:
				{
					break;
				}
			}
			// Placements not handled above compare as equal.
			return 0;
		}
	};

	/**
	 * One section per placement; each owns the layout, scroll and drawing of its tabs.
	 */
	private final RowSection leftGroup;
	private final RowSection rightGroup;
	private final RowSection floatingGroup;

	public BtnRowView(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		leftGroup = new RowSection(context, ReportColumn.Placement.FIXED_LEFT);
		rightGroup = new RowSection(context, ReportColumn.Placement.FIXED_RIGHT);
		floatingGroup = new RowSection(context, ReportColumn.Placement.FLOATING);
	}

	/**
	 * Applies each group's current scroll; relayout calls this right after layoutGroups so scroll
	 * is applied to the new positions.
	 */
	private void clearGroups()
	{
		leftGroup.applyScroll();
		rightGroup.applyScroll();
		floatingGroup.applyScroll();
	}

	private void layoutGroups()
	{
		// layout from left

		leftGroup.layoutItems();
		// The left group starts at 0 and ends at its own right edge, which becomes the floating
		// group's start.
		leftGroup.setContentStart(0);
		int contentEnd = leftGroup.getContentRight();
		leftGroup.setContentEnd(contentEnd);

		floatingGroup.layoutItems();
		floatingGroup.setContentStart(contentEnd);
		// The right group is laid out before it is placed so its required width is known.
		int rightRequired = rightGroup.layoutItems();

		// The right group hugs the right edge but never starts left of the left group's end: with
		// width 500, left ending at 120 and right needing 150 it starts at 350; if right needed
		// 450 it would start at 120, leaving the floating group no span.
		int rightStart = Math.max(contentEnd, availableWidth - rightRequired);
		floatingGroup.setContentEnd(rightStart);

		rightGroup.setContentStart(rightStart);
		rightGroup.setContentEnd(availableWidth);
	}

	/**
	 * Sorts the unlocked items into their placement groups.
	 * @param why
	 */
	private void layoutButtons(String why)
	{
		// Groups are emptied and refilled from the map on every pass, so a tab whose display mode
		// changed moves to its new group; locked tabs are left out.
		leftGroup.clear();
		rightGroup.clear();
		floatingGroup.clear();
		{
			for (ListTabView curItem : items.values())
			{
				if (!curItem.isLocked())
				{
					switch (curItem.getDisplayMode())
					{
						case FIXED_LEFT:
							leftGroup.add(curItem);
							break;
						case FIXED_RIGHT:
							rightGroup.add(curItem);
							break;
						case FLOATING:
							floatingGroup.add(curItem);
							break;
					}
				}
			}
		}

		refreshGroups();
	}

	/**
	 * Returns the sorted tab with the highest index, or null when none is sorted.
	 */
	private ListTabView getLastSort()
	{
		ListTabView highestItem = null;

		for (ListTabView item : items.values())
		{
			if (item.isSorted())
			{
				if (highestItem == null || highestItem.getIndex() < item.getIndex())
				{
					highestItem = item;
				}
			}
		}
		return highestItem;
	}

	/**
	 * The list is scratch space: it is cleared, filled with every tab of the placement including
	 * locked ones, ordered by RowSection.sortByMode, then numbered 0, 1, 2... as sort keys.
	 */
	private void assignPositions(ArrayList<ListTabView> items, ReportColumn.Placement group)
	{
		items.clear();

		for (ListTabView item : this.items.values())
		{
			if (item.getDisplayMode() == group)
			{
				items.add(item);
			}
		}

		if (!items.isEmpty())
		{
			RowSection.sortByMode(group, items);
			int sortIndex = 0;
			for (ListTabView item : items)
			{
				item.setSortKey(sortIndex++);
			}
		}
	}

	public boolean hitTestFloating(int x)
	{
		// Passes x to the floating group as a scroll offset and returns its result.
		return floatingGroup.setScrollOffset(x);
	}

	public void setColumnFormat(String itemName, String criteria, String criteriaArgs)
	{
		ListTabView field = getItem(itemName);
		if (field == null)
		{
			// An unknown name throws; empty criteria clears the filter instead of parsing.
			throw new RuntimeException("findColumnByItemName returned Null for "+itemName);
		}
		else if (!TextUtils.isEmpty(criteria))
		{
			field.setFilter(WhereClause.parse(criteria, criteriaArgs, field.getColumnInfo()));
		}
		else
		{
			field.setFilter(null);
		}
	}

	/**
	 * Called when a user scrolls some fields. Move the other fields of the same group to match.
	 * @param listView
	 * @param viewAnimator
	 * @param scrollItem
	 * @param offset
	 */
	public void dispatchScroll(HorzScrollListView listView, ViewAnimator viewAnimator, ListTabView scrollItem, int offset)
	{
		// Only the group that contains the scrolled tab is relaid out.
		switch (scrollItem.getDisplayMode())
		{
			case FIXED_LEFT:
				leftGroup.relayoutExcept(listView, viewAnimator, scrollItem, offset);
				break;
			case FIXED_RIGHT:
				rightGroup.relayoutExcept(listView, viewAnimator, scrollItem, offset);
				break;
			case FLOATING:
				floatingGroup.relayoutExcept(listView, viewAnimator, scrollItem, offset);
				break;
		}
	}

	public void closeGap(int removeSortIndex)
	{
		// Keeps sort positions contiguous after one is removed: with sorts 1, 2, 3 and
		// removeSortIndex 2, the tab at 2 becomes unsorted and the tab at 3 becomes 2, while 1
		// stays.
		for (ListTabView item : items.values())
		{
			if (item.getIndex() > removeSortIndex)
			{
				item.setSortPosition(item.getIndex() - 1);
			}
			else if (item.getIndex() == removeSortIndex)
			{
				item.setSorted(false, 0);
			}
		}
	}

	/**
	 * Brings the pinned items of the floating group and the rows of the fixed groups to the front.
	 */
	public void refreshGroups()
	{
		floatingGroup.bringPinnedToFront();
		leftGroup.bringRowsToFront();
		rightGroup.bringRowsToFront();
	}

	public void updateAll()
	{
		// Clears the dirty flag on every tab, locked ones included; refreshScrollViews refits only
		// tabs that are still dirty.
		for (ListTabView item : items.values())
		{
			item.clearDirty();
		}
	}

	/**
	 * Draws the rows of all groups, then the edges of the moving column.
	 * @param canvas
	 * @param scrollInfo
	 * @param prevRight
	 * @param topPos
	 * @return
	 * 			result of drawing the left group
	 */
	public int drawContent(Canvas canvas, ViewAnimator.CounterAnimation scrollInfo, int prevRight, int topPos)
	{
		// Starts at -1 and is passed through the floating group and then the right group, each
		// getting the value the previous call returned; the left group receives the final value.
		int spanFixedRight = -1;

		{
			spanFixedRight = floatingGroup.drawAllRows(canvas, scrollInfo, prevRight,
					topPos, spanFixedRight);
			spanFixedRight = rightGroup.drawAllRows(canvas, scrollInfo, prevRight, topPos,
					spanFixedRight);
			int contentRight = leftGroup.drawAllRows(canvas, scrollInfo, prevRight, topPos,
					spanFixedRight);

			// The moving column is drawn again by its own group after all rows so its edges appear
			// above the others.
			if (movingColumn != null)
			{
				switch (movingColumn.getDisplayMode())
				{
					case FIXED_LEFT:
					{
						leftGroup.drawItemEdges(canvas, movingColumn, scrollInfo, prevRight, topPos);
						break;
					}
					case FIXED_RIGHT:
					{
						rightGroup.drawItemEdges(canvas, movingColumn, scrollInfo, prevRight, topPos);
						break;
					}
					case FLOATING:
					{
						floatingGroup.drawItemEdges(canvas, movingColumn, scrollInfo, prevRight, topPos);
						break;
					}
				}
			}

			return contentRight;
		}
	}

	/**
	 * Separated out for drawing all data rows over footer rows that have rows too.
	 * @param canvas
	 * @param row
	 */
	public void drawBackground(Canvas canvas, RowView row)
	{
		// Same order as drawContent: floating, right, left, then the moving column's footer over
		// them.
		int width = getWidth();
		floatingGroup.drawFooterRows(canvas, row, width);
		rightGroup.drawFooterRows(canvas, row, width);
		leftGroup.drawFooterRows(canvas, row, width);
		if (movingColumn != null)
		{
			// draw dragged rect
			switch (movingColumn.getDisplayMode())
			{
				case FIXED_LEFT:
					leftGroup.drawFooter(canvas, movingColumn, row, 0, width);
					break;
				case FIXED_RIGHT:
					rightGroup.drawFooter(canvas, movingColumn, row, 0, width);
					break;
				case FLOATING:
					floatingGroup.drawFooter(canvas, movingColumn, row, 0, width);
					break;
			}
		}
	}

	public HashMap<String, ListTabView> getBtnRowViewItems()
	{
		// Returns the live map, so callers' changes affect this row directly.
		return items;
	}

	/**
	 * Same as getbtnRowViewItems, but is a list (sorted by sort order). This excludes "locked" buttons.
	 * @return
	 */
	public List<ListTabView> getBtnRowViewItemsAsSortedList()
	{
		// A new list holding only the unlocked tabs, ordered by the column comparator.
		ArrayList<ListTabView> list = new ArrayList<ListTabView>();
		for (ListTabView item: items.values())
		{
			if(!item.isLocked()) list.add(item);
		}
		Collections.sort(list, columnComparator);
		return list;
	}

	public int getMaxScroll()
	{
		// Only the floating group's scroll range is reported.
		return floatingGroup.getScrollRange();
	}

	public int getNextSortNumber()
	{
		ListTabView field = getLastSort();
		if (field != null)
		{
			// One past the highest sorted index, or 1 when none is sorted; e.g. sorts at 1 and 3
			// give 4.
			return field.getIndex() + 1;
		}
		else
		{
			return 1;
		}
	}

	/**
	 * @return
	 * 			over scroll amount of the floating group
	 */
	public int getOverScrollAmt()
	{
		return floatingGroup.getScrollMinimum();
	}

	public void drawForeground(Canvas canvas, TextPaintMeasure paint, RowView rowView)
	{
		Context context = getContext();

		int endPadding = getWidth();

		paint.setMargin(measuredHeight / model.getScaledLineSpacing(1));

		// Groups draw in the same order as drawContent, so where they overlap the left group
		// paints over the others, and the moving column is then drawn over all of them.
		floatingGroup.drawAllDataRows(context, canvas, paint, rowView, endPadding);

		rightGroup.drawAllDataRows(context, canvas, paint, rowView, endPadding);

		leftGroup.drawAllDataRows(context, canvas, paint, rowView, endPadding);

		if (movingColumn != null)
		{
			// draw dragged rect
			switch (movingColumn.getDisplayMode())
			{
				case FIXED_LEFT:
					leftGroup.drawRowItem(context, canvas, movingColumn, paint, rowView, 0,
							endPadding);
					break;
				case FIXED_RIGHT:
					rightGroup.drawRowItem(context, canvas, movingColumn, paint, rowView, 0,
							endPadding);
					break;
				case FLOATING:
					floatingGroup.drawRowItem(context, canvas, movingColumn, paint, rowView, 0,
							endPadding);
					break;
			}
		}
	}

	/**
	 * Move column when scrolling other places.
	 * @param listView
	 * @param viewAnimator
	 * @param scrollItem
	 */
	public void attachToItem(HorzScrollListView listView, ViewAnimator viewAnimator,
			ListTabView scrollItem)
	{
		// Only the group of the dragged tab reorders around it.
		switch (scrollItem.getDisplayMode())
		{
			case FIXED_LEFT:
				leftGroup.reorderAround(listView, viewAnimator, scrollItem);
				break;
			case FIXED_RIGHT:
				rightGroup.reorderAround(listView, viewAnimator, scrollItem);
				break;
			case FLOATING:
				floatingGroup.reorderAround(listView, viewAnimator, scrollItem);
				break;
		}
	}

	public ListTabView getItemAt(int x)
	{
		// Left, then right, then floating are tested, so a fixed tab wins where it overlaps a
		// floating one; null when no group claims x.
		ListTabView item = leftGroup.itemAt(x);
		if (item != null)
		{
			return item;
		}
		else
		{
			item = rightGroup.itemAt(x);
			if (item != null)
			{
				return item;
			}
			else
			{
				item = floatingGroup.itemAt(x);
				if (item != null)
				{
					return item;
				}
				else
				{
					return null;
				}
			}
		}
	}

	public ListTabView getItem(String itemName)
	{
		return items.get(itemName);
	}

	public List<ListTabView> getListedItems(boolean pinnedOnly)
	{
		// Returns null, not an empty list, when nothing matches; it picks locked tabs, all of them
		// when pinnedOnly, otherwise only the non-editable ones.
		List<ListTabView> listedColumns = null;
		for (ListTabView item : items.values())
		{
			if (item.isLocked() && (pinnedOnly || !item.isEditable()))
			{
				if (listedColumns == null)
				{
					listedColumns = new ArrayList<ListTabView>();
				}
				listedColumns.add(item);
			}
		}
		return listedColumns;
	}

	public int getInsertIndex(ListTabView item, ReportColumn.Placement mode)
	{
		// Left insertions go after the left group's last index, right ones before the right
		// group's first, floating ones keep the tab's own sort index; any other mode gives 0.
		switch (mode)
		{
			case FIXED_LEFT:
			{
				return leftGroup.getLastItemIndex() + 1;
			}
			case FIXED_RIGHT:
			{
				return rightGroup.getFirstItemIndex() - 1;
			}
			case FLOATING:
			{
				return item.getSortIndex();
			}
			default:
			{
				break;
			}
		}

		return 0;
	}

	public int getGroupWidth(ReportColumn.Placement newMode)
	{
		// Returns the chosen group's scroll offset, which getItemBounds uses as the section
		// position.
		switch (newMode)
		{
			case FIXED_LEFT:
				return leftGroup.getScrollOffset();
			case FIXED_RIGHT:
				return rightGroup.getScrollOffset();
			case FLOATING:
				return floatingGroup.getScrollOffset();
		}
		return 0;
	}

	public Rect getItemBounds(int horzOffset, int topPos, String column)
	{
		// An unknown column name leaves item null, and the next line then throws
		// NullPointerException.
		ListTabView item = getItem(column);
		int sectionPos = getGroupWidth(item.getDisplayMode());
		return item.getBounds(horzOffset, topPos, sectionPos);
	}

	@Override
	protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect)
	{
		if (hasFocus)
		{
			// Focus goes to whichever tab covers x=1 near the left edge, looked up left group
			// first.
			ListTabView item = getItemAt(1);
			if (item != null)
			{
				item.getLayout().requestFocus();
			}
		}
		super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
	}

	/**
	 * Children are not positioned here; placement happens through the groups during relayout and
	 * layoutColumns.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Before setColumns supplies a model, the default measuring is used.
		if (model == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		int height = 0;

		int lineHeight = model.getListTabHeight();

		model.getEditHeight();

		height += lineHeight;

		// Height is one tab line plus 3, resolved against the spec; width asks for as much as the
		// spec allows.
		measuredHeight = SailUtils.resolveSize(heightMeasureSpec, height + 3);

		int width = SailUtils.resolveSize(widthMeasureSpec, Integer.MAX_VALUE);

		// Tabs are measured only when the width changes: each unlocked tab is measured with a
		// paint built for bubbles up to 80% of the width, e.g. 400 for a width of 500, and its
		// layout is then fixed at that width plus 20 by the line height.
		if (availableWidth != width)
		{
			availableWidth = width;
			int bubbleMax = width *8/10;

			TextPaintMeasure measuredPaint = model.buildTextBubble(getContext(), bubbleMax, 0);
			if (items != null)
			{
				for (ListTabView bvItem : items.values())
				{
					if (!bvItem.isLocked())
					{
						int curWidth = bvItem.measureWith(measuredPaint, true);
						curWidth += 20;
						View layout = bvItem.getLayout();
						layout.measure(
								MeasureSpec.makeMeasureSpec(curWidth, MeasureSpec.EXACTLY),
								MeasureSpec.makeMeasureSpec(lineHeight, MeasureSpec.EXACTLY));
					}
				}
			}

			// Relayout follows so the groups use the new width and tab sizes.
			relayout();
		}
		setMeasuredDimension(availableWidth, measuredHeight);
	}

	public boolean hasVisibleItems(boolean pinnedOnly)
	{
		// Same test as getListedItems, but it stops at the first match.
		boolean hasVisibleItems = false;
		for (ListTabView item : items.values())
		{
			if (item.isLocked() && (pinnedOnly || !item.isEditable()))
			{
				hasVisibleItems = true;
				break;
			}
		}
		return hasVisibleItems;
	}

	public void removeItem(ListTabView item)
	{
		// The tab is switched to sort mode and its view removed, but it stays in the map.
		item.enableSortMode();
		removeView(item.getLayout());
	}

	public HashMap<String, ListTabView> setColumns(ReportColumn[] cols, int topPadding)
	{
		model = FormRenderer.getInstance();
		// Zero forces onMeasure to measure the new tabs on the next pass.
		availableWidth = 0;

		items.clear();
		for (ReportColumn col : cols)
		{
			ListTabView item = ListTabView.create(getContext(), col, model);
			items.put(col.getSubtitle(), item);
		}

		// All child views are dropped and rebuilt; every tab is inflated with the shared click
		// forwarder, but only unlocked ones become children.
		removeAllViews();
		LayoutInflater inflater = ((Activity)getContext()).getLayoutInflater();
		for (ListTabView button : items.values())
		{
			button.inflateView(inflater, itemClickListener);
			if (!button.isLocked())
			{
				addView(button.getLayout());
			}
		}

		return items;
	}

	public void replaceItem(ListTabView olditem, ListTabView newItem)
	{
		// replace slot location and draw position of item
		newItem.setDisplayMode(olditem.getDisplayMode());
		// The new tab takes the old tab's placement first so it lands in the same group; the old
		// tab is not removed here.
		switch (olditem.getDisplayMode())
		{
			case FIXED_LEFT:
				leftGroup.insertAfter(olditem, newItem);
				break;
			case FIXED_RIGHT:
				rightGroup.insertAfter(olditem, newItem);
				break;
			case FLOATING:
				floatingGroup.insertAfter(olditem, newItem);
				break;
		}
	}

	public void setMovingColumn(ListTabView column)
	{
		// Only one column is highlighted at a time: the previous one loses its highlight first,
		// and null just ends the move.
		if (movingColumn != null) movingColumn.setHighlighted(false);
		movingColumn = column;
		if (column != null)
		{
			// Brought to the front and unpinned so it is drawn above its neighbours while dragged.
			column.getLayout().bringToFront();
			movingColumn.setPinned(false);
			movingColumn.setHighlighted(true);
		}
	}

	/**
	 * Drops the measured width, so the next measure pass measures every shown tab again.
	 */
	public void resetCache()
	{
		availableWidth = 0;
		requestLayout();
	}

	public void setOnRowClickListener(OnClickListener clickListener)
	{
		rowClickListener = clickListener;
	}

	public void setUnHidden(ListTabView column)
	{
		// The view is added only when requestRefresh returns true.
		if (column.requestRefresh())
		{
			addView(column.getLayout());
		}
	}

	public int layoutColumns(HorzScrollListView listView, Runnable animCounter)
	{
		// Each group saves its state before regrouping and layout, then animates from that saved
		// state; the result is the sum of the three groups' animateItems values.
		leftGroup.saveState();
		floatingGroup.saveState();
		rightGroup.saveState();
		layoutButtons("layoutButtons1");
		layoutGroups();
		// The floating group's scroll is clamped after the new layout and before animation.
		floatingGroup.clampScroll(false);
		int contentAlign = 0;
		contentAlign += leftGroup.animateItems(listView, animCounter);
		contentAlign += floatingGroup.animateItems(listView, animCounter);
		contentAlign += rightGroup.animateItems(listView, animCounter);
		return contentAlign;
	}

	/**
	 * Lays out the groups, then applies their scroll.
	 */
	public void relayout()
	{
		layoutGroups();
		clearGroups();
	}

	public RowViewItem bindColumn(ReportColumn column)
	{
		// Looks the tab up by subtitle, the same key setColumns used, so an unknown column yields
		// a null tab.
		return new RowViewItem(column, items.get(column.getSubtitle()));
	}

	public void measureColumns(SpanMeasure spanMeasure, FontScale fauxPaint)
	{
		// Unlocked tabs refresh their text and remeasure, then regrouping runs with the new sizes.
		for (ListTabView column : items.values())
		{
			if (!column.isLocked())
			{
				column.updateText();
				column.measureWith(spanMeasure, true);
			}
		}

		layoutButtons("in  measure");
	}

	public void refreshScrollViews(HorzScrollListView listView)
	{
		// Only dirty tabs are refit; updateAll clears the flag afterwards.
		for (ListTabView column : items.values())
		{
			if (column.isDirty())
			{
				listView.fitColumnWidth(column);
			}
		}
	}

	public void assignFixedPositions()
	{
		// One scratch list serves both calls because assignPositions clears it first; floating
		// tabs keep their keys.
		ArrayList<ListTabView> columns = new ArrayList<ListTabView>();
		assignPositions(columns, ReportColumn.Placement.FIXED_LEFT);
		assignPositions(columns, ReportColumn.Placement.FIXED_RIGHT);
	}

}
