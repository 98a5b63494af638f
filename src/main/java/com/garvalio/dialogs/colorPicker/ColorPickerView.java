/*
 * Draws a 30×30 grid of colors for one hue, with saturation increasing across and brightness
 * decreasing down, and tracks the selected cell. The dialog sets the hue through setColor(int) or
 * a whole PickedColor; each call rebuilds the grid and reports the selected cell's color to the
 * listener. Touches select the cell under the finger and report its color the same way. findColor
 * maps any ARGB color back to a grid position. findColor, getColor and the grid all need onLayout
 * to have run first.
 */
package com.garvalio.dialogs.colorPicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ColorPickerView extends ViewGroup {
	
	private int hue;
	private Rect cellRect = new Rect();
	private ColorPickerDialog.OnColorPickedListener colorListener;
	private int	rows;
	private int	columns;
	private int[][] colors;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int selectedX = 10;
	private int selectedY = 10;

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

    private void selectCellAt(float x, float y) {
		float cellWidth = ((float)getWidth()) / columns;
		float cellHeight = ((float)getHeight()) / rows;
		// The value is clamped so that drags past an edge keep selecting the edge cell; for
		// example, x = -5 gives column 0.
		selectedX = Math.max(0, Math.min(columns-1, (int)(x / cellWidth)));
		selectedY = Math.max(0, Math.min(rows-1, (int)(y / cellHeight)));
	}

	private void drawCell(Canvas canvas, int column, int row) {
		float cellWidth = ((float)getWidth()) / columns;
		float cellHeight = ((float)getHeight()) / rows;
		// Left and top are truncated and right and bottom are rounded, so neighbouring cells
		// overlap by up to a pixel instead of leaving gaps. For example, width 100 gives column 1
		// from 3 to 7 and column 2 from 6 to 10.
		cellRect.set((int)(column * cellWidth), (int)(row * cellHeight), Math.round((column+1) * cellWidth), Math.round((row+1) * cellHeight));
		paint.setColor(colors[column][row]);
		canvas.drawRect(cellRect, paint);
	}

	private void drawSelection(Canvas canvas, int column, int row) {
		float cellWidth = ((float)getWidth()) / columns;
		float cellHeight = ((float)getHeight()) / rows;
		cellRect.set((int)(column * cellWidth), (int)(row * cellHeight), Math.round((column+1) * cellWidth), Math.round((row+1) * cellHeight));
		paint.setColor(Color.WHITE);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1f);
		canvas.drawRect(cellRect, paint);
		// drawCell never sets the style, so the shared paint is put back to fill here.
		paint.setStyle(Paint.Style.FILL);
	}

	private void initPaint() {
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	// saturation grows along x, brightness falls along y, for the current hue
	private void buildColorGrid() {
		float sx = (1.0f / columns);
		float sy = (1.0f / rows);
		float[] hsv = new float[3];
		for (int x=0; x<columns; ++x) {
			for (int y=0; y<rows; ++y) {
				hsv[0] = hue;
				// Saturation runs from 0 to 29/30 across the columns and brightness from 1 down to
				// 1/30 over the rows, so row 0 is the brightest and pure black is never produced.
				hsv[1] = x * sx;
				hsv[2] = (rows - y) * sy;
				colors[x][y] = Color.HSVToColor(hsv);
			}
		}
	}
	
	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (null != colors) {
			for (int i=0; i<columns; ++i) {
				for (int j=0; j<rows; ++j) {
					drawCell(canvas, i, j);
				}
			}
		}
		if (selectedX > -1 && selectedY > -1)
			drawSelection(canvas, selectedX, selectedY);
	}

	public PickedColor findColor(int color) {
		float sx = (1.0f / columns);
		float sy = (1.0f / rows);
		float[] hsv = new float[3];
		Color.colorToHSV(color, hsv);
		int hue = (int) hsv[0];
		// This inverts buildColorGrid; for example, saturation 0.5 and brightness 0.5 give column
		// 15 and row 15, while brightness 0 gives row 30, clamped to 29. The returned color is the
		// input color, not the grid cell's color.
		int col = Math.min(columns-1, (int) (hsv[1] / sx));
		int row = Math.min(rows-1, (int) (rows - hsv[2] / sy));
		return new PickedColor(col, row, hue, color);
	}

	public int getColor() {
		return colors[selectedX][selectedY];
	}
	
	public PickedColor getPickedColor() {
		return new PickedColor(selectedX, selectedY, hue, colors[selectedX][selectedY]);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Each layout recreates the grid for the current hue, at a fixed size regardless of the
		// view's size.
		rows = 30;
		columns = 30;
		colors = new int[30][30];
		buildColorGrid();
	}

	public void setColor(int hue) {
		this.hue = hue;
		buildColorGrid();
		if (null != colorListener)
			colorListener.onColorPicked(getColor());
		invalidate();
	}

	public void setOnColorListener(ColorPickerDialog.OnColorPickedListener listener) {
		colorListener = listener;
        OnTouchListener touchListener = new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) && null != colorListener) {
					selectCellAt(event.getX(), event.getY());
					colorListener.onColorPicked(getColor());
					invalidate();
				}
				// Returning true consumes the down event, so the following move events keep
				// arriving here.
				return true;
			}
		};
        setOnTouchListener(touchListener);
	}

	public void setColor(PickedColor pickedColor) {
		// The selection is set before setColor, so the reported color comes from the new position.
		selectedX = pickedColor.column;
		selectedY = pickedColor.row;
		setColor(pickedColor.hue);
	}
}
