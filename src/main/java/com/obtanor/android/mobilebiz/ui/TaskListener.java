/*
 * Callback pair: onStart before work begins, onResult with its untyped result.
 */
package com.obtanor.android.mobilebiz.ui;

/**
 * Basic task listener
 */
public interface TaskListener {
	
	public void onStart();
	
	public void onResult(Object result);

}
