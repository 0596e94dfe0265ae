/*
 * Checks today's memorized records for the logged-in company and posts up to two notifications
 * each time the broadcast arrives. The first notification depends on SynchManager's transaction
 * limit. Under the limit, it counts matching transactions of type code 3 and links to
 * MemorizeListActivity. At the limit, it counts all such transactions and links to
 * GetSubscription. The second notification counts today's schedules of type code 1 and always
 * links to the list. Any exception is printed and swallowed, so a failure part-way skips every
 * later notification.
 */
package com.obtanor.android.mobilebiz.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.database.CompanySettings;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.synch.SyncPref;
import com.obtanor.android.mobilebiz.synch.SynchManager;
import com.obtanor.android.mobilebiz.ui.GetSubscription;
import com.obtanor.android.mobilebiz.ui.MemorizeListActivity;

import java.util.Date;

public class MemorizeBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Wraps the intent in a PendingIntent with notificationId as request code, then lets
	 * AppUtils.buildNotification post it under notificationId.
	 */
	private void showNotification(Context context, Intent intent, String title, String message, int notificationId)
	{
    	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Using notificationId as the request code gives each notification ID its own
        // PendingIntent. FLAG_UPDATE_CURRENT then replaces the extras when the same ID is posted
        // again.
        PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        AppUtils.buildNotification(context,
                R.drawable.ic_stat_mb,
                title,
                message,
                contentIntent,
                notificationId,
                false);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		
        try
        {
        	BizDatabase dm = ((MyApplication) context.getApplicationContext()).getDataManager();
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        	
            // A missing preference yields null, and Long.parseLong(null) throws
            // NumberFormatException. The catch below handles it, so nothing is posted when no
            // company is logged in.
            String key = settings.getString(SyncPref.LOGGED_IN_COMPANY.getValue(), null);
            
            // Load active company. 
            CompanySettings companySett = dm.getCompany(Long.parseLong(key));

            // The same Date is passed as both range bounds, restricting every count here to today.
            Date today = new Date();

            int[] tnxTypes = new int[] { 3 };
            // Only one of the two branches runs per broadcast. Both post under
            // serviceid_memorized_auto, so a newer post replaces the older one.
            if (!SynchManager.isTransactionLimitReached(context)) 
            {
            
                int countrec = dm.countMemorizedMatching(companySett, today, today, tnxTypes, true);
                if (countrec > 0)
                {          
                    // push alert
                    Intent newIntent = new Intent(context, MemorizeListActivity.class);
                    newIntent.putExtra("mode", "tnx");
                    newIntent.putExtra("tab", "today");
                    // The notifykey extra carries the same resource ID that is used as the
                    // notification ID, so the opened list knows which notification led there.
                    newIntent.putExtra("notifykey", R.string.serviceid_memorized_auto);

                    // The title is pluralised by count. For example, countrec 1 gives "1 record
                    // created today" and countrec 4 gives "4 records created today".
                    showNotification(context, newIntent,
                            countrec + " " + (countrec == 1 ? "record" : "records") + " created today",
                            "Select to see details",
                            R.string.serviceid_memorized_auto);
                }

            }
            else
            {
            	// notify no more records creation
            	
                long countrec = dm.countMemorized(companySett, today, today, tnxTypes);
                // At the limit, the unfiltered countMemorized total is used, and nothing is posted
                // when it is zero.
                if (countrec > 0)
                {          
                    // push alert
                    Intent newIntent = new Intent(context, GetSubscription.class);
                    newIntent.putExtra("memorized", true);

                    showNotification(context, newIntent,
                            countrec + " " + (countrec == 1 ? "record" : "records") + " to create today",
                            "Maximum number of records reached",
                            R.string.serviceid_memorized_auto);
                }
            	
            }

            // count all pending memorized
            Cursor csr = dm.getMemorizeSchedules(companySett.getUserId(), today, today, new int[]{1});
            // The cursor is only needed for its row count, so it is closed immediately.
            int countrecv = csr.getCount();
            csr.close();

            if (countrecv > 0)
            {          
                // push alert
                Intent newIntent = new Intent(context, MemorizeListActivity.class);
                newIntent.putExtra("mode", "sched");
                newIntent.putExtra("tab", "today");
                newIntent.putExtra("notifykey", R.string.serviceid_memorized_remind);

                // The separate serviceid_memorized_remind ID lets this reminder appear alongside
                // the first notification rather than replacing it.
                showNotification(context, newIntent,
                        countrecv + " " + (countrecv == 1 ? "record" : "records") + " to create today",
                        "Select to see details",
                        R.string.serviceid_memorized_remind);
            }
        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
		
	}

}
