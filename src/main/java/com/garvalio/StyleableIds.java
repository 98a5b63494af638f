package com.garvalio;

/** Styleable attribute sets (res/values/attrs.xml) and the indexes into them. */
public final class StyleableIds {
    public static final int[] SFFont = R.styleable.SFFont;
    public static final int SFFont_fonts = R.styleable.SFFont_fonts;
    public static final int SFFont_maxTvLines = R.styleable.SFFont_maxTvLines;
    public static final int[] MaxWidth = R.styleable.MaxWidth;
    public static final int MaxWidth_width = R.styleable.MaxWidth_width;
    public static final int MinTextSize_min_width = R.styleable.MinTextSize_min_width;
}
