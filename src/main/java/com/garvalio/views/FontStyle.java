/*
 * Maps each text style to a Typeface and either hands it out inside a shared TextPaint or applies
 * it to a TextView. A constant gets its Typeface from a system font family and weight, or from a
 * file under the assets fonts folder when its family is null. Both paths share one static typeface
 * cache keyed by the constant, so a face created by either path is reused by the other.
 */
package com.garvalio.views;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.widget.TextView;

import java.util.HashMap;

public enum FontStyle {
  REGULAR("sans-serif", Typeface.NORMAL, null),
  REGULAR_BOLD("sans-serif", Typeface.BOLD, null),
  LIGHT("sans-serif-light", Typeface.NORMAL, null),
  LIGHT_BOLD("sans-serif-light", Typeface.BOLD, null),
  CONDENSED("sans-serif-condensed", Typeface.NORMAL, null),
  CONDENSED_BOLD("sans-serif-condensed", Typeface.BOLD, null),
  // Loaded from the fonts asset folder
  ARIAL(null, Typeface.NORMAL, "Arial.ttf");

  private static final HashMap<FontStyle, Typeface> typefaceCache = new HashMap<>();
  private static final HashMap<FontStyle, TextPaint> paintCache = new HashMap<>();
  private final String family;
  private final int weight;
  private final String assetPath;

  FontStyle(String family, int weight, String assetPath) {
    this.family = family;
    this.weight = weight;
    this.assetPath = assetPath;
  }

  private void applyTypefaceToPaint(Context context, TextPaint paint) {
    Typeface tf = typefaceCache.get(this);
    // A null family counts as empty, so ARIAL loads fonts/Arial.ttf from the assets, while the
    // other constants build their face from family and weight.
    if (TextUtils.isEmpty(family)) {
      if (tf == null) {
        // Load from fonts folder
        tf = Typeface.createFromAsset(context.getAssets(), "fonts/" + assetPath);
        // Create and cache
        typefaceCache.put(this, tf);
      }
    } else {
      if (tf == null) {
        // Load from families and retain
        tf = Typeface.create(family, weight);
        // Create and cache
        typefaceCache.put(this, tf);
      }
    }
    // Turned off so any bold comes from the typeface itself, not synthetic emboldening.
    paint.setFakeBoldText(false);
    paint.setTypeface(tf);
  }

  public TextPaint getPaint(Context context) {
    TextPaint paint = paintCache.get(this);
    // Every caller asking for the same style gets the same TextPaint instance, so changes one
    // caller makes to it are seen by the others; the context is only read on the first call.
    if (paint == null) {
      // Created
      paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
      // Set the typeface
      applyTypefaceToPaint(context, paint);
      // and cache
      paintCache.put(this, paint);
    }
    return paint;
  }

  public Typeface applyToView(TextView view) {
    Typeface tf = typefaceCache.get(this);
    // For asset fonts the weight is passed to setTypeface as a style, so the TextView can
    // synthesize bold; family fonts already carry the weight.
    if (TextUtils.isEmpty(family)) {
      if (tf == null) {
        // Load from fonts folder
        tf = Typeface.createFromAsset(view.getContext().getAssets(), "fonts/" + assetPath);
        // Create and cache
        typefaceCache.put(this, tf);
      }
      // Apply with faux bold
      view.setTypeface(tf, weight);
    } else {
      if (tf == null) {
        // Load from families and retain
        tf = Typeface.create(family, weight);
        // Create and cache
        typefaceCache.put(this, tf);
      }
      view.setTypeface(tf);
    }
    return tf;
  }
}
