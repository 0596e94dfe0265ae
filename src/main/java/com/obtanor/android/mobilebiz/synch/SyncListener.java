/*
 * Callback interface with a single no-argument completion method.
 */
package com.obtanor.android.mobilebiz.synch;

public interface SyncListener {
	void onDone();
}
