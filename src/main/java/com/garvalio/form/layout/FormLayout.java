/*
 * Holds one form's element positions as two JSON maps from item id to item layout, one portrait
 * and one landscape, along with the page size and the density the positions were recorded at. The
 * constructors parse this from stored JSON. The methods then rescale and offset the maps for a
 * target screen density, by centring, fitting to width or fitting to page, and wrap the result
 * with screen metadata for a JavaScript view or PDF export. applyOrientation locks the activity to
 * whichever orientations have layouts. ExportTarget picks which map, renderer and page layout each
 * output kind uses.
 */
package com.garvalio.form.layout;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.util.Log;

import com.garvalio.common.FormRenderer;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Captures Layout for one form
 *
 */
public class FormLayout {

	public enum ScreenOrientation { ANY, PORTRAIT, LANDSCAPE }

	public enum ExportTarget {
		PDF, LANDSCAPE, PORTRAIT;

		/**
		 * PDF output shares the portrait renderer.
		 */
		public FormRenderer getOrientationSetting() {
			switch (this) {
			case PDF:
			case PORTRAIT:
				return FormRenderer.getPortraitInstance();
			case LANDSCAPE:
				return FormRenderer.getLandscapeInstance();
			}
			return null;
		}

		/**
		 * PDF always asks the set for the layout stored under "defaultSize", whatever screen is
		 * current; the two screen targets ask for the layout that suits screenSize.
		 */
		public FormLayout createLayout(PageLayoutSet pageLayoutSet, ScreenSize screenSize) {
			switch (this) {
			case PDF: return pageLayoutSet.getLayout(null, "defaultSize");
			case LANDSCAPE:
			case PORTRAIT:
				return pageLayoutSet.getLayoutFor(screenSize);
			}
			return null;
		}

		/**
		 * PDF prefers the portrait map and falls back to landscape only when portrait is null, so
		 * it may still return null if neither exists. The final return is reached only if a
		 * constant has no case.
		 */
		public JSONObject selectLayouts(FormLayout formLayout) {
			switch (this) {
			case PDF: return (formLayout.portraitLayouts == null) ? formLayout.landscapeLayouts : formLayout.portraitLayouts;
			case LANDSCAPE: return formLayout.landscapeLayouts;
			case PORTRAIT: return formLayout.portraitLayouts;
			}
			return null;
		}

		/**
		 * Whether this target is the PDF export
		 */
		public boolean isPdf() {
			return this == PDF;
		}
	};

	private final String name;
	// Immutable - determined by creator
	private final String screenSize;

	/**
	 * Maps from item id to that item's layout JSON, in units recorded at the density field; either
	 * may be null when the stored JSON lacks it.
	 */
	private JSONObject landscapeLayouts;
	private JSONObject portraitLayouts;
	private ScreenSize screen;
	/**
	 * Density at which the stored coordinates were recorded; every scale factor below is a target
	 * density divided by this value.
	 */
	private float density;
	private int pageWidth;
	private boolean portrait;
	private int pageHeight;
	private boolean modified;

	/**
	 * Create a layout from its JSON for the given screen size
	 */
	public FormLayout(String name, ScreenSize screen, JSONObject layoutJson) {
		this.name = name;
		this.screenSize = screen.getKey();
		try {
			this.screen = screen;
			// A density in the JSON wins; otherwise the screen's own density is used. A missing
			// pageWidth or pageHeight throws, and the catch leaves that size and every field after
			// it at its default of 0, false or null.
			this.density = (float) layoutJson.optDouble("density", screen.getDensity());

			this.pageWidth = layoutJson.getInt("pageWidth");
			this.pageHeight = layoutJson.getInt("pageHeight");
			this.portrait = !layoutJson.optBoolean("landscape", false);
			portraitLayouts = layoutJson.optJSONObject("layoutsPortrait");
			landscapeLayouts = layoutJson.optJSONObject("layoutsLandscape");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public FormLayout(String name, Context ctx, JSONObject layoutJson, String screenKey) {
		this.name = name;
		this.screenSize = screenKey;
		float layoutDensity = 1;
		try {
			// Without a context, screen stays null and the density stays 1.
			if (ctx != null) {
				screen = ScreenSizeManager.getInstance().findSize(screenKey, null);
				float d = (float) layoutJson.optDouble("density", 0);
				// A stored density of 0, or none at all, counts as unset and falls back to the
				// screen's density, or to 1 if screenKey matches no known size.
				if (d == 0) {
					if (screen != null)
						layoutDensity = (float) screen.getDensity();
				}
				else
					layoutDensity = d;
			}
			this.density = layoutDensity;

			this.pageWidth = layoutJson.getInt("pageWidth");
			this.pageHeight = layoutJson.getInt("pageHeight");
			this.portrait = !layoutJson.optBoolean("landscape", false);
			portraitLayouts = layoutJson.optJSONObject("layoutsPortrait");
			landscapeLayouts = layoutJson.optJSONObject("layoutsLandscape");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * @param scale Scale we want now applied to items previously laid out at 'density'
	 */
	public LayoutItem getLayoutItem(String key, boolean isPortrait, int xOffset, int yOffset, double scale) throws JSONException {

		LayoutItem rv = null;
		if (isPortrait) {
			if (hasPortrait()) {
				JSONObject itemJson = portraitLayouts.optJSONObject(key);
				rv = LayoutItem.fromJsonScaled(itemJson, xOffset, yOffset, scale);
			}
		} else if (hasLandscape()) {
			JSONObject itemJson = landscapeLayouts.optJSONObject(key);
			rv = LayoutItem.fromJsonScaled(itemJson, xOffset, yOffset, scale);
		}
		return rv;
	}

	/** Get at another density - like for editing */
	public LayoutItem getLayoutItemScaled(String key, double density, int xOffset, boolean isPortrait) throws JSONException {
		LayoutItem rv = null;
		if (isPortrait) {
			if (hasPortrait()) {
				JSONObject itemJson = portraitLayouts.optJSONObject(key);
				rv = LayoutItem.fromJsonAtScale(itemJson, xOffset, density);
			}
		} else if (hasLandscape()) {
			JSONObject itemJson = landscapeLayouts.optJSONObject(key);
			rv = LayoutItem.fromJsonAtScale(itemJson, xOffset, density);
		}
		return rv;
	}

	public boolean isModified() {
		return modified;
	}

	public boolean hasLandscape() {
		// An empty map counts the same as an absent one, here and in hasPortrait.
		return landscapeLayouts != null && landscapeLayouts.length() > 0;
	}

	public boolean hasPortrait() {
		return portraitLayouts != null && portraitLayouts.length() > 0;
	}

	public boolean isPortrait() {
		return portrait;
	}

	public int getPageWidth() {
		return pageWidth;
	}

	public int getPageHeight() {
		return pageHeight;
	}

	public void markModified() {
		modified = true;
	}



	public void putLayout(ExportTarget target, String itemId, JSONObject layout) throws JSONException {
		// Writes into whichever map selectLayouts picks, so for PDF the item goes into portrait
		// when it exists and otherwise into landscape; that map must not be null.
		target.selectLayouts(this).put(itemId, layout);
	}

	public void setLayout(ExportTarget target, JSONObject fullLayouts) {
		switch (target) {
		// PDF always replaces the portrait map, even though selectLayouts may read landscape for
		// PDF when portrait is null.
		case PDF:
			portraitLayouts = fullLayouts;
			break;
		case LANDSCAPE: landscapeLayouts = fullLayouts; break;
		case PORTRAIT:  portraitLayouts = fullLayouts; break;
		}
	}

	/**
	 * Removes the id from both maps and sets the modified flag even when the id was in neither.
	 */
	public void removeElement(String itemId) {
		if (portraitLayouts != null)
			portraitLayouts.remove(itemId);
		if (landscapeLayouts != null)
			landscapeLayouts.remove(itemId);
		markModified();
	}
	
	/**
	 * With both orientations available the activity may rotate freely; with only one, the activity
	 * is locked to it and the matching renderer is returned. With neither, the orientation request
	 * is left unchanged and the default renderer is returned.
	 */
	public FormRenderer applyOrientation(Activity a) {
		if (hasPortrait() && hasLandscape()) {
			setOrientation(a, ScreenOrientation.ANY);
			// works either way
			return FormRenderer.getInstance();
		}
		else if (hasPortrait()) {
			setOrientation(a, ScreenOrientation.PORTRAIT);
			return FormRenderer.getPortraitInstance();
		}
		else if (hasLandscape()) {
			setOrientation(a, ScreenOrientation.LANDSCAPE);
			return FormRenderer.getLandscapeInstance();
		}
		else
			return FormRenderer.getInstance();
	}

	/**
	 * SCREEN_ORIENTATION_LOCKED freezes whatever orientation is current, so the explicit portrait
	 * or landscape request is made first to rotate the screen, then locked on API 18 and later.
	 * Below API 18, ANY makes no request at all.
	 */
	public static void setOrientation(Activity a, ScreenOrientation screenOrientation) {
		switch (screenOrientation) {
		case ANY:
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_USER);
			break;
		case PORTRAIT:
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			break;
		case LANDSCAPE:
			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			break;
		}
	}

	public void copyPortraitToLandscape() {
		try {
			// The round trip through a string makes a deep copy, so later edits to one map do not
			// show in the other; portraitLayouts must be non-null.
			landscapeLayouts = new JSONObject(portraitLayouts.toString());
		} catch (JSONException e) {
			// shouldn't happen :)
			e.printStackTrace();
		}
	}

	public void copyLandscapeToPortrait() {
		try {
			portraitLayouts = new JSONObject(landscapeLayouts.toString());
		} catch (JSONException e) {
			// shouldn't happen :)
			e.printStackTrace();
		}
	}

	/**
	 * Factor from stored units to the renderer's density: a renderer at 3.0 on a layout recorded
	 * at 1.5 gives 2.0.
	 */
	public double convertToDensity(FormRenderer renderer) {
		return renderer.getDensity() / density;
	}

	/**
	 * Shifts and scales the stored map in place, so this object's own layouts change. Portrait is
	 * used if non-empty; otherwise landscape is used if non-null, even when empty. The screen key
	 * becomes the title, and if both maps are null this throws.
	 */
	public JSONObject toPdfJson(int pageWidth, int pageHeight, double xOffset, double yOffset, double scale) throws JSONException {
		if (portraitLayouts != null && portraitLayouts.length() > 0) {
			shiftAllLayouts(portraitLayouts, xOffset, yOffset, scale);
			return buildPdfJson(portraitLayouts, screenSize, false, pageWidth, pageHeight);
		}
		if (landscapeLayouts != null) {
			shiftAllLayouts(landscapeLayouts, xOffset, yOffset, scale);
			return  buildPdfJson(landscapeLayouts, screenSize, false, pageWidth, pageHeight);
		}
		throw new IllegalStateException("FormLayout.getAsPDFJson no layouts defined");

	}

	public JSONObject toJson() throws JSONException {
		// Wraps both maps unchanged with the metadata of the screen passed to the first
		// constructor.
		return buildJson(landscapeLayouts, portraitLayouts, screen);
	}

	// Find an acceptable scale but offset based on present screen size

	JSONObject fitToScreen(ScreenSize screenSize, boolean align0) {
		// Landscape items are fitted against the screen height, since on a rotated device that
		// becomes the width. Null means neither orientation could be fitted.
		double scale = screenSize.getDensity() / density;
		
		try {
			JSONObject portrait = hasPortrait() ? fitWidthCentered(portraitLayouts, screenSize.getWidth(), scale, align0) : null;
			JSONObject landscape = hasLandscape() ? fitWidthCentered(landscapeLayouts, screenSize.getHeight(), scale, align0) : null;
			if (portrait != null || landscape != null) {
				return buildJson(landscape, portrait, screenSize);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Finds the leftmost scaled start and rightmost scaled end over all items, then shifts the
	 * original map in place. Example: left 20, right 220, screen 400 gives offset (400 - 200) / 2
	 * - 20 = 80, centring the content. Content wider than the screen is moved to start at 0 only
	 * when align0 is set. An empty map leaves right not greater than left and returns null.
	 */
	private JSONObject fitWidthCentered(JSONObject layout, double screenWidth, double scale, boolean align0) throws JSONException {
		Iterator<String> keys = layout.keys();
		double left = Double.MAX_VALUE;
		double right = 0;
		while (keys.hasNext()) {
			JSONObject item = layout.getJSONObject(keys.next());
			double startX = LayoutItem.scaleX(item, scale);
			if (startX < left)
				left = startX;
			double endX = LayoutItem.scaleRight(item, scale);
			if (endX > right)
				right = endX;
		}
		if (right > left) {
			double width = right - left;
			if (screenWidth >= width) {
				double xOffset = (screenWidth - width) / 2 -left;
				shiftLayouts(layout, xOffset, 0, scale);
				return layout;
			}
			else if (align0) {
				double xOffset = 0 - left;
				shiftLayouts(layout, xOffset, 0, scale);
				return layout;
			}
		}
		return null;

	}

	/**
	 * Export the landscape layout, centred across the screen width, as the portrait layout
	 */
	public JSONObject toLandscapeJson(ScreenSize screenSize) throws JSONException {
		// The landscape items are placed under the portrait key of the result. The value is null
		// when there is no landscape map or the page does not fit across the screen.
		JSONObject portrait = hasLandscape() ? fitRotatedLandscape(screenSize, landscapeLayouts) : null;
		return buildJson(null, portrait, screenSize);
	}

	/** Full page scaled viewable at scrolling. Landscape portrait do both */
	JSONObject toJsonScaled(ScreenSize screenSize, int leftMargin) {

		try {
			// Works on copies: portrait is fitted to the screen width and landscape to the screen
			// height, each keeping a margin of leftMargin.
			JSONObject portrait = hasPortrait() ? fitToPageWidth(screenSize, leftMargin, portraitLayouts) : null;
			JSONObject landscape = hasLandscape() ? fitToPageHeight(screenSize, leftMargin, landscapeLayouts) : null;
			return buildJson(landscape, portrait, screenSize);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public JSONObject toJsonForScreen(ScreenSize screenSize) {
		try {
			// Each orientation is centred on a copy at the screen's density, so the stored maps
			// are left untouched.
			JSONObject portrait = hasPortrait() ? centerHorizontally(screenSize, portraitLayouts) : null;
			JSONObject landscape = hasLandscape() ? centerVertically(screenSize, landscapeLayouts) : null;
			return buildJson(landscape, portrait, screenSize);
		} catch (JSONException e) {
			// shouldn't happen
			e.printStackTrace();
		}
		return null;
	}

	private JSONObject centerVertically(ScreenSize screenSize, JSONObject layout)
			throws JSONException {
		int pageHeight = screenSize.getHeight();

		double scale = screenSize.getDensity() / this.density;
		// Clamped at 0 so a page taller than the screen is never shifted to a negative offset.
		int yOffset = Math.max(0, (pageHeight - scaledPageHeight(screenSize.getDensity())) / 2);

		JSONObject clone = new JSONObject(layout.toString());
		shiftLayouts(clone, yOffset, 0, scale);
		return clone;
	}

	public int scaledPageHeight(double density) {
		// Stored page height converted to another density: 1000 recorded at 1.5 is 2000 at 3.0,
		// truncated toward zero.
		return (int)(pageHeight * density / this.density);
	}

	public int scaledPageWidth(double density) {
		return (int) (pageWidth * density / this.density);
	}

	/**
	 * Reads density and page height straight from raw layout JSON; if either is missing, it logs
	 * and returns 0. Example: pageHeight 800 at density 1 asked for density 2 gives 1600.
	 */
	public static int getDensityAdjustedHeight(JSONObject layoutJson, double density) {
		double layoutDensity;
		double height;
		try {
			layoutDensity = layoutJson.getDouble("density");
			height = layoutJson.getDouble("pageHeight");
		} catch (JSONException e) {
			Log.d("SF", "getDensityAdjustedHeight " + e.getMessage());
			e.printStackTrace();
			return 0;
		}
		return (int) (height * density / layoutDensity);
	}

	public static int getDensityAdjustedWidth(JSONObject layoutJson, double density) {
		double layoutDensity;
		double width;
		try {
			layoutDensity = layoutJson.getDouble("density");
			width = layoutJson.getDouble("pageWidth");
		} catch (JSONException e) {
			Log.d("SF", "getDensityAdjustedWidth " + e.getMessage());
			e.printStackTrace();
			return 0;
		}
		return (int) (width * density / layoutDensity);
	}

	private JSONObject centerHorizontally(ScreenSize screenSize, JSONObject layout)
			throws JSONException {
		int width = screenSize.getWidth();
		double scale = screenSize.getDensity() / this.density;
		// Example: a screen 1080 wide and a page that scales to 800 gives an offset of 140; a
		// wider page gives 0.
		int xOffset = Math.max(0, (width - scaledPageWidth(screenSize.getDensity())) / 2);
		JSONObject clone = new JSONObject(layout.toString());
		shiftLayouts(clone, xOffset, 0, scale);
		return clone;
	}

	/**
	 * Scale to final width of screen
	 */
	private JSONObject fitToPageWidth(ScreenSize screenSize, int fieldSize, JSONObject layout) throws JSONException {
		JSONObject clone = new JSONObject(layout.toString());
		double scale = screenSize.getDensity() / density;
		scaleAndFit(clone, fieldSize, screenSize.getWidth(), scale);
		return clone;
	}

	private JSONObject fitToPageHeight(ScreenSize screenSize, int fieldSize, JSONObject layouts) throws JSONException {
		JSONObject clone = new JSONObject(layouts.toString());
		double scale = screenSize.getDensity() / density;
		scaleAndFit(clone, fieldSize, screenSize.getHeight(), scale);
		return clone;
	}

	/**
	 * First scales every item in place by scale alone and records the smallest x and the largest x
	 * + w. It then moves the content left by leftOffset, which is at least fieldSize, and rescales
	 * it so the span plus a trailing margin fills maxWidth. Example: fieldSize 10, min 50, max
	 * 350, maxWidth 600 gives leftOffset max(10, 40) = 40 and a new scale of 600 / (360 - 40) =
	 * 1.875. An empty map is left unchanged.
	 */
	private void scaleAndFit(JSONObject clone, int fieldSize, int maxWidth, double scale)
			throws JSONException {
		Iterator<String> keys;
		double minMin = Double.MAX_VALUE;
		double maxMax = 0;
		keys = clone.keys();
		while (keys.hasNext()) {
			JSONObject item = clone.getJSONObject(keys.next());
			LayoutItem.offsetAndScale(item, 0, 0, scale);
			double min = item.getDouble("x");
			minMin = Math.min(min, minMin);
			maxMax = Math.max(min + item.getDouble("w"), maxMax);
		}
		if (minMin != Double.MAX_VALUE) {
			double leftOffset = Math.max(fieldSize, minMin - fieldSize);
			double newScale = (maxWidth) / ((maxMax + fieldSize) - leftOffset);
			shiftLayouts(clone, -(int)leftOffset, 0, newScale);
		}
	}
	/**
	 * Build and return a single JSON layout object suitable for JavaScript
	 */
	public static JSONObject buildJson(JSONObject landscapeLayouts, JSONObject portraitLayouts, ScreenSize screenSize) throws JSONException {
		JSONObject rv = new JSONObject();
		rv.put("screenSize", screenSize.getKey());
		rv.put("screenTitle", screenSize.getTitle());
		rv.put("screenDescription", screenSize.getDescription());
		rv.put("density", screenSize.getDensity());
		rv.put("pageHeight", screenSize.getHeight());
		rv.put("pageWidth", screenSize.getWidth());
		rv.put("layoutsPortrait", portraitLayouts);
		rv.put("layoutsLandscape", landscapeLayouts);
		return rv;
	}

	/**
	 * Build and return a single JSON layout object for PDF export
	 * @param portraitLayouts layouts stored as the portrait layouts
	 * @param screenDescr screen title
	 * @param landscape landscape flag
	 * @param pageWidth page width
	 * @param pageHeight page height
	 */
	public static JSONObject buildPdfJson(JSONObject portraitLayouts, String screenDescr, boolean landscape, int pageWidth, int pageHeight) throws JSONException {
		// The density is fixed at 1.0, so the PDF page size is read in its own units.
		JSONObject rv = new JSONObject();
		rv.put("screenTitle", screenDescr);
		rv.put("density", 1.0);
		rv.put("pageWidth", pageWidth);
		rv.put("pageHeight", pageHeight);
		rv.put("landscape", landscape);
		rv.put("layoutsPortrait", portraitLayouts);
		return rv;
	}

	private JSONObject fitRotatedLandscape(ScreenSize screenSize, JSONObject layout) throws JSONException {
		int screenWidth = screenSize.getWidth();
		double scale = screenSize.getDensity() / density;
		// For rotated landscape, we need to center horizontally
		int scaledHeight = scaledPageHeight(screenSize.getDensity());
		if (screenWidth < scaledHeight)
			return null;
		int yOffset = (screenWidth - scaledHeight) / 2;
		JSONObject clone = new JSONObject(layout.toString());
		shiftLayouts(clone, yOffset, 0, scale);
		return clone;
	}

	private void shiftAllLayouts(JSONObject layout, double xOffset, double yOffset, double scale) throws JSONException {
		Iterator<String> itemKeys = layout.keys();
		while (itemKeys.hasNext()) {
			String id = itemKeys.next();
			JSONObject item = layout.getJSONObject(id);
			LayoutItem.offsetAndScale(item, xOffset, yOffset, scale);
		}
	}

	private void shiftLayouts(JSONObject layout, double xOffset, double yOffset, double scale) throws JSONException {
		Iterator<String> itemKeys = layout.keys();
		while (itemKeys.hasNext()) {
			String id = itemKeys.next();
			JSONObject item = layout.getJSONObject(id);
			LayoutItem.offsetAndScale(item, xOffset, yOffset, scale);
		}
	}


	@Override
	public String toString() {
		// Pretty-prints both maps with 4-space indents; a JSON failure returns the exception text
		// instead of throwing.
		try {
			return "FormLayout{" +
					screenSize +
					"\nmWidth=" + pageWidth +
					"\nmHeight=" + pageHeight + "\n" +
					(portraitLayouts == null ? "Portrait null" : "Portrait " + portraitLayouts.toString(4)) + "\n" +
					(landscapeLayouts == null ? "Landscape null" : "Landscape " + landscapeLayouts.toString(4)) + "\n" +
					'}';
		} catch (JSONException e) {
			e.printStackTrace();
			return e.toString();
		}
	}
}
