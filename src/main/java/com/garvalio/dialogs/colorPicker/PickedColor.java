/*
 * Holds a grid column and row, a hue and an ARGB color as one value that can be passed through a
 * Parcel. writeToParcel and the private Parcel constructor use the same field order, which must
 * stay in step.
 */
package com.garvalio.dialogs.colorPicker;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

public class PickedColor implements Parcelable
{
	public static final Parcelable.Creator<PickedColor> CREATOR = new Creator<PickedColor>() {
		@Override
		public PickedColor createFromParcel(Parcel source) {
			return new PickedColor(source);
		}

		@Override
		public PickedColor[] newArray(int size) {
			return new PickedColor[size];
		}
	};

	int column;
	int row;
	int hue;
	int color;

	public int getColor() {
		return color;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public String toString() {
		// Lists the red, green and blue channels; alpha is left out.
		return "PickedColor(" + column + ", " + row + ", " + hue + ", " + Color.red(color) + "," + Color.green(color) + "," + Color.blue(color) + ");";
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(column);
		dest.writeInt(row);
		dest.writeInt(hue);
		dest.writeInt(color);
	}

	public PickedColor(int column, int row, int hue, int color) {
		this.column = column;
		this.row = row;
		this.hue = hue;
		this.color = color;
	}

	private PickedColor(Parcel in) {
		column = in.readInt();
		row = in.readInt();
		hue = in.readInt();
		color = in.readInt();
	}
}
