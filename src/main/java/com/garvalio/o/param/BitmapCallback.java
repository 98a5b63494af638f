package com.garvalio.o.param;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;

import com.garvalio.ResourceIds;

/**
 * How a picture is scaled into a w by h box, keeping its aspect. Parcels store the ordinal, so
 * the order of the constants must stay.
 */
public enum BitmapCallback implements ParamOption<BitmapCallback> {
	/** The whole picture inside the box, centred, the rest white. */
	FIT_INSIDE(ResourceIds.fitInside, ResourceIds.helpFitInside),
	/** The box filled, centred, the overflow cropped. */
	FIT_FULLY(ResourceIds.fitCenter, ResourceIds.helpFitCenter);

	private final int labelRes;
	private final int helpRes;

	private BitmapCallback(int labelRes, int helpRes) {
		this.labelRes = labelRes;
		this.helpRes = helpRes;
	}

	/**
	 * Null, empty, and names that match no constant all yield the default.
	 */
	public static BitmapCallback fromValue(String value, BitmapCallback defaultIfMissing) {
		try {
			if (TextUtils.isEmpty(value)) return defaultIfMissing;
			return BitmapCallback.valueOf(value);
		} catch (IllegalArgumentException e) {
			return defaultIfMissing;
		}
	}

	/**
	 * Returns a new w by h bitmap holding the source scaled as this option says.
	 */
	public Bitmap scale(Bitmap source, int w, int h) {
		float sx = (float) w / source.getWidth();
		float sy = (float) h / source.getHeight();
		float factor = this == FIT_INSIDE ? Math.min(sx, sy) : Math.max(sx, sy);
		int dw = Math.round(source.getWidth() * factor);
		int dh = Math.round(source.getHeight() * factor);
		int left = (w - dw) / 2;
		int top = (h - dh) / 2;
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(source, null, new Rect(left, top, left + dw, top + dh), null);
		return result;
	}

	@Override
	public String getLabel(Resources r) {
		return r.getString(labelRes);
	}

	@Override
	public int getHelpRes() {
		return helpRes;
	}

	@Override
	public boolean isDontOverwrite() {
		return false;
	}

	/**
	 * Params created from an option start disabled.
	 */
	@Override
	public Param createParam() {
		return new PictureCropParam(false, this);
	}
}
