/*
 * Shows a chosen color as a square swatch beside the button text and lets the user change it
 * through a color picker dialog. The value starts as green, and each update passes through
 * setColorValue, which also rebuilds the swatch; getValue and setValue expose the color through
 * the ValueHolder interface.
 */
package com.garvalio.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.garvalio.DimenIds;
import com.garvalio.dialogs.colorPicker.ColorPickerDialog;
import com.garvalio.holder.ValueHolder;

/**
 * A SFButton showing a color.
 */
public class ColorButton extends SFButton implements ValueHolder<Integer> {

	private int colorValue;
	private ColorDrawable colorDrawable;

	public ColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		colorValue = Color.GREEN;
		setupClickListener();
	}

	/**
	 * Sets the default color and the OnClickListener that pops up the picker.
	 */
	private void setupClickListener() {
		setColorValue(Color.GREEN);
		setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The context must be an Activity for this cast; the dialog opens on the current
				// color.
				ColorPickerDialog picker = new ColorPickerDialog((Activity) getContext(),colorValue, new ColorPickerDialog.OnPickerResultListener() {
					
					@Override
					public void onResult(boolean success, int value) {
						// A cancelled pick leaves the color and swatch unchanged.
						if(success) {
							setColorValue(value);
						}
					}
				});
				picker.show();
			}
		});
	}
	
	public int getColorValue() {
		return colorValue;
	}

	public void setColorValue(int value) {
		this.colorValue = value;
		colorDrawable = new ColorDrawable(value);
		// With a 20 px size, the swatch is 20 by 20 px and sits 10 px from the text.
		int size = getResources().getDimensionPixelSize(DimenIds.insetColorSize);
		colorDrawable.setBounds(0, 0, size, size);
		setCompoundDrawables(colorDrawable, null, null, null);
		setCompoundDrawablePadding(size/2);
		invalidate();
	}
	
	@Override
	public Integer getValue() {
		return getColorValue();
	}

	@Override
	public void setValue(Integer value) {
		// Unboxing means a null value throws NullPointerException.
		setColorValue(value);
	}

}
