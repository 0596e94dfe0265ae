/*
 * Turns the recurring preferences into WorkManager state for MemorizedWorker. schedule either
 * cancels the tagged periodic work or enqueues it under a unique name. ensureScheduled switches
 * the feature on with the default interval when no such work is active.
 */
package com.obtanor.android.mobilebiz.memorized;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.obtanor.android.mobilebiz.database.AppUtils;

import java.util.concurrent.TimeUnit;

public class RecurringScheduler {

	public static void schedule(Context context, Boolean forceEnable, String forceInterval) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A non-null argument overrides the stored preference; a null one leaves the preference in
        // effect.
        boolean mIsServiceEnabled = forceEnable != null ? (boolean) forceEnable : prefs.getBoolean("recurring_enabled", false);
		String interval = forceInterval != null ? forceInterval : prefs.getString("recurring_service_interval", "14400000");  // 4 Hrs
        // The interval is in milliseconds. Non-numeric text makes new Long throw
        // NumberFormatException before anything is scheduled, and WorkManager raises intervals
        // below its 15-minute minimum.
        PeriodicWorkRequest request =
                new PeriodicWorkRequest.Builder(MemorizedWorker.class,
                        new Long(interval), TimeUnit.MILLISECONDS)
                        .setConstraints(Constraints.NONE)
                        .addTag("MEMORIZED_WORKER_PERIODIC")
                        .build();

        if (!mIsServiceEnabled) {
			WorkManager.getInstance().cancelAllWorkByTag("MEMORIZED_WORKER_PERIODIC");
		} else
		{
			// REPLACE cancels existing work with this name before enqueuing, so a changed interval
			// takes effect.
			WorkManager.getInstance().enqueueUniquePeriodicWork(
					"MEMORIZED_WORKER_PERIODIC", ExistingPeriodicWorkPolicy.REPLACE,
					request);
		}
    }


	public static void ensureScheduled(Context context) {
		if (!AppUtils.hasActiveWork("MEMORIZED_WORKER_PERIODIC")) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putBoolean("recurring_enabled", true);
			editor.putString("recurring_service_interval", "14400000");  // 4 Hrs
			// commit writes synchronously before schedule runs. schedule gets a null interval, so
			// it reads back the value stored here, and any interval chosen earlier is overwritten.
			editor.commit();
			schedule(context, true, null);
		}
	}


}
