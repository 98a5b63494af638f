/*
 * Loads one form item's rectangle for portrait and for landscape from its database row, scaling
 * the stored coordinates by a density and adding an offset. Callers then ask for the bounds or
 * JSON of one orientation. When that orientation's rectangle has zero width, the other
 * orientation's rectangle stands in for it.
 */
package com.garvalio.form.layout;

import android.database.Cursor;
import android.graphics.Rect;

import com.garvalio.database.FormItemsDao;

import org.json.JSONException;
import org.json.JSONObject;

public class OrientationBounds {

	public enum Orientation { LANDSCAPE, PORTRAIT, BOTH }

	private LayoutItem portraitItem;
	private LayoutItem landscapeItem;

	public OrientationBounds() {
		portraitItem = new LayoutItem();
		landscapeItem = new LayoutItem();
	}

	/**
	 * Returns null when the row is missing or none of the requested orientation columns are
	 * complete.
	 */
	public static OrientationBounds load(FormItemsDao formItemDao, long itemId, int xOffset, double density, Orientation orientation) {

		OrientationBounds rv = new OrientationBounds(new LayoutItem(), new LayoutItem());
		if (rv.loadFromDb(formItemDao, itemId, xOffset, density, orientation))
			return rv;
		return null;
	}

    /**
     * SQL NULL is read as -1, so a stored -1 cannot be told apart from a missing value.
     */
    private int readInt(Cursor c, int col) {
    	if (c.isNull(col))
    		return -1;
    	return c.getInt(col);
    }

	// Landscape bounds columns: x, y, height, width
	private boolean loadLandscape(Cursor c, int xOffset, double density) {
		// Columns 15 to 18 hold left, top, height and width, in that order. Example: left 10,
		// width 100, density 2, offset 5 gives x 25 and a right edge of 225.
		int left = readInt(c, 15);
		int top = readInt(c, 16);
		int height = readInt(c, 17);
		int width = readInt(c, 18);
		// -1 marks a missing column
		if (left == -1 || top == -1 || width == -1 || height == -1)
			return false;
		int x = xOffset +(int)(left*density);
		int y = xOffset +(int)(top*density);
		int h = (int)(height*density);
		int w = (int)(width*density);
		landscapeItem.setBounds(x, y, x + w, y + h, false);
		landscapeItem.loadFromCursor(c);
		return true;
	}
	// Portrait bounds columns: x, y, height, width
	private boolean loadPortrait(Cursor c, int xOffset, double density) {
		int left = readInt(c, 19);
		int top = readInt(c, 20);
		int height = readInt(c, 21);
		int width = readInt(c, 22);
		// -1 marks a missing column
		if (left == -1 || top == -1 || width == -1 || height == -1)
			return false;
		int x = xOffset +(int)(left*density);
		int y = xOffset +(int)(top*density);
		int h = (int)(height*density);
		int w = (int)(width*density);
		portraitItem.setBounds(x, y, x + w, y + h, false);
		portraitItem.loadFromCursor(c);
		return true;
	}

	/**
	 * Copies into a new Rect, so callers may change the result without touching the stored items.
	 */
	public Rect getBounds(boolean portrait) {
		Rect rc = new Rect();
		if (portrait) {
			rc.set(portraitItem.getBounds());
			if (rc.width() == 0)
				rc.set(landscapeItem.getBounds());
		} else {
			rc.set(landscapeItem.getBounds());
			if (rc.width() == 0)
				rc.set(portraitItem.getBounds());
		}
		return rc;
	}

	public JSONObject toJson(boolean portrait) throws JSONException {
		JSONObject	json = new JSONObject();
		Rect rc = getBounds(portrait);
		json.put("x", (double)rc.left);
		json.put("y", (double)rc.top);
		json.put("w", (double)rc.width());
		json.put("h", (double)rc.height());
		json.put("prompt", getPrompt(portrait));
		json.put("promptColor", getPromptColor(portrait));
		json.put("pageNum", 0);
		// Prompt and flags come from the requested orientation's item, even when its bounds fell
		// back to the other orientation.
		getItem(portrait).saveFlags(json);
		return json;
	}



	public int getPromptColor(boolean portrait) {
		return getItem(portrait).getPromptColor();
	}

	public LayoutItem getItem(boolean portrait) {
		return portrait ? portraitItem : landscapeItem;
	}

	public String getPrompt(boolean portrait) {
		return getItem(portrait).getPrompt();
	}

	public OrientationBounds(LayoutItem portraitBounds, LayoutItem landscapeBounds) {
		this.portraitItem = portraitBounds;
		this.landscapeItem = landscapeBounds;
	}

	public boolean loadForOrientation(Cursor c, int xOffset, double density, Orientation orientation) {
		switch (orientation) {
		case LANDSCAPE: return loadLandscape(c, xOffset, density);
		case PORTRAIT: return loadPortrait(c, xOffset, density);
		case BOTH: {
			// The two loads are separate statements, so both always run; the result is true if
			// either orientation had complete columns.
			boolean p = loadPortrait(c, xOffset, density);
			boolean l = loadLandscape(c, xOffset, density);
			return p || l;
		}
		default: {
			throw new IllegalStateException("loadFromFormDbItem on " + orientation);
		}
		}
	}

	public boolean loadFromDb(FormItemsDao formItemDao, long itemId, int xOffset, double density, Orientation orientation) {
		Cursor c = null;
		try {
			// An empty result set returns false; the finally block closes the cursor on every
			// path, including when an exception is thrown.
			c = formItemDao.queryAllById(itemId);
			if ( c == null ||  ! c.moveToFirst())
				return false;
			return loadForOrientation(c, xOffset, density, orientation);
		}
		finally {
			if (c != null)
				c.close();
		}

	}
}
