package com.garvalio.common;

import com.garvalio.ColorIds;
import com.garvalio.DimenIds;
import com.garvalio.DrawableIds;

/**
 * Types of Spans.
 */
public enum SpanType {
	/**
	 * The highlighted command name. 
	 */
	COMMAND (ColorIds.white, DrawableIds.command_background, DimenIds.mathCommandTextSize),
	
	/**
	 * Simple operators, such as ' = ' and ' : '.
	 */
	OPERATOR (ColorIds.darkblue, -1, DimenIds.mathOperatorTextSize), 
	
	/**
	 * Hints, such as the entity name argument prompt.
	 */
	HINT (ColorIds.grey, -1, -1), 
	
	/**
	 * Field names.
	 */
	FIELD (ColorIds.fieldNameText, DrawableIds.math_field_background, -1),
	
	/**
	 * The 'bubbles' used to embed entities inline. 
	 */
	BUBBLE (ColorIds.white, DrawableIds.math_bubble_background, -1),
	
	/**
	 * Variable instances embedded in formulas.
	 */
	VARIABLE (ColorIds.varNameText, DrawableIds.math_variable_background, -1),
	
	/**
	 * String values of variable instances embedded in formulas.
	 */
	STRING_VAR (ColorIds.varNameText, DrawableIds.math_variable_background, -1);

	/**
	 * A value of -1 in background or textSize means none. MathSpan then pads from mathPadding with
	 * no drawable, or uses the host paint's size.
	 */
	private final int textColor;
	private final int background;
	private final int textSize;
	
	/**
	 * Arguments are in the order color, background, size, all resource ids.
	 */
	private SpanType(int color, int background, int size) {
		textColor = color;
		this.background = background;
		textSize = size;
	}
	
	public final int getBackground() {
		return background;
	}
	
	public final int getTextColor() {
		return textColor;
	}
	
	public final int getTextSizeRes() {
		return textSize;
	}
}
