/*
 * Prompt text sizes, using the same label resources as FieldTextSize but paired with text
 * appearance styles for prompts.
 */
package com.garvalio.layout.property;

import com.garvalio.ResourceIds;
import com.garvalio.StyleIds;

public enum PromptTextSize {
	VERY_SMALL(ResourceIds.verySmall, StyleIds.TextAppearance_verySmallPrompt),
	SMALL(ResourceIds.small, StyleIds.TextAppearance_smallPrompt),
	REGULAR(ResourceIds.regular, StyleIds.TextAppearance_regularPrompt),
	LARGE(ResourceIds.large, StyleIds.TextAppearance_largePrompt),
	XLARGE(ResourceIds.xlarge, StyleIds.TextAppearance_xlargePrompt),
	XXLARGE(ResourceIds.xxlarge, StyleIds.TextAppearance_xxlargePrompt),
	XXXLARGE(ResourceIds.xxxlarge, StyleIds.TextAppearance_xxxlargePrompt);

	PromptTextSize(int labelRes, int styleRes) {
	}
}
