/*
 * Maps a display density factor to named buckets, each with a scale, a text suffix and a half-open
 * range from minDensity up to but not including maxDensity. fromDensity finds the bucket whose
 * range holds a density, and fromSuffix finds one by its exact suffix.
 */
package com.garvalio.form.layout;

public enum ScreenDensity {
    MDPI(1.0F, "1d", 0, 1.1F),
    TVDPI(1.3F, "1.3d", 1.1F, 1.4F),
    HDPI(1.5F, "1.5d", 1.4F, 1.7F),
    XHDPI(2.0F, "2d", 1.7F, 2.4F),
    X400(2.5F, "400dpi", 2.4F, 2.6F),
    X420(2.625F, "420dpi", 2.6F, 2.7F),
    X438(2.737F, "438dpi", 2.7F, 2.74F),
    X440(2.75F, "440dpi", 2.74F, 2.76F),
    X444(2.775F, "444dpi", 2.76F, 2.8F),
    XXHDPI(3.0F, "3d", 2.8F, 3.1F),
    X505(3.156F, "505dpi", 3.1F, 3.2F),
    X522(3.262F, "522dpi", 3.2F, 3.3F),
    X537(3.35F, "537dpi", 3.3F, 3.4F),
    X550(3.4375F, "550dpi", 3.4F, 3.45F),
    XX_HDPI(3.5F, "3.5d", 3.45F, 3.55F),
    X570(3.5625F, "570dpi", 3.55F, 3.7F),
    XXXHDPI(4.0F, "4d", 3.7F, 4.4F),
    XXX_HDPI(4.5F, "4.5d", 4.4F, 4.7F),
    XXXXHDPI(5.0F, "5d", 4.7F, 5.4F),
    XXXXX_HDPI(5.5F, "5.5d", 5.4F, 5.7F),
    XXXXXHDPI(6.0F, "6d", 5.7F, 6.4F),
    /**
     * The last range runs up to Float.MAX_VALUE, so any finite density of at least 6.4 lands here.
     */
    XXXXXX_HDPI(6.5F, "6.5d", 6.4F, Float.MAX_VALUE),
    ;

    /**
     * Matching is exact and case-sensitive, and an unknown or null suffix gives null.
     */
    public static ScreenDensity fromSuffix(String suffix) {
        for (ScreenDensity density : ScreenDensity.values()) {
            if (density.suffix.equals(suffix)) {
                return density;
            }
        }
        return null;
    }

    /**
     * The ranges are contiguous and ascending, so at most one matches; for example, 2.625 gives
     * X420 because 2.6 ≤ 2.625 < 2.7. A negative value, NaN, or a value of at least
     * Float.MAX_VALUE throws IllegalArgumentException.
     */
    public static ScreenDensity fromDensity(float density) {
        for (ScreenDensity screenDensity : ScreenDensity.values()) {
            if (density >= screenDensity.minDensity && density < screenDensity.maxDensity) {
                return screenDensity;
            }
        }
        throw new IllegalArgumentException("getScreenDensity Invalid value " + density);
    }

    private final float scale;
    private final String suffix;

    public final float minDensity;
    public final float maxDensity;

    ScreenDensity(float scale, String suffix, float minDensity, float maxDensity) {
        this.scale = scale;
        this.suffix = suffix;
        this.minDensity = minDensity;
        this.maxDensity = maxDensity;
    }

    public float getScale() {
        return scale;
    }

    public String getSuffix() {
        return suffix;
    }
}
