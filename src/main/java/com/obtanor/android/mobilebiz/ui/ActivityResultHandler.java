package com.obtanor.android.mobilebiz.ui;

import android.content.Intent;

/**
 * Something an activity hands its activity results on to (the navigation menu handles the
 * results of the screens it starts).
 */
public interface ActivityResultHandler {

	/**
	 * Handles the result of a screen started for a result; true when the request code was
	 * one of its own.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data);
}
