/*
 * After an activity has edited data, decides whether to start SyncAutoService. It checks network
 * state, the DATA_CHANGED preference and the auto-sync setting. Every path ends in complete, which
 * runs the optional callback first and then finishes the activity if requested. In manual mode
 * that happens only after the user answers the dialog.
 */
package com.obtanor.android.mobilebiz.synch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;

public class SyncPrompt {

	private Activity activity;
	private boolean autoSync;

	public interface CompletionCallback
	{
		void onDone();
	}
	
	public SyncPrompt(Activity act)
	{
		this.activity = act;
		// The auto-sync setting is read once here, so later changes are not seen by this instance.
		autoSync = SynchManager.isAutoSynchEnabled(activity);
	}
	
	public void complete(boolean finish, CompletionCallback callback)
	{
		if (callback != null)
		{
			callback.onDone();
		}
		
		if (finish) activity.finish();
	}

	public void syncAndFinish()
	{
		syncIfNeeded(true, null);
	}
	
	public void syncIfNeeded(final boolean finish, final CompletionCallback callback) 
	{
		if (!AppUtils.isNetworkConnected(activity)) {
			complete(finish, callback);
			return;
		}
		
		final boolean dataChanged = Boolean.valueOf(SynchManager
				.getPrefOrDefault(activity, SyncPref.DATA_CHANGED, "false"));
		
		if (!dataChanged) 
		{
			complete(finish, callback);
			return;
		}
		else if (dataChanged)
		{
			if (autoSync) 
			{
				// The running-service check prevents a second SyncAutoService start while one is
				// already active.
				if (!AppUtils.isSyncServiceRunning(activity)) activity.startService(new Intent(activity, SyncAutoService.class));
				
				complete(finish, callback);
				
			}
			else
			{
			
				// In manual mode, complete is deferred to the button handlers, so the activity
				// stays open until the user chooses.
				new AlertDialog.Builder(activity)
				.setMessage(R.string.sync_data_changed_sync_question)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (!AppUtils.isSyncServiceRunning(activity)) 
							activity.startService(new Intent(activity, SyncAutoService.class));
						
						complete(finish, callback);
				
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						complete(finish, callback);
					}
				}).show();
			}
			
		}
		
	}


}
