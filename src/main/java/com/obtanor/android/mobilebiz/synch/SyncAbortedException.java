/*
 * Checked exception with no fields or message; only its type carries meaning.
 */
package com.obtanor.android.mobilebiz.synch;

public class SyncAbortedException extends Exception {}
