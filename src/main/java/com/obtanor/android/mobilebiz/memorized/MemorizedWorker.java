/*
 * WorkManager periodic work, scheduled by RecurringScheduler, that posts notifications about
 * today's memorized records. doWork calls checkMemorizedTransactions, which clears notification
 * 236 and then makes two counts through the application's BizDatabase. For each nonzero count it
 * builds an intent for MemorizeListActivity and passes it to showMemorizedNotification. Any
 * exception is printed, and the run still reports success.
 */
package com.obtanor.android.mobilebiz.memorized;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.ui.MemorizeListActivity;

import java.util.Date;

public class MemorizedWorker extends Worker {

	public MemorizedWorker(Context context, WorkerParameters params) {
		super(context, params);
	}


	private Result checkMemorizedTransactions() {

		try {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			boolean mIsServiceEnabled = prefs.getBoolean("recurring_enabled", false);
			String interval = prefs.getString("recurring_service_interval", "14400000");

			Log.v("MemorizedWorker", "checking for memorized transactions");
			Context context = getApplicationContext();

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
			notificationManager.cancel(236);

			// The application context must be a MyApplication; otherwise the ClassCastException is
			// caught below and the run posts nothing.
			MyApplication app = (MyApplication) context.getApplicationContext();
			BizDatabase dataManager = app.getDataManager();

			CompanySettings currentCompany = dataManager.getCurrentCompany();
			Date today = new Date();
			// Today is both ends of the range. For example, a count of 1 gives "1 record created
			// today" and a count of 3 gives "3 records created today".
			int count = dataManager.countMemorizedMatching(currentCompany, today, today, new int[] { 3 }, true);
			if (count > 0) {
				// Build and show notification
				Intent notifyIntent = new Intent(context, MemorizeListActivity.class);
				notifyIntent.putExtra("mode", "tnx");
				notifyIntent.putExtra("tab", "today");
				// This carries the same resource id that serves as the notification id, so the
				// opened screen learns which notification led to it.
				notifyIntent.putExtra("notifykey", R.string.serviceid_memorized_auto);
				showMemorizedNotification(context, notifyIntent, count + " " + (count == 1 ? "record" : "records") + " created today", "Select to see details", R.string.serviceid_memorized_auto);
			}

			// The cursor is only needed for its row count, so it is closed right away.
			Cursor cursor = dataManager.getMemorizeSchedules(currentCompany.getUserId(), today, today, new int[] { 1 });
			count = cursor.getCount();
			cursor.close();
			if (count > 0) {
				Intent notifyIntent = new Intent(context, MemorizeListActivity.class);
				notifyIntent.putExtra("mode", "sched");
				notifyIntent.putExtra("tab", "today");
				notifyIntent.putExtra("notifykey", R.string.serviceid_memorized_remind);
				showMemorizedNotification(context, notifyIntent, count + " " + (count != 1 ? "records" : "record") + " to create today", "Select to see details", R.string.serviceid_memorized_remind);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		// Success is returned even after an exception, so WorkManager does not retry, and the next
		// periodic run is the next check.
		return Result.success();

	}


    @Override
    @NonNull
    public Result doWork() {
		return checkMemorizedTransactions();
    }

	private void showMemorizedNotification(Context context, Intent notifyIntent, String message, String message2, int notifyID) {
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		// Creates a pending intent for the memorized list screen
		PendingIntent intent = PendingIntent.getActivity(context, notifyID, notifyIntent, PendingIntent.FLAG_IMMUTABLE);

		AppUtils.buildNotification(context, R.drawable.ic_update, message, message2, intent, notifyID, false);
	}


}
