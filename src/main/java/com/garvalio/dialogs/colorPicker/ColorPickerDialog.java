/*
 * Builds the color picker dialog and wires together its hue bar, its saturation/brightness grid,
 * the palette and two swatches. The grid's listener updates the second swatch and feeds each new
 * color to the palette. A palette tap moves the hue bar and the grid to the tapped color. Palette
 * contents are loaded from shared preferences on creation and written back on save, which also
 * reports the grid's current color to the result listener; back reports false and 0.
 */
package com.garvalio.dialogs.colorPicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.SeekBar;

import com.garvalio.ViewIds2;
import com.garvalio.StyleIds;
import com.garvalio.ViewIds;
import com.garvalio.common.PopupViewLayout;

public class ColorPickerDialog extends Dialog {

	public interface OnColorPickedListener {
		void onColorPicked(int color);
	}

	private OnPickerResultListener resultListener;

	private ColorPickerView pickerView;

	/**
	 * True while a palette tap is being applied, so the grid's callbacks do not push a color back
	 * into the palette.
	 */
	private boolean applyingPaletteColor;

	public interface OnPickerResultListener {
		void onResult(boolean save, int color);
	}

	public ColorPickerDialog(final Activity activity, final int initialColor, OnPickerResultListener listener) {
		super(activity, StyleIds.CustomDlgNoDim);
		setContentView(ViewIds2.dlg_color_picker);
		pickerView = (ColorPickerView)findViewById(ViewIds.colorPickerView);
		final SeekBar seekBar = (SeekBar)findViewById(ViewIds.colorSeekBar);
		final View color1 = findViewById(ViewIds.color1);
		final View color2 = findViewById(ViewIds.color2);
        final ColorPalette palette = (ColorPalette)findViewById(ViewIds.palette);
        final SharedPreferences prefs = activity.getSharedPreferences("colors.xml", Context.MODE_PRIVATE);
        String paletteColors = prefs.getString("paletteColors", null);
        palette.setColors(paletteColors);
        palette.setOnColorPicked(new OnColorPickedListener() {

			@Override
			public void onColorPicked(int color) {
				// Both setProgress and setColor can call the grid's listener; the flag makes it
				// return early, so color2 keeps the exact tapped color rather than the nearest
				// grid cell.
				applyingPaletteColor = true;
				PickedColor pickedColor = pickerView.findColor(color);
				seekBar.setProgress(pickedColor.hue);
				color2.setBackgroundColor(color);
				pickerView.setColor(pickedColor);
				applyingPaletteColor = false;
				pickerView.invalidate();
			}
		});

        PopupViewLayout parent = (PopupViewLayout)findViewById(ViewIds.popupviewlayout);
        // The initial color is applied only after layout, because findColor depends on the grid
        // dimensions set in the picker view's onLayout.
        parent.setOnLayoutListener(new PopupViewLayout.LayoutListener() {
            @Override
            public void onLaidOut(PopupViewLayout parent) {
				PickedColor pickedColor = pickerView.findColor(initialColor);
				seekBar.setProgress(pickedColor.hue);
				// Both swatches first show the initial color as given; the setColor call below
				// then reports the nearest grid color, which replaces color2 and is handed to the
				// palette.
				color1.setBackgroundColor(pickedColor.getColor());
				color2.setBackgroundColor(pickedColor.getColor());
				pickerView.setColor(pickedColor);
            }		
        });

        resultListener = listener;
		pickerView.setOnColorListener(new OnColorPickedListener() {
			@Override
			public void onColorPicked(int color) {
				// A palette tap keeps its exact color in the cell.
				if (applyingPaletteColor) return;
				color2.setBackgroundColor(color);
				palette.setPickedColor(color);
			}

		});

		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				pickerView.setColor(progress);
				pickerView.invalidate();
			}
		});

		findViewById(ViewIds.save).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // The palette JSON is stored with commit, which writes synchronously before the
                // result is reported and the dialog closes.
                String paletteColors = palette.getPaletteColors();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("paletteColors", paletteColors);
                editor.commit();
				resultListener.onResult(true, pickerView.getColor());
				dismiss();
			}
		});

		findViewById(ViewIds.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resultListener.onResult(false, 0);
				dismiss();
			}
		});
	}

}
