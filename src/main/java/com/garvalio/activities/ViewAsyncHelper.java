package com.garvalio.activities;

import android.view.View;

import rx.Single;

/**
 * Posts a task to a view and validates a view, returning Single<Boolean>.
 */
public interface ViewAsyncHelper
{
	void postOnView(View view, Runnable runnable);
	Single<Boolean> validateView(View view);
}
