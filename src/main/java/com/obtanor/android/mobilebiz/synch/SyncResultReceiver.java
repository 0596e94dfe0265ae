/*
 * Abstract receiver that reacts only to the "SYNC_SUCCESSFUL" action sent by
 * SyncAutoService.notifySuccess. Subclasses supply onSyncSuccess to refresh after a sync.
 */
package com.obtanor.android.mobilebiz.synch;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class SyncResultReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		
		if (intent.getAction().equals("SYNC_SUCCESSFUL"))
		{
			onSyncSuccess();
		}
	}

	public abstract void onSyncSuccess();
}
