/*
 * Callbacks for a background task: onStart first, then onResult or onError.
 */
package com.obtanor.android.mobilebiz.ui;

public interface ResultListener {
	void onStart();
	void onResult(Object o);
	void onError();
}
