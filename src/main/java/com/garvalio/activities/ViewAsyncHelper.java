package com.garvalio.activities;

import android.view.View;

import f.g;

/**
 * Posts a task to a view and validates a view, returning g<Boolean>.
 */
public interface ViewAsyncHelper
{
	void postOnView(View view, Runnable runnable);
	g<Boolean> validateView(View view);
}
