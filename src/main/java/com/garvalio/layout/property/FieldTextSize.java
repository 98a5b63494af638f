/*
 * Field text sizes from very small up to triple extra large, each pairing a label resource with a
 * text appearance style for field text.
 */
package com.garvalio.layout.property;

import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;

public enum FieldTextSize {
	VERY_SMALL(ResourceIds.verySmall, StyleIds.TextAppearance_verySmallField),
	SMALL(ResourceIds.small, StyleIds.TextAppearance_smallField),
	REGULAR(ResourceIds.regular, StyleIds.TextAppearance_regularField),
	LARGE(ResourceIds.large, StyleIds.TextAppearance_largeField),
	XLARGE(ResourceIds.xlarge, StyleIds.TextAppearance_xlargeField),
	XXLARGE(ResourceIds.xxlarge, StyleIds.TextAppearance_xxlargeField),
	XXXLARGE(ResourceIds.xxxlarge, StyleIds.TextAppearance_xxxlargeField);

	FieldTextSize(int labelRes, int styleRes) {
	}
}
