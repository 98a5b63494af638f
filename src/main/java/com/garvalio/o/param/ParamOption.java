/*
 * Choice constants that label themselves, give help text and create their matching Param; in an
 * enum, the built-in name() satisfies the last method.
 */
package com.garvalio.o.param;

import android.content.res.Resources;

import androidx.annotation.NonNull;

public interface ParamOption<E> {
	String getLabel(@NonNull Resources res);

	boolean isDontOverwrite();

	int getHelpRes();

	@NonNull
	Param createParam();

	String name();
}
