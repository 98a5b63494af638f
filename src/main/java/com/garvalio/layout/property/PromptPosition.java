/*
 * Positions of a prompt around its field; each constant passes a label resource, a prompt gravity,
 * a field gravity and three flags named commonPosition, offsetsField and stacksVertically. Only
 * the bottom row gives the field a gravity different from the prompt's, reusing the top row's
 * values.
 */
package com.garvalio.layout.property;

import com.garvalio.ResourceIds;

public enum PromptPosition {
	TOP_LEFT(ResourceIds.topLeft, 51, 51, true, true, true),
	TOP_CENTER(ResourceIds.topCenter, 49, 49, true, true, true),
	TOP_RIGHT(ResourceIds.topRight, 53, 53, true, true, true),
	MID_LEFT_TOP(ResourceIds.midLeftTop, 51, 51, false, true, false),
	MID_LEFT_CENTER(ResourceIds.midLeftCenter, 19, 19, true, true, false),
	MID_LEFT_BOTTOM(ResourceIds.midLeftBottom, 83, 83, false, true, false),
	MID_CENTER(ResourceIds.midCenter, 17, 17, true, false, false),
	MID_RIGHT_TOP(ResourceIds.midRightTop, 53, 53, false, true, false),
	MID_RIGHT_CENTER(ResourceIds.midRightCenter, 21, 21, true, true, false),
	MID_RIGHT_BOTTOM(ResourceIds.midRightBottom, 85, 85, false, true, false),
	BOTTOM_LEFT(ResourceIds.bottomLeft, 83, 51, true, true, true),
	BOTTOM_CENTER(ResourceIds.bottomCenter, 81, 49, true, true, true),
	BOTTOM_RIGHT(ResourceIds.bottomRight, 85, 53, true, true, true);

	PromptPosition(int labelRes, int promptGravity, int fieldGravity, boolean commonPosition, boolean offsetsField, boolean stacksVertically) {

	}
}
