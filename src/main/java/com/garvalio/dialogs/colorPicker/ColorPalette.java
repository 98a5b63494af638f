/*
 * Shows a 32-cell palette of saved colors that the user can pick from or fill. setColors loads the
 * cells from a JSON string keyed C0 to C31, and getPaletteColors writes the filled cells back in
 * the same form. onLayout arranges the cells as 4×8 or 8×4 depending on shape. A touch selects the
 * cell under the finger: a filled cell reports its color to the listener, and an empty cell takes
 * a color handed in earlier by setPickedColor. When a cell is selected, setPickedColor recolors
 * that cell instead, so the selected cell follows the color being edited elsewhere.
 */
package com.garvalio.dialogs.colorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garvalio.DimenIds;

import org.json.JSONException;
import org.json.JSONObject;

public class ColorPalette extends View {

	private Paint paint;
	private ColorPickerDialog.OnColorPickedListener colorListener;
	private float borderWidth;
	/**
	 * Color held for the next empty cell that is touched; it is only used while hasPendingColor is
	 * true.
	 */
	private int defaultColor = 0xffcccccc;
	private boolean hasPendingColor;
	private int width;
	private int height;
	private int rows;
	private int columns;
	/**
	 * The size of 32 matches rows × columns in both layouts of onLayout, so the layout loop fills
	 * every slot.
	 */
	private PaletteCell[] cells = new PaletteCell[32];
	private float cellWidth;
	private float cellHeight;

	public ColorPalette(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		borderWidth = context.getResources().getDimension(
				DimenIds.paletteBorder);
		paint.setStrokeWidth(borderWidth);
		paint.setStyle(Paint.Style.STROKE);
		for (int i = 0; i < cells.length; ++i) {
			// Every cell starts grey with hasColor false, so it is drawn but skipped by
			// getPaletteColors and not reported on touch.
			PaletteCell cell = new PaletteCell(0xffcccccc, false);
			cells[i] = cell;
		}
	}

	/**
	 * Only filled cells are written; for example, with only cells 0 and 5 filled the result has
	 * just the keys C0 and C5, which setColors reads back.
	 */
	public String getPaletteColors() {
		JSONObject jsColors = new JSONObject();
		for (int i = 0; i < cells.length; ++i) {
			if (cells[i].hasColor) {
				try {
					jsColors.put("C" + i, cells[i].color);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsColors.toString();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		PaletteCell selectedCell = null;
		for (int i = 0; i < cells.length; ++i) {
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(cells[i].color);
			canvas.drawRect(cells[i].bounds, paint);
			if (cells[i].selected)
				selectedCell = cells[i];
			else {
				paint.setColor(Color.BLACK);
				paint.setStyle(Paint.Style.STROKE);
				canvas.drawRect(cells[i].bounds, paint);
			}
		}
		// the selected cell gets a white border drawn on top of the others
		if (null != selectedCell) {
			paint.setColor(Color.WHITE);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(selectedCell.bounds, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		width = right - left;
		height = bottom - top;
		// A landscape view gets 4 rows of 8 and any other shape gets 8 rows of 4, so both give 32
		// cells.
		if (width > height) {
			rows = 4;
			columns = 8;
		} else {
			rows = 8;
			columns = 4;
		}
		// The border width is reserved once, at the left and top. For example, width 400 with a 4
		// px border and 8 columns gives cells 49.5 px wide, spanning x from 4 to 400.
		cellWidth = (width - borderWidth) / columns;
		cellHeight = (height - borderWidth) / rows;
		float y = borderWidth;
		int idx = 0;
		for (int i = 0; i < rows; ++i) {
			float x = borderWidth;
			for (int k = 0; k < columns; ++k) {
				// Cells are placed row by row, so index = row * columns + column.
				cells[idx++].setBounds(x, y, x + cellWidth, y + cellHeight);
				x += cellWidth;
			}
			y += cellHeight;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Every cell is hit-tested, which also clears selected on the cells not under the
			// touch; a touch outside all cells leaves none selected.
			for (int i = 0; i < cells.length; ++i) {
				if (cells[i].updateHit(event.getX(), event.getY())) {
					if (null != colorListener) {
						if (cells[i].hasColor)
							colorListener.onColorPicked(cells[i].color);
						else if (hasPendingColor) {
							cells[i].setColor(defaultColor);
							hasPendingColor = false;
						}
					}
				}
			}
		}
		invalidate();
		return true;
	}

	public void setColors(String colors) {
		// Null or empty input leaves the cells unchanged; on a JSON error the trace is printed,
		// and cells set before the error keep their new colors.
		if (!TextUtils.isEmpty(colors)) {
			try {
				JSONObject jsColors = new JSONObject(colors);
				for (int i = 0; i < cells.length; ++i) {
					String key = "C" + i;
					if (jsColors.has(key)) {
						cells[i].setColor(jsColors.getInt(key));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void setOnColorPicked(ColorPickerDialog.OnColorPickedListener listener) {
		colorListener = listener;
	}

	/**
	 * With a cell selected, the color goes straight into that cell and any pending color is
	 * dropped.
	 */
	public void setPickedColor(int color) {
		for (int i = 0; i < cells.length; ++i) {
			if (cells[i].selected) {
				cells[i].setColor(color);
				hasPendingColor = false;
				invalidate();
				return;
			}
		}
		// no cell selected: remember the color for the next empty cell touched
		defaultColor = color;
		hasPendingColor = true;
	}

	private static class PaletteCell {
		RectF bounds;
		int color;
		boolean hasColor;
		boolean selected;

		PaletteCell(int defColor, boolean hasCol) {
			color = defColor;
			bounds = new RectF();
			hasColor = hasCol;
		}

		public void setColor(int argb) {
			color = argb;
			hasColor = true;
		}

		public void setBounds(float left, float top, float right, float bottom) {
			bounds.set(left, top, right, bottom);
		}

		/**
		 * Overwrites selected on each call, so a cell stays selected only until a later touch
		 * misses it.
		 */
		public boolean updateHit(float x, float y) {
			selected = bounds.contains(x, y);
			return selected;
		}
	}
}
