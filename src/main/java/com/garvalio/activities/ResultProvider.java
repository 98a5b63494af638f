package com.garvalio.activities;

import com.garvalio.commands.CommandResult;
import com.garvalio.entry.format.PhotoData;
import com.garvalio.forms.views.PictureFieldView;

import rx.Observable;

/**
 * Produces an Observable carrying the command result for a picture view and its photo data.
 */
public interface ResultProvider
{
	public Observable<CommandResult> fetchResult(final CommandResult _result, final PictureFieldView _pictureView, PhotoData pictureData);
}
