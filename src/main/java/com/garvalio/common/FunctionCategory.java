/*
 * Gives each formula function category a label string resource, resolved through the Context
 * passed to getLabel so the text follows that context's configuration.
 */
package com.garvalio.common;

import android.content.Context;

import com.garvalio.ResourceIds;

public enum FunctionCategory
{
	DB_AND_LOGIC(ResourceIds.ifLogic), NUMBER(ResourceIds.numberFunction), STRING(ResourceIds.stringFunction), DATE(ResourceIds.dateFunction),
			TIME(ResourceIds.timeFunction), TIMESTAMP(ResourceIds.timestampFunction), SPECIAL(ResourceIds.specialFunction),
			TRIGONOMETRY(ResourceIds.trigFunction);

	private final int labelRes;

	FunctionCategory(int labelRes)
	{
		this.labelRes = labelRes;
	}

	public String getLabel(Context context)
	{
		return context.getString(labelRes);
	}
}
