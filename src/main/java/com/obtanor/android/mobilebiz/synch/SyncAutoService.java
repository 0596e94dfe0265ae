/*
 * An IntentService that runs one full sync per start intent on its worker thread. It exits early
 * when offline or when a database upload is pending. Otherwise it prepares a progress notification
 * and gathers the account, auth token, install ID and device alias into request parameters. It
 * then constructs an anonymous SynchManager whose overrides turn sync events into notification
 * updates, database imports and exports, and app-level actions. After the constructor returns, the
 * notification is cancelled. notifySuccess broadcasts "SYNC_SUCCESSFUL" for SyncResultReceiver
 * subclasses.
 */
package com.obtanor.android.mobilebiz.synch;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.obtanor.android.mobilebiz.R;
import com.obtanor.android.mobilebiz.core.InstallIdStore;
import com.obtanor.android.mobilebiz.core.MyApplication;
import com.obtanor.android.mobilebiz.core.SyncCallback;
import com.obtanor.android.mobilebiz.database.AppUtils;
import com.obtanor.android.mobilebiz.database.BizDatabase;
import com.obtanor.android.mobilebiz.ui.DashboardActivity;

import java.io.File;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncAutoService extends IntentService {

	/**
	 * Every notify and the final cancel use this single ID, so each update replaces the previous
	 * notification.
	 */
	static int NOTIFICATION_ID = 1;
	public static String EXTRA_TOASTS = "toasts";
	private Context context;
	
	public SyncAutoService() {
		super("SyncAutoService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	
		boolean showToasts = intent.getBooleanExtra(EXTRA_TOASTS, false);
		
		// The field must be set before runSync, because the callback's getContext and several
		// AppUtils calls read it.
		context = this;
		
		runSync();
		
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	
		return super.onStartCommand(intent, flags, startId);
	}


	public Boolean runSync()
	{
		
		// Returning false here means no notification is shown when there is no network.
		if (!AppUtils.isNetworkConnected(context)) return false;
		
		// The flag is stored as a string, and Boolean.valueOf is true only for "true" ignoring
		// case. A missing value defaults to "false", so the sync proceeds.
		if (Boolean.valueOf(SynchManager.getPrefOrDefault(this, SyncPref.NEEDS_DBUPLOAD, "false"))) 
			return false;
		
		final BizDatabase dm = ((MyApplication) this.getApplication()).getDataManager();
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		final NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		final RemoteViews remoteView = new RemoteViews(getPackageName(), R.layout.notification_sync);
		remoteView.setProgressBar(R.id.progressbar, 100, 0, false);
		remoteView.setTextViewText(R.id.text, getString(R.string.sync_in_progress_msg));
		
		// Tapping the notification opens DashboardActivity. The request code is fixed at 0.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, DashboardActivity.class), PendingIntent.FLAG_IMMUTABLE);
		
        final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
        		.setSmallIcon(R.drawable.ic_stat_mb)
        		.setContentTitle("MobileBiz Sync")
        		.setContentText("In progress..")
        		.setContentIntent(contentIntent);
		
		final String deviceId = InstallIdStore.getInstallId(this);
		final String alias = AppUtils.getDeviceAlias(pref);
		final String acct = SynchManager.getPref(this, SyncPref.ACCOUNT);
		final String authToken = SynchManager.getPref(this, SyncPref.AUTH_TOKEN);

		SyncCallback callback = new SyncCallback() {
			
			@Override
			public void showMessage(String msg, Integer progress) {

				mBuilder.setContentTitle("MobileBiz Sync");
		        mBuilder.setProgress(100, progress, false);
		        mBuilder.setContentText(msg);
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				
			}

			@Override
			public void refresh() {
			}

			@Override
			public Context getContext() {
				return SyncAutoService.this.context;
			}

			@Override
			public void showError(String error, Integer progress) {
			}			
		};
		
		
		
		HashMap<String, Object> extraParams = new HashMap<String, Object>();

		// SYNCH_ALL_CHANGES selects the full change-sync request. The four entries below identify
		// the account, token and device to the server.
		extraParams.put("requesttype", SynchManager.RequestType.SYNCH_ALL_CHANGES);
		
		extraParams.put("acct", acct);
		extraParams.put("authtoken", authToken);
		extraParams.put("device", deviceId);
		extraParams.put("devicename", alias);
				
		new SynchManager(callback,
				extraParams, true) {
			
			// The status message is ignored. Any status report is shown as a full bar with "Failed
			// to sync" and the current time.
			@Override
			protected void onStatus(String message) {

				mBuilder.setContentTitle("MobileBiz Sync");
		        mBuilder.setProgress(100, 100, false);
		        mBuilder.setContentText("Failed to sync");
			    mBuilder.setWhen(System.currentTimeMillis());
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				
			}
			
			@Override
			protected void onProgress(int count) {
				
				// Forwards the running record count to AppUtils.startSynchRecordLimitFromContext
				// together with the constant 4.
				AppUtils.startSynchRecordLimitFromContext(SyncAutoService.this.context, 4, count);
				
			}

			@Override
			protected void onNetworkError() 
			{
			}

			@Override
			protected void onUpdateRequired() 
			{
				AppUtils.openAppUpdate(SyncAutoService.this.context);				
			}

			@Override
			protected void onDataReset() 
			{
				AppUtils.resetSynchAndLogin(SyncAutoService.this.context);
			}

			@Override
			protected void onUnauthorized() 
			{
				
				AppUtils.markLoggedOut(SyncAutoService.this.context);
				
			}

			@Override
			protected SharedPreferences getPreferences() {
				return pref;
			}

			@Override
			protected void onSuccess() {
				
				notifySuccess(mNotificationManager, mBuilder);
				
			}

			@Override
			protected String formatTimestamp(long time) {
				
				return dm.exportSyncData(time);
			}

			@Override
			protected boolean onPartialDownload(File output, SynchManager.SynchTask phase, int recidx, int rectotal) {
	
				// A null timestamp pair makes importFile treat the downloaded file as a complete
				// data set.
				return dm.importFile(output, null, null, phase, recidx, rectotal); // null - all
	
			}

			@Override
			protected boolean onDeltaDownload(File output, SynchManager.SynchTask phase, Long fromTimestamp,
					Long toTimestamp, int recidx, int rectotal) {

				// Delta downloads pass the server's timestamp bounds so that only that window is
				// imported.
				return dm.importFile(output, fromTimestamp, toTimestamp, phase, recidx, rectotal);
			}
			
			@Override
			protected JSONObject buildOutgoingJson(Long timestampFrom) {

				// Outgoing data is whatever pending transactions the database reports since
				// timestampFrom.
				return dm.buildPendingTransactionsJson(timestampFrom);
			}
			
			@Override
			protected boolean applyTrannos(JSONArray trannos) {

				return dm.importTransactions(trannos);

			}

		};

		// Clears the sync notification once the SynchManager constructor has returned.
		mNotificationManager.cancel(NOTIFICATION_ID);
		

		// This path returns null, while the early exits return false. Any caller of runSync must
		// therefore handle a null Boolean.
		return null;
	}


	public void notifySuccess(
			NotificationManager mNotificationManager,
			NotificationCompat.Builder mBuilder) {
		
				mBuilder.setContentTitle("MobileBiz Sync");
				mBuilder.setProgress(100, 100, false);
			    mBuilder.setWhen(System.currentTimeMillis());
			    mBuilder.setContentText(getString(R.string.sync_successful));
				
				mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
				
				// The action string must match the one checked in SyncResultReceiver.onReceive.
				Intent intent = new Intent("SYNC_SUCCESSFUL");
				sendBroadcast(intent);
		
	}
	

}
