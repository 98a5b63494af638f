/*
 * Two font size choices: FS_DEFAULT reports the fixed size from its constructor, while FS_CUSTOM
 * reports a size set at runtime and shared app-wide. getScale divides the chosen size by a screen
 * density.
 */
package com.garvalio.common;

public enum FontScale {
	FS_DEFAULT ("10", 10.0f, 18.0f),
	FS_CUSTOM ("14", 10.0f, 18.0f);
	
	private final float defaultSize;
	/**
	 * Stays 0 until setCustomSize runs, so until then FS_CUSTOM reports a size and scale of 0.
	 */
	private float customSize;

	private FontScale (String name, float defaultSize, float maxSize) {
		this.defaultSize = defaultSize;
	}

	public float getScale(float density) {
		float size;
		if (this == FS_CUSTOM) {
			size = customSize;
		} else {
			size = defaultSize;
		}
		return size / density;
	}
	
	public float getSize() {
		if (this == FS_CUSTOM) {
			return customSize;
		} else {
			return defaultSize;
		}
	}

	public void setCustomSize(float size) {
		customSize = size;
	}
}
