package com.garvalio.views;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.garvalio.DimenIds;
import com.garvalio.StyleIds;
import com.garvalio.common.GestureController;
import com.garvalio.common.SailUtils;
import com.garvalio.model.table.TableViewAdapter;
import com.garvalio.report.ReportColumn;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * View that shows rudimentary values.
 */
public class ChartView extends ViewGroup implements GestureController.GestureListener {
	/** Y coordinate of top axis */
	int topY = 0;
	
	/** Y coordinate of bottom axis */
	int bottomY = 300;
	
	/** X coordinate of left axis */
	int leftX = 0;
	
	/** X coordinate of right axis */
	int rightX = 300;
	
	/** Maximum value to display */
	double maxValue = 100;
	
	/** Minimum value to display */
	double minValue = 0;
	
	/** Paint for drawing text */
	Paint textPaint;
	
	/** Paint for drawing things that look like bars */
	Paint barPaint;
	
	/** Paint for drawing line graphs */
	Paint lineGraphPaint;
	
	/** Paint for drawing the axis lines */
	Paint axisPaint;
	
	/** Data to show on the graph */
	TableViewAdapter dataSource;
	
	/** Horizontal space taken by one row in the graph */
	int rowHeight = 20;
	
	/** ReportColumns that will be plotted */
	ArrayList<ReportColumn> columnList = 
		new ArrayList<ReportColumn>();
	
	/** Labels for the Y axis numbers */
	ArrayList<String> labels = new ArrayList<String>();
	
	/** Height of this view */
	int viewHeight = 0;
	
	/** Width of this view */
	int viewWidth = 0;
	
	/** Width of the Y axis labels */
	int labelWidth = 0;
	
	/** Number of the first row that will be shown */
	int offset;
	
	/**
	 * Series beyond the sixth reuse these colors in order.
	 */
	private static final int[] SERIES_COLORS = new int[] {Color.BLUE, 
		Color.BLACK, Color.RED, Color.GREEN, Color.MAGENTA, Color.CYAN};
	
	public ChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Draw the bar that ends at the given bottom edge.
	 * @param canvas Canvas to draw on
	 * @param left Left edge
	 * @param right Right edge
	 * @param bottom Bottom edge
	 * @return The y coordinate of the bar's top
	 */
	private int drawBarTop(Canvas canvas, int left, int right, int bottom) {
		// The band is 15 px tall, so the plot's lower limit sits 15 px above bottom.
		int barWidth = 15;
		Rect rect = new Rect(left, bottom - barWidth, right, bottom);
		canvas.drawRect(rect, barPaint);
		return bottom - barWidth;
	}
	
	/**
	 * Draw the axis and get the scale factor.
	 * @param canvas Canvas to draw on
	 * @param top Top edge
	 * @param bottom Bottom edge
	 * @return The scale factor
	 */
	private double drawAxis(Canvas canvas, int top, int bottom) {
		// Make the view somewhat nicer
		double diff;
		// Widen the range so extreme values don't sit on the plot edges. 0..100 becomes -5..105, a
		// single value 50 becomes 45..55, and all zeros become -1..1.
		if (maxValue == minValue) {
			if (maxValue == 0) {
				minValue = -1;
				maxValue = 1;
			} else {
				diff = maxValue / 10;
				maxValue += diff;
				minValue -= diff;
			}
		} else {
			diff = (maxValue - minValue) / 20;
			maxValue += diff;
			minValue -= diff;
		}
		double valueRange = maxValue - minValue;
		// Pixels per unit of value. A value v maps to y = top + (maxValue - v) * scaleFactor.
		double scaleFactor = (bottom - top) / valueRange;
		
		int startValue = 0;
		double roundedMax;
		int increment;
		
		// Round the maximum down to its leading digit
		int pow10 = (int) Math.log10(maxValue);
		// E.g. maxValue 105 gives pow10 2 and startValue 100.
		if (pow10 >= 0) {
			int exp = (int) Math.pow(10, pow10);
			startValue = exp * (int) (maxValue / exp);
			roundedMax = startValue;
		} else {
			double exp;
			if (pow10 < 0) {
				exp = Math.pow(10, pow10);
			} else {
				exp = 0.1f;
			}
			roundedMax = (int) (maxValue * 10 / exp) * exp / 10;
			startValue = 0;
		}
		
		
		int multiplier = 1;
		double span = Math.abs(maxValue - minValue);
		// E.g. span 110: steps of 5 and of 10 give more than 8 lines, and 25 gives 4, so the
		// increment is 25.
		if (span > 40) {
			// Try 5, 10, 25, 50, 100, 250, ... until at most 8 steps remain
			increment = 5;
			int next = 10;
			int third = 25;
			while ((int) (span / increment) > 8) {
				increment *= 10;
				if ((int) (span / next) <= 8) {
					increment = next;
					break;
				}
				next *= 10;
				if ((int) (span / third) <= 8) {
					increment = third;
					break;
				}
				third *= 10;
			}
		} else if (span < 5) {
			// Small spans are counted in tenths, hundredths and so on. The largest of 25, 10 or 5
			// that still gives 4 steps is taken, so span 2 gives multiplier 10 and increment 5,
			// i.e. steps of 0.5.
			multiplier = 10;
			while (true) {
				double scaledSpan = multiplier * span;
				if ((int) (scaledSpan / 25) >= 4) {
					increment = 25;
					break;
				}
				if ((int) (scaledSpan / 10) >= 4) {
					increment = 10;
					break;
				}
				if ((int) (scaledSpan / 5) >= 4) {
					increment = 5;
					break;
				}
				multiplier *= 10;
			}
			startValue = (int) (roundedMax * multiplier);
		} else {
			// Smallest whole step that gives at most 8 steps, e.g. span 20 gives 3.
			for (increment = 1;(int) (span / increment) > 8;) {
				increment++;
			}
		}
		
		// Step up from the rounded maximum until the top gridline is at or above maxValue.
		// Gridlines above the plot are skipped by the y >= top checks.
		double effectiveValue = startValue / ((double) multiplier);
		while (effectiveValue < maxValue) {
			startValue += increment;
			effectiveValue = startValue / ((double) multiplier);
		}

		// Labels for Y axis display
		labelWidth = buildLabels(top, bottom, scaleFactor, effectiveValue, startValue, 
				increment, multiplier) + 10;
		
		// buildLabels walks the same values as this loop, so labels.get(index) matches each drawn
		// gridline. Both loops must step identically.
		int y = (int) ((maxValue - effectiveValue) * scaleFactor);
		y += top;
		int index = 0;
		while (y < bottom) {
			if (y >= top) {
				String label = labels.get(index);
				float labelX = labelWidth;
				// Right-align each label 5 px left of the label column's edge.
				labelX -= 5 + (int) textPaint.measureText(label);
				canvas.drawText(label, labelX, y - textPaint.ascent() - 
						textPaint.getFontSpacing(), textPaint);
				canvas.drawLine(0, y, viewWidth, y, axisPaint);
				++index;
			}
			startValue -= increment;
			effectiveValue = startValue / ((double) multiplier);
			y = (int) ((maxValue - effectiveValue) * scaleFactor);
			y += top;
		}
		return scaleFactor;
	}
	
	/**
	 * Draw the bar that starts at the given top edge.
	 * @param canvas Canvas to draw on
	 * @param left Left edge
	 * @param right Right edge
	 * @param top Top edge
	 * @return Y coordinate of bar's bottom
	 */
	private int drawBarBottom(Canvas canvas, int left, int right, int top) {
		int barWidth = 3;
		Rect rect = new Rect(left, top, right, top + barWidth);
		canvas.drawRect(rect, barPaint);
		return top + barWidth;
	}
	
	/**
	 * Determine the range of possible values to display.
	 * @param cursor Cursor to read
	 * @return Whether a value was appropriate
	 */
	private boolean collectRange(Cursor cursor) {
		// Only widens minValue and maxValue, so the caller must reset them before the scan.
		boolean appropriate = false;
		for (ReportColumn column : columnList) {
			if (column.isComputed() && column.matchesCursor(cursor)) {
				double value = column.readDouble(cursor);
				minValue = Math.min(minValue, value);
				maxValue = Math.max(maxValue, value);
				appropriate = true;
			}
		}
		return appropriate;
	}
	
	/**
	 * Advance the cursor to a valid position.
	 * @param position Current cursor position
	 * @return New cursor position
	 */
	private int seekValidPosition(int position) {
		while (!dataSource.isEmptyAt(position)) {
			++position;
		}
		return position;
	}
	
	/**
	 * Format a label.
	 * @param value Value to format
	 * @return Formatted value
	 */
	private String formatLabel(double value) {
		// %f gives six decimals, and trailing zeros are trimmed. E.g. 0.500000 becomes 0.5 and
		// 2.000000 becomes 2.
		double abs = Math.abs(value);
		String string;
		if (abs == 0) {
			string = "0";
		} else if (abs < 1) {
			string = String.format("%f", value);
			
			while (string.endsWith("0")) {
				string = string.substring(0, string.length() - 1);
			}
		} else {
			string = String.format("%f", value);
			
			while (string.endsWith("0")) {
				string = string.substring(0, string.length() - 1);
			}
			if (string.endsWith(".")) {
				string = string.substring(0, string.length() - 1);
			}
		}
		return string;
	}
	
	/**
	 * Build the labels.
	 * @param top Top edge
	 * @param bottom Bottom edge
	 * @param scaleFactor Scale factor
	 * @param effectiveValue Scaled value
	 * @param startValue Starting value of graph
	 * @param increment Increment
	 * @param multiplier Another factor
	 * @return Width of the label area
	 */
	private int buildLabels(int top, int bottom, double scaleFactor,
			double effectiveValue, int startValue, int increment, int multiplier) {
		labels.clear();
		int y = (int) ((maxValue - effectiveValue) * scaleFactor);
		y += top;
		int maxLabelLength = 0;
		while (y < bottom) {
			if (y >= top) {
				String label = formatLabel(effectiveValue);
				maxLabelLength = Math.max(maxLabelLength, 
						(int) textPaint.measureText(label));
				labels.add(label);
			}
			startValue -= increment;
			effectiveValue = startValue / ((double) multiplier);
			y = (int) ((maxValue - effectiveValue) * scaleFactor);
			y += top;
		}
		return maxLabelLength;
	}
	
	/**
	 * Get the number of rows that are visible.
	 * @return Number of rows that can be shown
	 */
	private int visibleRows() {
		// Each row takes rowHeight px along the x axis. E.g. a 480 px width less 60 px of labels
		// gives 21 rows.
		return (viewWidth - labelWidth) / rowHeight;
	}
	
	@Override
	public boolean onGesture(GestureController.GestureType type, float velocityX, float velocityY) {
		switch (type) {
		case DOWN:
			return true;
		case SCROLL_LEFT:
			scroll(1);
			return true;
		case SCROLL_RIGHT:
			scroll(-1);
			return true;
		}
		return false;
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		rightX = viewWidth;
		bottomY = viewHeight;
		
		canvas.drawColor(Color.WHITE);
		// The 3 px band along the top and the 15 px band along the bottom bound the plot. drawAxis
		// gets the area between them.
		int bottomBar = drawBarBottom(canvas, leftX, rightX, topY);
		int topBar = drawBarTop(canvas, leftX, rightX, bottomY);
		int effectiveColumn = 0;
		int position = offset;
		if (columnList.size() > 0) {
			position = seekValidPosition(position);
			Cursor cursor = dataSource.getCursorAt(position++);
			if (cursor != null) {
				// Verify we can get values from all series
				Iterator<ReportColumn> iterator = columnList.iterator();
				// Series whose readFrom throws IllegalArgumentException on the first row are
				// removed from columnList for good.
				while (iterator.hasNext()) {
					try {
						ReportColumn column = iterator.next();
						column.readFrom(cursor);
					} catch (IllegalArgumentException e) {
						iterator.remove();
					}
				}
				
				// Determine the range of values
				int validRows = visibleRows();
				
				boolean appropriate = false;
				// Start from the extremes so the first value read sets both. -Double.MAX_VALUE is
				// used because Double.MIN_VALUE is the smallest positive double.
				maxValue = -Double.MAX_VALUE;
				minValue = Double.MAX_VALUE;
				// The scale covers only the rows that fit on screen, so it changes as the chart
				// scrolls.
				for (int i = 0; i < validRows; ++i) {
					if (collectRange(cursor)) {
						appropriate = true;
					}
					position = seekValidPosition(position);
					cursor = dataSource.getCursorAt(position++);
					if (cursor == null) {
						break;
					}
				}
				// With no computed value in range there is no scale, so nothing beyond the bands
				// is drawn.
				if (!appropriate) {
					return;
				}
				
				double scaleFactor = drawAxis(canvas, bottomBar, topBar);
				int x = labelWidth;
				int rowEdge = x + rowHeight;
				position = seekValidPosition(offset);
				cursor = dataSource.getCursorAt(position++);
				if (cursor != null) {
					do {
						effectiveColumn = 0;
						for (ReportColumn column : columnList) {
							// Colors follow series position and restart for every row.
							lineGraphPaint.setColor(SERIES_COLORS[effectiveColumn]);
							effectiveColumn = (effectiveColumn + 1) % SERIES_COLORS.length;
							column.drawContent(canvas, cursor, lineGraphPaint, 
									x, rowEdge, maxValue, scaleFactor, bottomBar);
						}
						
						rowEdge += rowHeight;
						x += rowHeight;
						// Stop once a row starts past the right edge.
						if (x > rightX) {
							break;
						}
						position = seekValidPosition(position);
						cursor = dataSource.getCursorAt(position++);
					} while (cursor != null);
				}
			}
		}
		super.dispatchDraw(canvas);
	}
	
	/**
	 * Scroll the chart.
	 * @param amount Number of rows to scroll
	 */
	public void scroll(int amount) {
		if (dataSource != null) {
			offset += amount;
			int count = dataSource.getCount();
			int rows = visibleRows() + 1;
			// Keep offset within 0 to count - (visibleRows + 1). E.g. 30 rows with 21 visible
			// allow offsets 0 to 8. Shorter data clamps to 0.
			offset = Math.min(offset, count - rows);
			if (offset < 0) {
				offset = 0;
			}
			invalidate();
		}
	}
	
	@Override
	protected void onFinishInflate() {
		// Paints are only created here, so the view must come from an inflated layout before it
		// draws.
		textPaint = SailUtils.createPaint(
				getContext(), StyleIds.TextAppearance_ChartValue);
		Resources resources = getResources();
		barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		barPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		barPaint.setColor(Color.BLUE);
		barPaint.setStrokeWidth(resources.getDimension(DimenIds.chartLines));
		
		lineGraphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lineGraphPaint.setStrokeWidth(
				resources.getDimension(DimenIds.graphLines));
		
		axisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		axisPaint.setStrokeWidth(0);
		axisPaint.setColor(Color.BLACK);
		new GestureController(this);
		super.onFinishInflate();
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		viewHeight = bottom - top;
		viewWidth = right - left;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// The chart always takes half the offered height, whatever the spec mode.
		height /= 2;
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Set the values this view will show.
	 * @param table Adapter to set
	 */
	public void setInit(TableViewAdapter table) {
		this.dataSource = table;
		columnList.clear();
		if (table != null) {
			for (ReportColumn column : table.getColumns()) {
				// Only number columns that are enabled are plotted. A null table leaves nothing to plot.
				if (column.isComputed() && column.isEnabled()) {
					columnList.add(column);
				}
			}
		}
		invalidate();
	}

	@Override
	public boolean shouldHandle(MotionEvent e) {
		return true;
	}
}
